/*
 * Fetches one page of a forum listing from one of three endpoints chosen by type. start records
 * the page, builds the parameters and runs the request. doInBackground hands the raw JSON and that
 * page to dealData, which builds a ForumListActivity.ForumList with gold items, thread items,
 * forum id and name, and chat group info. onFinish passes that list, or null, to observers, and
 * dealData can also be called on its own with any raw string.
 */
package com.evlevo.m6park.accesser;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.forum.ForumListActivity;
import com.evlevo.m6park.json.JSONArrayHelper;
import com.evlevo.m6park.json.JSONObjectHelper;
import com.evlevo.m6park.types.ChatGroupInfo;
import com.evlevo.m6park.types.GoldList;
import com.evlevo.m6park.types.ThreadList;

import java.util.ArrayList;
import java.util.HashMap;

public class ForumListAccesser extends BaseAccesser {
	final String TAG = "MainListAccesser";
	public String url = "";
	int type;
	public int mType;
	public static final int TYPE_THREAD_LIST = 1;// forum thread list
	public static final int TYPE_VIDEO_LIST = 2;// video list
	public static final int TYPE_HOT_THREAD = 3;// hotthread
	public static final String RESULT_OK_CODE = "1000";

	static final String TEST_URL = "http://api.testsite.example/index.php?act=threadlist";
	static final String URL = "http://api.forumsite.example/index.php?act=threadlist";
	static final String VIDEO_URL = "http://api.forumsite.example/index.php?act=mvlist";
	static final String RECOMMED_URL = "http://api.forumsite.example/index.php?act=hotthread";
	public int page;

	/**
	 * Any type other than the three constants leaves url at its initial empty value, which then
	 * replaces the URL given to super.
	 */
	public ForumListAccesser(int type) {
		super(URL);
		this.type = type;
		switch (type) {
		case TYPE_THREAD_LIST:
			url = URL;
			break;
		case TYPE_VIDEO_LIST:
			url = VIDEO_URL;
			break;
		case TYPE_HOT_THREAD:
			url = RECOMMED_URL;
			break;
		}
		setURL(url);
	}

	@Override
	public void execute(Object... params) {
		super.execute(params);
	}

	public void start(int p, String bbsid) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("p", "" + p);
		// Only the thread list is scoped to a forum. Video and hot lists send just the page
		// number.
		if (type == TYPE_THREAD_LIST) {
			params.put("bbsid", bbsid);// forum_id
		}
		// page is stored before execute because doInBackground reads it to decide whether the raw
		// JSON is kept.
		page = p;
		execute(params);

	}

	@Override
	public Object doInBackground(Object... params) {
		Object obj = super.doInBackground(params);
		ForumListActivity.ForumList list = null;
		// A null body from a failed request gives observers null rather than an empty list.
		if (obj != null) {
			list = new ForumListActivity.ForumList();
			String strResult = (String) obj;
			list = ForumListAccesser.dealData(page, strResult, true);
		}
		return list;
	}

	@Override
	public void onFinish(Object result) {
		super.onFinish(result);
	}

	public static ForumListActivity.ForumList dealData(int p, String strResult, boolean isNeedSaved) {

		if (strResult == null) {
			return null;
		}
		ForumListActivity.ForumList forumList = new ForumListActivity.ForumList();
		// The raw JSON is kept only for page 1 with isNeedSaved true. For example, page 2 leaves
		// jsonResult unset.
		if (p == 1 && isNeedSaved) {
			forumList.jsonResult = strResult;
		}
		JSONObjectHelper JO = new JSONObjectHelper(strResult);
		JSONArrayHelper goldListArray = JO.getJSONArrayHelper("goldlist");
		// A missing array is skipped, and null entries inside it are skipped too. The remaining
		// items keep the server's order.
		if (goldListArray != null) {
			int l = goldListArray.length();
			for (int i = 0; i < l; i++) {
				JSONObjectHelper goldListObject = goldListArray.getJSONObjectHelper(i);
				if (goldListObject != null) {
					GoldList item = new GoldList();
					item.tid = goldListObject.getString("tid");
					item.subject = goldListObject.getString("subject");
					// Gold items read replies as an int and views as a string, while thread items
					// below read both as strings.
					item.replies = goldListObject.getInt("replies");
					item.bbsid = goldListObject.getString("bbsid");
					item.username = goldListObject.getString("username");
					item.size = goldListObject.getString("size");
					item.views = goldListObject.getString("views");
					item.bbsname = goldListObject.getString("bbsname");
					forumList.mGoldList.add(item);
				}
			}
		}
		JSONArrayHelper threadListArray = JO.getJSONArrayHelper("threadlist");
		if (threadListArray != null) {
			int l = threadListArray.length();
			for (int i = 0; i < l; i++) {
				JSONObjectHelper threadListObject = threadListArray.getJSONObjectHelper(i);
				if (threadListObject != null) {
					ThreadList item = new ThreadList();
					item.dateline = threadListObject.getString("dateline");
					item.tid = threadListObject.getString("tid");
					item.subject = threadListObject.getString("subject");
					item.username = threadListObject.getString("username");
					item.size = threadListObject.getString("size");
					item.replies = threadListObject.getString("replies");
					item.views = threadListObject.getString("views");
					item.uid = threadListObject.getString("uid");
					item.bbsid = threadListObject.getString("bbsid");
					item.bbsname = threadListObject.getString("bbsname");
					forumList.mThreadList.add(item);
				}
			}
		}
		forumList.bbsid = JO.getString("bbsid");
		forumList.bbsname = JO.getString("bbsname");
		// A group is always created and attached, even when the reply has no gid or gname, so
		// forumList.group is never null.
		ChatGroupInfo group = new ChatGroupInfo();
		group.gid = JO.getInt("gid");
		group.gname = JO.getString("gname");
		group.gface = JO.getString("gface");

		JSONArrayHelper admin = JO.getJSONArrayHelper("admin");
		if (admin != null) {
			int l = admin.length();
			ArrayList<Integer> admins = new ArrayList<Integer>();
			for (int i = 0; i < l; i++) {
				// Each admin entry is read as a string with "" as the default. Empty entries are
				// skipped and the rest are converted by COM.getInt; e.g. ["12","","7"] gives [12,
				// 7].
				String temp = (String) admin.get(i, "");
				if (temp != null && !temp.equals("")) {
					int uid = COM.getInt(temp);
					admins.add(uid);
				}

			}
			// Without an "admin" array, group.admin keeps whatever default ChatGroupInfo gives it.
			group.admin = admins;
		}
		forumList.group = group;
		return forumList;

	}
}
