/*
 * Sends a new thread's title, board id and content, and passes the raw reply on untouched for the
 * observers to parse.
 */
package com.evlevo.m6park.accesser;

import java.util.HashMap;

/**
 * Posts a new thread: the reply text (status "220" and the new tid) goes to the observers as it
 * came, null when there was none.
 */
public class PostThreadAccesser extends BaseAccesser {
	final String TAG = "PostThreadAccesser";
	static final String URL 	= "http://member.forumsite.example/index.php?act=dopost";
	public static final String RESULT_OK_CODE = "220";


	public PostThreadAccesser(boolean bGet) {
		super(URL);
	}
	
	/**
	 * bbsid selects the board; all three values are sent as they are given.
	 */
	public void start(String content, String bbsid, String title) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("bbsid", bbsid);
		params.put("title", title);
		params.put("content", content);
		execute(params);
	}

	@Override
	public void execute(Object... params) {
		super.execute(params);
	}

	@Override
	public Object doInBackground(Object... params) {
		return super.doInBackground(params);
	}

	@Override
	public void onFinish(Object result) {
		super.onFinish(result);
	}
}
