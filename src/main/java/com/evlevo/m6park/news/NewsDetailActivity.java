/*
 * Shows one news item as a web page placed as the header of a ListView, with the item's comments
 * paged in below it, and lets the user comment, reply, collect and share. The item arrives as a
 * serialized intent extra read in initContentView. onCreate then builds the page URL, loads cached
 * HTML or the live URL, and requests comment page 1. Comment and send results come back through
 * update from observed accessers; update advances pageIndex and fills mList for CommentAdatper.
 * Page scripts call HotDetailWebInterface to pass share data, which is then sent to
 * WXEntryActivity on the UI thread.
 */
package com.evlevo.m6park.news;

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
import com.evlevo.m6park.accesser.NewsCommentAccesser;
import com.evlevo.m6park.accesser.NewsCommentSendAccesser;
import com.evlevo.m6park.sharetoWX.ShareStruct;
import com.evlevo.m6park.types.CollectItem;
import com.evlevo.m6park.types.ForumComment;
import com.evlevo.m6park.types.NewsCommentResult;
import com.evlevo.m6park.types.NewsCommentSendResult;
import com.evlevo.m6park.types.NewsListItem;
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

/**
 * Receives clicks for the bottom bar and pull-to-refresh callbacks. Accesser results arrive in
 * update, because each accesser is given this activity as its observer.
 */
public class NewsDetailActivity extends BaseActivity implements View.OnClickListener ,
	PulltoRefreshView.OnHeaderRefreshListener,PulltoRefreshView.OnFooterRefreshListener {
    final String TAG = "NewsDetailActivity";
	String mCommentPrefix = "";
	
	/**
	 * The page address is this prefix, the nid, KEY_VALUE and an MD5 key; see getUrl.
	 */
	static final String URL_PREFIX = "http://api.newsportal.example/index.php?act=newsview&nid=";
	/**
	 * Has the same shape as URL_PREFIX. The resulting mShareUrl is the fallback link used when the
	 * page supplies no web URL for sharing.
	 */
	static final String URL_SHARE_PREFIX = "http://view.newsportal.example/index.php?act=newsview&nid=";

	static final String KEY_VALUE = "&key=";

	PulltoRefreshView mPullToRefreshView;
	WebSettings settings;
	TextView textViewCommentCount;
	
	View no_hot;
	boolean isLoadFromCache = false;
	String mShareUrl;
	ImageView imageViewCollect;
	WebView mWebView;
	View refresh;

	NewsListItem mNewsListItem;
	String mUrl;
	String mSubject;
	NewsDetailActivity mContext;
	
	/**
	 * The next comment page to request. It starts at 1 and only a successful NewsCommentResult in
	 * update advances it, so a failed request is retried with the same page number.
	 */
	int pageIndex = 1;
	/**
	 * Backs CommentAdatper. A page-1 result replaces this reference with the result's own list;
	 * later pages are appended to it.
	 */
	ArrayList<ForumComment> mList = new ArrayList<ForumComment>();
	CommentAdatper mAdapter;

	WebChromeClient mWebChromeClient;
	/**
	 * The progress dialog shown at the end of onCreate is meant to close once both the page and
	 * the first comment page have loaded; each flag records one side.
	 */
	boolean webviewLoadOK = false;
	boolean commentLoadOK = false;
	
	/* 评论相关 */
	View layoutComment;
	EditText mEditText;
	Spinner mSpinner;
	SQLiteHelper mSQLiteHelper;
	ArrayList<UserSetting> mAccountList;
	private ArrayAdapter<String> accountNameAdapter;
	/**
	 * Guards against overlapping comment requests. It is set before a request starts and cleared
	 * on any update callback, whether the request succeeded or failed.
	 */
	boolean isLoading = false;
	ListView mListView;
	
	// share to weixin
	byte[] mThumbBmpBytes = null;
	String mShareWeiXinDescription = "";
	String mShareWeiXinPicUrl = "";
	String mShareWebUrl = "";
	private FrameLayout customViewContainer;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	// 评论
	String stepStr;
	/* 回复谁之谁 */
	String mToRid = "";
	/**
	 * The position in mAccountList of the account that posts the comment. The spinner listener and
	 * showCommentLayout keep it in step with the spinner.
	 */
	int mAccountSelectIndex = 0;
	
	/***** WebView加载缓存工具 *********/
	public static final long MAX_CACHE_SIZE = 1024 * 1024 * 100;

	public boolean inCustomView() {
		return (mCustomView != null);
	}

	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	/**
	 * Back is handled in layers: it first leaves fullscreen video, then goes back in the WebView's
	 * history, and only then falls through to the default handling, which closes the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK )) {
			if (inCustomView()) {
				hideCustomView();
				return true;
			}

			if ((mCustomView == null) && mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Handles fullscreen video. The WebView is swapped out for customViewContainer while a video
	 * plays, and swapped back when it stops.
	 */
	class myWebChromeClient extends WebChromeClient {
		private Bitmap mDefaultVideoPoster;
		private View mVideoProgressView;
		
		/**
		 * The orientation argument is ignored, and both overloads share one path.
		 */
		@Override
		public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
			onShowCustomView   (view, callback);
		}
		
		
		//播放网络视频时全屏会被调用的方法
	    public void onShowCustomView(View view, CustomViewCallback callback) 
	    {
	        // if a view already exists then immediately terminate the new one
	        if (mCustomView != null) {
	            // Only one fullscreen view is kept at a time, so a second request is refused at
	            // once through its own callback.
	            callback.onCustomViewHidden();
	            return;
	        }
	 
	        // The callback is stored so that onHideCustomView can tell the page the fullscreen
	        // view has ended.
	        mCustomView = view;
	        mWebView.setVisibility(View.GONE);
	        customViewContainer.setVisibility(View.VISIBLE);
	        customViewContainer.addView(view);
	        customViewCallback = callback;
	    }
	    
		@Override
		public View getVideoLoadingProgressView() {
			// The progress view is inflated on first use and then reused for every later video.
			if (mVideoProgressView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				mVideoProgressView = inflater.inflate(R.layout.progressbar, null);
			}
			return mVideoProgressView;
		}
	    
	    //视频播放退出全屏会被调用的
	    public void onHideCustomView() 
	    {
	    	super.onHideCustomView();
	    	// Returning early when nothing is shown means hideCustomView can be called from onStop
	    	// without a fullscreen view present.
	    	if (mCustomView == null)
	            return;
	        
	        mWebView.setVisibility(View.VISIBLE);
	        customViewContainer.setVisibility(View.GONE);

	        // Hide the custom view.
	        mCustomView.setVisibility(View.GONE);

	        // Remove the custom view from its container.
	        customViewContainer.removeView(mCustomView);
	        customViewCallback.onCustomViewHidden();

	        // This is cleared last, so inCustomView reports false only after the view is removed
	        // and the callback has run.
	        mCustomView = null;
	    }
	}
	
	public void setCollectStatus(boolean isCollected){
		if( isCollected){
			imageViewCollect.setImageResource(R.drawable.collected);
		} else {
			imageViewCollect.setImageResource(R.drawable.collect);
		}
	}
	
	/**
	 * Opens the comment box. When mMyUid is 0 it starts login instead. It also reloads the account
	 * list, so accounts added since the screen opened appear in the spinner.
	 */
	public void showCommentLayout(){
		if( mSQLiteHelper.mMyUid == 0){
			COM.login(this);
			return;
		} 
		mAccountList = mSQLiteHelper.getUserSettingList(mSQLiteHelper.getWritableDatabase(), null);
		if( mAccountList != null){
			int len = mAccountList.size();
			String[] accountName = new String[len];
			for (int i = 0; i < len; i++) {
				accountName[i] = mAccountList.get(i).getUserInfo().username;
				// Preselects the account whose uid matches the current user. If no account
				// matches, the previous mAccountSelectIndex is kept.
				if (mSQLiteHelper.mMyUid == mAccountList.get(i).getUserInfo().uid) {
					mAccountSelectIndex = i;
				} 
			}
			mEditText.setText("");
			mEditText.requestFocus(); 
			COM.showInputMethod(this);
			accountNameAdapter = new ArrayAdapter<String>(this,R.layout.news_comment_spinner, accountName);
			accountNameAdapter.setDropDownViewResource(R.layout.spinner_drapdown_item);
			mSpinner.setAdapter(accountNameAdapter);
			mSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
			// Setting the selection can fire mOnItemSelectedListener, which writes the same index
			// back.
			mSpinner.setSelection(mAccountSelectIndex);
		}
		// The box is shown even when the account list is null; submitClick then reports empty
		// input.
		layoutComment.setVisibility(View.VISIBLE);
	}
	
	public void hideCommentLayout(View v){
		layoutComment.setVisibility(View.GONE);
		COM.hideInputMethod(mEditText,this);
	}
	
	public void cancelClick(View v){
		hideCommentLayout(null);
	}
	
	/**
	 * Posts the comment as the selected account, using that account's authcode. The reply target
	 * is mToRid, so null means a top-level comment.
	 */
	public void submitClick(View v){
		if( mNewsListItem != null){
			String content = mEditText.getText().toString();
			if( content == null){
				return;
			}
			String c = content.trim();
			// Only the trimmed text is checked for emptiness. The untrimmed text is what gets
			// sent, so "  hi " is posted with its spaces.
			if( c == null || c.length() < 1|| mAccountList == null){
				ToastAPI.showShort(mContext, R.string.input_empty_warning);
			} else {
				int size = mAccountList.size();
				// The bounds check covers a stale index left over from a longer account list.
				if( mAccountSelectIndex >= 0&& mAccountSelectIndex < size){
					UserSetting set = mAccountList.get(mAccountSelectIndex);
					if( set != null){
						set.dump();
						DialogAPI.ProgressDialog(mContext, this, 
		                		0 , false);
						NewsCommentSendAccesser mNewsCommentSendAccesser = new NewsCommentSendAccesser(false);
						mNewsCommentSendAccesser.addObserver(this);
						// The result comes back to update as a NewsCommentSendResult. That path
						// closes the progress dialog and, on success, the comment box.
						mNewsCommentSendAccesser.start(mNewsListItem.nid,mToRid, content, set.getUserInfo().authcode );
					}
				}
			}
		}
	}
	
	/**
	 * Each call creates a fresh accesser observed by this activity, and the page's comments come
	 * back to update as a NewsCommentResult. The nid is read from mNewsListItem, which getBundles
	 * never leaves null.
	 */
	public void getComment(int page) {
        NewsCommentAccesser mNewsCommentAccesser = new 
        		NewsCommentAccesser();
        mNewsCommentAccesser.addObserver(this);
        mNewsCommentAccesser.start(mNewsListItem.nid, page);
    }
	
	@Override
	public void onDismiss(DialogInterface dialog) {
	}
	
	@Override
	public void onFooterRefresh(PulltoRefreshView view) {
		// Pulling up at the footer loads the next page unless a request is already running.
		if( isLoading == false){
			isLoading = true;
			getComment(pageIndex);
		}
	}

	@Override
	public void onHeaderRefresh(PulltoRefreshView view) {
	}

	/**
	 * This relies on the layout and mNewsListItem already being in place when super.onCreate
	 * returns, since initContentView sets both.
	 */
	@SuppressLint("JavascriptInterface")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if( COM.isNetWorkAvailable() == false){
			ToastAPI.showShort(this, R.string.network_disable_msg);
		}
		mListView = (ListView)findViewById(R.id.listView);
		customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
		mWebView = new WebView(this);
		mAdapter = new CommentAdatper();
		// The WebView becomes list position 0, so adapter position 0 is list position 1.
		mListView.addHeaderView(mWebView);
		mListView.setAdapter(mAdapter);
		mSQLiteHelper = SQLiteHelper.getInstance(this);
		mAccountList = mSQLiteHelper.getUserSettingList(mSQLiteHelper.getWritableDatabase(), null);
		layoutComment = findViewById(R.id.news_comment);
		layoutComment.setVisibility(View.GONE);
		mSpinner = (Spinner)findViewById(R.id.spinner);
		mEditText = (EditText)findViewById(R.id.editText);
		View layoutCommentCount = findViewById(R.id.layoutCommentCount);
		layoutCommentCount.setOnClickListener(this);
		imageViewCollect = (ImageView)findViewById(R.id.imageViewCollect);
		// The collect icon starts from the database state for this nid.
		if( mSQLiteHelper.isCollectItem(CollectItem.TYPE_NEWS ,mNewsListItem.nid)){
			setCollectStatus(true);
		} else{
			setCollectStatus(false);
		}
		historySave();
		mPullToRefreshView = (PulltoRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		textViewCommentCount = (TextView)findViewById(R.id.textViewCommentCount);
		// Values above 99 are capped: 150 replies show as "99+", while 42 shows as "42".
		if( mNewsListItem.replies > 99){
			textViewCommentCount.setText("99+");
		}else{
			textViewCommentCount.setText(""+mNewsListItem.replies);
		}
		mListView.setOnScrollListener(loadListener);
		
		this.stepStr = this.getResources().getString(R.string.step);
		
		no_hot = findViewById(R.id.no_hot);

		settings = mWebView.getSettings();
		// When offline, the WebView cache is preferred, so previously viewed pages can still open.
		if( COM.isNetWorkAvailable()){
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else{
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		// MAX_CACHE_SIZE is 100 × 1024 × 1024 = 104,857,600 bytes.
		settings.setAppCacheMaxSize(MAX_CACHE_SIZE);
        settings.setAppCachePath(COM.FOLDER_WEBVIEW_NAME);
        settings.setDatabasePath(COM.FOLDER_WEBVIEW_NAME);
        settings.setAppCacheEnabled(true);
		settings.setJavaScriptEnabled(true);
		// Page scripts reach HotDetailWebInterface as the global object "Android".
		mWebView.addJavascriptInterface(new HotDetailWebInterface(),
				"Android");
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.addJavascriptInterface(new HotDetailWebInterface(),
				"Android");
		if( mNewsListItem!= null){
			mUrl = getUrl(mNewsListItem.nid);
			mShareUrl = getShareUrl(mNewsListItem.nid);
		}
		
        // Cached HTML, if any, is shown in place of a network load. Its jQuery reference is first
        // pointed at the local copy when one exists.
        String data = HotDetailCacheUtils.getHotDetailCache(mUrl);
        if (data != null && !data.equals("")) {
        	// replace data for js
        	data = replaceJS(data,"http://api.newsportal.example/tpl/jquery.js",COM.JS_JQUERY_PATH);
        	// The base URL lets relative links and resources in the cached HTML resolve against
        	// the site.
        	mWebView.loadDataWithBaseURL("http://api.newsportal.example/", 
        			data, "text/html", "UTF-8","");
        } else {
        	mWebView.loadUrl(mUrl);
        }
		no_hot.setVisibility(View.GONE);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				COM.LOGE(TAG,"onPageFinished :" + System.currentTimeMillis());
				NewsDetailActivity.this.webviewLoadOK = true;
				// The dialog is hidden only when the comment side has also finished; otherwise
				// update closes it later.
				if( NewsDetailActivity.this.commentLoadOK 
						&& NewsDetailActivity.this.webviewLoadOK){
					DialogAPI.hideProgressDialog();
				}
				// A pageIndex of 2 means exactly the first comment page has arrived. The list is
				// refreshed again once the header page has finished loading.
				if( pageIndex == 2 && mAdapter != null){
					mAdapter.notifyDataSetChanged();
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				COM.LOGE(TAG,"onPageStarted :" + System.currentTimeMillis());
				super.onPageStarted(view, url, favicon);
			}

			// On a load error, the page is replaced by the no_hot view, whose refresh button
			// retries the load.
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				no_hot.setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.GONE);
				DialogAPI.hideProgressDialog();
				COM.LOGE(TAG,"onReceivedError errCode:"
						+ errorCode+" description:"+description
						+" failingUrl:"+failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				COM.LOGE(TAG,"onReceivedSslError");
				super.onReceivedSslError(view, handler, error);
			}

			// Every link is loaded in this same WebView, which is what makes the back-key history
			// in onKeyDown work.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				mWebView.loadUrl(url);
				return true;
			}
		});
		
		mWebChromeClient = new myWebChromeClient();
		mWebView.setWebChromeClient(mWebChromeClient);
		refresh = findViewById(R.id.refresh);
		// The refresh button always reloads the live URL rather than the cache, and shows the
		// progress dialog again.
		refresh.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewsDetailActivity.this.mWebView.clearView();
				NewsDetailActivity.this.mWebView.loadUrl(mUrl);
				no_hot.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
				if (mList != null && mList.size() == 0) {
				}
				DialogAPI.ProgressDialog(NewsDetailActivity.this.mContext, mContext, 0 , false);
			}
		});
		View backButton = findViewById(R.id.layoutArrowback);
		backButton.setOnClickListener(this);
		findViewById(R.id.layoutCommentClick).setOnClickListener(this);
		findViewById(R.id.layoutCommentCount).setOnClickListener(this);
		findViewById(R.id.layoutCollect).setOnClickListener(this);
		findViewById(R.id.layoutShare).setOnClickListener(this);
		// The first comment page is requested in parallel with the page load, and both finish into
		// the one progress dialog.
		getComment(pageIndex);
		DialogAPI.ProgressDialog(mContext, mContext, 0 , false);
	}
	// replace javascript
	public String replaceJS(String data,String jsUrl,String jsPath){
		// When jsPath is a readable local file, every occurrence of jsUrl in the HTML is rewritten
		// to a content URI built from jsPath. Otherwise the HTML is left as it is, and on Wi-Fi
		// the file is downloaded to jsPath for later opens.
		if (data != null &&  jsPath != null) {
			File file = new File(jsPath);	
			if( file != null && file.exists() && file.canRead()){
				data = data.replace(jsUrl, "content://com.mobjam"+jsPath);
			}else {
				if( COM.isWifiConnect()){
					// download jquery and css files 
					COM.downloadJSCSSFile(jsUrl, jsPath);
				}
			}
		}
		return data;
	}
	/**
	 * Builds the URL as prefix + nid + "&key=" + MD5 of the nid wrapped between two fixed strings.
	 * For nid "123" it is URL_PREFIX + "123&key=" + MD5("SALT_PREFIX123SALT_SUFFIX").
	 */
	public static String getUrl(String nid){
		String url = URL_PREFIX+nid+KEY_VALUE+MD5Utils.MD5("SALT_PREFIX" + nid + "SALT_SUFFIX");
		return url;
	}
	public static String getShareUrl(String nid){
		String url = URL_SHARE_PREFIX+nid+KEY_VALUE+MD5Utils.MD5("SALT_PREFIX" + nid + "SALT_SUFFIX");
		return url;
	}
	@Override
	protected void onDestroy() {
		// Clearing mContext here means callbacks that run after destroy see a null context.
		this.mContext = null;
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.destroy();
		}
		super.onDestroy();
	}
	@Override
	protected void onStop() {
		if(mWebView != null){
			// Runs the page's own stopmedia() script so that audio or video halts when the screen
			// is no longer visible.
			mWebView.loadUrl("javascript:stopmedia()");
			if(inCustomView()){
		        hideCustomView();
		    }
		}
		super.onStop();
	}
	
	/**
	 * Loads the next page near the end of the list, but only while scrolling down.
	 */
	AbsListView.OnScrollListener loadListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount ,int totalItemCount) {
			NewsDetailActivity.this.lastItem = firstVisibleItem + visibleItemCount ;
			if (firstVisibleItem > NewsDetailActivity.this.lastVisibleItemPosition){
				NewsDetailActivity.this.dataTotalNum = mList.size() -1;
				// Triggers within five rows of the end of mList. With 20 comments, dataTotalNum is
				// 19, so first=10 and visible=5 give lastItem 15 ≥ 14, and page pageIndex is
				// requested.
				if(!isLoading && NewsDetailActivity.this.lastItem >=  NewsDetailActivity.this.dataTotalNum - 5){
					getComment(pageIndex);
					isLoading = true;
				}
			}
			NewsDetailActivity.this.lastVisibleItemPosition = firstVisibleItem;
		}

		// Records whether the user is currently flinging or dragging the list.
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING||scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
				NewsDetailActivity.this.scrollFlag = true;
			}else {   
				NewsDetailActivity.this.scrollFlag = false;
	        }
		}
	};

	int lastItem;
	int lastVisibleItemPosition;
	int dataTotalNum = 0;
	public boolean scrollFlag = false;
	public NewsDetailActivity() {
		super();
	}


	/* 静态页面 */
	public class HotDetailWebInterface {
		/**
		 * Page scripts call these methods on a WebView background thread. The activity's shareinfo
		 * methods therefore switch to the UI thread before they start any activity.
		 */
		@JavascriptInterface
		public void shareinfo(String pic,String description,String picUrl){
			NewsDetailActivity.this.shareinfo(pic, description, picUrl);
		}
		@JavascriptInterface
		public void shareinfo(String pic,String description,String picUrl,String webUrl){
			NewsDetailActivity.this.shareinfo(pic, description, picUrl, webUrl);
		}
	}

	/**
	 * The item must be non-null, because its title is read directly. It travels as a Serializable
	 * extra that getBundles reads back.
	 */
	public static void startActivity(Context context, NewsListItem item) {
		if (context != null) {
			Intent intent = new Intent(context, NewsDetailActivity.class);
			intent.putExtra("INTENT_OBJ", item);
			intent.putExtra("INTENT_TITLE", item.title);
			context.startActivity(intent);
		}
	}

	public void getBundles() {
		final Intent intent = this.getIntent();
		mSubject = intent.getStringExtra("INTENT_TITLE");
		mNewsListItem = (NewsListItem) intent.getSerializableExtra("INTENT_OBJ");
		// A blank NewsListItem stands in when the extra is missing, so later code can read nid
		// without a null check.
		if( mNewsListItem == null){
			mNewsListItem = new NewsListItem();
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		if (mWebView != null) {
			mWebView.onResume();
		}
	}

	@Override
	protected void onPause() {
		if (mWebView != null) {
			mWebView.onPause();
		}
		super.onPause();
	}

	/**
	 * A single entry point for both accessers. It always clears isLoading and the progress dialog,
	 * then branches on the result type.
	 */
	@Override
	public void update(Observable observable, Object data) {
		isLoading = false;
		DialogAPI.hideProgressDialog();
		if (data != null && data instanceof NewsCommentResult) {
			NewsCommentResult mNewsCommentResult = (NewsCommentResult) data;
			if (mNewsCommentResult.isSuccess) {
				// Page 1 replaces the whole list, as on first load; later pages append and finish
				// the footer refresh.
				if (pageIndex == 1) {
					mList = mNewsCommentResult.mList;
					if( mAdapter != null){
						mAdapter.notifyDataSetChanged();
					}
					commentLoadOK = true;
					if( commentLoadOK && webviewLoadOK){
						DialogAPI.hideProgressDialog();
					}
					
					if (mPullToRefreshView != null) {
						mPullToRefreshView.onHeaderRefreshComplete();
					}

				} else {
					mList.addAll(mNewsCommentResult.mList);
					if( mAdapter != null){
						mAdapter.notifyDataSetChanged();
					}
					if (mPullToRefreshView != null) {
						mPullToRefreshView.onFooterRefreshComplete();
					}
				}
				
				// The page is advanced only on success. An empty later page still advances it, so
				// the next scroll asks for the following page.
				pageIndex++;
			}
		}else if( data != null && data instanceof NewsCommentSendResult){
			NewsCommentSendResult sendResult = (NewsCommentSendResult) data;
			if (sendResult.isSuccess) {
				ToastAPI.showShort(MyApp.getContext(), R.string.comment_ok);
				hideCommentLayout(null);
			}else{
				ToastAPI.showShort(MyApp.getContext(), sendResult.mResultString);
			}
		}
	}

	/**
	 * Sets the layout and reads the intent extras. mContext and mNewsListItem are assigned here
	 * before onCreate's body uses them.
	 */
	@Override
	public int initContentView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏滑动标题
		setContentView(R.layout.news_detail_activity);
		mContext = this;
		getBundles();
		return 0;
	}

	@Override
	public void initParams() {
		
	}

	/**
	 * Records this item in history only once per nid, so reopening the same news item adds no
	 * duplicate.
	 */
	public void historySave() {
		boolean isCollect = mSQLiteHelper.isHistoryItem(CollectItem.TYPE_NEWS, mNewsListItem.nid);
		if (!isCollect) {
			CollectItem item = new CollectItem();
			item.mNewsItem = mNewsListItem;
			item.type = CollectItem.TYPE_NEWS;
			mSQLiteHelper.insertHistoryItem(item);
		}
	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutShare:
			// Sharing starts in the page: this runs the page's shareinfo() script, and the native
			// share happens only if that script calls back into HotDetailWebInterface.
			mWebView.loadUrl("javascript:shareinfo()");
			break;
		case R.id.layoutCommentClick:
			if( mSQLiteHelper.mMyUid == 0){
				COM.login(mContext);
				return;
			} 
			// A null target marks the next post as a top-level comment rather than a reply.
			mToRid = null;
			showCommentLayout();
			break;
		case R.id.layoutArrowback:
			finish();
			break;
		case R.id.layoutCommentCount:
			COM.LOGE("",  "layoutCommentCount");
			if( mAdapter.getCount() > 0){
				// Position 1 is the first comment, because position 0 is the WebView header.
				mListView.setSelection(1);
			}
			break;
		case R.id.layoutCollect:
			// The collect state is re-read from the database, so the toggle follows stored state
			// rather than the icon.
			boolean isCollect = mSQLiteHelper.isCollectItem(CollectItem.TYPE_NEWS, mNewsListItem.nid);
			if( isCollect){
				mSQLiteHelper.deleteCollectItem(CollectItem.TYPE_NEWS, mNewsListItem.nid);
				setCollectStatus(false);
				ToastAPI.showShort(mContext, R.string.uncollect_ok);
			} else{
				CollectItem item = new CollectItem();
				item.mNewsItem = mNewsListItem;
				item.type = CollectItem.TYPE_NEWS;
				// A negative return from insertCollectItem is treated as failure, and the icon
				// stays uncollected.
				if( mSQLiteHelper.insertCollectItem(item) >= 0){
					ToastAPI.showShort(mContext, R.string.collect_ok);
					setCollectStatus(true);
				} else{
					ToastAPI.showShort(mContext, R.string.collect_fail);
					setCollectStatus(false);
				}
			}
			break;
		}
	}
	
	/** 复制 */
	public void copy(final String text){
		// Asks for confirmation with a one-button dialog, and copies the text to the clipboard
		// only when OK is pressed.
		DialogAPI.ConfirmDialogListener mListener = new DialogAPI.ConfirmDialogListener(){
			public void onOK(Object obj){
				ClipboardManager cmb = (ClipboardManager) NewsDetailActivity.this.getSystemService(Context.CLIPBOARD_SERVICE); 
				cmb.setText(text); 
				ToastAPI.showShort(mContext, R.string.copy_ok);
			}
			public void onCancel(Object obj){};
		};
		DialogAPI.DialogHozOneButton(mContext, null,
				mListener, R.string.copy_text);
	}
	
	class CommentAdatper extends BaseAdapter{

		@Override
		public int getCount() {
			return mList==null?0:mList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Rows are recycled through a ViewHolder stored as the view's tag. Click and long-click
		 * listeners are attached once at inflation, and each row's comment is set as the tag on
		 * its clickable views.
		 */
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
            if (convertView == null) {
            	convertView = View.inflate(mContext,
                        R.layout.forum_comment_list_item, null);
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
				holder.nameReply = (TextView) convertView.findViewById(R.id.textViewNameReply);
				holder.stepReply = (TextView) convertView.findViewById(R.id.textViewStepReply);
				holder.contentReply = (TextView) convertView.findViewById(R.id.textViewContentReply);
				holder.contentReply.setOnLongClickListener(mCopyLongClick);
				holder.textViewTimeReply = (TextView) convertView.findViewById(R.id.textViewTimeReply);
				holder.textViewReplyReply = (TextView) convertView.findViewById(R.id.textViewReplyReply);
				holder.textViewReplyReply.setOnClickListener(mReplyReplyClick);
				holder.textViewNewsTitle = (TextView) convertView.findViewById(R.id.textViewNewsTitle);
				convertView.setTag(holder);
            } else{
            	holder = (ViewHolder) convertView.getTag();
            }
            if( position >=0 && position < mList.size()){
            	ForumComment comment = mList.get(position);
            	if( comment != null){
            		// 详情／回复／回复回复
            		holder.layoutReplyItem.setTag(comment);
            		holder.textViewReply.setTag(comment);
            		holder.textViewReplyReply.setTag(comment);
            		holder.layoutItem.setTag(comment);
            		COM.LOGE("",  "comment" + comment + " holder:" + holder);
            		BitmapCache.SetImageView(holder.face, R.drawable.panda0,comment.face);
            		holder.name.setText(comment.username);
    				holder.grade.setText("["+comment.grade+"]");
    				holder.step.setText(comment.step+stepStr);
    				holder.subject.setText(Html.fromHtml(comment.subject));
    				{
    					String date = TimeUtils
    							.getDiaryTime(mContext, comment.dateline);
    					holder.textViewTime.setText(date);
    				}
    				// A non-zero updateline marks a comment that quotes an earlier one. It shows
    				// that quoted section; otherwise the section is hidden, so a recycled row does
    				// not keep stale content.
    				if( comment.updateline != 0){
    					holder.layoutReply.setVisibility(View.VISIBLE);
    					holder.nameReply.setText(comment.upusername);
    					holder.stepReply.setText(comment.upstep+stepStr);
    					holder.contentReply.setText(Html.fromHtml(comment.upsubject));
    	    			String date = TimeUtils
    							.getDiaryTime(mContext, comment.updateline);
    					holder.textViewTimeReply.setText(date);
    				}else{
    					holder.layoutReply.setVisibility(View.GONE);
    				}
            	}
            }
            // The news title header appears only above the first comment row, and is hidden on all
            // others because rows are reused.
            if( position == 0){ //第一条
            	holder.textViewNewsTitle.setVisibility(View.VISIBLE);
            } else {
            	holder.textViewNewsTitle.setVisibility(View.GONE);
            }
			return convertView;
        }
		
		View.OnClickListener mReplyClick = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ForumComment comment  = (ForumComment) v.getTag();
				if( comment != null){
					// Replying from a row targets the comment's own tid.
					mToRid = comment.tid;
					showCommentLayout();
				}
			}
		};
		View.OnClickListener mReplyReplyClick = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ForumComment comment  = (ForumComment) v.getTag();
				if( comment != null){
					// Replying from the quoted section targets the quoted comment's uptid.
					mToRid = comment.uptid;
					showCommentLayout();
				}
			}
		};
		class ViewHolder{
			View layoutItem;
            TextView name;
            ImageView face;
            TextView grade;
            TextView step;
            TextView subject;
            TextView textViewTime;
            TextView textViewReply;
            /*----回复部分 -------*/
        	View layoutReply;
        	View layoutReplyItem;
            TextView nameReply;
            TextView gradeReply;
            TextView stepReply;
            TextView contentReply;
            TextView textViewReplyReply;
            TextView textViewTimeReply;
            TextView textViewNewsTitle;
            
		}
	}
	// 弹窗选择用户
	AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener(){

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
				long id) {
			// Stores the picked spinner position, which submitClick bounds-checks against
			// mAccountList.
			mAccountSelectIndex = position;
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
		
	};
	/** 复制 */
	View.OnLongClickListener mCopyLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (v instanceof TextView) {
				TextView message = (TextView) v;
				mContext.copy(message.getText().toString());
			}
			// Returning false leaves the long press unconsumed, so the view's default long-click
			// handling still runs.
			return false;
		}
	};
	
	public static void hideInputMethod(Context context, EditText message) {
        if (context == null || message == null)
            return;
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The 0 flag passes no hide options. The call returns early if either argument is
            // null.
            imm.hideSoftInputFromWindow(message.getWindowToken(), 0); // 强制隐藏键盘
        }
    }
	
	//分享到微信
		public void shareinfo(String pic,String description,
				String picUrl,String webUrl){
			try {
				// pic is a Base64 thumbnail. If it fails to decode, mThumbBmpBytes keeps its
				// previous value, which is null on first use.
				mThumbBmpBytes = org.java_websocket.util.Base64.decode(pic);
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.mShareWeiXinPicUrl = picUrl;
			this.mShareWeiXinDescription = description;
			// A null or empty webUrl from the page falls back to mShareUrl.
			if( webUrl != null && webUrl.equals("") == false){
				this.mShareWebUrl = webUrl;
			}else{
				this.mShareWebUrl = mShareUrl;
			}
			// Starting WXEntryActivity must happen on the UI thread, because this method is
			// reached from a page script.
			mContext.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					shareToWeiXin();
				}
			});
		}
		
		//分享到微信
		public void shareinfo(String pic,String description,String picUrl){
			try {
				mThumbBmpBytes = org.java_websocket.util.Base64.decode(pic);
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.mShareWeiXinPicUrl = picUrl;
			this.mShareWeiXinDescription = description;
			// This overload always shares mShareUrl. shareToWeiXin may still replace that with the
			// WebView's current URL.
			this.mShareWebUrl = mShareUrl;
			mContext.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					shareToWeiXin(); 
				}
			});
		}

		/**
		 * Packs the share data into a ShareStruct and passes it to WXEntryActivity as the
		 * "INTENT_SHARE" extra. The title is the one passed in the launching intent.
		 */
		public void shareToWeiXin(){
			String webUrl = this.mShareWebUrl;
			if( this.mWebView != null){
				String tempurl = this.mWebView.getUrl();
				// The WebView's current address is preferred when it is a real page, so a page
				// reached by following links is shared instead of the original item. A null, empty
				// or "about:" address keeps the stored link.
				if( tempurl != null 
						&& tempurl.contains("about:") == false 
						&& tempurl.equals("") == false){
					webUrl = tempurl;
				}
				
			}
			ShareStruct temp = new ShareStruct();
			temp.description = this.mShareWeiXinDescription;
			temp.title = this.mSubject;
			temp.webUrl = webUrl;
			temp.thumbBmpBytes = this.mThumbBmpBytes;
			// When the page supplied no image URL, a fixed app icon is used instead.
			if( this.mShareWeiXinPicUrl != null &&
					this.mShareWeiXinPicUrl.equals("") == false ){
				temp.imgUrl = this.mShareWeiXinPicUrl;
			}else{
				temp.imgUrl = "http://member.appsite.example/images/default/app_icon.png";
			}
			temp.isurl = false ;
			temp.type = ShareStruct.TYPE_WEB;
			Intent it = new Intent(mContext,WXEntryActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("INTENT_SHARE", temp);
			it.putExtras(mBundle);
			this.startActivity(it);
		}
		
	
}
