/*
 * Shows forum boards in a two-column list with a followed section and an all section, loaded first
 * from a cached JSON string and then from the network. onCreateView starts GetDateTask, which
 * parses the cache chosen by mType. Its onFinish either shows the cached boards and asks for fresh
 * data with getNews, or triggers a header refresh. getNews starts a ForumMainListAccesser with
 * this fragment as observer, and update receives its result, replacing or appending to mList
 * according to pageIndex. setListShow rebuilds mListShow as mList minus the boards in mListFollow,
 * which onResume reloads from SQLite, and NewsAdapter lays both lists out two boards per row.
 */
package com.evlevo.m6park.forum;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevo.m6park.BaseFragment;
import com.evlevo.m6park.COM;
import com.evlevo.m6park.R;
import com.evlevo.m6park.Settings;
import com.evlevo.m6park.ToastAPI;
import com.evlevo.m6park.accesser.ForumMainListAccesser;
import com.evlevo.m6park.json.JSONObjectHelper;
import com.evlevo.m6park.types.ForumMainListItem;
import com.evlevo.m6park.types.ForumMainListResult;
import com.evlevo.m6park.utils.BaseTask;
import com.evlevo.m6park.utils.SQLiteHelper;
import com.evlevo.m6park.view.PulltoRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class TabForumFragment extends BaseFragment implements PulltoRefreshView.OnHeaderRefreshListener, PulltoRefreshView.OnFooterRefreshListener {
	
	public final String TAG = "TabForumFragment";
	Activity mContext;
	/**
	 * Read from the "INTENT_INTEGER" argument; GetDateTask uses it to pick which cached forum list
	 * to parse.
	 */
	int mType = 0;
	ListView mListView;
	NewsAdapter mNewsAdapter;
	PulltoRefreshView mPullToRefreshView;
	/**
	 * Page that the next result belongs to: while it is 1, update replaces mList and completes the
	 * header refresh, otherwise it appends and completes the footer refresh.
	 */
	int pageIndex = 1;
	public HashMap <String, Boolean> isRead = new HashMap<String, Boolean>();
	SQLiteHelper mSQLiteHelper;
	RelativeLayout no_news;
	Button refresh;

	View headerView;
	ImageView imageViewHot;
	TextView textviewHot;
	View layoutHotTitle;
	
	/**
	 * Followed boards as read from SQLite in onResume; they fill the first section of the adapter.
	 */
	ArrayList<ForumMainListItem> mListFollow = new ArrayList<ForumMainListItem>();
	ForumMainListItem mFollowEmpty = new ForumMainListItem();
	/**
	 * Every board from the cache or the accesser, followed or not; the click handlers pass it on
	 * to the started activities.
	 */
	ArrayList <ForumMainListItem> mList = new ArrayList <ForumMainListItem> ();  
	/**
	 * Derived by setListShow: the boards of mList whose bbsid matches no followed board, shown in
	 * the second section.
	 */
	ArrayList <ForumMainListItem> mListShow = new ArrayList <ForumMainListItem> ();   
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
		mSQLiteHelper = SQLiteHelper.getInstance(mContext);
	    Bundle	mBundle = getArguments();
		if(mBundle != null){
			mType = mBundle.getInt("INTENT_INTEGER");
			COM.LOGI(TAG, " mType:" + mType);
		}
		
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		COM.LOGE(TAG, "onCreateView++:" + System.currentTimeMillis());
		View mView = inflater.inflate(R.layout.tab_forum_fragment, null);
		mListView = (ListView) mView.findViewById(R.id.news_list);
		mPullToRefreshView = (PulltoRefreshView) mView.findViewById(R.id.main_pull_refresh_view);
		
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		
		no_news = (RelativeLayout) mView.findViewById(R.id.no_news);
		no_news.setVisibility(View.GONE);
		refresh = (Button) mView.findViewById(R.id.buttonRefresh);
		// Manual retry from the "no news" screen. It restarts at page 1 and puts the list back in
		// view; headerRefreshing asks for the page.
		refresh.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				pageIndex = 1;
				no_news.setVisibility(View.GONE);
				mPullToRefreshView.setVisibility(View.VISIBLE);
				mPullToRefreshView.headerRefreshing();
			}
	    });

		
		// The adapter reads the fragment's lists directly, so each change to them is followed by
		// notifyDataSetChanged.
		mNewsAdapter = new NewsAdapter(mContext);
		mListView.setAdapter(mNewsAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (mList == null || position < 0 || position >= mList.size())
				{
					return;
				}
				ForumMainListItem item = mList.get(position);
			}
		});
		// Paging is driven by this scroll listener as well as by the pull-to-refresh footer.
		mListView.setOnScrollListener(loadListener);
	 
		no_news.setVisibility(View.GONE);
		mPullToRefreshView.setVisibility(View.VISIBLE);
		mPullToRefreshView.setEnablePullLoadMoreDataStatus(false);
		
        // The cache is parsed off the UI thread; GetDateTask.onFinish then decides whether a
        // network refresh is needed.
        GetDateTask task = new GetDateTask("");
        task.execute();
        
		pageIndex = 1;
		return mView;
	}

	
    @Override
    public void onResume() {
    	// Runs on every resume, so the split between the two sections follows the current database
    	// contents.
    	SQLiteDatabase db = mSQLiteHelper.getWritableDatabase();
		mListFollow  = mSQLiteHelper.getFollowedList(db, null);  
		setListShow();
		if (mNewsAdapter != null){
			mNewsAdapter.notifyDataSetChanged();
		}
    	COM.LOGE(TAG, "onResume");
        super.onResume();
    }

    
    /**
     * The result does not come back here: it reaches update through the observer registration.
     */
    public void getNews(int page){
		ForumMainListAccesser accesser = new ForumMainListAccesser();
		accesser.addObserver(this);
		accesser.start();
	}

    /**
     * Rebuilds in place when possible. Example: mList boards 1,2,3,4 and followed boards 2 and 4
     * give mListShow = 1,3. If either list is null, mListShow stays empty.
     */
    public void setListShow(){
    	if (mListShow != null)
		{
    		mListShow.clear();
		} else
		{
			mListShow = new ArrayList<ForumMainListItem>();
		}
		if (mListFollow != null  && mList!= null)
		{
			final int max = mList.size();
			 for(int i = 0; i < max; i++){
				 ForumMainListItem allItem =	mList.get(i);
				 boolean isFollow = false;
				 for(ForumMainListItem item: mListFollow){
					 if(item != null && item.bbsid.equals(allItem.bbsid)){
						 isFollow = true;
						 break;
					 }
				 }
				 if(isFollow == false){
					 mListShow.add(allItem);
				 }
			 }
			
		}
    }
    
    /**
     * Replaces mList with three references to one item with count 88.
     */
    public void testOnly(){
    	mList = new ArrayList<ForumMainListItem>();
    	ForumMainListItem item = new ForumMainListItem();
    	item.count = 88;
    	item.bbsid ="1";
    	item.bbsname = "全部1";
    	mList.add(item);
    	mList.add(item);
    	mList.add(item);
    }
	/**
	 * Each row holds two boards. The rows are the followed rows (one placeholder row if none are
	 * followed), then the rows of mListShow.
	 */
	public class NewsAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int color;
		public NewsAdapter(Context context) {
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			color = mContext.getResources().getColor(R.color.a9a9a9);
		}

		/**
		 * Both sections round up. Example: 3 followed and 5 others give 2 + 3 = 5 rows. With
		 * nothing followed, the placeholder row counts as 1, unless mListShow is empty too, which
		 * gives 0.
		 */
		@Override
		public int getCount() {
			int rc = 0;
			if (mListFollow == null || mListFollow.size() == 0){
				rc++;
			}else {
				int count = mListFollow.size();
				rc += count/2 ;
				if(count%2 !=0){
					rc++;
				}
			}
			
			if (mListShow == null || mListShow.size() == 0){
				// nothing to show at all when there are neither followed nor other forums
				if(mListFollow == null || mListFollow.size() == 0){
					rc = 0;
				}
			}else {
				int count = mListShow.size();
				rc += count/2 ;
				if(count%2 !=0){
					rc++;
				}
			}
			return rc;
		}

		/**
		 * Rows hold two boards, so clicks are resolved by the tags on the left and right halves
		 * instead of by this position lookup.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Index of the first row of the all section, equal to the followed row count. Example: 3
		 * followed boards give 2, 0 give 1 for the placeholder row.
		 */
		public int getAllStartIndex() {
			int rc = 0;
			if (mListFollow == null || mListFollow.size() == 0){
				rc++;
			}else {
				int count = mListFollow.size();
				rc += count/2 ;
				if(count%2 !=0){
					rc++;
				}
			}
			return rc;
		}
		
		public class ViewHolder{
			public View layoutSettingEmpty;
			public View layoutSettingFollow;
			public View layoutFollowItem;
			public View layoutFollowTitle;
			public View layoutFollowEmptyItem;
			public View layoutLeft;
			public View layoutRight;
			public TextView textViewFollowTitle;
			public TextView textViewNumber1;
			public TextView textViewName1;
			public TextView textViewNumber2;
			public TextView textViewName2;
		}
		
		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Views are inflated and their click listeners attached only once; recycled rows reuse
			// the holder stored in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.forum_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.layoutSettingEmpty = convertView.findViewById(R.id.layoutSettingEmpty);
				viewHolder.layoutSettingFollow= convertView.findViewById(R.id.layoutSettingFollow);
				viewHolder.layoutSettingEmpty.setOnClickListener(mSettingClick);
				viewHolder.layoutSettingFollow.setOnClickListener(mSettingClick);
				viewHolder.layoutFollowItem = convertView.findViewById(R.id.layoutForumFollowItem);
				viewHolder.layoutFollowEmptyItem = convertView.findViewById(R.id.layoutForumEmptyItem);
				viewHolder.layoutFollowTitle = convertView.findViewById(R.id.layoutFollowTitle);
				viewHolder.textViewFollowTitle = (TextView) convertView.findViewById(R.id.textViewFollowTitle);
				
				
				viewHolder.layoutLeft = convertView.findViewById(R.id.layoutLeft);
				viewHolder.layoutRight = convertView.findViewById(R.id.layoutRight);
				viewHolder.layoutLeft.setOnClickListener(mItemClick);
				viewHolder.layoutRight.setOnClickListener(mItemClick);
				
				viewHolder.textViewNumber1 = (TextView) convertView.findViewById(R.id.textViewNumber1);
				viewHolder.textViewName1 = (TextView) convertView.findViewById(R.id.textViewName1);
				viewHolder.textViewNumber2 = (TextView) convertView.findViewById(R.id.textViewNumber2);
				viewHolder.textViewName2= (TextView) convertView.findViewById(R.id.textViewName2);
				convertView.setTag(viewHolder);
			}else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Row 0 with no followed boards becomes the empty placeholder. INVISIBLE keeps the
			// board layout's space while it is hidden.
			if (i == 0 && (mListFollow == null || mListFollow.size() == 0))
			{
				viewHolder.layoutFollowEmptyItem.setVisibility(View.VISIBLE);
				viewHolder.layoutFollowItem.setVisibility(View.INVISIBLE);
				
			}else
			{
				viewHolder.layoutFollowEmptyItem.setVisibility(View.GONE);
				viewHolder.layoutFollowItem.setVisibility(View.VISIBLE);
				
				int allStartIndex = getAllStartIndex();
				COM.LOGE(TAG,"allStartIndex:"+allStartIndex+" mListFollow.size"	+mListFollow.size() + " mListShow.size:"+mListShow.size());
				COM.LOGE(TAG,"getCount" + getCount());
				if (i < allStartIndex)
				{
					// A full pair needs both i*2 and i*2+1 to exist. Example: with 3 followed
					// boards, row 0 takes boards 0 and 1, and row 1 takes only board 2.
					if (mListFollow != null  && i*2+2 <= mListFollow.size())
					{
						ForumMainListItem item = mListFollow.get(i*2);
						setLeft(item,viewHolder, true);
						ForumMainListItem item1   = mListFollow.get(i*2+1);
						setRight(item1,viewHolder, true);
					}else if (mListFollow != null  && i*2+1 <= mListFollow.size())
					{
						ForumMainListItem item = mListFollow.get(i*2);
						setLeft(item,viewHolder, true);
						hideRight(viewHolder);
					}
				
					// Titles are set or hidden on every bind, because recycled rows may still
					// carry the title of an earlier position.
					if(i == 0){
						viewHolder.layoutFollowTitle.setVisibility(View.VISIBLE);
						viewHolder.textViewFollowTitle.setText(R.string.followed);
						viewHolder.layoutSettingFollow.setVisibility(View.VISIBLE);
					}else
					{
						viewHolder.layoutFollowTitle.setVisibility(View.GONE);
					}
				}else
				{
					// Row index is shifted by allStartIndex. Example: with allStartIndex 2 and 3
					// boards in mListShow, row 2 shows boards 0 and 1, and row 3 shows board 2
					// alone.
					if ((i-allStartIndex)*2+2 <= mListShow.size())
					{
						ForumMainListItem item = mListShow.get((i-allStartIndex)*2);
						setLeft(item,viewHolder, false);
						ForumMainListItem item1   = mListShow.get((i-allStartIndex)*2+1);
						setRight(item1,viewHolder, false);
					}else 
					{
						ForumMainListItem item = mListShow.get((i-allStartIndex)*2);
						setLeft(item,viewHolder, false);
						hideRight(viewHolder);
					}
					
					// The all section's header hides the follow-settings button that the followed
					// header shows.
					if(i == allStartIndex){
						viewHolder.layoutFollowTitle.setVisibility(View.VISIBLE);
						viewHolder.textViewFollowTitle.setText(R.string.forum_all);
						viewHolder.layoutSettingFollow.setVisibility(View.INVISIBLE);
					}else
					{
						viewHolder.layoutFollowTitle.setVisibility(View.GONE);
					}
				}
			}
			return convertView;
		}
		
		/**
		 * Counts appear only in the followed section and only when above zero. The item is stored
		 * as the tag so mItemClick can find it.
		 */
		public void setLeft(ForumMainListItem item, ViewHolder viewHolder, boolean isShowNumber){
			viewHolder.textViewName1.setText(item.bbsname);
			if (isShowNumber)
			{
				if (item.count <= 0){
					 viewHolder.textViewNumber1.setVisibility(View.INVISIBLE);
				}else
				{
					 viewHolder.textViewNumber1.setVisibility(View.VISIBLE);
					 viewHolder.textViewNumber1.setText(""+item.count);
				}
			}else
			{
				viewHolder.textViewNumber1.setVisibility(View.INVISIBLE);
			}
			viewHolder.layoutLeft.setVisibility(View.VISIBLE);
			viewHolder.layoutLeft.setTag(item);
		}
		
		public void setRight(ForumMainListItem item, ViewHolder viewHolder, boolean isShowNumber){
			viewHolder.textViewName2.setText(item.bbsname);
			if (isShowNumber)
			{
				if (item.count <= 0){
					 viewHolder.textViewNumber2.setVisibility(View.INVISIBLE);
				}else
				{
					 viewHolder.textViewNumber2.setVisibility(View.VISIBLE);
					 viewHolder.textViewNumber2.setText(""+item.count);
				}
			}else
			{
				viewHolder.textViewNumber2.setVisibility(View.INVISIBLE);
			}
			viewHolder.layoutRight.setVisibility(View.VISIBLE);
			viewHolder.layoutRight.setTag(item);
		}
		
		/**
		 * INVISIBLE rather than GONE, so the left cell keeps its width on a row with a single
		 * board.
		 */
		public void hideRight(ViewHolder viewHolder) {
			viewHolder.layoutRight.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Shared by the settings views of the placeholder row and the followed header; it passes
		 * the full mList.
		 */
		View.OnClickListener mSettingClick = new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				ForumFollowSetActivity.startActivity(mContext, mList, ForumFollowSetActivity.TYPE_SET);
			}
		};
		
		/**
		 * Reads the board stored by setLeft or setRight; a half that was never bound has no tag
		 * and is ignored.
		 */
		View.OnClickListener mItemClick = new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				ForumMainListItem item = (ForumMainListItem) view.getTag();
				if (item != null)
				{
					ForumListActivity.startActivity(mContext, mList, item.isFollowed, item.bbsid, item.bbsname, ForumListActivity.TYPE_FORUM);
				}
			}
		};
	}
	
	
	/**
	 * Observer callback from ForumMainListAccesser. isLoading is cleared first, so the scroll and
	 * footer triggers can start another load even after a bad result.
	 */
	@Override
	public void update(Observable observable, Object result) {
		isLoading = false;
		if (result == null || !(result instanceof ForumMainListResult)) {
			return;
		}
		ForumMainListResult mBase =(ForumMainListResult)result;
			if (mBase.isSuccess) {
				// Page 1 replaces mList with the new object, and later pages append. pageIndex
				// only advances on success, so a failed page is requested again next time.
				if (pageIndex == 1) {
					mList = mBase.mList;
					setListShow();
					if (mNewsAdapter != null){
						mNewsAdapter.notifyDataSetChanged();
					}
					if (mPullToRefreshView != null){
						mPullToRefreshView.onHeaderRefreshComplete();
					}
				} else {
					mList.addAll(mBase.mList);
					setListShow();
					if (mNewsAdapter != null){
						mNewsAdapter.notifyDataSetChanged();
					}
					if (mPullToRefreshView != null){
						mPullToRefreshView.onFooterRefreshComplete();
					}
				}
				pageIndex++;
			} else {
				ToastAPI.showShort(mContext, mBase.mResultString);
				// The empty screen replaces the list only when nothing is loaded yet; otherwise
				// the old boards stay visible and only the toast reports the error.
				if(mList == null || mList.size() == 0) {
					if (no_news != null)
						no_news.setVisibility(View.VISIBLE);
					if (mPullToRefreshView != null)
						mPullToRefreshView.setVisibility(View.GONE);
				}
				// The pageIndex decides whether the header or the footer spinner is stopped.
				if (mPullToRefreshView != null){
					if (pageIndex == 1)
						mPullToRefreshView.onHeaderRefreshComplete();
					else
						mPullToRefreshView.onFooterRefreshComplete();
				}
			}
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		
	}
	
	/**
	 * Resets paging and empties mList before the request, so update's page-1 branch rebuilds the
	 * list from scratch.
	 */
	@Override
	public void onHeaderRefresh(PulltoRefreshView view) {
		pageIndex = 1;
		if(mList != null ){
			mList.clear();
		}
		getNews(pageIndex);
	}

	/**
	 * Guards the scroll and footer triggers against starting a second request before update runs.
	 */
	boolean isLoading = false;
	/**
	 * Last seen first-visible position; a larger one means the list moved down.
	 */
	int lastVisibleItemPosition;
	int lastItem;
	int dataTotalNum = 0;
	public boolean scrollFlag = false;
	AbsListView.OnScrollListener loadListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			// Loads only while scrolling down and within five of the end. Example: with 40 boards
			// in mList, dataTotalNum is 39, so a request starts once first + visible reaches 34.
			lastItem = firstVisibleItem + visibleItemCount;
			if (firstVisibleItem > lastVisibleItemPosition) {
				dataTotalNum = mList.size() - 1;
				if (!isLoading && lastItem >= (dataTotalNum - 5)) {
					isLoading = true;
					getNews(pageIndex);
				}
			}
			lastVisibleItemPosition = firstVisibleItem;
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) 
			{
				scrollFlag = true;
			}else
			{
				scrollFlag = false;
			}
		}
	};

	
	/**
	 * Same isLoading guard as the scroll listener, so pulling the footer during a scroll-triggered
	 * load sends no second request.
	 */
	@Override
	public void onFooterRefresh(PulltoRefreshView view) {
		if (!isLoading) {
			isLoading = true;
			getNews(pageIndex);
		}
	}
	
	
	public class GetDateTask extends BaseTask {
        public GetDateTask(String url) {
			super(url);
            // This TAG resolves to the field inherited from BaseTask, since the fragment's own TAG
            // is final.
            TAG = "GetDateTask";
		}
		@Override
        public Object doInBackground(Object... params) {
			String forumcached = null;
			ForumMainListResult result = new ForumMainListResult();
			// A type other than these three leaves forumcached null, so an empty result is
			// returned.
			switch (mType) {
			case ForumActivity.ID_FORUM_ALL:
				// 论坛首页
				forumcached = (Settings.getInstance())
						.getString(Settings.KEY_ALL_FORUM_LIST);
				break;
			case ForumActivity.ID_FORUM_VIDEO:
				forumcached = (Settings.getInstance())
						.getString(Settings.KEY_VIDEO_FORUM_LIST);
				break;
			case ForumActivity.ID_FORUM_SUGGEST:
				forumcached = (Settings.getInstance())
						.getString(Settings.KEY_SUGGEST_FORUM_LIST);
				break;
			}

			// A missing or empty cache skips parsing and returns the fresh, empty result object.
			if (forumcached != null && forumcached.length() > 0) {
				JSONObjectHelper mJSONObjectHelper = new JSONObjectHelper(forumcached);
				result = ForumMainListAccesser.getData(mJSONObjectHelper, result);
			}
			Log.e(TAG, "GetDateTask doInBackground");
			return result;
		}

		@Override
		public void onFinish(final Object result) {
			Log.e(TAG, "GetDateTask onFinish result" + result);
			// The lists and views may only be changed on the UI thread, so the result is applied
			// there.
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (result != null) {
						ForumMainListResult newsResult = (ForumMainListResult) result;
						mList = newsResult.mList;
						// With no cached boards, headerRefreshing is called to start the network
						// load through the header refresh.
						if (mList == null || mList.size() == 0) {
							// 重新请求数据
							pageIndex = 1;
							if (mPullToRefreshView != null) {
								mPullToRefreshView.headerRefreshing();
							}
						} else {
							// Cached boards are shown at once and a fresh page-1 request is still
							// sent; its result will replace mList in update.
							getNews(pageIndex);
							setListShow();
						}
						mNewsAdapter.notifyDataSetChanged();
					} else {
						// 重新请求数据
						pageIndex = 1;
						if (mPullToRefreshView != null) {
							mPullToRefreshView.headerRefreshing();
						}
					}
				}
			});
			super.onFinish(result);
		}
	}
	
	
}
