/*
 * An Android service keeps one WebSocket connection to the chat server open and fetches chat
 * messages when the socket or a broadcast reports new ones. Start intents and in-app settings
 * broadcasts supply the auth code, base URL, heartbeat interval, user id, app status and user
 * settings. A changed code or URL, or a socket that is not open, leads to startWBThread, which
 * closes the old socket on a helper thread and connects a new one on its own thread. A guard
 * thread sends heartbeats and reconnects when messages stop arriving. Each fetch is seeded from
 * the per-user or per-group max mid cache, and the observer writes the new value back into that
 * cache.
 */
package com.evlevo.m6park.service;

import static com.evlevo.m6park.COM.LOGE;
import static com.evlevo.m6park.COM.LOGI;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.R;
import com.evlevo.m6park.accesser.GetMessageAccesser;
import com.evlevo.m6park.chat.ChatActivity;
import com.evlevo.m6park.types.ChatMessage;
import com.evlevo.m6park.types.InformMsgContacts;
import com.evlevo.m6park.types.UserSetting;
import com.evlevo.m6park.utils.NotificationTools;
import com.evlevo.m6park.utils.SQLiteHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

/**
 * startWBThread, stopWBThread and sendHeartBeat synchronize on this instance, and the connect
 * thread takes the same lock to install its socket.
 */
public class GetMsgService extends Service {
	final String TAG = "GetMsgService";
	GetMsgService mContext;
	/**
	 * Read by the guard thread, the connect thread and the main-thread receiver, so it is
	 * volatile; it is only assigned inside the connect thread's block that holds the service lock.
	 */
	volatile WBSocket mWebSocket;
	volatile WBSocket mWebSocketOld;
	int mMwsid;
	int mUid;
	UserSetting mUserSetting;
	String mWBSocketBaseURL;
	Thread mThread, mGardThread;
	BroadcastReceiver mBroadcastReceiver;
	String mAuthCode;

	String mWebSocketMsg;
	SQLiteHelper mSQLiteHelper;

	/**
	 * The guard loop reads this flag and stopGardThread clears it from another thread, so it is
	 * volatile.
	 */
	volatile boolean bGardThreadRunning = false;
	boolean bFirstEnter = true; // the first connectivity broadcast after registering is ignored

	/**
	 * Maps "u"+uid or "g"+gid to the highest mid fetched so far, as a string. It is cleared on
	 * every non-null start intent and filled by mGetMsgObserver.
	 */
	HashMap<String, String> mMaxMidMap = new HashMap<String, String>();

	GetMessageAccesser mGetMessageAccesser;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		LOGI(TAG, "onCreate++:" + System.currentTimeMillis());
		mContext = this;
		mSQLiteHelper = SQLiteHelper.getInstance(this);
		setupBroadcast();
		LOGI(TAG, "onCreate--:" + System.currentTimeMillis());
	}

	/**
	 * Interrupting the thread as well as clearing the flag makes a guard blocked in sleep exit at
	 * once through the InterruptedException break, instead of after one more interval.
	 */
	public void stopGardThread() {
		bGardThreadRunning = false;
		if (mGardThread != null) {
			mGardThread.interrupt();
		}
	}

	public static final long TIME_HEARTBEAT = 3000;// 3s
	/**
	 * After this many ms with no message and no pending request, the guard sends "2" if the socket
	 * is open, and reconnects otherwise.
	 */
	final long TIME_RECONNECT_MAX = 300000; // 5分钟 / 300s
	/**
	 * After "2" has been sent, the guard reconnects if no message arrives within this many ms.
	 */
	final long TIME_REQUEST_MSG_TIMEOUT = 70000; // 接收消息超时时间70s
	/**
	 * The guard sleeps for this many ms per loop; start intents and settings broadcasts overwrite
	 * it from INTENT_WB_HEARTBEAT_MS, defaulting to 3000.
	 */
	long mHeartBeatTime = TIME_HEARTBEAT;

	/**
	 * Both guard timeouts are measured from this value; it is reset on every message, on every
	 * connect attempt and when "2" is sent.
	 */
	public volatile long mReceivedMsgTime;
	/**
	 * True from sending "2" until the next message or until the 70 s timeout triggers a reconnect.
	 */
	public boolean mIsRequestMsg = false;

	/**
	 * Calls stopGardThread first, so a previous guard is interrupted before the replacement
	 * starts.
	 */
	public void startGardThread() {
		stopGardThread();
		mGardThread = new Thread(new Runnable() {

			@Override
			public void run() {
				bGardThreadRunning = true;

				while (bGardThreadRunning) {
					try {
						try {
							// The sleep comes before the send, so the first heartbeat goes out one
							// interval after the guard starts.
							Thread.sleep(mHeartBeatTime);
							sendHeartBeat(bGardThreadRunning);
							
							// With the defaults and a last message at t=0, the first tick after
							// t=300000 sends "2" and moves the clock to that tick. If nothing
							// arrives by about 70000 ms later, the else branch reconnects and
							// clears the request flag.
							if (!mIsRequestMsg && System.currentTimeMillis() - mReceivedMsgTime >= TIME_RECONNECT_MAX) {
								
								if(mWebSocket!=null && mWebSocket.isOpen()){
									mWebSocket.send("2");
									mIsRequestMsg = true;
									mReceivedMsgTime = System.currentTimeMillis();
								}else {
									// Passing false keeps this guard running, since true would
									// stop and replace the very thread executing here.
									startWBThread(false);
								}
							}else if(mIsRequestMsg && System.currentTimeMillis() - mReceivedMsgTime >= TIME_REQUEST_MSG_TIMEOUT){
								
								startWBThread(false);
								mIsRequestMsg = false;
							}
						} catch (InterruptedException e) {
							break; // stopGardThread: a later guard may already have set the flag again
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}
		});
		mGardThread.start();
	}

	/**
	 * The boolean lets a caller pass its flag snapshot; false makes the call do nothing. A socket
	 * that exists but is not open gets no heartbeat, and only the guard timeouts replace it.
	 */
	synchronized public void sendHeartBeat(boolean isGardThreadRunning) {
		if (isGardThreadRunning) {
			try {
				if (mWebSocket != null) {

					if (mWebSocket != null && mWebSocket.isOpen()) {
						LOGE(TAG, "GardThread mWebSocket send 1");
						mWebSocket.send("1");
					}
				} else {
					LOGE(TAG, "GardThread mWebSocket == null");
					// A missing socket reconnects without restarting the guard, because this runs
					// on the guard thread.
					startWBThread(false);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LOGI(TAG, "onStartCommand startId:" + startId);

		String oldAuthCode = mAuthCode;
		String oldwbSocketBaseURL = mWBSocketBaseURL;

		if (intent != null) {
			mAuthCode = intent.getStringExtra("INTENT_AUTHCODE");
			mWBSocketBaseURL = intent.getStringExtra("INTENT_BASE_WB_URL");

			// A missing URL, or one shorter than 5 characters, falls back to the built-in default.
			if (mWBSocketBaseURL == null || mWBSocketBaseURL.length() < 5) {
				mWBSocketBaseURL = "ws://ws.chatserver.example:8080/";
			}
			mHeartBeatTime = intent.getLongExtra("INTENT_WB_HEARTBEAT_MS", TIME_HEARTBEAT);

			mUid = intent.getIntExtra("INTENT_UID", 0);
			// App status defaults to 1 here but to 0 in the settings broadcast.
			mAppStatus = intent.getIntExtra("INTENT_APP_STATUS", 1);
			mUserSetting = (UserSetting) intent.getSerializableExtra("INTENT_OBJ");

			// Clearing the cache makes the next fetch for every user and group start from "0".
			if (mMaxMidMap != null) {
				mMaxMidMap.clear();
			} else {
				mMaxMidMap = new HashMap<String, String>();
			}

		}

		boolean isRestartWBThread = false;

		if (mAuthCode != null && !mAuthCode.equals(oldAuthCode)) {
			isRestartWBThread = true;
		}

		if (mWBSocketBaseURL != null && !mWBSocketBaseURL.equals(oldwbSocketBaseURL)) {
			isRestartWBThread = true;
		}

		// A null socket does not trigger a restart here; only a changed code or URL does.
		if (mWebSocket != null && !mWebSocket.isOpen()) {
			isRestartWBThread = true;
		}

		if (isRestartWBThread) {
			// True also restarts the guard thread.
			startWBThread(true);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		LOGI(TAG, "onStart startId:" + startId);
		super.onStart(intent, startId);
	}

	/**
	 * Called once from onCreate. Without a handler argument, onReceive runs on the main thread, so
	 * the stop calls it makes must not block.
	 */
	public void setupBroadcast() {
		mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					String action = intent.getAction();

					if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
						if (bFirstEnter) {
							bFirstEnter = false;
						} else {
							networkChange();
						}
					} else if ("M6PARK_BROADCAST_MSG_FROM_WBSOCKET".equals(action)) {

						// A missing type gives -1, which matches no case, so the broadcast is
						// ignored.
						int type = intent.getIntExtra("INTENT_TYPE", -1);
						switch (type) {
						case WBSocket.TYPE_CHAT_MSG:
							int uid = intent.getIntExtra("INTENT_UID", 0);
							// The fetch starts from the cached max mid for this sender. The
							// observer stores the new max and the callback shows notifications.
							mGetMessageAccesser = new GetMessageAccesser(false);
							mGetMessageAccesser.mMaxMid = getUserMaxMid(uid);
							mGetMessageAccesser.mContext = mContext;
							mGetMessageAccesser.addObserver(mGetMsgObserver);
							mGetMessageAccesser.setNotificationCallBack(notificationCallBack);
							// The accesser gets either a uid or a gid with the other set to 0; the
							// observer uses a nonzero mGid to choose the "g" key.
							mGetMessageAccesser.start(uid, 0, mUid, mAppStatus);
							break;
						case WBSocket.TYPE_CHAT_GROUP_MSG:
							int gid = intent.getIntExtra("INTENT_GID", 0);
							mGetMessageAccesser = new GetMessageAccesser(false);
							mGetMessageAccesser.mMaxMid = getGroupMaxMid(gid);
							mGetMessageAccesser.mContext = mContext;
							mGetMessageAccesser.addObserver(mGetMsgObserver);
							mGetMessageAccesser.setNotificationCallBack(notificationCallBack);
							mGetMessageAccesser.start(0, gid, mUid, mAppStatus);
							break;
						}
					} else if ("M6PARK_BROADCAST_RESTART_WBSOCKET".equals(action)) {
						startWBThread(true);
					} else if ("M6PARK_BROADCAST_STOP_SERVICE".equals(action)) {
						if (mContext != null) {
							mContext.stopSelf();
						}
					} else if ("M6PARK_BROADCAST_UPDATE_SETTINGS_TO_SERVICE".equals(action)) {

						// Every setting is overwritten, so a missing extra becomes 0 or null. A
						// null auth code makes the next connect thread exit without creating a
						// socket.
						mAppStatus = intent.getIntExtra("INTENT_APP_STATUS", 0);
						mChatUid = intent.getIntExtra("INTENT_TO_UID", 0);
						mChatGid = intent.getIntExtra("INTENT_GID", 0);
						mAuthCode = intent.getStringExtra("INTENT_AUTHCODE");
						mWBSocketBaseURL = intent.getStringExtra("INTENT_BASE_WB_URL");
						if (mWBSocketBaseURL == null || mWBSocketBaseURL.length() < 5) {
							mWBSocketBaseURL = "ws://ws.chatserver.example:8080/";
						}
						mHeartBeatTime = intent.getLongExtra("INTENT_WB_HEARTBEAT_MS", TIME_HEARTBEAT);
						mUid = intent.getIntExtra("INTENT_UID", 0);
						// App status 0 or 3 resets the background notification count.
						if(mAppStatus == 0 || mAppStatus == 3){
							NotificationTools.getInstance(mContext).mNotifyBackgroundCount = 0;
						}
						
						UserSetting set = (UserSetting) intent.getSerializableExtra("INTENT_OBJ");
						// The previous settings object is kept when the broadcast carries none.
						if (set != null) {
							mUserSetting = set;
						}

						try {
							// A restart happens only when there is no socket or it is closed, so a
							// socket that is still connecting is left alone.
							if (mWebSocket != null) {
								if (mWebSocket != null && mWebSocket.isClosed()) {
									startWBThread(true);
								}
							} else {
								startWBThread(true);
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
						}

						// 发送广播给各个activity，告诉他们服务已经创建好了
						Intent intent1 = new Intent("M6PARK_BROADCAST_SERVICE_IS_ALIVE_TO_CLIENT");
						sendBroadcast(intent1);
						
						LOGE(TAG,
								"BROADCAST_UPDATE_SETTINGS_TO_SERVICE mAppStatus:" + mAppStatus + " uid:" + mChatUid + " gid:"
										+ mChatGid + " mUserSetting:" + mUserSetting);
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("M6PARK_BROADCAST_MSG_FROM_WBSOCKET");
		filter.addAction("M6PARK_BROADCAST_RESTART_WBSOCKET");
		filter.addAction("M6PARK_BROADCAST_STOP_SERVICE");
		filter.addAction("M6PARK_BROADCAST_UPDATE_SETTINGS_TO_SERVICE");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		// From API 33, runtime receivers must declare export status, and RECEIVER_NOT_EXPORTED
		// limits delivery to this app. Older versions require senders to hold the package-derived
		// permission instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	/**
	 * Returns "0" when there is no entry or the entry is empty. For example, uid 42 with no fetch
	 * yet has no "u42" key, so the result is "0".
	 */
	public String getUserMaxMid(int uid) {
		String ret;

		ret = mMaxMidMap.get("u" + uid);
		if (ret == null || ret.equals("")) {
			ret = "0";
		}

		return ret;
	}

	public String getGroupMaxMid(int gid) {
		String ret;

		ret = mMaxMidMap.get("g" + gid);
		if (ret == null || ret.equals("")) {
			ret = "0";
		}

		return ret;
	}

	/**
	 * Builds the broadcast that the receiver's settings branch consumes. setPackage restricts
	 * delivery to this app, which the not-exported registration relies on. A null context sends
	 * nothing.
	 */
	public static void updateSettings(Context context, int appStatus, int chatUid, int chatGid, UserSetting set,
			String authCode, int myUid, String wbSocketBaseUrl, long heartBeatTimeMs) {

		if (context != null) {
			LOGE("updateSettings", "appStatus:" + appStatus);
			Intent intent = new Intent("M6PARK_BROADCAST_UPDATE_SETTINGS_TO_SERVICE");
			intent.putExtra("INTENT_APP_STATUS", appStatus);
			intent.putExtra("INTENT_TO_UID", chatUid);
			intent.putExtra("INTENT_GID", chatGid);
			intent.putExtra("INTENT_UID", myUid);
			intent.putExtra("INTENT_AUTHCODE", authCode);
			intent.putExtra("INTENT_BASE_WB_URL", wbSocketBaseUrl);
			intent.putExtra("INTENT_WB_HEARTBEAT_MS", heartBeatTimeMs);
			intent.putExtra("INTENT_OBJ", set);
			intent.setPackage(context.getPackageName());

			context.sendBroadcast(intent);
		}
	}

	/**
	 * Replaces every "/" before the code goes into the query string; for example, "ab/c" becomes
	 * "abmobjamc". A null code returns null.
	 */
	public static String encodeAuthCode(String authCode) {
		String ret = authCode;

		if (ret != null) {
			ret = authCode.replace("/", "mobjam");
		}

		return ret;
	}
	/**
	 * Closes the current socket, optionally restarts the guard, then starts a thread that builds
	 * and connects a new socket; the method itself returns without waiting for the connection.
	 */
	synchronized public void startWBThread(boolean isStartGardThread) {

		LOGI(TAG, "startWBThread++:" + System.currentTimeMillis());

		stopWBThread();
		if (isStartGardThread) {
			startGardThread();
		}

		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				try {

					LOGI(TAG, "startWBThread mWebSocket:" + mWebSocket);

					// Without an auth code no socket is created, and stopWBThread closes whatever
					// socket is current.
					if (mAuthCode == null || mAuthCode.equals("")) {
						LOGI(TAG, "authCode empty exit.");
						stopWBThread();
						return;
					}

					LOGE(TAG, "mWebSocket:" + mWebSocket + " mMwsid : " + mMwsid);

					try {
						WBSocket socket;
						synchronized (GetMsgService.this) {
							// a later start has replaced this thread: a socket made here would be closed by no one
							if (mThread != Thread.currentThread()) {
								return;
							}
							// The assignment happens under the service lock. Afterwards the local
							// copy is used, because a later start may replace mWebSocket at any
							// time.
							socket = mWebSocket = new WBSocket(
									new URI(mWBSocketBaseURL + "ws?id=" + encodeAuthCode(mAuthCode)), new Draft_17());
						}

						if (socket != null) {
							socket.setContext(mContext);
						}
						if (socket != null) {
							socket.mUid = mUid;
						}
						if (socket != null) {
							socket.setWBSocketListener(mWBSocketListener);
						}

						// Resetting the clock makes the guard's timeouts count from this attempt,
						// not from a message received on the old socket.
						mReceivedMsgTime = System.currentTimeMillis();

						LOGE(TAG, "mWebSocket new one1: " + socket);
						if (socket != null) {
							// connectBlocking holds this thread until the handshake succeeds or
							// fails. An interrupt from stopWBThread ends the wait through the
							// InterruptedException catch.
							socket.connectBlocking();
						}

						LOGE(TAG, "mWebSocket new one2: " + mWebSocket);

					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		});

		mThread.start();

		LOGI(TAG, "startWBThread--:" + System.currentTimeMillis());
	}

	/**
	 * The socket is snapshotted and closed on its own thread because closeBlocking waits, and this
	 * method is called from the main-thread receiver. mWebSocket is not cleared here; the next
	 * connect thread replaces it.
	 */
	synchronized public void stopWBThread() {
		final WBSocket websocket = mWebSocket;
		Thread closeThread = new Thread(new Runnable() {

			@Override
			public void run() {
				if (websocket != null) {
					try {
						LOGI(TAG, "mWebSocket close old one.++ :" + String.valueOf(websocket));
						if (websocket.mServerURI != null) {
							LOGI(TAG, "mWebSocket close old one.");
						}
						websocket.closeConnection(0, "close");
						websocket.closeBlocking();
						LOGI(TAG, "mWebSocket close old one.--");
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}
		});

		closeThread.start();

		Thread tempThread;
		try {
			tempThread = mThread;
			if (tempThread != null) {
				if (tempThread.isAlive()) {
					tempThread.interrupt();
				}
			}
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void onDestroy() {
		LOGE(TAG, "onDestroy");

		// The guard is stopped before the socket is closed, so it cannot start a reconnect after
		// the close.
		stopGardThread();
		stopWBThread();

		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
		mContext = null;
		super.onDestroy();
	}

	int mChatUid = 0;
	int mChatGid = 0;
	int mAppStatus;

	/**
	 * Reconnects and restarts the guard only when COM.CheckNetworkState reports a usable network.
	 */
	public void networkChange() {
		if (COM.CheckNetworkState(mContext)) {
			startWBThread(true);
		}
	}

	/**
	 * Only onMessage feeds the liveness clock; open, close and error just log, and recovery after
	 * a close is left to the guard timeouts.
	 */
	WBSocketListener mWBSocketListener = new WBSocketListener() {

		@Override
		public void onClose(boolean remote) {
			LOGE(TAG, "mWBSocketListener onClose");
		}

		@Override
		public void onError(Object obj) {
			LOGE(TAG, "mWBSocketListener onError");
		}

		@Override
		public void onMessage(String message) {
			mReceivedMsgTime = System.currentTimeMillis();
			mIsRequestMsg = false;
			LOGE(TAG, "onMessage");
		}

		@Override
		public void onOpen(ServerHandshake handshakedata) {
		}

		@Override
		public void onChatMsgPerson(final int uid) {
			// The fetch runs on a new thread with a prepared Looper, so the socket callback
			// returns at once.
			new Thread(new Runnable() {

				@Override
				public void run() {
					Looper.prepare();
					mGetMessageAccesser = new GetMessageAccesser(false);
					mGetMessageAccesser.mMaxMid = getUserMaxMid(uid);
					mGetMessageAccesser.mContext = mContext;
					mGetMessageAccesser.addObserver(mGetMsgObserver);
					mGetMessageAccesser.setNotificationCallBack(notificationCallBack);
					mGetMessageAccesser.start(uid, 0, mUid, mAppStatus);
				}
			}).start();
		}

		@Override
		public void onChatMsgGroup(final int gid) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Looper.prepare();
					mGetMessageAccesser = new GetMessageAccesser(false);
					mGetMessageAccesser.mContext = mContext;
					mGetMessageAccesser.mMaxMid = getGroupMaxMid(gid);
					mGetMessageAccesser.addObserver(mGetMsgObserver);
					mGetMessageAccesser.setNotificationCallBack(notificationCallBack);
					mGetMessageAccesser.start(0, gid, mUid, mAppStatus);
				}
			}).start();
		}

		@Override
		public void onExitFromGroup(InformMsgContacts msg) {
			String info = MyApp.getContext().getResources().getString(R.string.exit_from_group);
			ChatActivity.insertChatMessageGroupMemberChange(msg.gid, msg.gtype, msg.gname,
					msg.face, msg.members, msg.uname + " " + info);
		}

		@Override
		public void onRemovedFromGroup(InformMsgContacts msg) {
			// The message text depends on the notification type; any type not listed uses
			// removed_from_group.
			int text = msg.type == WBSocket.TYPE_GROUP_MANAGER ? R.string.inform_group_manager_info2
					: msg.type == WBSocket.TYPE_GROUP_OWNER ? R.string.inform_group_owner_info2
					: msg.type == WBSocket.TYPE_GROUP_MANAGER_CANCELED ? R.string.inform_group_manager_cancel_info2
					: R.string.removed_from_group;
			String info = MyApp.getContext().getResources().getString(text);
			ChatActivity.insertChatMessageGroupMemberChange(msg.gid, msg.gtype, msg.gname,
					msg.face, msg.members, msg.uname + " " + info);
		}
	};

	public interface WBSocketListener {
		public void onOpen(ServerHandshake handshakedata);

		public void onError(Object obj);

		public void onMessage(String message);

		public void onClose(boolean remote);

		public void onChatMsgPerson(int uid);

		public void onChatMsgGroup(int gid);

		public void onExitFromGroup(InformMsgContacts informMsgContact);

		public void onRemovedFromGroup(InformMsgContacts informMsgContact);
	}

	public Observer mGetMsgObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			// Stores the accesser's new max mid under "g"+mGid when mGid is nonzero, otherwise
			// under "u"+mFromUid.
			if (data != null && data instanceof GetMessageAccesser) {
				GetMessageAccesser accesser = (GetMessageAccesser) data;
				if (accesser.mGid != 0) {
					mMaxMidMap.put("g" + accesser.mGid, accesser.mMaxMid);
				} else {
					mMaxMidMap.put("u" + accesser.mFromUid, accesser.mMaxMid);
				}
			}
		}
	};

	/**
	 * Passes the current uid, app status, settings and the open chat's uid and gid from the last
	 * settings broadcast, so NotificationTools can decide what to show.
	 */
	NotificationCallBack notificationCallBack = new NotificationCallBack() {

		@Override
		public void notification(ChatMessage msg) {
			if (msg != null) {
				NotificationTools.getInstance(mContext).showNotificationChatMessage(mContext,
						msg, mUid, mAppStatus, mUserSetting, mChatUid, mChatGid);
			}
		}
	};

	public interface NotificationCallBack {
		public void notification(ChatMessage msg);
	}
}
