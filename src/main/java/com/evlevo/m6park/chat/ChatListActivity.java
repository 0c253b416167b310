/*
 * Shows the chat list as a one-page pager holding a TabChatFragment and keeps the message service
 * told whether the app is running. onCreate builds the pager, registers a receiver and starts a
 * service liveness check through MainActivity.checkServiceAlive. The thread that check returns is
 * kept so the receiver can interrupt it when the service reports it is alive. The same receiver
 * refreshes the chat tab when recent messages change. onResume and onDestroy push an app status to
 * GetMsgService through setAppStatus, which reads user and global settings from the SQLite helper.
 */
package com.evlevo.m6park.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.MainActivity;
import com.evlevo.m6park.R;
import com.evlevo.m6park.Settings;
import com.evlevo.m6park.service.GetMsgService;
import com.evlevo.m6park.types.GlobalSetting;
import com.evlevo.m6park.types.UserSetting;
import com.evlevo.m6park.utils.NotificationTools;
import com.evlevo.m6park.utils.SQLiteHelper;
import com.evlevo.m6park.widget.ViewPagerFixed;

public class ChatListActivity extends FragmentActivity
{
	public static final int ID_NEWS_MAIN = 0;
	public String TAG =  "ChatListActivity";
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPagerFixed mViewPager;
	/**
	 * First read from the helper in onCreate, then overwritten by the global setting's uid each
	 * time setAppStatus finds both settings.
	 */
	int mMyUid;
	Thread mRestartServiceThread ;
	Activity mContext;
	/**
	 * Created lazily by the adapter for page 0 and reused, so chatTabRefresh can reach the same
	 * fragment the pager shows.
	 */
	public Fragment mFragment;
	Settings mSettings;
	SQLiteHelper mSQLiteHelper;
	int textColorDefault;
	int textColorSelect;
	BroadcastReceiver mBroadcastReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mContext = this;

		setContentView(R.layout.activity_chat_list);
		getResources();
		mSettings = Settings.getInstance();
		mSQLiteHelper = SQLiteHelper.getInstance(this);
		mMyUid = mSQLiteHelper.getUid();
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPagerFixed) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		
		setupBroadcast();
		
		// The returned thread replaces the field, so the receiver always interrupts the latest
		// check.
		mRestartServiceThread = MainActivity.checkServiceAlive(mRestartServiceThread,mContext,mSQLiteHelper);
		
		NotificationTools.clearNotification(this);
	}
	
	public void setAppStatus(int appStatus,boolean needCheckRestartService)
	{
		SQLiteDatabase sqlDb = mSQLiteHelper.getWritableDatabase();
		
		UserSetting set = mSQLiteHelper.getUserSetting(sqlDb, mMyUid);
		GlobalSetting gset = mSQLiteHelper.getGlobalSetting(); 
		// If either setting is missing, the service gets no update and only a log line is written;
		// the restart check below still runs when requested.
		if(set == null || gset == null)
		{
			COM.LOGE(TAG, "setAppStatus set == null");
		}
		else
		{
			mMyUid = gset.uid;
		
			String chatServerUrl = mSettings.getString("KEY_WB_BASE_URL");
			// The heartbeat falls back to 3000 ms when no value is stored.
			long chatHeartBeat = mSettings.getLong("KEY_WB_HEARTBEAT_MS", 3000);
			GetMsgService.updateSettings(mContext, appStatus , 0, 0, set, gset.auth_code,mMyUid,chatServerUrl,chatHeartBeat);
		}
		if(needCheckRestartService)
		{
			mRestartServiceThread = MainActivity.checkServiceAlive(mRestartServiceThread,mContext,mSQLiteHelper);
		}
	}
	
	@Override
	protected void onResume() 
	{
		// 2: app in foreground
		setAppStatus(2,false);
		super.onResume();
	}
	
	@Override
	protected void onDestroy() 
	{
		
		// The receiver is unregistered before the final status update; it was registered once in
		// onCreate, so the two calls pair up.
		unregisterReceiver(mBroadcastReceiver);

		// 0: app closed
		setAppStatus(0,false);
		
		super.onDestroy();
	}
	
	public void setupBroadcast()
	{
		mBroadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if(intent != null)
				{
					String action = intent.getAction();
					if("M6PARK_BROADCAST_CHAT_MSG_RECENT_UPDATE_OK".equals(action))
					{
						COM.LOGE(TAG, "BROADCAST_CHAT_MSG_RECENT_UPDATE_OK");  
						chatTabRefresh();
					}
					else if("M6PARK_BROADCAST_SERVICE_IS_ALIVE_TO_CLIENT".equals(action))
					{
						COM.LOGI(TAG, "BROADCAST_SERVICE_IS_ALIVE_TO_CLIENT");
						if(mRestartServiceThread != null)
						{
							// Interrupting the pending liveness-check thread is how a reply from
							// the service stops it.
							mRestartServiceThread.interrupt();
						}
					}
				}
			}
		};
		IntentFilter filter= new IntentFilter();
		
		filter.addAction("M6PARK_BROADCAST_CHAT_MSG_RECENT_UPDATE_OK");
		filter.addAction("M6PARK_BROADCAST_SERVICE_IS_ALIVE_TO_CLIENT");
		registerReceiver(mBroadcastReceiver, filter);
	}
	
	public class SectionsPagerAdapter extends FragmentPagerAdapter 
	{
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) 
		{
			switch(position)
			{
			case 0:
			{
				// The page is built only once; later calls return the same instance. Any position
				// other than 0 returns whatever mFragment holds, but getCount limits the pager to
				// position 0.
				if(mFragment == null)
				{
					mFragment = new TabChatFragment();
				}
				break;
			}
			default:
				break;

			}
			return mFragment;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged treat the page as changed, so the
			// pager rebuilds it.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container,int index)
		{
			return super.instantiateItem(container, index);
		}
		
		@Override
		public CharSequence getPageTitle(int position) 
		{
			String str = null;
			switch (position) 
			{
			case 0:
				str = getString(R.string.message);
				break;
			}
			return str;
		}
	}
	
	ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{
		}

		@Override
		public void onPageSelected(int arg0)
		{
		}
	};
	public void chatTabRefresh()
	{
		COM.LOGE(TAG, "chatTabRefresh++ mContext:" + mContext  + " this:" + this + " mFragment:" + mFragment);
		
		// A live fragment is refreshed directly. Without one, the adapter is told to rebuild, and
		// an IllegalStateException from that call is printed and ignored.
		if(mFragment != null)
		{
			COM.LOGE(TAG, "chatTabRefresh ((TabChatFragment)mFragmentArray[TAB_CHAT]).refresh()");
			((TabChatFragment)mFragment).refresh();
		}
		else
		{
			try{mSectionsPagerAdapter.notifyDataSetChanged();}
			catch(IllegalStateException e){e.printStackTrace();}
		}
		COM.LOGE(TAG, "chatTabRefresh--");
	}
	// 返回
	public void backClick(View v)
	{
		finish();
	}

}
