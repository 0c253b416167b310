/*
 * Fetches the forum board list, stores the raw JSON reply under a settings key chosen by mType,
 * and turns the reply into a ForumMainListResult of board id and name items. start sends an empty
 * parameter map. doInBackground passes the base class's reply through unchanged, and onFinish
 * casts it to a String, parses it, and forwards the typed result through super.onFinish. A reply
 * is usable only when it carries a non-empty servertime. Otherwise, including when no reply
 * arrived, the result is marked failed and given the status text for an empty code.
 */
package com.evlevo.m6park.accesser;

import com.evlevo.m6park.Settings;
import com.evlevo.m6park.StatusCode;
import com.evlevo.m6park.json.JSONArrayHelper;
import com.evlevo.m6park.json.JSONObjectHelper;
import com.evlevo.m6park.types.ForumMainListItem;
import com.evlevo.m6park.types.ForumMainListResult;

import java.util.HashMap;

public class ForumMainListAccesser extends BaseAccesser{

	public static final String RESULT_OK_CODE = "1000";
	final String TAG = "ForumMainListAccesser";
	static final String URL = "http://api.newsfeed.example/index.php?act=bbslist";
	/**
	 * Chooses the cache key in onFinish: 0 is all boards, 1 is video and 2 is suggested. Any other
	 * value skips caching but still parses the reply. It is read only when the reply arrives, so
	 * it must be set before start.
	 */
	public int mType;
	
	public ForumMainListAccesser() {
		super(URL);
	}

	@Override
	public void execute(Object... params) {
		super.execute(params);
	}
	
	public void start(){
		HashMap<String, String>p = new HashMap<String, String>();
		execute(p);
	}
	
	@Override
	public Object doInBackground(Object... params) {		
		return super.doInBackground(params);
	}
	
	@Override
	public void onFinish(Object result) {
		String resultStr ;
		ForumMainListResult forumResult = new ForumMainListResult();
		if(result != null){
			resultStr = (String)result;
			JSONObjectHelper resultHelper = new JSONObjectHelper(resultStr);
			forumResult.serverTime = resultHelper.getString("servertime");
			if(forumResult.serverTime != null && !forumResult.serverTime.equals("")){
				// cache the raw response per list type
				switch(mType){
				case 0:Settings.getInstance().putString(Settings.KEY_ALL_FORUM_LIST, resultStr);break;
				case 1:Settings.getInstance().putString(Settings.KEY_VIDEO_FORUM_LIST, resultStr);break;
				case 2:Settings.getInstance().putString(Settings.KEY_SUGGEST_FORUM_LIST, resultStr);break;
				}
				forumResult = getData(resultHelper, forumResult);
			}
			else{	
				forumResult.isSuccess  = false;
				forumResult.mResultString = StatusCode.getInstance().getStatusString("");
			}	
			
		}else{
			forumResult.isSuccess = false;
			forumResult.mResultString = StatusCode.getInstance().getStatusString("");
		}
		super.onFinish(forumResult);
	}
	
	/**
	 * Appends one item per bbslist entry to forumResult.mList and returns that same object. A
	 * missing or empty array leaves the list as it was. isSuccess is not touched here, so it keeps
	 * the value ForumMainListResult starts with.
	 */
	public static ForumMainListResult getData(JSONObjectHelper resultHelper,ForumMainListResult forumResult) {
		
        JSONArrayHelper arrayHelper = resultHelper.getJSONArrayHelper("bbslist");
		if(arrayHelper != null && arrayHelper.length() > 0){
			int len = arrayHelper.length();
			for(int i = 0 ; i < len ; i++){
				ForumMainListItem item = new ForumMainListItem();
				JSONObjectHelper helper = arrayHelper.getJSONObjectHelper(i);
				item.bbsid = helper.getString("bbsid");
				item.bbsname = helper.getString("bbsname");
				forumResult.mList.add(item);
			}
		}	
		return forumResult;
	}

}
