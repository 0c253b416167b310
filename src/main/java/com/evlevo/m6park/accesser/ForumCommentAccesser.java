/*
 * Fetches one page of replies for a thread and turns the JSON into a ForumCommentResult. start
 * sends tid, bbsid and the page number. doInBackground returns the raw body unchanged, so all
 * parsing happens in onFinish, and observers always receive the parsed result object rather than
 * the string.
 */
package com.evlevo.m6park.accesser;

import com.evlevo.m6park.StatusCode;
import com.evlevo.m6park.json.JSONArrayHelper;
import com.evlevo.m6park.json.JSONObjectHelper;
import com.evlevo.m6park.types.ForumComment;
import com.evlevo.m6park.types.ForumCommentResult;

import java.util.HashMap;

public class ForumCommentAccesser extends BaseAccesser {
	final String TAG = "ForumCommentAccesser";
	static final String URL = "http://api.forumsite.example/index.php?act=threadreply";

	public ForumCommentAccesser() {
		super(URL);
	}

	@Override
	public void execute(Object... params) {
		super.execute(params);
	}

	public void start(String bbsid, String tid, int p) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tid", tid);
		params.put("bbsid", "" + bbsid);
		// The page number is sent as text, e.g. 2 becomes "2".
		params.put("p", "" + p);
		execute(params);
	}

	@Override
	public Object doInBackground(Object... params) {
		return super.doInBackground(params);
	}

	@Override
	public void onFinish(Object result) {

		// Observers always get a ForumCommentResult. When result is null, it is passed on exactly
		// as created, and isSuccess is not set here.
		ForumCommentResult commentResult = new ForumCommentResult();
		JSONObjectHelper jo;
		if (result != null) {
			String resultStr = (String) result;
			jo = new JSONObjectHelper(resultStr);

			// Success is judged by a non-empty "servertime" field, not by a status code. A missing
			// or empty field marks failure and stores the text StatusCode gives for "".
			commentResult.serverTime = jo.getString("servertime");
			if (null == commentResult.serverTime || commentResult.serverTime.equals("")) {
				commentResult.isSuccess = false;
				commentResult.mResultString = StatusCode.getInstance().getStatusString("");
			} else {
				commentResult.isSuccess = true;
				JSONArrayHelper ja = jo.getJSONArrayHelper("replylist");
				JSONObjectHelper jo1;
				// A missing or empty "replylist" still counts as success, just with an empty
				// mList.
				if (null != ja) {
					if (ja != null && ja.length() > 0) {
						int s = ja.length();

						for (int i = 0; i < s; i++) {
							// Each element of replylist fills one ForumComment, added in list
							// order. dateline, views, replies, updateline, upviews and upreplies
							// are read as ints; every other field is read as a string.
							ForumComment item = new ForumComment();
							jo1 = ja.getJSONObjectHelper(i);
							item.tid = jo1.getString("tid");
							item.uid = jo1.getString("uid");
							item.username = jo1.getString("username");
							item.face = jo1.getString("face");

							item.subject = jo1.getString("subject");
							item.uptid = jo1.getString("uptid");

							item.dateline = jo1.getInt("dateline"); // int

							item.size = jo1.getString("size");
							item.del_status = jo1.getString("del_status");
							item.step = jo1.getString("step");
							item.grade = jo1.getString("grade");
							item.views = jo1.getInt("views"); // int
							item.replies = jo1.getInt("replies"); // int

							item.uptid = jo1.getString("uptid");
							item.upuid = jo1.getString("upuid");
							item.upusername = jo1.getString("upusername");
							item.upsubject = jo1.getString("upsubject");
							item.uptid = jo1.getString("uptid");
							item.updateline = jo1.getInt("updateline"); // int

							item.upsize = jo1.getString("upsize");
							item.upstep = jo1.getString("upstep");
							item.upgrade = jo1.getString("upgrade");
							item.upviews = jo1.getInt("upviews");// int
							item.upreplies = jo1.getInt("upreplies");// int
							commentResult.mList.add(item);
						}

					}

				}

			}

		}
		super.onFinish(commentResult);
	}

}
