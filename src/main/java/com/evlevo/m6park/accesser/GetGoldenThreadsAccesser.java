/*
 * Requests one page of a board's featured threads and parses the goldlist array into ThreadList
 * objects inside doInBackground, so onFinish only forwards the finished ArrayList. start records
 * the page and sends it together with bbsid, and doInBackground hands the reply string to the
 * static dealData parser. A null reply yields a null list, while a reply without goldlist yields
 * an empty list, so listeners can tell the two apart.
 */
package com.evlevo.m6park.accesser;

import com.evlevo.m6park.json.JSONArrayHelper;
import com.evlevo.m6park.json.JSONObjectHelper;
import com.evlevo.m6park.types.ThreadList;

import java.util.ArrayList;
import java.util.HashMap;

public class GetGoldenThreadsAccesser extends BaseAccesser{

	public static final String RESULT_OK_CODE = "1000";
	final String TAG = "GetGoldenThreadsAccesser";
	static final String TEST_URL = "http://api.staging.example/index.php?act=goldthread";
	static final String URL = "http://api.newsfeed.example/index.php?act=goldthread";
	public int mType;
	/**
	 * Copied from start so that the requested page number stays with this accesser and is passed
	 * on to dealData.
	 */
	public int page;
	
	public GetGoldenThreadsAccesser() {
		super(URL);
	}
	
	@Override
	public void execute(Object... params) {
		super.execute(params);
	}
	
	public void start(int pageIndex ,String bbsid){
		HashMap<String, String>p = new HashMap<String, String>();
		// The page index is sent as a decimal string, so 2 becomes "2".
		p.put("p", pageIndex + "");
		p.put("bbsid", bbsid);
		page = pageIndex;
		execute(p);
	} 
	
	@Override
	public Object doInBackground(Object... params) {		
		Object obj = super.doInBackground(params);
		ArrayList<ThreadList> forumList = null;
		if(obj!=null){
			forumList = new ArrayList<ThreadList>();
			String result = (String)obj;
			forumList = dealData(page,result,true);
		}
		return forumList;
	}
	
	@Override
	public void onFinish(Object result) {	
		super.onFinish(result);
	}
	
	public static ArrayList<ThreadList> dealData(int page,String result,boolean isNew) {
		
		ArrayList<ThreadList> forumList;
		// The null check repeats the caller's own check, so that other callers passing a missing
		// reply also get null rather than an empty list.
		if(result == null){
			return null;
		}
		forumList = new ArrayList<ThreadList>();
		
		JSONObjectHelper jsonHelper = new JSONObjectHelper(result);
        JSONArrayHelper threadList = jsonHelper.getJSONArrayHelper("goldlist");
        if(threadList!=null){
        	int len = threadList.length();
        	for(int i=0;i<len;i++){
        		JSONObjectHelper threadListObject = threadList.getJSONObjectHelper(i);
        		// Null entries are skipped, so the returned list can be shorter than goldlist.
        		// Every field, including counts such as replies and views, is copied as a string.
        		if(threadListObject!=null){
        			ThreadList listItem = new ThreadList();
        			listItem.dateline = threadListObject.getString("dateline");
        			listItem.tid = threadListObject.getString("tid");
        			listItem.subject = threadListObject.getString("subject");
        			listItem.username = threadListObject.getString("username");
        			listItem.size = threadListObject.getString("size");
        			listItem.replies = threadListObject.getString("replies");
        			listItem.views = threadListObject.getString("views");
        			listItem.uid = threadListObject.getString("uid");
        			forumList.add(listItem);
        		}
        	}
        }
		return forumList;
	}

}
