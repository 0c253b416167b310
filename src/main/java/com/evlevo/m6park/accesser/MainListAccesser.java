/*
 * Fetches a page of one of three news lists (the general list, most viewed or most replied) and
 * parses it into a NewsListResult that has an optional headline item. start picks the endpoint
 * from type and sends the page number. onFinish checks the reply for a non-empty servertime,
 * caches the raw JSON of page 1 per type, and then calls getData, which also flags items already
 * in local history as read. A missing reply or missing servertime produces a failed result
 * carrying the status text for an empty code.
 */
package com.evlevo.m6park.accesser;

import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.Settings;
import com.evlevo.m6park.StatusCode;
import com.evlevo.m6park.json.JSONArrayHelper;
import com.evlevo.m6park.json.JSONObjectHelper;
import com.evlevo.m6park.types.NewsListItem;
import com.evlevo.m6park.types.NewsListResult;
import com.evlevo.m6park.utils.SQLiteHelper;

import java.util.HashMap;

public class MainListAccesser extends BaseAccesser{

	public static final String RESULT_OK_CODE = "1000";
	final String TAG = "MainListAccesser";
	static final String URL = "http://api.newsfeed.example/index.php?act=newslist";
	static final String URL_HOTCLICK = "http://api.newsfeed.example/index.php?act=hotview";
	static final String URL_HOTREPLY = "http://api.newsfeed.example/index.php?act=hotreply";
	/**
	 * 0 is newslist, 1 is hotview and 2 is hotreply. The same value picks the cache key in
	 * onFinish.
	 */
	public int mType;
	int mPageIndex;
	
	public MainListAccesser() {
		super(URL);
	}

	@Override
	public void execute(Object... params) {
		super.execute(params);
	}
	
	public void start(int pageIndex,int type){
		mPageIndex = pageIndex;
		mType = type;
		// Type 0 calls no setURL, so it uses whatever URL the object already holds. That is the
		// constructor's newslist address only if no earlier start on this object switched it.
		switch(type){
		case 0:
			break;
		case 1:this.setURL(URL_HOTCLICK);break;
		case 2:this.setURL(URL_HOTREPLY);break;
		}
		HashMap<String, String>p = new HashMap<String, String>();
		p.put("p", pageIndex + "");
		execute(p);
	}
	
	@Override
	public Object doInBackground(Object... params) {		
		return super.doInBackground(params);
	}
	
	@Override
	public void onFinish(Object result) {
		String resultStr ;
		NewsListResult newsResult = new NewsListResult();
		if(result != null){
			resultStr = (String)result;
			JSONObjectHelper resultHelper = new JSONObjectHelper(resultStr);
			newsResult.serverTime = resultHelper.getString("servertime");
			if(newsResult.serverTime != null && !newsResult.serverTime.equals("")){
				// only the first page is cached
				if(mPageIndex == 1){
					switch(mType){
					case 0:
						Settings.getInstance().putString(Settings.KEY_HOME_NEWS_LIST, resultStr);
						break;
					case 1:
						Settings.getInstance().putString(Settings.KEY_HOT_CLICK_LIST, resultStr);
						break;
					case 2:
						Settings.getInstance().putString(Settings.KEY_HOT_COMMENT_LIST, resultStr);
						break;
					}
				}
				
				newsResult = getData(resultHelper, newsResult);
			}
			else{	
				newsResult.isSuccess  = false;
				newsResult.mResultString = StatusCode.getInstance().getStatusString("");
			}	
		}else{
			newsResult.isSuccess = false;
			newsResult.mResultString = StatusCode.getInstance().getStatusString("");
		}
		super.onFinish(newsResult);
	}
	
	/**
	 * Static, and it fills the passed result in place. It writes into newsResult.mNewsHot
	 * directly, so NewsListResult must already provide that object. It then appends one item per
	 * newslist entry and returns the same instance.
	 */
	public static NewsListResult getData(JSONObjectHelper resultHelper,NewsListResult newsResult) {
		//热门
		JSONObjectHelper hotHelper = resultHelper.getJSONObjectHelper("hot");
		if(hotHelper != null){	
			newsResult.mNewsHot.nid = hotHelper.getString("nid");
			newsResult.mNewsHot.title = hotHelper.getString("title");
			newsResult.mNewsHot.image = hotHelper.getString("image");
			newsResult.mNewsHot.replies = hotHelper.getInt("replies");
		}
		JSONArrayHelper arrayHelper = resultHelper.getJSONArrayHelper("newslist");
		if(arrayHelper != null && arrayHelper.length() > 0){
			int len = arrayHelper.length();
			SQLiteHelper sqliteHelper = SQLiteHelper.getInstance(MyApp.getContext());
			for(int i = 0 ; i < len ; i++){
				NewsListItem item = new NewsListItem();
				JSONObjectHelper helper = arrayHelper.getJSONObjectHelper(i);
				item.nid = helper.getString("nid");
				item.title = helper.getString("title");
				item.dateline = helper.getInt("dateline");
				item.replies = helper.getInt("replies");
				item.views = helper.getInt("views");
				//设置是否读取过
				if(sqliteHelper.isHistoryItem(0, item.nid)){
					item.isread = true;
				}
				newsResult.mList.add(item);
			}
		}	
		return newsResult;
	}
}
