/*
 * Shows a paged list of forum comments in a pull-to-refresh ListView, with the quoted reply shown
 * under each comment that has one. A page request can start from onCreate, from the footer pull,
 * or from the scroll listener when the user scrolls down near the end of mList. The footer and
 * scroll paths first check and set isLoading, so they cannot start a second request while one is
 * running. update clears isLoading and hides the progress dialog, which lets the next page be
 * requested. CommentAdatper reads mList directly and binds each ForumComment into a recycled row
 * through its ViewHolder.
 */
package com.evlevo.m6park.user;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.COM;
import com.evlevo.m6park.R;
import com.evlevo.m6park.ToastAPI;
import com.evlevo.m6park.types.ForumComment;
import com.evlevo.m6park.types.NewsListItem;
import com.evlevo.m6park.types.UserSetting;
import com.evlevo.m6park.utils.BitmapCache;
import com.evlevo.m6park.utils.DialogAPI;
import com.evlevo.m6park.utils.SQLiteHelper;
import com.evlevo.m6park.utils.TimeUtils;
import com.evlevo.m6park.view.PulltoRefreshView;

import java.util.ArrayList;
import java.util.Observable;

public class UserForumReplyActivity extends BaseActivity implements View.OnClickListener,
		PulltoRefreshView.OnHeaderRefreshListener, PulltoRefreshView.OnFooterRefreshListener {
	final String TAG = "UserForumReplyActivity";
	/**
	 * Set in initContentView and cleared in onDestroy; the adapter, dialogs and toasts all use it
	 * as their Context.
	 */
	UserForumReplyActivity mContext;
	private WebChromeClient.CustomViewCallback customViewCallback;
	WebChromeClient mWebChromeClient;
	private FrameLayout customViewContainer;
	ImageView imageViewCollect;

	int pageIndex = 1;// 当前请求页
	ArrayList<ForumComment> mList = new ArrayList<ForumComment>();// 主体内容
	ListView mListView;
	CommentAdatper mAdapter;
	boolean isLoading = false;// 当前列表内容是否在加载中（不能重复加载）

	int mAccountSelectIndex = 0;
	int dataTotalNum = 0;// 列表最后一项的下标（滚动加载用）
	int lastVisibleItemPosition;// 标记上次滑动位置
	int lastItem;// 当前可见的最后一项之后的位置
	public boolean scrollFlag = false;// 标记是否滑动
	ArrayList<UserSetting> mAccountList;
	SQLiteHelper mSQLiteHelper;
	PulltoRefreshView mPullToRefreshView;
	TextView textViewCommentCount;
	/**
	 * Suffix read from resources in onCreate and appended to each step count in the rows.
	 */
	String stepStr;
	View no_hot;
	View refresh;

	// 向下滚动到列表末尾附近时加载下一页
	AbsListView.OnScrollListener loadListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
				final int totalItemCount) {
			// Index just past the last visible row, e.g. first 8 and visible 7 give 15.
			lastItem = firstVisibleItem + visibleItemCount;
			// Only a move toward the end of the list counts; scrolling back up never starts a
			// load.
			if (firstVisibleItem > lastVisibleItemPosition) {
				dataTotalNum = mList.size() - 1;
				if (!isLoading) {
					// The request starts once the visible end comes within five rows of the last
					// index. With 20 items, dataTotalNum is 19 and the threshold is 14, so
					// lastItem 15 loads. With an empty list the threshold is -6, so any downward
					// scroll loads.
					if (lastItem >= dataTotalNum - 5) {
						getComment(pageIndex);
						// The flag is raised after the call, so the call itself sees isLoading
						// still false.
						isLoading = true;
					}
				}
			}
			lastVisibleItemPosition = firstVisibleItem;// 标记上次滑动位置
		}

		@Override
		public void onScrollStateChanged(final AbsListView view, final int scrollState) {
			// Fling and finger drag both count as scrolling; only the idle state clears the flag.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
					|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				scrollFlag = true;
			} else {
				scrollFlag = false;
			}
		}
	};

	@Override
	public void onFooterRefresh(final PulltoRefreshView view) {
		// Shares the isLoading guard with the scroll listener, so a footer pull during a
		// scroll-triggered load does nothing.
		if (!isLoading) {
			isLoading = true;
			getComment(pageIndex);
		}
	}

	@Override
	public void onHeaderRefresh(final PulltoRefreshView view) {

	}

	@SuppressLint("JavascriptInterface")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only a warning: setup and the first request still go ahead without a network.
		if (!COM.isNetWorkAvailable()) {
			ToastAPI.showShort(this, R.string.network_disable_msg);
		}
		mListView = (ListView) findViewById(R.id.listView);
		customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
		mAdapter = new CommentAdatper();
		mListView.setAdapter(mAdapter);

		mSQLiteHelper = SQLiteHelper.getInstance(UserForumReplyActivity.this);

		mPullToRefreshView = (PulltoRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		textViewCommentCount = (TextView) findViewById(R.id.textViewCommentCount);
		mListView.setOnScrollListener(loadListener);

		stepStr = this.getResources().getString(R.string.step);
		no_hot = findViewById(R.id.no_hot);
		no_hot.setVisibility(View.GONE);
		refresh = findViewById(R.id.refresh);
		// The retry button hides the empty view and shows the progress dialog; it does not call
		// getComment itself.
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				no_hot.setVisibility(View.GONE);
				if (mList != null && mList.size() == 0) {
				}
				DialogAPI.ProgressDialog(mContext, mContext, 0, false);
			}
		});

		// The first page is requested straight away, without checking or setting isLoading; the
		// dialog shown next stays until update hides it.
		getComment(pageIndex);
		DialogAPI.ProgressDialog(mContext, mContext, 0, false);
	}

	public void getComment(final int pageIndex) {
	}

	@Override
	protected void onDestroy() {
		mContext = null;
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * A null context is silently ignored. The item travels as an Intent extra under the key
	 * "INTENT_OBJ".
	 */
	public static void startActivity(final Context context, final NewsListItem item) {
		if (context != null) {
			final Intent intent = new Intent(context, UserForumReplyActivity.class);
			intent.putExtra("INTENT_OBJ", item);
			context.startActivity(intent);
		}
	}

	public void getBundles() {
		getIntent();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
	}

	// 加载结束，允许再次加载
	@Override
	public void update(final Observable observable, final Object data) {
		isLoading = false;
		DialogAPI.hideProgressDialog();
	}

	class CommentAdatper extends BaseAdapter {

		@Override
		public int getCount() {
			// The list is read directly, so any change to mList shows up on the next layout pass.
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(final int position) {
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return 0;
		}

		class ViewHolder {
			View layoutItem;
			ImageView face;
			TextView name;
			TextView grade;
			TextView subject;
			TextView step;
			TextView textViewTime;
			TextView textViewReply;

			View layoutReply;
			View layoutReplyItem;
			TextView nameReply;
			TextView stepReply;
			TextView gradeReply;
			TextView contentReply;
			TextView textViewTimeReply;
			TextView textViewReplyReply;

			TextView textViewNewsTitle;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder vh;
			// A fresh row is inflated and its views are looked up once, then kept in the tag so
			// recycled rows skip findViewById.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.forum_comment_list_item, null);
				vh = new ViewHolder();
				vh.layoutItem = convertView.findViewById(R.id.layoutItem);
				vh.name = (TextView) convertView.findViewById(R.id.textViewName);
				vh.face = (ImageView) convertView.findViewById(R.id.imageViewFace);
				vh.grade = ((TextView) convertView.findViewById(R.id.textViewGrade));
				vh.step = ((TextView) convertView.findViewById(R.id.textViewStep));
				vh.subject = (TextView) convertView.findViewById(R.id.textViewContent);
				vh.textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);
				vh.textViewReply = (TextView) convertView.findViewById(R.id.textViewReply);

				vh.layoutReply = convertView.findViewById(R.id.forum_reply_layout);
				vh.layoutReplyItem = convertView.findViewById(R.id.layoutReplyItem);
				vh.nameReply = (TextView) convertView.findViewById(R.id.textViewNameReply);
				vh.stepReply = (TextView) convertView.findViewById(R.id.textViewStepReply);
				vh.contentReply = (TextView) convertView.findViewById(R.id.textViewContentReply);
				vh.textViewTimeReply = (TextView) convertView.findViewById(R.id.textViewTimeReply);
				vh.textViewReplyReply = (TextView) convertView.findViewById(R.id.textViewReplyReply);
				vh.textViewNewsTitle = (TextView) convertView.findViewById(R.id.textViewNewsTitle);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// An out-of-range position or a null comment leaves the row's bound text untouched,
			// but the title toggle below still runs.
			if (position >= 0 && position < mList.size()) {
				final ForumComment comment = mList.get(position);
				if (comment != null) {
					// The comment is attached to the clickable parts of the row so a handler can
					// get it back from the clicked view.
					vh.layoutReplyItem.setTag(comment);
					vh.textViewReply.setTag(comment);
					vh.textViewReplyReply.setTag(comment);
					vh.layoutItem.setTag(comment);
					COM.LOGE("", "comment" + comment + " holder:" + vh);
					BitmapCache.SetImageView(vh.face, R.drawable.panda0, comment.face);
					vh.name.setText(comment.username);
					vh.grade.setText("[" + comment.grade + "]");
					vh.step.setText(comment.step + stepStr);
					// Subjects are stored as HTML markup and rendered into styled text here.
					vh.subject.setText(Html.fromHtml(comment.subject));
					String date = TimeUtils.getDiaryTime(mContext, comment.dateline);
					vh.textViewTime.setText(date);

					// A non-zero reply time marks a comment that has a reply. The reply block is
					// hidden in the other branch because a recycled row may still show an earlier
					// reply.
					if (comment.updateline != 0) {
						vh.layoutReply.setVisibility(View.VISIBLE);
						vh.nameReply.setText(comment.upusername);
						vh.stepReply.setText(comment.upstep + stepStr);
						vh.contentReply.setText(Html.fromHtml(comment.upsubject));
						date = TimeUtils.getDiaryTime(mContext, comment.updateline);
						vh.textViewTimeReply.setText(date);
					} else {
						vh.layoutReply.setVisibility(View.GONE);
					}
				}
			}
			// Only the first row shows the title header. Both branches are set because rows are
			// recycled.
			if (position == 0) {
				vh.textViewNewsTitle.setVisibility(View.VISIBLE);
			} else {
				vh.textViewNewsTitle.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	@Override
	public int initContentView() {
		// requestWindowFeature must run before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.news_detail_activity);
		// Assigned here, before onCreate's body, which passes it to the progress dialog.
		mContext = this;

		getBundles();
		return 0;
	}

	@Override
	public void initParams() {

	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.textViewCommentCount:
			break;

		default:
			break;
		}
	}

	public void copy(final String text) {
		DialogAPI.ConfirmDialogListener cl = new DialogAPI.ConfirmDialogListener() {
			@Override
			public void onOK(final Object obj) {
				// Uses the older text-only clipboard API: setText replaces the clipboard contents
				// with the given string.
				final ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(text);
				ToastAPI.showShort(mContext, R.string.copy_ok);
			}

			@Override
			public void onCancel(final Object obj) {

			}
		};
		// Copying happens only when the user confirms the single-button dialog; cancel does
		// nothing.
		DialogAPI.DialogHozOneButton(mContext, null, cl, R.string.copy_text);
	}
}
