/*
 * Shows the threads of one forum board, or a video or suggested thread list chosen by mType, in a
 * pull-to-refresh ListView with a header of up to five highlighted gold items. getData starts a
 * ForumListAccesser with this activity as its observer, and update receives each reply. A first
 * page replaces the shared ForumList through changeData and caches its raw JSON per board; later
 * pages are appended. pageIndex holds the next page to request, and isloading stops footer and
 * scroll-triggered loads from starting while one is pending. Cached JSON found by getBundle is
 * parsed by GetDateTask so the list can appear before the network reply arrives.
 */
package com.evlevo.m6park.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.COM;
import com.evlevo.m6park.R;
import com.evlevo.m6park.accesser.ForumListAccesser;
import com.evlevo.m6park.chat.ChatActivity;
import com.evlevo.m6park.postThread.PostThreadActivity;
import com.evlevo.m6park.types.ChatGroupInfo;
import com.evlevo.m6park.types.ForumMainListItem;
import com.evlevo.m6park.types.GoldList;
import com.evlevo.m6park.types.ThreadList;
import com.evlevo.m6park.utils.DialogAPI;
import com.evlevo.m6park.utils.SQLiteHelper;
import com.evlevo.m6park.utils.TimeUtils;
import com.evlevo.m6park.view.PulltoRefreshView;
import com.evlevo.m6park.view.PulltoRefreshView.OnFooterRefreshListener;
import com.evlevo.m6park.view.PulltoRefreshView.OnHeaderRefreshListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

/**
 * Acts as refresh listener for both ends of the pull view, as click listener for the follow, chat
 * and change controls, and, through update, as observer of the list loader.
 */
public class ForumListActivity extends BaseActivity implements
		OnHeaderRefreshListener, OnFooterRefreshListener, OnClickListener {

	public static final int TYPE_FORUM = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_SUGGEST = 3;
	public static final int REQUEST_CHANGE_FORUM = 1;
	ListView mList;
	PulltoRefreshView mPulltoRefreshView;
	TextView forumlist_title;
	ForumListAdapter mAdapter;
	Activity context;
	int color;
	Drawable focoused;
	Drawable unfocoused;
	LinearLayout doFollow;
	ImageView followico;
	TextView followText;
	LinearLayout chat;

	LinearLayout headerLayout;
	/**
	 * Indexes 0 to 4 of both arrays match the five gold-item rows of the header, and the same
	 * index selects the item in mGoldList.
	 */
	TextView[] headerText = new TextView[5];
	LinearLayout[] headerLayouts = new LinearLayout[5];
	RelativeLayout headerMore;
	/**
	 * Holds the shown data; its mThreadList is the very list the adapter draws, so it is only
	 * changed in place and never reassigned.
	 */
	ForumList listdata = new ForumList();
	LayoutInflater mInflater;
	LinearLayout btn_craeteNews;
	LinearLayout btn_change;
	int pageIndex = 1; // 当前页码，最新加载的页。
	int dataTotalNum = 0; // 数据总数。
	public boolean scrollFlag = false;// 标记是否滑动
	RelativeLayout loading;
	boolean isloading = false;
	LinearLayout layoutArrowback;

	String bbsid = "34";
	boolean focous = false;
	String bbsname;
	ForumListAccesser mForumListAccesser;
	/**
	 * One of TYPE_FORUM, TYPE_VIDEO or TYPE_SUGGEST, read from the intent; it picks which controls
	 * appear and which board id a tapped row opens.
	 */
	int mType;
	int lastItem;
	int lastVisibleItemPosition;

	SQLiteHelper mSQLiteHelper;

	String result;
	/**
	 * Static, so the last first-page JSON per board id outlives this activity; the weak reference
	 * lets the garbage collector drop it, and then getBundle finds no cached result.
	 */
	static HashMap<String, WeakReference<String>> bbsidMap = new HashMap<String, WeakReference<String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSQLiteHelper = SQLiteHelper.getInstance(this);

		context = this;
		mInflater = getLayoutInflater();
		color = getResources().getColor(R.color.followed);
		mList = (ListView) findViewById(R.id.listView2);
		forumlist_title = (TextView) findViewById(R.id.forumlist_title);
		mPulltoRefreshView = (PulltoRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPulltoRefreshView.setOnFooterRefreshListener(this);
		mPulltoRefreshView.setOnHeaderRefreshListener(this);
		headerLayout = (LinearLayout) mInflater.inflate(
				R.layout.layout_forumlist_header, null);

		loading = (RelativeLayout) findViewById(R.id.loading);
		mList.setOnScrollListener(loadListener);

		initHeader(headerLayout);
		mList.addHeaderView(headerLayout, null, false);
		mAdapter = new ForumListAdapter(context, listdata.mThreadList);
		mList.setAdapter(mAdapter);
		// result was filled from bbsidMap by getBundle; when cached JSON exists it is parsed off
		// the UI thread so rows can show before the reply from onResume's request arrives.
		if (result != null && result.length() != 0) {
			GetDateTask task = new GetDateTask();
			task.execute(result);
		}

		doFollow = (LinearLayout) findViewById(R.id.doFollow);
		followico = (ImageView) findViewById(R.id.followIco);
		followText = (TextView) findViewById(R.id.followText);
		chat = (LinearLayout) findViewById(R.id.chat);

		btn_change = (LinearLayout) findViewById(R.id.change);
		btn_craeteNews = (LinearLayout) findViewById(R.id.btn_craeteNews);
		chat.setOnClickListener(this);
		doFollow.setOnClickListener(this);
		setByType(mType);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				// List positions count the header views, so the header count is subtracted to get
				// the index into mThreadList.
				int nHeader = mList.getHeaderViewsCount();

				// Forum lists belong to one board, so the activity's bbsid is used; video and
				// suggested lists mix boards, so each thread's own bbsid is passed.
				switch (mType) {
				case TYPE_FORUM:
					ForumDetailActivity.startActivity(context, bbsid,
							listdata.mThreadList.get(i - nHeader));
					break;
				default:
					ThreadList temp = listdata.mThreadList.get(i - nHeader);
					ForumDetailActivity.startActivity(context, temp.bbsid,
							temp);
					break;
				}

			}
		});

		btn_craeteNews.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An mMyUid of 0 means no signed-in user, so the login flow is opened instead of
				// the post screen, which gets the board from the last first-page reply.
				if (mSQLiteHelper.mMyUid != 0){
					PostThreadActivity.startActivity(context, listdata.bbsname, listdata.bbsid);
				}else{
					COM.login(context);
				}
			}
		});
		layoutArrowback = (LinearLayout) findViewById(R.id.layoutArrowback);
		layoutArrowback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		btn_change.setOnClickListener(this);

		focoused = getResources().getDrawable(R.drawable.bg_pinglun_selector);
		unfocoused = getResources().getDrawable(R.drawable.btn_green_selector);
		showView();
	}

	public void showView() {
		// While no thread is held the loading view replaces the list, so an empty or failed first
		// load keeps the loading view up.
		if (listdata.mThreadList == null
				|| listdata.mThreadList.size() == 0) {
			loading.setVisibility(View.VISIBLE);
			mPulltoRefreshView.setVisibility(View.GONE);
		} else {
			loading.setVisibility(View.GONE);
			mPulltoRefreshView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only forum lists show follow, chat, post and change controls and the board name; the other
	 * types hide them with INVISIBLE, which keeps their layout space, and use fixed titles.
	 */
	public void setByType(int mType) {
		switch (mType) {
		case TYPE_FORUM:
			doFollow.setVisibility(View.VISIBLE);
			chat.setVisibility(View.VISIBLE);
			setTitleBtn(focous);
			forumlist_title.setText(bbsname);
			btn_craeteNews.setVisibility(View.VISIBLE);
			btn_change.setVisibility(View.VISIBLE);
			break;
		case TYPE_VIDEO:
			doFollow.setVisibility(View.INVISIBLE);
			chat.setVisibility(View.INVISIBLE);
			forumlist_title.setText(R.string.forum_video);
			btn_craeteNews.setVisibility(View.INVISIBLE);
			btn_change.setVisibility(View.INVISIBLE);
			break;
		case TYPE_SUGGEST:
			doFollow.setVisibility(View.INVISIBLE);
			chat.setVisibility(View.INVISIBLE);
			forumlist_title.setText(R.string.forum_suggest);
			btn_craeteNews.setVisibility(View.INVISIBLE);
			btn_change.setVisibility(View.INVISIBLE);
			break;
		}
	}

	/**
	 * Followed boards get the comment-style background, the followed icon and the followed text
	 * color; unfollowed boards get the green button with white text.
	 */
	public void setTitleBtn(boolean focous) {
		if (focous) {
			doFollow.setBackgroundResource(R.drawable.bg_pinglun_selector);
			followico.setBackgroundResource(R.drawable.btn_followed02);
			followText.setText(R.string.forumlist_title_followed);
			followText.setTextColor(color);
		} else {
			doFollow.setBackgroundResource(R.drawable.btn_green_selector);
			followico.setBackgroundResource(R.drawable.btn_follow02);
			followText.setText(R.string.forumlist_title_follow);
			followText.setTextColor(Color.WHITE);
		}
	}

	/**
	 * 获取帖子列表
	 * 
	 * @param pageIndex
	 * @param bbsid
	 */
	public void getData(int pageIndex, final String bbsid) {

		// One loader serves the activity and is built with the type it had then; a request still
		// running is cancelled first so that only the newest request reports to update.
		if (mForumListAccesser == null) {
			mForumListAccesser = new ForumListAccesser(mType);
		} else {
			mForumListAccesser.cancel();
		}
		mForumListAccesser.addObserver(this);
		mForumListAccesser.start(pageIndex, bbsid);
	}

	public void initHeader(LinearLayout mHeader) {

		headerLayouts[0] = (LinearLayout) mHeader
				.findViewById(R.id.layout_jinghua1);
		headerLayouts[1] = (LinearLayout) mHeader
				.findViewById(R.id.layout_jinghua2);
		headerLayouts[2] = (LinearLayout) mHeader
				.findViewById(R.id.layout_jinghua3);
		headerLayouts[3] = (LinearLayout) mHeader
				.findViewById(R.id.layout_jinghua4);
		headerLayouts[4] = (LinearLayout) mHeader
				.findViewById(R.id.layout_jinghua5);
		// These ids are indexes, not resource ids: mClick reads getId back to pick the matching
		// entry of mGoldList.
		headerLayouts[0].setId(0);
		headerLayouts[1].setId(1);
		headerLayouts[2].setId(2);
		headerLayouts[3].setId(3);
		headerLayouts[4].setId(4);
		headerLayouts[0].setOnClickListener(mClick);
		headerLayouts[1].setOnClickListener(mClick);
		headerLayouts[2].setOnClickListener(mClick);
		headerLayouts[3].setOnClickListener(mClick);
		headerLayouts[4].setOnClickListener(mClick);
		headerText[0] = (TextView) mHeader.findViewById(R.id.text_jinghua1);
		headerText[1] = (TextView) mHeader.findViewById(R.id.text_jinghua2);
		headerText[2] = (TextView) mHeader.findViewById(R.id.text_jinghua3);
		headerText[3] = (TextView) mHeader.findViewById(R.id.text_jinghua4);
		headerText[4] = (TextView) mHeader.findViewById(R.id.text_jinghua5);
		headerMore = (RelativeLayout) mHeader.findViewById(R.id.more);

		headerMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JHListActivity.startActivity(context, bbsid);
			}
		});
	}

	/**
	 * 为精华头设置数据
	 */
	public void setHeadData(ArrayList<GoldList> goldList) {
		if (goldList != null && goldList.size() != 0) {
			// A header removed for an earlier reply without gold items is added back.
			if (mList.getHeaderViewsCount() == 0) {
				mList.addHeaderView(headerLayout, null, false);
			}
			// Five rows are always walked; with three gold items, rows 0 to 2 get subjects and
			// rows 3 and 4 are hidden.
			for (int i = 0; i < 5; i++) {
				GoldList tempList = i < goldList.size() ? goldList.get(i) : null;
				if (tempList != null) {
					headerText[i].setText(tempList.subject);
					headerLayouts[i].setVisibility(View.VISIBLE);
				} else {
					headerLayouts[i].setVisibility(View.GONE);
				}
			}
		} else {
			// With no gold items the whole header is removed, and a later reply that has some adds
			// it back above.
			mList.removeHeaderView(headerLayout);
		}
	}

	OnClickListener mClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Hidden rows take no clicks, so the id is below the gold list size when this runs.
			GoldList tempList = listdata.mGoldList.get(id);
			ForumDetailActivity.startActivity(context, bbsid, tempList);
		}
	};

	@Override
	public int initContentView() {
		// Extras are read before the layout is set, so bbsid, mType and result are ready for
		// onCreate.
		getBundle();
		setContentView(R.layout.layout_forumlistactivity);
		return 0;
	}

	@Override
	public void initParams() {
	}

	public void getBundle() {
		Intent intent = getIntent();
		focous = intent.getBooleanExtra("BOOLEAN_FOCOUS", false);
		bbsid = intent.getStringExtra("BBSID");
		bbsname = intent.getStringExtra("BBSNAME");
		mType = intent.getIntExtra("TYPE", TYPE_FORUM);
		mListForum = (ArrayList<ForumMainListItem>) intent
				.getSerializableExtra("INTENT_OBJ");
		// A cleared weak reference yields null here, and then no cached parse runs.
		WeakReference<String> temp = bbsidMap.get(bbsid);
		if (temp != null)
			result = temp.get();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only an empty list triggers a load, so returning from a detail screen keeps the loaded
		// pages; the progress dialog shown here is hidden in update.
		if (listdata == null || listdata.mThreadList.size() == 0) {
			pageIndex = 1;
			getData(pageIndex, bbsid);
			DialogAPI.ProgressDialog(context, context, 0, false);
		}
	}

	@Override
	public void onFooterRefresh(PulltoRefreshView view) {
		// isloading blocks a second footer load until update receives the reply.
		if (!isloading) {
			isloading = true;
			getData(pageIndex, bbsid);
		}
	}

	@Override
	public void onHeaderRefresh(PulltoRefreshView view) {
		// A header pull always restarts at page 1, and update then replaces rather than appends.
		pageIndex = 1;
		getData(pageIndex, bbsid);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.doFollow:
			SQLiteDatabase db = SQLiteHelper.getInstance(context)
					.getWritableDatabase();
			// The new follow state is written to the local database first, then the button is
			// redrawn to match it.
			focous = focous ? false : true;
			SQLiteHelper.getInstance(context).setFollowedForum(db, bbsid,
					bbsname, focous);
			setTitleBtn(focous);
			break;
		case R.id.chat:
			if (listdata != null && listdata.group != null) {
				if (mSQLiteHelper.mMyUid != 0) {
					boolean isAdmin = false;
					// The user counts as admin when their id appears in the group's admin list,
					// and ChatActivity gets 1 for admin and 0 otherwise.
					for (int admin : listdata.group.admin) {
						if (admin == mSQLiteHelper.mMyUid) {
							isAdmin = true;
							break;
						}
					}
					ChatActivity.startActivityForGroup(context,
							listdata.group.gid, 1,
							listdata.group.gname, listdata.group.gface,
							10,
							isAdmin ? 1 : 0);
				} else {
					COM.login(this);
				}
			}

			break;
		case R.id.change:

			// The board list from the intent is handed on so the user can pick another board; the
			// choice comes back in onActivityResult.
			ForumFollowSetActivity.startActivityForResult(this, mListForum, ForumFollowSetActivity.TYPE_CHANGE,
					REQUEST_CHANGE_FORUM);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switching boards replaces id, name and follow state, then reloads from page 1 so update
		// clears the old board's threads.
		if (data != null && requestCode == REQUEST_CHANGE_FORUM && resultCode == RESULT_OK) {
			ForumMainListItem item = (ForumMainListItem) data
					.getSerializableExtra("INTENT_OBJ");
			if (item != null){
				bbsid = item.bbsid;
				focous = item.isFollowed;
				bbsname = item.bbsname;
				pageIndex = 1;
				forumlist_title.setText(bbsname);
				setTitleBtn(focous);
				getData(pageIndex, bbsid);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void update(Observable observable, Object data) {
		DialogAPI.hideProgressDialog();
		// A null reply means the load failed; only the spinner is stopped and pageIndex stays as
		// it was, so the next pull asks for the same page again.
		if (data == null) {
			isloading = false;
			if (mPulltoRefreshView != null) {
				if (pageIndex == 1) {
					mPulltoRefreshView.onHeaderRefreshComplete();
				} else {
					mPulltoRefreshView.onFooterRefreshComplete();
				}
			}
		} else if (data instanceof ForumList) {
			isloading = false;
			ForumList templistdata = (ForumList) data;
			// The JSON of page 1 is cached under the board id for the next launch of this screen;
			// later pages are only appended to the shared list.
			if (pageIndex == 1) {
				bbsidMap.put(bbsid,
						new WeakReference<String>(templistdata.jsonResult));
				changeData(templistdata);
			} else {
				listdata.mThreadList.addAll(templistdata.mThreadList);
			}
			showView();
			// After success pageIndex is the next page to ask for; a first-page reply leaves it at
			// 2, which the check below uses to stop the header spinner instead of the footer one.
			pageIndex++;

			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			if (mPulltoRefreshView != null) {
				if (pageIndex == 2) {
					mPulltoRefreshView.onHeaderRefreshComplete();
				} else {
					mPulltoRefreshView.onFooterRefreshComplete();
				}
			}
		}
	}

	public void changeData(ForumList templistdata) {
		// clear and addAll keep the same list objects that the adapter and the gold header read,
		// so both see the new data without being rebuilt.
		listdata.mThreadList.clear();
		listdata.mThreadList.addAll(templistdata.mThreadList);

		listdata.mGoldList.clear();
		listdata.mGoldList.addAll(templistdata.mGoldList);
		listdata.bbsname = templistdata.bbsname;
		listdata.bbsid = templistdata.bbsid;
		listdata.group = templistdata.group;
		setHeadData(listdata.mGoldList);
	}

	public class ForumListAdapter extends BaseAdapter {

		Context context;
		LayoutInflater mInflater;
		/**
		 * Shares listdata.mThreadList, so getCount follows every change made through changeData or
		 * update.
		 */
		ArrayList<ThreadList> mList;
		String bytes;

		ForumListAdapter(Context context, ArrayList<ThreadList> list) {
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mList = list;
			bytes = context.getResources().getString(R.string.forumlist_bytes);
		}

		@Override
		public int getCount() {
			if (mList != null && mList.size() != 0) {
				return mList.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			ViewHold viewHolder;
			if (view == null) {
				view = mInflater.inflate(R.layout.forumlist_item, null);
				viewHolder = new ViewHold();
				viewHolder.textViewNewsTitle = (TextView) view
						.findViewById(R.id.textViewThreadTitle);
				viewHolder.textViewTime = (TextView) view
						.findViewById(R.id.textViewTim);
				viewHolder.textViewCommentCount = (TextView) view
						.findViewById(R.id.textViewCommentCoun);
				viewHolder.textViewReadCount = (TextView) view
						.findViewById(R.id.textViewReadCoun);
				viewHolder.textViewUserName = (TextView) view
						.findViewById(R.id.textviewUserName);
				viewHolder.textviewBytes = (TextView) view
						.findViewById(R.id.textviewBytes);

				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHold) view.getTag();
			}
			// Positions outside the list leave a recycled row's old text in place.
			if (i >= 0 && i < mList.size()) {
				ThreadList listItem = mList.get(i);

				viewHolder.textViewUserName.setText(listItem.username);
				viewHolder.textViewReadCount.setText(listItem.views);
				viewHolder.textViewCommentCount.setText(listItem.replies);
				viewHolder.textViewTime.setText(TimeUtils.getDiaryTime(context,
						listItem.dateline));
				viewHolder.textViewNewsTitle.setText(listItem.subject);
				// The resource string is a format pattern filled with the thread's size value.
				viewHolder.textviewBytes.setText(String.format(bytes,
						listItem.size));
			}
			return view;
		}

		public class ViewHold {
			public TextView textViewUserName;
			public TextView textViewTime;
			public TextView textViewNewsTitle;
			public TextView textViewReadCount;
			public TextView textViewCommentCount;
			public TextView textviewBytes;
		}
	}

	OnScrollListener loadListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// lastItem is one past the last visible position, header rows included.
			lastItem = firstVisibleItem + visibleItemCount;
			// 判断是否滚动到底部
			if (firstVisibleItem > lastVisibleItemPosition) {// 向上滑
				// Loads only while scrolling toward the end: with 20 threads dataTotalNum is 19,
				// so a load starts once lastItem reaches 14, such as first visible 5 with 10
				// visible rows.
				dataTotalNum = listdata.mThreadList.size() - 1;
				if (!isloading && lastItem >= dataTotalNum - 5) {
					isloading = true;
					getData(pageIndex, bbsid);
				}
			}
			lastVisibleItemPosition = firstVisibleItem;

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_FLING
					|| scrollState == SCROLL_STATE_TOUCH_SCROLL) {
				scrollFlag = true;
			} else {
				scrollFlag = false;
			}
		}
	};

	class GetDateTask extends AsyncTask<String, Integer, Object> {

		// 后台解析缓存的数据
		@Override
		public Object doInBackground(String... params) {
			Object obj = null;
			if (params != null && params.length > 0) {
				String temp = params[0];
				// Parses the cached string with the same routine the loader uses; a non-ForumList
				// result is ignored in onPostExecute.
				obj = ForumListAccesser.dealData(0, temp, false);
			}
			return obj;
		}

		// 运行在ui线程中，在doInBackground()执行完毕后执行
		@Override
		public void onPostExecute(final Object result) {
			super.onPostExecute(result);
			if (result != null && context != null) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result instanceof ForumList) {
							ForumList templistdata = (ForumList) result;
							// Cached data replaces the list as a first page would, but pageIndex
							// is left alone so the network reply still starts at page 1.
							changeData(templistdata);
							if (mAdapter != null) {
								mAdapter.notifyDataSetChanged();
							} else {
								mAdapter = new ForumListAdapter(context,
										listdata.mThreadList);
								mList.setAdapter(mAdapter);
								mAdapter.notifyDataSetChanged();
							}
							showView();
						}
					}
				});
			}
		}
	}

	public static void startActivity(Context context,
			ArrayList<ForumMainListItem> list, boolean focous, String bbsid,
			String bbsname, int type) {
		// Extra keys here must match those read in getBundle; the list goes in as a Serializable
		// extra.
		Intent intent = new Intent(context, ForumListActivity.class);
		intent.putExtra("BOOLEAN_FOCOUS", focous);
		intent.putExtra("BBSID", bbsid);
		intent.putExtra("BBSNAME", bbsname);
		intent.putExtra("TYPE", type);
		intent.putExtra("INTENT_OBJ", list);
		context.startActivity(intent);
	}

	/**
	 * One parsed reply: thread rows, up to the gold items shown in the header, board id and name,
	 * chat group, and the raw JSON kept for the per-board cache.
	 */
	public static class ForumList {
		public String bbsid;
		public String bbsname;
		public String jsonResult;
		public ChatGroupInfo group;
		public ArrayList<GoldList> mGoldList = new ArrayList<GoldList>();
		public ArrayList<ThreadList> mThreadList = new ArrayList<ThreadList>();
	}

	// 版块列表
	ArrayList<ForumMainListItem> mListForum;
}
