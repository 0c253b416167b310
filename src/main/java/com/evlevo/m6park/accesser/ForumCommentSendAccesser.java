/*
 * Posts bbsid, uptid, content and authcode to the dopost endpoint and turns the reply into a
 * NewsCommentSendResult for observers. Status "220" sets isSuccess. Any other status puts
 * StatusCode's text for that status into mResultString.
 */
package com.evlevo.m6park.accesser;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.StatusCode;
import com.evlevo.m6park.json.JSONObjectHelper;
import com.evlevo.m6park.types.NewsCommentSendResult;

import java.util.HashMap;

public class ForumCommentSendAccesser extends BaseAccesser {
	final String TAG = "ForumCommentSendAccesser";
	static final String URL 	= "http://member.forumsite.example/index.php?act=dopost";
	public static final String RESULT_OK_CODE = "220";


	public ForumCommentSendAccesser(boolean bGet) {
		super(URL);
	}
	
	public void start(String bbsid, String uptid, String content, String authcode) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("bbsid", bbsid);
		params.put("uptid", uptid);
		params.put("content", content);
		// A non-empty authcode here stops BaseAccesser from appending the stored one. An empty
		// authcode is dropped, and the stored code is sent instead.
		params.put("authcode", authcode);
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
		NewsCommentSendResult rc = new NewsCommentSendResult();
		JSONObjectHelper jo;
		// A null reply leaves rc as created, neither flagged successful nor given a result string,
		// and it is still passed to observers.
		if (result != null) {
			jo = new JSONObjectHelper((String)result);
			if (null != jo) {
				String status = jo.getString("status");
				COM.LOGE(TAG, "status :" + status);
				if (RESULT_OK_CODE.equals(status)) {
					rc.isSuccess = true;
				} else {
					rc.mResultString = StatusCode.getInstance().getStatusString(status);
				}
			}
		}
		super.onFinish(rc);
	}
}
