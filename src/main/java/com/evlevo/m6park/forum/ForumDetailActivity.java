/*
 * Shows a forum thread as a WebView page placed as the header of a ListView, with the thread's
 * comments as paged rows below it. Comment pages are requested with ForumCommentAccesser, and the
 * results come back through update(). update replaces or extends mList and advances pageIndex,
 * while isLoading keeps only one request in flight. Requests start from onCreate, from a footer
 * pull, and from scrolling near the end of the list. The page comes from cached HTML when
 * available, otherwise from a URL built from the board id, tid and an MD5 key. The activity also
 * posts replies under a chosen signed-in account, records history, toggles collect state, and
 * shares data that the page pushes through a JavaScript interface.
 */
package com.evlevo.m6park.forum;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.COM;
import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.R;
import com.evlevo.m6park.ToastAPI;
import com.evlevo.m6park.accesser.ForumCommentAccesser;
import com.evlevo.m6park.accesser.ForumCommentSendAccesser;
import com.evlevo.m6park.sharetoWX.ShareStruct;
import com.evlevo.m6park.types.CollectItem;
import com.evlevo.m6park.types.ForumComment;
import com.evlevo.m6park.types.ForumCommentResult;
import com.evlevo.m6park.types.GoldList;
import com.evlevo.m6park.types.NewsCommentSendResult;
import com.evlevo.m6park.types.ThreadList;
import com.evlevo.m6park.types.UserSetting;
import com.evlevo.m6park.utils.BitmapCache;
import com.evlevo.m6park.utils.DialogAPI;
import com.evlevo.m6park.utils.HotDetailCacheUtils;
import com.evlevo.m6park.utils.MD5Utils;
import com.evlevo.m6park.utils.SQLiteHelper;
import com.evlevo.m6park.utils.TimeUtils;
import com.evlevo.m6park.view.PulltoRefreshView;
import com.evlevo.m6park.wxapi.WXEntryActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;

import org.java_websocket.util.Base64;

public class ForumDetailActivity extends BaseActivity implements
		View.OnClickListener, PulltoRefreshView.OnHeaderRefreshListener, PulltoRefreshView.OnFooterRefreshListener {
	/**
	 * Created in code rather than from the layout and added as the list's header view, so list
	 * position 0 is the thread page and comment rows start at position 1.
	 */
	WebView mWebView;
	final String TAG = "NewsDetailActivity";
	String mCommentPrefix = "";
	String mUrl;
	boolean isLoadFromCache = false;
	/**
	 * Next comment page to request. It starts at 1, and update advances it only after a successful
	 * fetch, so a failed page is requested again on the next trigger.
	 */
	int pageIndex = 1;
	private WebChromeClient.CustomViewCallback customViewCallback;
	ForumDetailActivity mContext;
	String mbbsId;
	ArrayList<ForumComment> mList = new ArrayList<ForumComment>();
	/**
	 * Set by onPageFinished. Together with commentLoadOK it decides whether update may hide the
	 * progress dialog after the first comment page arrives.
	 */
	boolean webviewLoadOK = false;
	boolean commentLoadOK = false;
	/**
	 * Set before each getComment call and cleared at the top of update. It stops scroll and footer
	 * triggers from starting a second request while one is outstanding.
	 */
	boolean isLoading = false;
	WebChromeClient mWebChromeClient;
	private FrameLayout customViewContainer;
	/**
	 * Non-null while full-screen video from the page is shown in customViewContainer. The back key
	 * and onStop check it to restore the WebView.
	 */
	private View mCustomView;
	CommentAdatper mAdapter;
	ListView mListView;
	byte[] mThumbBmpBytes = null;
	String mShareWeiXinDescription = "";
	String mShareWeiXinPicUrl = "";
	String mShareWebUrl = "";
	View layoutComment;
	Spinner mSpinner;
	EditText mEditText;
	String mShareUrl;

	SQLiteHelper mSQLiteHelper;
	ImageView imageViewCollect;
	ArrayList<UserSetting> mAccountList;
	private ArrayAdapter<String> accountNameAdapter;
	/**
	 * Reply target passed to the send request. It is set to the thread tid when the comment button
	 * is tapped and stays empty until then.
	 */
	String mToRid = "";
	/**
	 * Index into mAccountList of the account that posts the reply. showCommentLayout and the
	 * spinner listener set it, and submitClick bounds-checks it.
	 */
	int mAccountSelectIndex = 0;
	TextView textViewCommentCount;
	View no_hot;
	WebSettings settings;
	View refresh;
	/**
	 * Base of the page URL, to which getUrl appends the board id, the tid and a key. The share
	 * prefix differs only in host and is used by getShareUrl.
	 */
	static final String URL_PREFIX = "http://api.bbshost.example/index.php?act=threadview&bbsid=";
	static final String URL_SHARE_PREFIX = "http://view.bbshost.example/index.php?act=threadview&bbsid=";
	static final String TID_VALUE = "&tid=";
	static final String KEY_VALUE = "&key=";
	String stepStr;
	/**
	 * Ceiling for the WebView app cache: 100 * 1024 * 1024 = 104,857,600 bytes.
	 */
	public static final long MAX_CACHE_SIZE = 100 * 1024 * 1024;
	String mSubject;
	ThreadList mThreadList;

	int lastItem;
	/**
	 * First visible position from the previous onScroll call. Comparing against it tells a
	 * downward scroll from an upward one.
	 */
	int lastVisibleItemPosition;

	/**
	 * 下拉刷新
	 */
	@Override
	public void onHeaderRefresh(final PulltoRefreshView view) {
	}

	/**
	 * 上拉加载更多
	 */
	@Override
	public void onFooterRefresh(final PulltoRefreshView view) {

		// Shares this guard with onScroll. Without it, a pull while a page is in flight would
		// request the same pageIndex twice and append the rows twice.
		if (!isLoading) {

			isLoading = true;
			getComment(pageIndex);

		}
	}

	/**
	 * Shows a one-button confirmation dialog. The text goes to the clipboard, with a confirming
	 * toast, only when the dialog is confirmed.
	 */
	public void copy(final String text) {
		DialogAPI.ConfirmDialogListener listener = new DialogAPI.ConfirmDialogListener() {

			@Override
			public void onOK(Object obj) {
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(text);
				ToastAPI.showShort(mContext, R.string.copy_ok);
			}

			@Override
			public void onCancel(Object obj) {
			}
		};
		DialogAPI.DialogHozOneButton(mContext, null, listener, R.string.copy_text);
	}

	@SuppressLint("JavascriptInterface")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (mThreadList == null) {
			new ThreadList();
		}

		// A missing network only produces a toast. Loading continues, so cached page HTML can
		// still be shown.
		if (!COM.isNetWorkAvailable()) {
			ToastAPI.showShort(this, R.string.network_disable_msg);
		}

		mListView = (ListView) findViewById(R.id.listView);
		customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
		mWebView = new WebView(this);
		mAdapter = new CommentAdatper();
		// The header is added before setAdapter because on older platform versions addHeaderView
		// throws once an adapter is set.
		mListView.addHeaderView(mWebView);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// List positions count the WebView header; a row's tag is its ViewHolder.
				int index = position - mListView.getHeaderViewsCount();
				if (mList != null && index >= 0 && index < mList.size()) {
					ForumComment comment = mList.get(index);
					if (comment != null) {
						ThreadList tItem = new ThreadList();
						tItem.tid = comment.tid;
						tItem.subject = comment.subject;
						tItem.dateline = comment.dateline + "";
						tItem.replies = comment.replies + "";
						// Opens a new instance of this activity for the tapped comment, passing
						// its tid, subject, time and reply count in a ThreadList.
						startActivity(mContext, mbbsId, tItem);
					}

				}

			}
		});

		mSQLiteHelper = SQLiteHelper.getInstance(this);
		// 得到已经登录的用户列表
		mAccountList = mSQLiteHelper.getUserSettingList(mSQLiteHelper.getWritableDatabase(), null);

		layoutComment = findViewById(R.id.news_comment);
		// The reply editor stays hidden until showCommentLayout makes it visible.
		layoutComment.setVisibility(View.GONE);

		mSpinner = (Spinner) findViewById(R.id.spinner);
		mEditText = (EditText) findViewById(R.id.editText);

		View layoutCommentCount = findViewById(R.id.layoutCommentCount);
		layoutCommentCount.setOnClickListener(this);

		imageViewCollect = (ImageView) findViewById(R.id.imageViewCollect);
		// Uses mThreadList without a null check and relies on getBundles, which replaces a missing
		// intent object with an empty ThreadList.
		boolean isCollect = mSQLiteHelper.isCollectItem(CollectItem.TYPE_THREAD, mThreadList.tid);
		if (isCollect) {
			setCollectStatus(isCollect);
		} else {
			setCollectStatus(isCollect);
		}

		// 历史浏览记录
		historySave();

		mPullToRefreshView = (PulltoRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		textViewCommentCount = (TextView) findViewById(R.id.textViewCommentCount);
		// Counts above 99 show as "99+". A count of 42 shows as given, and a missing count shows
		// 0.
		if (COM.getInt(mThreadList.replies) > 99) {
			textViewCommentCount.setText("99+");
		} else {
			if (mThreadList.replies == null || mThreadList.replies.equals("")) {
				textViewCommentCount.setText("0");
			} else {
				textViewCommentCount.setText("" + mThreadList.replies);
			}

		}

		// Scrolling near the end of the list loads the next comment page; loadListener decides
		// when.
		mListView.setOnScrollListener(loadListener);

		stepStr = getResources().getString(R.string.step);
		no_hot = findViewById(R.id.no_hot);

		settings = mWebView.getSettings();
		// Online, the WebView uses normal HTTP caching. Offline, it serves cached copies even when
		// stale and goes to the network only if nothing is cached.
		if (COM.isNetWorkAvailable()) {
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		settings.setAppCacheMaxSize(MAX_CACHE_SIZE);
		settings.setAppCachePath(COM.FOLDER_WEBVIEW_NAME);
		settings.setDatabasePath(COM.FOLDER_WEBVIEW_NAME);
		settings.setAppCacheEnabled(true);
		// JavaScript must be on: the share button and onStop both call page functions, and
		// HotDetailWebInterface is exposed to the page as "Android".
		settings.setJavaScriptEnabled(true);

		mWebView.addJavascriptInterface(new HotDetailWebInterface(), "Android");

		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.addJavascriptInterface(new HotDetailWebInterface(), "Android");

		// Builds both the load URL and the share URL from the same board id and tid.
		if (mThreadList != null) {
			mUrl = getUrl(mbbsId, mThreadList.tid);
			mShareUrl = getShareUrl(mbbsId, mThreadList.tid);
		}

		COM.LOGE(TAG, "mUrl:" + mUrl);
		// When cached HTML exists for this URL, it is shown instead of a network load. Its jQuery
		// reference is pointed at a local copy when one exists, and the base URL lets relative
		// links resolve against the API host.
		String data = HotDetailCacheUtils.getHotDetailCache(mUrl);
		if (data != null && !data.equals("")) {
			data = replaceJS(data, "http://api.bbshost.example/tpl/jquery.js", COM.JS_JQUERY_PATH);
			mWebView.loadDataWithBaseURL("http://api.bbshost.example/", data, "text/html", "UTF-8", "");
		} else {
			mWebView.loadUrl(mUrl);
		}
		no_hot.setVisibility(View.GONE);

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				COM.LOGE(TAG, "onPageFinished :" + System.currentTimeMillis());
				webviewLoadOK = true;
				DialogAPI.hideProgressDialog();

				// pageIndex is 2 only when the first comment page has already arrived. In that
				// case the rows loaded before the page finished are redrawn now that it has.
				if (pageIndex == 2) {
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}

				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				COM.LOGE(TAG, "onPageStarted :" + System.currentTimeMillis());
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any load error swaps the WebView for the no_hot view, whose refresh control
				// reloads mUrl.
				no_hot.setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.GONE);
				DialogAPI.hideProgressDialog();
				COM.LOGE(TAG, "onReceivedError errCode:" + errorCode
						+ " description:" + description + " failingUrl:" + failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
				COM.LOGE(TAG, "onReceivedSslError");
				super.onReceivedSslError(view, handler, error);

				DialogAPI.hideProgressDialog();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads every link inside this WebView. Returning true keeps the system from
				// handing the link elsewhere, and the back key then walks this history.
				mWebView.loadUrl(url);
				return true;
			}

		});

		mWebChromeClient = new myWebChromeClient();
		mWebView.setWebChromeClient(mWebChromeClient);

		refresh = findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reload always goes to the network URL rather than the cached HTML. It shows the
				// progress dialog until onPageFinished or an error hides it.
				mWebView.clearView();
				mWebView.loadUrl(mUrl);
				no_hot.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
				if (mList != null && mList.size() == 0) {
				}
				DialogAPI.ProgressDialog(mContext, mContext, 0, false);
			}
		});

		View backButton = findViewById(R.id.layoutArrowback);
		backButton.setOnClickListener(this);

		findViewById(R.id.layoutCommentClick).setOnClickListener(this);
		findViewById(R.id.layoutCommentCount).setOnClickListener(this);
		findViewById(R.id.layoutCollect).setOnClickListener(this);
		findViewById(R.id.layoutShare).setOnClickListener(this);

		// The first comment page is requested while the page is still loading. The progress dialog
		// shown here is hidden by whichever path completes it.
		isLoading = true;
		getComment(pageIndex);
		DialogAPI.ProgressDialog(mContext, mContext, 0, false);
	}

	public boolean inCustomView() {
		return (mCustomView != null);
	}

	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	public void setCollectStatus(boolean isCollected) {
		if (isCollected) {
			this.imageViewCollect.setImageResource(R.drawable.collected);
		} else {
			this.imageViewCollect.setImageResource(R.drawable.collect);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes full-screen video, then steps back through WebView history. Only after
		// both does it fall through to the default handling, which leaves the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			if (inCustomView()) {
				hideCustomView();
				return true;
			} else if ((mCustomView == null) && mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	class myWebChromeClient extends WebChromeClient {
		private Bitmap mDefaultVideoPoster;
		private View mVideoProgressView;

		@Override
		public void onShowCustomView(View view, int requestedOrientation,
				CustomViewCallback callback) {
			// Forwards to the two-argument version so both platform entry points share one path;
			// the requested orientation is ignored.
			onShowCustomView(view, callback);

		}

		// 弹出框视频播放：重写onShowCustomView()和onHideCustomView()两个方法
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {

			// Only one custom view is shown at a time. A second request is refused at once by
			// reporting it hidden through its own callback.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			mCustomView = view;
			mWebView.setVisibility(View.GONE);
			customViewContainer.setVisibility(View.VISIBLE);
			customViewContainer.addView(view);
			customViewCallback = callback;

		}

		@Override
		public View getVideoLoadingProgressView() {
			// Inflated on the first request and reused afterward.
			if (mVideoProgressView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				mVideoProgressView = inflater.inflate(R.layout.progressbar, null);
			}
			return mVideoProgressView;
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();

			// Returns early when no custom view is showing, so repeated calls from the back key
			// and onStop do nothing.
			if (mCustomView == null) {
				return;
			} else {

				mWebView.setVisibility(View.VISIBLE);
				customViewContainer.setVisibility(View.GONE);
				mCustomView.setVisibility(View.GONE);
				customViewContainer.removeView(mCustomView);
				// The callback tells the WebView the custom view is gone. mCustomView is cleared
				// last, so inCustomView stays true until teardown is done.
				customViewCallback.onCustomViewHidden();

				mCustomView = null;
			}
		}
	}

	public void showCommentLayout() {
		// A uid of 0 means no account is signed in, so the login flow starts instead of the
		// editor.
		if (mSQLiteHelper.mMyUid == 0) {
			COM.login(this);
		} else {

			// Rereads the account list each time, so accounts added through login since onCreate
			// appear in the spinner.
			mAccountList = mSQLiteHelper.getUserSettingList(mSQLiteHelper.getWritableDatabase(), null);
			if (mAccountList != null) {
				int len = mAccountList.size();

				String[] accountName = new String[len];

				for (int i = 0; i < len; i++) {
					accountName[i] = mAccountList.get(i).getUserInfo().username;
					// Preselects the signed-in account. If no account matches, the previous index
					// is kept.
					if (mSQLiteHelper.mMyUid == mAccountList.get(i).getUserInfo().uid) {
						mAccountSelectIndex = i;
					}
				}

				mEditText.setText("");
				mEditText.requestFocus();
				COM.showInputMethod(this);
				accountNameAdapter = new ArrayAdapter<String>(this, R.layout.news_comment_spinner, accountName);
				accountNameAdapter.setDropDownViewResource(R.layout.spinner_drapdown_item);
				mSpinner.setAdapter(accountNameAdapter);
				mSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
				mSpinner.setSelection(mAccountSelectIndex);
			}

			layoutComment.setVisibility(View.VISIBLE);
		}
	}

	public void hideCommentLayout(View v) {
		layoutComment.setVisibility(View.GONE);
		COM.hideInputMethod(mEditText, this);
	}

	public void cancelClick(View v) {
		hideCommentLayout(null);
	}

	AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Keeps the index in step with the spinner so submitClick posts as the chosen account.
			mAccountSelectIndex = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	};

	public void submitClick(View v) {

		if (mThreadList != null) {
			String content = mEditText.getText().toString();
			if (content != null) {

				String trimmed = content.trim();
				// Whitespace-only input is rejected, but the untrimmed text is what gets sent.
				if (trimmed == null || trimmed.length() < 1 || mAccountList == null) {
					ToastAPI.showShort(mContext, R.string.input_empty_warning);
				} else {
					int size = mAccountList.size();
					if (mAccountSelectIndex >= 0 && mAccountSelectIndex < size) {
						UserSetting set = mAccountList.get(mAccountSelectIndex);
						if (set != null) {
							set.dump();
							// The progress dialog stays up until update receives the send result.
							DialogAPI.ProgressDialog(mContext, this, 0, false);
							ForumCommentSendAccesser accesser = new ForumCommentSendAccesser(false);
							accesser.addObserver(this);
							// Posts to board mbbsId with mToRid as the reply target and the chosen
							// account's authcode. The result comes back through update.
							accesser.start(mbbsId, mToRid, content, set.getUserInfo().authcode);
						}
					}
				}
			}
		}
	}

	PulltoRefreshView mPullToRefreshView;

	public void getComment(int page) {

		ForumCommentAccesser accesser = new ForumCommentAccesser();
		accesser.addObserver(this);
		// Requests one page of comments for this thread. The observer callback update uses
		// pageIndex to decide whether the page replaces or extends mList.
		accesser.start(mbbsId, mThreadList.tid, page);
	}

	public String replaceJS(String data, String jsUrl, String jsPath) {
		if (data != null && jsPath != null) {
			File file = new File(jsPath);
			if (file != null && file.exists() && file.canRead()) {
				data = data.replace(jsUrl, "content://com.mobjam" + jsPath);
			} else {
				if (COM.isWifiConnect()) {
					COM.downloadJSCSSFile(jsUrl, jsPath);
				}
			}
		}
		return data;
	}

	/**
	 * Exposed to page JavaScript as "Android". Calls arrive on a WebView background thread, which
	 * is why shareinfo hands the final step to the UI thread.
	 */
	public class HotDetailWebInterface {
		@JavascriptInterface
		public void shareinfo(String pic, String description, String picUrl) {
			ForumDetailActivity.this.shareinfo(pic, description, picUrl);
		}

		@JavascriptInterface
		public void shareinfo(String pic, String description, String picUrl, String webUrl) {
			ForumDetailActivity.this.shareinfo(pic, description, picUrl, webUrl);
		}
	}

	public static String getUrl(String bbsid, String tid) {
		// The key is an MD5Utils digest of the tid placed between two fixed strings. It depends
		// only on the tid; the board id is not part of it.
		String url = URL_PREFIX + bbsid + TID_VALUE + tid + KEY_VALUE + MD5Utils.MD5("park_new&info" + tid + "___newsinfo");
		return url;
	}

	public static String getShareUrl(String bbsid, String tid) {
		String url = URL_SHARE_PREFIX + bbsid + TID_VALUE + tid + KEY_VALUE + MD5Utils.MD5("park_new&info" + tid + "___newsinfo");
		return url;
	}

	@Override
	protected void onDestroy() {
		// Cleared first, so the activity is no longer reachable through mContext once destruction
		// starts.
		mContext = null;

		if (mWebView != null) {
			mWebView.stopLoading();

			mWebView.destroy();
		}
		super.onDestroy();

	}

	@Override
	protected void onStop() {
		if (mWebView != null) {
			// Asks the page to stop media playback and closes full-screen video when the activity
			// stops being visible.
			mWebView.loadUrl("javascript:stopmedia()");
			if (inCustomView()) {
				hideCustomView();
			}
		}
		super.onStop();

	}

	/**
	 * getBundles reads both extras back. The item is read with getSerializableExtra, so it travels
	 * as a Serializable.
	 */
	public static void startActivity(Context context, String id, ThreadList item) {
		if (context != null) {
			Intent intent = new Intent(context, ForumDetailActivity.class);
			intent.putExtra("INTENT_BBSID", id);
			intent.putExtra("INTENT_OBJ", item);
			context.startActivity(intent);
		}

	}

	/**
	 * Converts the GoldList entry to a ThreadList by copying tid, subject, replies, bbsid and
	 * bbsname, because the activity reads only a ThreadList from INTENT_OBJ.
	 */
	public static void startActivity(Context context, String id, GoldList item) {
		if (context != null) {
			Intent intent = new Intent(context, ForumDetailActivity.class);
			intent.putExtra("INTENT_BBSID", id);
			ThreadList tempList = new ThreadList();
			tempList.tid = item.tid;
			tempList.subject = item.subject;
			tempList.replies = item.replies + "";
			tempList.bbsid = item.bbsid;
			tempList.bbsname = item.bbsname;
			intent.putExtra("INTENT_OBJ", tempList);
			context.startActivity(intent);
		}

	}

	public void getBundles() {
		Intent intent = getIntent();
		mbbsId = intent.getStringExtra("INTENT_BBSID");
		mThreadList = (ThreadList) intent.getSerializableExtra("INTENT_OBJ");
		// A missing object becomes an empty ThreadList, so later tid and replies lookups have an
		// object to read.
		if (mThreadList == null) {
			mThreadList = new ThreadList();
		}

		mSubject = mThreadList.subject;

	}

	@Override
	protected void onResume() {
		if (mWebView != null) {
			// Resumes and pauses the WebView with the activity, so page timers and media follow
			// its lifecycle.
			mWebView.onResume();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mWebView != null) {
			mWebView.onPause();
		}
		super.onPause();
	}

	class CommentAdatper extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts comments only; the ListView adds the WebView header on top of this count.
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null, so the click handlers take comments from mList or from view tags
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// Inflates a row and wires its listeners once. Recycled rows reuse the ViewHolder
			// stored as the view tag, so only the data binding runs again.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.forum_comment_list_item, null);

				holder = new ViewHolder();
				holder.layoutItem = convertView.findViewById(R.id.layoutItem);

				holder.name = (TextView) convertView.findViewById(R.id.textViewName);
				holder.face = (ImageView) convertView.findViewById(R.id.imageViewFace);
				holder.grade = (TextView) convertView.findViewById(R.id.textViewGrade);
				holder.step = (TextView) convertView.findViewById(R.id.textViewStep);
				holder.subject = (TextView) convertView.findViewById(R.id.textViewContent);
				holder.subject.setOnLongClickListener(mCopyLongClick);

				holder.textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);
				holder.textViewReply = (TextView) convertView.findViewById(R.id.textViewReply);
				holder.textViewReply.setOnClickListener(mReplyClick);

				holder.layoutReply = convertView.findViewById(R.id.forum_reply_layout);
				holder.layoutReplyItem = convertView.findViewById(R.id.layoutReplyItem);
				holder.layoutReplyItem.setOnClickListener(mReplyItem2Click);

				holder.layoutItem.setOnClickListener(mReplyItem1Click);
				holder.nameReply = (TextView) convertView.findViewById(R.id.textViewNameReply);
				holder.gradeReply = (TextView) convertView.findViewById(R.id.textViewGradeReply);
				holder.stepReply = (TextView) convertView.findViewById(R.id.textViewStepReply);
				holder.contentReply = (TextView) convertView.findViewById(R.id.textViewContentReply);
				holder.contentReply.setOnLongClickListener(mCopyLongClick);
				holder.textViewTimeReply = (TextView) convertView.findViewById(R.id.textViewTimeReply);
				holder.textViewReplyReply = (TextView) convertView.findViewById(R.id.textViewReplyReply);
				holder.textViewReplyReply.setOnClickListener(mReplyClick);
				holder.textViewNewsTitle = (TextView) convertView.findViewById(R.id.textViewNewsTitle);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Tags each clickable view with the row's comment, so the shared listeners below know
			// which comment was tapped.
			if (position >= 0 && position < mList.size()) {
				ForumComment comment = mList.get(position);
				if (comment != null) {
					holder.layoutReplyItem.setTag(comment);
					holder.textViewReply.setTag(comment);
					holder.textViewReplyReply.setTag(comment);
					holder.layoutItem.setTag(comment);
					COM.LOGE("", "comment" + comment + " holder:" + holder);

					BitmapCache.SetImageView(holder.face, R.drawable.panda0, comment.face);
					holder.name.setText(comment.username);
					holder.grade.setText("[" + comment.grade + "]");
					holder.step.setText(comment.step + stepStr);
					holder.subject.setText(Html.fromHtml(comment.subject));
					String date = TimeUtils.getDiaryTime(mContext, comment.dateline);
					// The time line is the relative date followed by the size in bytes and the
					// views count formatted by COM.getReads, both in parentheses.
					String dateResult = date + "(" + comment.size + "bytes/" + COM.getReads(comment.views) + "reads)";
					holder.textViewTime.setText(dateResult);

					// A non-zero updateline means the comment carries a quoted post, shown in the
					// nested reply block. Otherwise the block is hidden so a recycled row does not
					// keep the previous row's data.
					if (comment.updateline != 0) {
						holder.layoutReply.setVisibility(View.VISIBLE);
						holder.nameReply.setText(comment.upusername);
						holder.gradeReply.setText("[" + comment.upgrade + "]");
						holder.stepReply.setText(comment.upstep + stepStr);
						holder.contentReply.setText(Html.fromHtml(comment.upsubject));
						date = TimeUtils.getDiaryTime(mContext, comment.updateline);
						holder.textViewTimeReply.setText(date
								+ "("
								+ comment.upsize
								+ "bytes/"
								+ COM.getReads(comment.upviews) + "reads)");
					} else {
						holder.layoutReply.setVisibility(View.GONE);
					}

				}

			}

			// Only the first comment row shows the title view, which acts as a heading under the
			// page.
			if (position == 0) {
				holder.textViewNewsTitle.setVisibility(View.VISIBLE);
			} else {
				holder.textViewNewsTitle.setVisibility(View.GONE);
			}

			return convertView;
		}

		class ViewHolder {
			TextView name;
			ImageView face;
			TextView grade;
			TextView step;
			TextView subject;
			TextView textViewTime;
			TextView textViewReply;
			View layoutReply;
			View layoutItem;
			View layoutReplyItem;
			TextView textViewReplyReply;
			TextView textViewNewsTitle;

			TextView nameReply;
			TextView gradeReply;
			TextView stepReply;
			TextView contentReply;
			TextView textViewTimeReply;
		}

		View.OnClickListener mReplyClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		};

		/**
		 * Opens the tapped comment as its own thread when its tid parses to 1 or more.
		 */
		View.OnClickListener mReplyItem1Click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ForumComment comment = (ForumComment) v.getTag();
				if (comment != null && COM.getInt(comment.tid) >= 1) {
					ThreadList tItem = new ThreadList();
					tItem.tid = comment.tid;
					tItem.subject = comment.subject;
					tItem.dateline = comment.dateline + "";
					tItem.replies = comment.replies + "";
					startActivity(mContext, mbbsId, tItem);
				}

			}
		};

		/**
		 * Does the same for the quoted post, using the up-prefixed fields.
		 */
		View.OnClickListener mReplyItem2Click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ForumComment comment = (ForumComment) v.getTag();
				if (comment != null && COM.getInt(comment.uptid) >= 1) {
					ThreadList tItem = new ThreadList();
					tItem.tid = comment.uptid;
					tItem.subject = comment.upsubject;
					tItem.dateline = comment.updateline + "";
					tItem.replies = comment.upreplies + "";
					startActivity(mContext, mbbsId, tItem);
				}

			}
		};

	}

	@Override
	public void onDismiss(DialogInterface dialog) {

	}

	AbsListView.OnScrollListener loadListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// lastItem is one past the last visible position, and it counts the WebView header.
			lastItem = firstVisibleItem + visibleItemCount;
			// 判断滚动方向
			if (firstVisibleItem > lastVisibleItemPosition) {
				// Loads when scrolling down with lastItem within 5 of the last comment index. With
				// 20 comments the threshold is 19 - 5 = 14, so first=10 and visible=5 give
				// lastItem 15 and start a request.
				dataTotalNum = mList.size() - 1;
				if (!isLoading && lastItem >= dataTotalNum - 5) {
					isLoading = true;
					getComment(pageIndex);
				}
			}
			lastVisibleItemPosition = firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
					|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				// True while the user drags the list or it flings.
				scrollFlag = true;
			} else {
				scrollFlag = false;
			}
		}

	};

	int dataTotalNum = 0;
	public boolean scrollFlag = false;

	@Override
	public void update(Observable observable, Object data) {
		// Cleared for every result type, including a reply send result.
		isLoading = false;
		if (data != null
				&& data instanceof com.evlevo.m6park.types.ForumCommentResult) {

			ForumCommentResult result = (ForumCommentResult) data;
			if (result.isSuccess) {
				// At pageIndex 1 the result replaces mList, and the dialog closes only once both
				// the comments and the page have loaded. Later pages are appended and end the
				// footer refresh.
				if (pageIndex == 1) {
					mList = result.mList;
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}

					commentLoadOK = true;
					if (commentLoadOK && webviewLoadOK) {
						DialogAPI.hideProgressDialog();
					}

					if (mPullToRefreshView != null) {
						mPullToRefreshView.onHeaderRefreshComplete();
					}

				} else {
					mList.addAll(result.mList);
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					if (mPullToRefreshView != null) {
						mPullToRefreshView.onFooterRefreshComplete();
					}

				}
				// Advances only on success; for example, after pages 1 and 2 arrive, pageIndex is
				// 3.
				pageIndex++;
			}
		}
		// 点击发表评论后的回调
		else if (data != null
				&& data instanceof com.evlevo.m6park.types.NewsCommentSendResult) {

			NewsCommentSendResult result = (NewsCommentSendResult) data;
			// Every send result closes the progress dialog. Success also hides the editor, and
			// failure shows the server's message.
			DialogAPI.hideProgressDialog();
			if (result.isSuccess) {
				ToastAPI.showShort(MyApp.getContext(), R.string.comment_ok);
				hideCommentLayout(null);
			} else {
				ToastAPI.showShort(MyApp.getContext(), result.mResultString);
			}

		}
	}

	@Override
	public int initContentView() {
		// The no-title feature is requested before setContentView. getBundles then fills mbbsId,
		// mThreadList and mSubject from the launch intent.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_detail_activity);
		mContext = this;
		getBundles();
		return 0;
	}

	@Override
	public void initParams() {

	}

	// 历史浏览记录保存
	public void historySave() {
		// Inserted only if absent, so revisiting a thread adds no duplicate. TYPE_THREAD is the same
		// type used for the collect lookups.
		boolean isCollect = mSQLiteHelper.isHistoryItem(CollectItem.TYPE_THREAD, mThreadList.tid);
		if (!isCollect) {
			CollectItem item = new CollectItem();
			item.mThreadItem = mThreadList;
			item.type = CollectItem.TYPE_THREAD;
			mSQLiteHelper.insertHistoryItem(item);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutShare:
			// Invokes the page's shareinfo() script; share data can come back through
			// HotDetailWebInterface.
			mWebView.loadUrl("javascript:shareinfo()");
			break;

		case R.id.layoutArrowback:
			finish();
			break;
		case R.id.layoutCommentClick:

			// Signed-out users go to login. Otherwise the reply targets the thread itself.
			if (mSQLiteHelper.mMyUid == 0) {
				COM.login(mContext);

			} else {

				if (mThreadList != null) {
					mToRid = mThreadList.tid;
				}

				showCommentLayout();
			}
			break;

		case R.id.layoutCommentCount:

			COM.LOGE("", "layoutCommentCount");
			if (mAdapter.getCount() > 0) {
				// Position 1 is the first comment row, because position 0 is the WebView header.
				mListView.setSelection(1);
			}
			break;

		case R.id.layoutCollect:
			// Toggles the collect state. An existing entry is deleted; otherwise one is inserted,
			// and a negative insert result is reported as a failure.
			boolean isCollect = mSQLiteHelper.isCollectItem(CollectItem.TYPE_THREAD, mThreadList.tid);
			if (isCollect) {
				mSQLiteHelper.deleteCollectItem(CollectItem.TYPE_THREAD, mThreadList.tid);
				setCollectStatus(false);
				ToastAPI.showShort(mContext, R.string.uncollect_ok);
			} else {
				CollectItem item = new CollectItem();
				item.mThreadItem = mThreadList;
				item.type = CollectItem.TYPE_THREAD;
				long insertRet = mSQLiteHelper.insertCollectItem(item);
				if (insertRet >= 0) {
					ToastAPI.showShort(mContext, R.string.collect_ok);
					setCollectStatus(true);
				} else {
					ToastAPI.showShort(mContext, R.string.collect_fail);
					setCollectStatus(false);
				}

			}
			break;
		}
	}

	public void shareinfo(String pic, String description, String picUrl) {
		try {
			// pic holds Base64 thumbnail data. If decoding throws, the previous mThumbBmpBytes is
			// kept.
			mThumbBmpBytes = Base64.decode(pic);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mShareWeiXinPicUrl = picUrl;
		mShareWeiXinDescription = description;
		// The three-argument form always shares the thread's own share URL.
		mShareWebUrl = mShareUrl;

		// Runs on the JavaScript bridge thread, so starting the share activity is posted to the UI
		// thread.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				shareToWeiXin();
			}
		});
	}

	public void shareinfo(String pic, String description, String picUrl, String webUrl) {
		try {
			mThumbBmpBytes = Base64.decode(pic);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mShareWeiXinPicUrl = picUrl;
		mShareWeiXinDescription = description;
		// A null or empty webUrl keeps whatever mShareWebUrl already holds.
		if (webUrl != null && !webUrl.equals("")) {
			mShareWebUrl = webUrl;
		}

		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				shareToWeiXin();
			}
		});

	}

	public void shareToWeiXin() {

		String webUrl = mShareWebUrl;
		if (mWebView != null) {
			// The page currently shown wins over the stored URL unless it is empty or an about:
			// page, so a link followed inside the WebView is what gets shared.
			String tempurl = mWebView.getUrl();
			if (tempurl != null && !tempurl.contains("about:")
					&& !tempurl.equals("")) {
				webUrl = tempurl;
			}
		}

		ShareStruct temp = new ShareStruct();
		temp.description = mShareWeiXinDescription;
		temp.title = mSubject;
		temp.webUrl = webUrl;
		temp.thumbBmpBytes = mThumbBmpBytes;
		// Uses a fixed app icon image when the page supplied no picture URL.
		if (mShareWeiXinPicUrl != null && !mShareWeiXinPicUrl.equals("")) {
			temp.imgUrl = mShareWeiXinPicUrl;
		} else {
			temp.imgUrl = "http://member.apphome.example/images/default/app_icon.png";
		}

		temp.isurl = false;
		temp.type = ShareStruct.TYPE_WEB;
		// The ShareStruct travels as a Serializable extra under INTENT_SHARE to WXEntryActivity.
		Intent it = new Intent(mContext, WXEntryActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("INTENT_SHARE", temp);
		it.putExtras(mBundle);
		startActivity(it);
	}

	View.OnLongClickListener mCopyLongClick = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if (v instanceof TextView) {
				TextView textView = (TextView) v;
				mContext.copy(textView.getText().toString());
			}
			// Returns false, so the long press is not consumed and the view's own handling still
			// runs.
			return false;
		}
	};

	/**
	 * Hides the soft keyboard for the window holding message. It does nothing when the context,
	 * the view or the service is null.
	 */
	public static void hideInputMethod(Context context, EditText message) {
		if (context != null && message != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
			}
		}
	}
}
