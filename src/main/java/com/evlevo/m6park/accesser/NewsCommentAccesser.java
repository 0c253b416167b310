/*
 * Fetches one page of replies to a news article and turns the JSON reply into a NewsCommentResult.
 * The request parameters are built in start, and onFinish parses the body and passes the result on
 * through BaseAccesser.onFinish. An empty or missing servertime marks the reply as a failure, and
 * a null body also fails. Otherwise every entry of replylist becomes a ForumComment, together with
 * the fields of the reply it answers.
 */
package com.evlevo.m6park.accesser;

import com.evlevo.m6park.StatusCode;
import com.evlevo.m6park.json.JSONArrayHelper;
import com.evlevo.m6park.json.JSONObjectHelper;
import com.evlevo.m6park.types.ForumComment;
import com.evlevo.m6park.types.NewsCommentResult;

import java.util.HashMap;

public class NewsCommentAccesser extends BaseAccesser {
	final String TAG = "NewsCommentAccesser";
	static final String URL = "http://api.newsfeed.example/index.php?act=newsreply";

	public NewsCommentAccesser() {
		super(URL);
	}

	@Override
	public void execute(Object... params) {
		super.execute(params);
	}

	/**
	 * p is the page number, sent as text.
	 */
	public void start(String nid, int p) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("nid", nid);
		params.put("p", "" + p);
		execute(params);
	}

	@Override
	public Object doInBackground(Object... params) {
		return super.doInBackground(params);
	}

	@Override
	public void onFinish(Object result) {

		NewsCommentResult newsResult = new NewsCommentResult();
		JSONObjectHelper jo;
		if (result != null) {
			jo = new JSONObjectHelper((String) result);

			newsResult.serverTime = jo.getString("servertime");
			// A reply without servertime is treated as a failed call; its message comes from
			// StatusCode's text for an empty code.
			if (null == newsResult.serverTime || newsResult.serverTime.equals("")) {
				newsResult.isSuccess = false;
				newsResult.mResultString = StatusCode.getInstance().getStatusString("");
			} else {
				JSONArrayHelper ja = jo.getJSONArrayHelper("replylist");
				JSONObjectHelper jo1;
				// A missing or empty replylist leaves mList empty without marking a failure.
				if (ja != null && ja.length() > 0) {
					int s = ja.length();

					for (int i = 0; i < s; i++) {
						ForumComment item = new ForumComment();
						jo1 = ja.getJSONObjectHelper(i);
						item.tid = jo1.getString("tid");
						item.nid = jo1.getString("nid");
						item.uid = jo1.getString("uid");
						item.username = jo1.getString("username");
						item.face = jo1.getString("face");
						item.subject = jo1.getString("subject");
						item.dateline = jo1.getInt("dateline"); // int
						item.step = jo1.getString("step");
						item.grade = jo1.getString("grade");

						// The up fields describe the reply this one answers.
						item.uptid = jo1.getString("uptid");
						item.upusername = jo1.getString("upusername");
						item.upsubject = jo1.getString("upsubject");
						item.updateline = jo1.getInt("updateline"); // int
						item.upstep = jo1.getString("upstep");
						newsResult.mList.add(item);
					}
				}
			}
		} else {
			// A null body means no reply at all; mResultString is left unset in this case.
			newsResult.isSuccess = false;
		}
		// The parsed result, not the raw text, is what goes to the base class.
		super.onFinish(newsResult);
	}

}
