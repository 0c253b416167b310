/*
 * Hosts the three-tab home screen and keeps the background message service GetMsgService in step
 * with login and app visibility. onCreate builds tab specs that launch the news, forum and
 * settings activities, selects the news tab, starts the service from the stored login, installs
 * the crash handler and registers a receiver for login, logout, home-key and auth-code broadcasts.
 * Lifecycle calls report a status number to the service: 3 in onResume, 3 in onPause unless the
 * home key was pressed, and 0 on the home key and in onDestroy. The flag mIsExitByHomeKey is
 * shared by the receiver, onResume and onPause, so that onPause does not overwrite a 0 that was
 * already reported.
 */
package com.evlevo.m6park;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evlevo.m6park.accesser.BugInfoAccesser;
import com.evlevo.m6park.forum.ForumActivity;
import com.evlevo.m6park.login.LoginActivity;
import com.evlevo.m6park.news.NewsActivity;
import com.evlevo.m6park.service.GetMsgService;
import com.evlevo.m6park.types.GlobalSetting;
import com.evlevo.m6park.types.UserSetting;
import com.evlevo.m6park.utils.AppExcepitonHandler;
import com.evlevo.m6park.utils.BitmapCache;
import com.evlevo.m6park.utils.DialogAPI;
import com.evlevo.m6park.utils.SQLiteHelper;

@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity implements View.OnClickListener {
    public static final String TAG = "MainActivity";
    
	/**
	 * These tags name the tab specs and are also passed to each child activity as an extra under
	 * the key TAG.
	 */
	public static final String TAB_NEWS = "tab_News_Activity";
	public static final String TAB_FORUM = "tab_Forum_Activity";
	public static final String TAB_MY_SETTING = "tab_MySetting_Activity";
	/**
	 * The indices follow the order in which initTabs adds mTabs, so setCurrentTab(ID_FORUM) shows
	 * the forum tab.
	 */
	private static final int ID_NEWS = 0;
	private static final int ID_FORUM = 1;
	private static final int ID_MY_SETTINGS = 2;
	MainActivity mContext;
	View layoutNews;
	View layoutForum;
	View layoutMySetting;
	private TabHost tabHost;
	/**
	 * The tab specs, icons and labels are parallel arrays indexed by the ID_ constants.
	 */
	private TabHost.TabSpec mTabs[] = new TabHost.TabSpec[3];
	ImageView mTabIcon[] = new ImageView[3];
	TextView mTabText[] = new TextView[3];
	/**
	 * Holds the delayed restart thread from checkServiceAlive. Each new check interrupts the
	 * previous thread, so at most one restart is pending.
	 */
	Thread mRestartServiceThread;
	
	SQLiteHelper mSQLiteHelper;
	Settings mSettings;
	
	/**
	 * Stays non-null while the forced-logout dialog is showing; it is reset by the dialog's
	 * dismiss listener and by forceLogOutListener.
	 */
	Dialog mForceLogoutDialog = null;
	
	/**
	 * These colors are read once in onCreate and applied by setSelect.
	 */
	int colorSelect, colorDefault,colorBgSelect, colorBgDefault;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_page);
		mContext = this;
		mSQLiteHelper = SQLiteHelper.getInstance(this);
		tabHost = getTabHost();
		mSettings = Settings.getInstance();
		mSettings.putBoolean(Settings.KEY_APP_RUNNING, true);
        Resources rs = getResources();
        colorSelect = rs.getColor(R.color.tab_text_select);
        colorDefault = rs.getColor(R.color.tab_text_default);
        colorBgSelect = rs.getColor(R.color.tab_bg_select);
        colorBgDefault = rs.getColor(R.color.tab_bg);
        
		layoutNews = findViewById(R.id.layoutNews);
		layoutForum = findViewById(R.id.layoutForum);
		layoutMySetting = findViewById(R.id.layoutMySetting);
		layoutNews.setOnClickListener(this);
		layoutForum.setOnClickListener(this);
		layoutMySetting.setOnClickListener(this);
		mTabIcon[0] = (ImageView)findViewById(R.id.imageView);
		mTabIcon[1] = (ImageView)findViewById(R.id.imageView1);
		mTabIcon[2] = (ImageView)findViewById(R.id.imageView2);
		mTabText[0] = (TextView)findViewById(R.id.textViewNews);
		mTabText[1] = (TextView)findViewById(R.id.textViewForum);
		mTabText[2] = (TextView)findViewById(R.id.textViewMySetting);
		Intent intent1 = new Intent(this, NewsActivity.class);
		intent1.putExtra(TAG, TAB_NEWS);
		Intent intent2 = new Intent(this, ForumActivity.class);
		intent2.putExtra(TAG, TAB_FORUM);
		Intent intent3 = new Intent(this, MySettingActivity.class);
		intent3.putExtra(TAG, TAB_MY_SETTING);
		// The indicator text is only the tag. The visible tab bar is made of the three custom
		// layouts, whose clicks reach onClick.
		mTabs[0] = tabHost.newTabSpec(TAB_NEWS).setIndicator(TAB_NEWS).setContent(intent1);
		mTabs[1] = tabHost.newTabSpec(TAB_FORUM).setIndicator(TAB_FORUM).setContent(intent2);
		mTabs[2] = tabHost.newTabSpec(TAB_MY_SETTING).setIndicator(TAB_MY_SETTING).setContent(intent3);
		// Must run after mTabs is filled, because initTabs adds those specs to the TabHost.
		initTabs();
		BitmapCache.createCacheFolder(false);
		// mRestartServiceThread is still null here, so nothing is interrupted. The three-argument
		// overload starts the service with app status 1.
		MainActivity.startWBService(mRestartServiceThread, this, mSQLiteHelper);
		initCatchException();
		registBroadcast();
	}
	
	@Override
	protected void onResume() {
	    // Coming back to the foreground clears the home-key flag, so the next onPause reports
	    // status 3 again.
	    mIsExitByHomeKey = false;
	    // Caches the auth code that setAppStatus sends. setAppStatus reads the uid again from the
	    // database itself.
	    GlobalSetting gSet = mSQLiteHelper.getGlobalSetting();
        if(gSet != null){
            mMyUid = gSet.uid;
            mAuthCode = gSet.auth_code;
        }
        // Reports status 3 and schedules the 6-second check that restarts the service.
        setAppStatus(3, true);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
	    // If the receiver already saw a home-key or recent-apps exit and sent status 0, that value
	    // is kept. Otherwise status 3 is resent with a null user setting, and with an empty auth
	    // code and uid 0 when no login is stored.
	    if(!mIsExitByHomeKey){
    	    String wbBaseUrl = mSettings.getString(Settings.KEY_WB_BASE_URL);
            long heartBeatTimeMs = mSettings.getLong(Settings.KEY_WB_HEARTBEAT_MS, GetMsgService.TIME_HEARTBEAT);
            GlobalSetting set = mSQLiteHelper.getGlobalSetting();
            String authCode = "";
            int uid = 0;
            if(set != null){
                authCode = set.auth_code;
                uid = set.uid;
            }
            GetMsgService.updateSettings(mContext,
                    3, 0, 0, null, authCode, uid, wbBaseUrl, heartBeatTimeMs);
	    }
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
	   // Deletes the oldest cache file on a background thread. The "" argument is never read by
	   // doInBackground.
	   DeleteOldCacheFileTask task = new DeleteOldCacheFileTask();
       task.execute("");
		// Reports status 0 without scheduling a service check, because the screen is going away.
		setAppStatus(0, false);
		unRegistBroadcast();
		// The interrupt makes the pending sleep in checkServiceAlive throw, so the service is not
		// restarted after destroy.
		if (mRestartServiceThread != null) {
			mRestartServiceThread.interrupt();
		}
		super.onDestroy();
	}
	
	public void unRegistBroadcast(){
		// The receiver is null only if registBroadcast never ran.
		if(mBroadcastReceiver != null){
			unregisterReceiver(mBroadcastReceiver);
		}
	}
	
	BroadcastReceiver mBroadcastReceiver;
	public void registBroadcast() {
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent != null){
				    String action = intent.getAction();
				    if ("M6PARK_BROADCAST_CHAT_MSG_RECENT_UPDATE_OK".equals(action)) {

				    }
				    else if ("M6PARK_BROADCAST_LOGOUT".equals(action)) {
				        // A normal logout stops the service, tells other listeners to stop through
				        // a broadcast, then clears the stored login.
				        COM.LOGI(TAG, " Logout stop GetMsgService.");
                        Intent intent1 = new Intent(mContext,
                                GetMsgService.class);
                        stopService(intent1);
                        Intent intent3 = new Intent(
                                "M6PARK_BROADCAST_STOP_SERVICE");
                        mContext.sendBroadcast(intent3);
                        mSQLiteHelper.clearGlobalSetting();
				    }
				    else if ("M6PARK_BROADCAST_LOGOUT_FORCE".equals(action)) {
				        COM.LOGI(TAG, "BROADCAST_LOGOUT_FORCE Logout stop GetMsgService.");
                        Intent intentstop = new Intent(mContext,
                                GetMsgService.class);
                        stopService(intentstop);
                        //将停止服务的意图发送出去
                        Intent intentstop1 = new Intent(
                                "M6PARK_BROADCAST_STOP_SERVICE");
                        mContext.sendBroadcast(intentstop1);
                        // When INTENT_BOOLEAN is true, the stored login is cleared, every
                        // BaseActivity subclass is closed and the login screen opens at once.
                        // Otherwise a dialog offers refresh or login.
                        boolean isDirectlyLogout = intent.getBooleanExtra("INTENT_BOOLEAN", false);
                        if(isDirectlyLogout){
                            mSQLiteHelper.clearGlobalSetting();
                            mContext.sendBroadcast(new Intent("M6PARK_BROADCAST_BACKTOMAIN"));
                            Intent intent1 = new Intent(mContext,
                                    LoginActivity.class);
                            mContext.startActivity(intent1);
                        }
                        else{
                            // While the dialog is showing, further forced-logout broadcasts are
                            // ignored completely, including the report and the clearing of the
                            // login.
                            if(mForceLogoutDialog == null){
                                mForceLogoutDialog = DialogAPI.DialogTwoButton(mContext, null, forceLogOutListener,
                                        R.string.logout_inform, R.string.logout_inform_msg, R.string.logout_inform_cancel, R.string.logout_inform_login);
                                mForceLogoutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    
                                    @Override
                                    public void onDismiss(DialogInterface arg0) {
                                        mForceLogoutDialog = null;
                                    }
                                });
                                // A logout flagged as coming from the websocket carries the uid
                                // and auth code in its extras. Otherwise they are read from the
                                // stored global setting before it is cleared.
                                boolean isWbsocket = intent.getBooleanExtra("INTENT_IS_WBSOCKET_LOGOUT", false);
                                String authCode = "";
                                int uid = 0;
                                if(isWbsocket){
                                    authCode = intent.getStringExtra("INTENT_AUTHCODE");
                                    uid = intent.getIntExtra("INTENT_UID", 0);
                                }
                                else{
                                    GlobalSetting gSet = mSQLiteHelper.getGlobalSetting();
                                    if(gSet != null){
                                        uid = gSet.uid;
                                        authCode = gSet.auth_code;
                                    }
                                }
                                BugInfoAccesser accesser = new BugInfoAccesser(false);
                                // The report is uid, auth code and time in whole seconds joined by
                                // "|". For example, uid 42, code "abc" and 1234567 ms give
                                // "42|abc|1234".
                                accesser.start(mContext, uid + "|"+ authCode + "|" + System.currentTimeMillis()/1000);
                                // Clearing comes after the report string is built, so the report
                                // still carries the old credentials.
                                mSQLiteHelper.clearGlobalSetting();
                                mContext.sendBroadcast(new Intent("M6PARK_BROADCAST_BACKTOMAIN"));
                            }
                        }
				        
                    }
                    else if ("M6PARK_BROADCAST_LOGIN_OK".equals(action)) {
                        COM.LOGI(TAG, " Login ok start GetMsgService.");
                        COM.LOGE(TAG, "=========BROADCAST_LOGIN_OK startWBService");
                        // Restarts the service with the new login. Passing mRestartServiceThread
                        // interrupts any pending restart, so the service is not started twice.
                        MainActivity.startWBService(mRestartServiceThread, mContext, mSQLiteHelper);
                        
                        SQLiteDatabase db = mSQLiteHelper.getWritableDatabase();
                        int myUid = mSQLiteHelper.getUid(db);
                        // A uid of 0 means no user is stored. For a real user, a default
                        // UserSetting row is created if none exists, so setAppStatus and
                        // startWBService find one.
                        if (myUid != 0) {
                            UserSetting set = mSQLiteHelper.getUserSetting(db, myUid);
                            if (set == null) {
                                set = new UserSetting();
                                mSQLiteHelper.insertUserSetting(db, set, myUid);
                            }
                        }
                    }
                    else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {

                        String reason = intent.getStringExtra("reason");
                        if (reason == null) {

                            } else if (reason.equals("homekey")) {
                                // Home and recent-apps both report status 0 and set the flag, so
                                // the following onPause does not resend 3.
                                setAppStatus(0, false);
                                mIsExitByHomeKey = true;
                            } else if (reason.equals("recentapps")) {
                                setAppStatus(0, false);
                                mIsExitByHomeKey = true;
                            }
                    }
                    else if("BROADCAST_REQUEST_AUTHCODE".equals(action)){
                        COM.LOGE(TAG, "recevied BROADCAST_REQUEST_AUTHCODE");
                        Intent intent1 = new Intent("M6PARK_BROADCAST_RESTART_WBSOCKET");
                        // setPackage limits delivery to this app. The reply carries the auth code
                        // currently stored in the database.
                        intent1.setPackage(mContext.getPackageName());
                        intent1.putExtra("INTENT_AUTHCODE", mSQLiteHelper.getAuthCode());
                        sendBroadcast(intent1);
                    }
                }
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("M6PARK_BROADCAST_SERVICE_IS_ALIVE_TO_CLIENT");
		filter.addAction("M6PARK_BROADCAST_CHAT_MSG_RECENT_UPDATE_OK");
		filter.addAction("M6PARK_BROADCAST_LOGOUT");
		filter.addAction("M6PARK_BROADCAST_LOGOUT_FORCE");
        filter.addAction("M6PARK_BROADCAST_LOGIN_OK");
        filter.addAction("BROADCAST_REQUEST_AUTHCODE");
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// From Android 13, the receiver is registered as not exported. On older versions, only
		// senders holding the package-derived permission can reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}
	
	int mMyUid;
	String mAuthCode;
	/**
	 * Reads the current uid from the database and sends its UserSetting with the given status and
	 * the cached mAuthCode. When no setting row exists, it only logs, yet it still schedules the
	 * restart check if checkServiceLive is true.
	 */
	public void setAppStatus(int type, boolean checkServiceLive){
	    SQLiteDatabase db = mSQLiteHelper.getWritableDatabase();
        mMyUid = mSQLiteHelper.getUid(db);
        UserSetting set = mSQLiteHelper.getUserSetting(db, mMyUid);
        if(set != null){
            String wbBaseUrl = mSettings.getString(Settings.KEY_WB_BASE_URL);
            long heartBeatTimeMs = mSettings.getLong(Settings.KEY_WB_HEARTBEAT_MS, GetMsgService.TIME_HEARTBEAT);
            GetMsgService.updateSettings(mContext,
                    type, 0, 0, set, mAuthCode, mMyUid, wbBaseUrl, heartBeatTimeMs);
        }
        else {
            COM.LOGE(TAG, "setAppStatus set == null");
        }
        if(checkServiceLive){
            mRestartServiceThread = MainActivity.checkServiceAlive(mRestartServiceThread, mContext, mSQLiteHelper);
        }
	}

    /**
     * doInBackground runs off the UI thread. Its return value of true is not read by this class.
     */
    public class DeleteOldCacheFileTask extends AsyncTask<Object, Integer, Object>{

        @Override
        protected Object doInBackground(Object... params) {
            COM.deleteOldestCacheFile();
            return true;
        }
        
    }
    
    private void initCatchException() {
        // Installs the application's exception handler once the activity is created.
        AppExcepitonHandler handler = AppExcepitonHandler.getInstance(this);
        handler.init();
    }
	
	private void initTabs() {
		// Clearing first means that a second call rebuilds the three tabs instead of adding
		// duplicates.
		tabHost.clearAllTabs();
		for (int i = 0; i <= 2; i++) {
			tabHost.addTab(mTabs[i]);
		}
		setSelect(ID_NEWS);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.layoutNews:
			setSelect(ID_NEWS);
			break;
		case R.id.layoutForum:
			setSelect(ID_FORUM);
			break;
		case R.id.layoutMySetting:
			setSelect(ID_MY_SETTINGS);
			break;
		}
	}
	
	/*
	 * 选中0?1?2,并为子图片设置新的颜色和背景，以及子文字设置颜色。
	 */
	public void setSelect(int idIndex) {
		// Each case switches the tab, highlights its layout, shows the plain icon for the chosen
		// tab and the _2 variant for the others, and colors the labels. Any other index changes
		// nothing.
		switch(idIndex){
		case ID_NEWS:
			tabHost.setCurrentTab(ID_NEWS);
			layoutNews.setBackgroundColor(colorBgSelect);
			layoutForum.setBackgroundColor(colorBgDefault);
			layoutMySetting.setBackgroundColor(colorBgDefault);
			
			mTabIcon[0].setImageResource(R.drawable.home);
			mTabIcon[1].setImageResource(R.drawable.hot_2);
			mTabIcon[2].setImageResource(R.drawable.my_2);
            mTabText[0].setTextColor(colorSelect);
            mTabText[1].setTextColor(colorDefault);
            mTabText[2].setTextColor(colorDefault);
			break;
		case ID_FORUM:
			tabHost.setCurrentTab(ID_FORUM);
			layoutNews.setBackgroundColor(colorBgDefault);
			layoutForum.setBackgroundColor(colorBgSelect);
			layoutMySetting.setBackgroundColor(colorBgDefault);
			
			mTabIcon[0].setImageResource(R.drawable.home_2);
			mTabIcon[1].setImageResource(R.drawable.hot);
			mTabIcon[2].setImageResource(R.drawable.my_2);
            mTabText[0].setTextColor(colorDefault);
            mTabText[1].setTextColor(colorSelect);
            mTabText[2].setTextColor(colorDefault);
			break;
		case ID_MY_SETTINGS:
			tabHost.setCurrentTab(ID_MY_SETTINGS);
			layoutNews.setBackgroundColor(colorBgDefault);
			layoutForum.setBackgroundColor(colorBgDefault);
			layoutMySetting.setBackgroundColor(colorBgSelect);
			
			mTabIcon[0].setImageResource(R.drawable.home_2);
			mTabIcon[1].setImageResource(R.drawable.hot_2);
			mTabIcon[2].setImageResource(R.drawable.my);
            mTabText[0].setTextColor(colorDefault);
            mTabText[1].setTextColor(colorDefault);
            mTabText[2].setTextColor(colorSelect);
			break;
		}
	}
	
	
	public static void startWBService(Thread restartServiceThread, Context context, SQLiteHelper helper){
	    // Callers without a status start the service with app status 1.
	    startWBService(restartServiceThread, context, helper, 1);
	}
	
	public static void startWBService(Thread restartServiceThread, Context context, SQLiteHelper helper, int appStatus){
	    // Interrupts the caller's pending restart thread but cannot clear the caller's field,
	    // which still refers to that thread.
	    if(restartServiceThread != null){
            restartServiceThread.interrupt();
        }
        GlobalSetting set = helper.getGlobalSetting();
        if (set != null) {
            String authcode = set.auth_code;
            COM.LOGI("", "startWBService authCode:" + authcode);
            // With no stored setting, or an empty or null auth code, the method returns without
            // starting the service.
            if (authcode == null || authcode.equals("")) {
                return;
            }
            SQLiteDatabase db = helper.getWritableDatabase();
            Settings settings = Settings.getInstance();
            COM.LOGI("", "startWBService myUid:" + set.uid);
            Intent intent = new Intent(context, GetMsgService.class);
            intent.putExtra("INTENT_AUTHCODE", authcode);
            intent.putExtra("INTENT_UID", set.uid);
            intent.putExtra("INTENT_APP_STATUS", appStatus);
            intent.putExtra("INTENT_BASE_WB_URL", settings.getString(Settings.KEY_WB_BASE_URL));
            intent.putExtra("INTENT_WB_HEARTBEAT_MS", settings.getLong(Settings.KEY_WB_HEARTBEAT_MS, GetMsgService.TIME_HEARTBEAT));
            UserSetting uset = helper.getUserSetting(db, set.uid);
            // The user setting extra is left out when no row exists for the uid.
            if(uset != null){
                intent.putExtra("INTENT_OBJ", uset);
            }
            // If the service is already running, startService delivers the new extras to it
            // instead of creating a second instance.
            context.startService(intent);
        }
	}
	
    /**
     * Returns the new thread; callers must store it so that the next call, or onDestroy, can
     * interrupt it.
     */
    public static Thread checkServiceAlive(Thread restartServiceThread, final Activity activity, final SQLiteHelper sqlite){
        if(restartServiceThread != null){
            restartServiceThread.interrupt();
        }
        restartServiceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // After 6 seconds the thread starts the service again on the UI thread with
                    // status 1. An interrupt during the sleep ends the thread silently with no
                    // restart.
                    Thread.sleep(6000);
                    if(activity != null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                COM.LOGE(TAG, "=========checkServiceAlive startWBService");
                                MainActivity.startWBService(null, activity, sqlite);
                            }
                        });
                    }
                } 
                catch (InterruptedException e) {}
            }
        });
        restartServiceThread.start();
        return restartServiceThread;
    }
    
    /**
     * Handles the forced-logout dialog buttons: the first sends a refresh broadcast, the second
     * opens the login screen, and the third does nothing. The first two reset mForceLogoutDialog.
     */
    DialogAPI.ConfirmDialog3ItemsListener forceLogOutListener = new DialogAPI.ConfirmDialog3ItemsListener(){

        @Override
        public void onItem1(Object value) {
            // 刷新
            Intent intent = new Intent("M6PARK_BROADCAST_REFRESH");
            sendBroadcast(intent);
            
            mForceLogoutDialog = null;
        }

        @Override
        public void onItem2(Object value) {
            // 登录
            Intent intent = new Intent(MyApp.getContext(),
                    LoginActivity.class);
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApp.getContext().startActivity(intent);
            mForceLogoutDialog = null;
        }

        @Override
        public void onItem3(Object value) {
            
            
        }
        
    };

    /**
     * Time of the last back press in milliseconds. Because it starts at 0, the first press always
     * falls outside the 3000 ms window.
     */
    long firstime = 0;    
    
    // 通过该方法捕捉Back键按下事件  
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e(TAG, "onKeyDown");
        // 如果是BACK键,并且事件被点击  
        if (keyCode == KeyEvent.KEYCODE_BACK  
                  && event.getAction() == KeyEvent.ACTION_DOWN) {  
              // 获得当前时间和上次点击时间间隔  
              long secondtime = System.currentTimeMillis();  
              // 如果间隔大于3s，不处理，并且保存当前时间以便下次计算  
              if (secondtime - firstime > 3000) {  
                  // First press: the toast is shown, the time is stored and the event is consumed.
                  // For example, presses at 10000 and 11500 ms differ by 1500, which is within
                  // 3000, so the second press finishes the activity.
                  ToastAPI.showShort(this, R.string.exit_confirm_info);
                  firstime = System.currentTimeMillis();  
                  // 消费掉该事件  
                  return true;  
              }  
              // 否则，结束程序  
              finish();  
          }  
        // Non-back keys, and a second back press after finish, still go to the default handling.
        return super.onKeyDown(keyCode, event); 
    }
    
    /**
     * The receiver sets this flag on the home key or recent apps; onResume clears it and onPause
     * reads it.
     */
    boolean mIsExitByHomeKey = false;
}
