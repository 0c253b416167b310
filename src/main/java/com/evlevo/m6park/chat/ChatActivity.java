/*
 * Loads one conversation from SQLiteHelper into mList and shows it through ChatMessageAdapter;
 * whether mGid is non-zero decides between group and person mode everywhere. An outgoing message
 * is first stored as a sending row and shown, then SendMessageAccesser sends it, and update
 * refreshes the list when it ends. A broadcast receiver reloads the list when another component
 * inserts a message for this conversation. setAppStatus tells GetMsgService which conversation is
 * open. mAudioPlayStatus, shared by playAudio, startPlay, stopAudio and getView, tracks which
 * row's voice is loading or playing.
 */
package com.evlevo.m6park.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.COM;
import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.R;
import com.evlevo.m6park.ToastAPI;
import com.evlevo.m6park.service.GetMsgService;
import com.evlevo.m6park.types.AudioPlayStatus;
import com.evlevo.m6park.types.ChatMessage;
import com.evlevo.m6park.types.GlobalSetting;
import com.evlevo.m6park.types.LatLng;
import com.evlevo.m6park.types.UserSetting;
import com.evlevo.m6park.utils.AudioDownloadTask;
import com.evlevo.m6park.utils.BitmapCache;
import com.evlevo.m6park.utils.DialogAPI;
import com.evlevo.m6park.utils.DownloadTask;
import com.evlevo.m6park.utils.DownloadUtil;
import com.evlevo.m6park.utils.EmotionUtils;
import com.evlevo.m6park.utils.SQLiteHelper;
import com.evlevo.m6park.utils.TimeUtils;
import com.evlevo.m6park.view.ChatBtnWidget;
import com.evlevo.m6park.view.ChatBtnWidgetListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;

/**
 * 聊天界面: one person's (INTENT_UID) or one group's (INTENT_GID) conversation, newest message at
 * the bottom, with the ChatBtnWidget input bar.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {
	static final String TAG = "ChatActivity";
	/**
	 * A time line is shown above a message sent more than 5 minutes (in seconds) after the one
	 * before it.
	 */
	static final int SHOW_TIME_SPAN = 5 * 60;

	/**
	 * Set in initContentView; listeners and the adapter use it as their Context.
	 */
	ChatActivity mContext;
	SQLiteHelper mSQLiteHelper;
	ListView mListView;
	ChatMessageAdapter mAdapter;
	ChatBtnWidget mChatBtnWidget;
	ArrayList<ChatMessage> mList = new ArrayList<ChatMessage>();
	BroadcastReceiver mBroadcastReceiver;
	AudioPlayStatus mAudioPlayStatus = new AudioPlayStatus();
	MediaPlayer mMediaPlayer;

	/**
	 * Read from SQLiteHelper in initParams; a message whose from_uid equals it is drawn on my
	 * side.
	 */
	int mMyUid;
	String mMyFace;
	int mToUid; // 单聊对方, 群聊时为0
	int mGid; // 群聊, 单聊时为0
	int mGtype;
	String mName; // 对方名字或群名
	String mFace; // 对方头像或群头像
	int mMembers;
	int mIsAdmin;
	int mIsFriend;

	/**
	 * Passes the group's fields as extras for initParams; INTENT_UID is absent, so mToUid stays 0.
	 */
	public static void startActivityForGroup(Context context, int gid, int gtype, String gname,
			String gface, int members, int isadmin) {
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("INTENT_GID", gid);
		intent.putExtra("INTENT_GTYPE", gtype);
		intent.putExtra("INTENT_NAME", gname);
		intent.putExtra("INTENT_FACE", gface);
		intent.putExtra("INTENT_MEMBERS", members);
		intent.putExtra("INTENT_ISADMIN", isadmin);
		context.startActivity(intent);
	}

	/**
	 * From the conversation list; the row carries nothing the screen needs beyond the group's
	 * fields.
	 */
	public static void startActivityForGroup(Context context, int gid, int gtype, String gname,
			String gface, int members, int isadmin, ChatMessage item) {
		startActivityForGroup(context, gid, gtype, gname, gface, members, isadmin);
	}

	/**
	 * INTENT_GID is absent, so mGid is 0 and the screen runs in person mode.
	 */
	public static void startActivityForPerson(Context context, int uid, String name, String face,
			int isfriend) {
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("INTENT_UID", uid);
		intent.putExtra("INTENT_NAME", name);
		intent.putExtra("INTENT_FACE", face);
		intent.putExtra("INTENT_ISFRIEND", isfriend);
		context.startActivity(intent);
	}

	/**
	 * 群成员变动 (called on the WebSocket thread): stored as a type-10 line of the group's
	 * conversation and announced like a fetched message.
	 */
	public static void insertChatMessageGroupMemberChange(int gid, int gtype, String gname,
			String face, int members, String message) {
		// The method is static and has no Activity, so it relies on the application instance
		// having been created.
		Context context = MyApp.getContext();
		SQLiteHelper sqlite = SQLiteHelper.getInstance(context);
		SQLiteDatabase db = sqlite.getWritableDatabase();
		ChatMessage msg = new ChatMessage();
		msg.type = ChatMessage.TYPE_INFORM;
		msg.gid = gid;
		msg.gtype = gtype;
		msg.gname = gname;
		msg.gface = face;
		msg.members = members;
		msg.message = message;
		// Seconds since the epoch, the same unit as the other message times and SHOW_TIME_SPAN.
		msg.time = (int) (System.currentTimeMillis() / 1000);
		// Broadcasts only when the insert returns a positive row id. The first broadcast has a gid
		// and no INTENT_TO_UID, so only an open screen of that group reloads; the second updates
		// the recent list.
		if (sqlite.insertChatMessageRecent(db, msg, sqlite.getUid(db)) > 0) {
			Intent intent = new Intent("M6PARK_BROADCAST_CHAT_MSG_INSERT_OK");
			intent.putExtra("INTENT_GID", gid);
			context.sendBroadcast(intent);
			context.sendBroadcast(new Intent("M6PARK_BROADCAST_CHAT_MSG_RECENT_UPDATE_OK"));
		}
	}

	/**
	 * Finds the list and the input bar that initParams then uses, so it must run first.
	 */
	@Override
	public int initContentView() {
		setContentView(R.layout.chat_activity);
		mContext = this;
		findViewById(R.id.layoutArrowback).setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.list);
		mChatBtnWidget = (ChatBtnWidget) findViewById(R.id.bottom_bar);
		// 录音提示层 (widget_voice), shown and hidden by the widget while recording
		mChatBtnWidget.topLayout = findViewById(R.id.toplayout);
		mChatBtnWidget.voicelayout = (RelativeLayout) findViewById(R.id.voicelayout);
		mChatBtnWidget.voiceTime = (TextView) findViewById(R.id.TextViewRecordTime);
		mChatBtnWidget.wishingTopHomeBtnText = (TextView) findViewById(R.id.wishing_tophome_btn_text);
		mChatBtnWidget.mLayoutReleaseCancel = findViewById(R.id.voiceCancelLayout);
		mChatBtnWidget.setChatBtnWidgetListener(mChatBtnWidgetListener);
		return 0;
	}

	@Override
	public void initParams() {
		Intent it = getIntent();
		mToUid = it.getIntExtra("INTENT_UID", 0);
		mGid = it.getIntExtra("INTENT_GID", 0);
		// Person chats carry no INTENT_GTYPE, so they get GTYPE_PUBLIC_GROUP here.
		mGtype = it.getIntExtra("INTENT_GTYPE", ChatMessage.GTYPE_PUBLIC_GROUP);
		mName = it.getStringExtra("INTENT_NAME");
		mFace = it.getStringExtra("INTENT_FACE");
		mMembers = it.getIntExtra("INTENT_MEMBERS", 0);
		mIsAdmin = it.getIntExtra("INTENT_ISADMIN", 0);
		mIsFriend = it.getIntExtra("INTENT_ISFRIEND", 0);

		mSQLiteHelper = SQLiteHelper.getInstance(this);
		mMyUid = mSQLiteHelper.getUid();
		mMyFace = mSQLiteHelper.getFace();
		((TextView) findViewById(R.id.textViewTitle)).setText(mName);

		// The adapter must be set before refresh, which calls notifyDataSetChanged on it.
		mAdapter = new ChatMessageAdapter();
		mListView.setAdapter(mAdapter);
		setupBroadcast();
		refresh();

		// 让服务去取这个会话的新消息
		Intent intent = new Intent("M6PARK_BROADCAST_MSG_FROM_WBSOCKET");
		// INTENT_TYPE 2 asks for a group's messages by gid, and 1 asks for one person's by uid.
		if (mGid != 0) {
			intent.putExtra("INTENT_TYPE", 2);
			intent.putExtra("INTENT_GID", mGid);
		} else {
			intent.putExtra("INTENT_TYPE", 1);
			intent.putExtra("INTENT_UID", mToUid);
		}
		sendBroadcast(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 2: this conversation is open, the service holds back its notifications
		setAppStatus(2, mToUid, mGid);
	}

	@Override
	protected void onPause() {
		// Stops the input bar and any playing voice, then clears the open conversation by
		// reporting 0 for both uid and gid.
		mChatBtnWidget.onPuase();
		stopAudio();
		setAppStatus(3, 0, 0);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in setupBroadcast, which runs from initParams.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Needs both this user's settings and the global settings; if either is missing the service is
	 * not told. The heartbeat falls back to 3000 ms.
	 */
	public void setAppStatus(int appStatus, int chatUid, int chatGid) {
		SQLiteDatabase db = mSQLiteHelper.getWritableDatabase();
		UserSetting set = mSQLiteHelper.getUserSetting(db, mMyUid);
		GlobalSetting gset = mSQLiteHelper.getGlobalSetting(db);
		if (set == null || gset == null) {
			COM.LOGE(TAG, "setAppStatus set == null");
		} else {
			GetMsgService.updateSettings(mContext, appStatus, chatUid, chatGid, set, gset.auth_code,
					mMyUid, mSettings.getString("KEY_WB_BASE_URL"),
					mSettings.getLong("KEY_WB_HEARTBEAT_MS", 3000));
		}
	}

	public void setupBroadcast() {
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("M6PARK_BROADCAST_CHAT_MSG_INSERT_OK".equals(action)) {
					// only messages of this conversation
					int gid = intent.getIntExtra("INTENT_GID", 0);
					// The gid must match. In a group that is enough, but in a person chat both
					// gids are 0, so the peer uid must match as well. For example, with mToUid 42,
					// a gid 0 broadcast for uid 42 reloads and one for uid 7 is ignored.
					if (gid == mGid && (gid != 0 || intent.getIntExtra("INTENT_TO_UID", 0) == mToUid)) {
						refresh();
					}
				} else if ("M6PARK_BROADCAST_CHAT_MSG_UPDATE_OK".equals(action)) {
					// Any status change reloads, whatever conversation it came from.
					refresh();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("M6PARK_BROADCAST_CHAT_MSG_INSERT_OK");
		filter.addAction("M6PARK_BROADCAST_CHAT_MSG_UPDATE_OK");
		registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * Reloads the conversation from the database and marks it read.
	 */
	public void refresh() {
		// Rebuilds mList completely from the cursor each time instead of merging, then scrolls to
		// the last row.
		Cursor cursor;
		if (mGid != 0) {
			cursor = mSQLiteHelper.getChatMessageCursorGid(mGid);
		} else {
			cursor = mSQLiteHelper.getChatMessageCursor(null, mToUid);
		}
		mList.clear();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				mList.add(new ChatMessage(cursor));
			}
			// Hands the cursor back to SQLiteHelper rather than closing it here.
			mSQLiteHelper.removeCursor(cursor);
		}
		mAdapter.notifyDataSetChanged();
		mListView.setSelection(mAdapter.getCount() - 1);
		// One of mToUid and mGid is always 0, and the pair identifies the conversation whose
		// unread count is cleared.
		mSQLiteHelper.clearChatMessageRecentCount(mMyUid, mToUid, mGid);
	}

	/**
	 * Stores the message as sending, then sends it; file is the picture or voice to upload.
	 */
	public void sendMessage(int type, String message, String file, int audioLength, boolean largeImage) {
		ChatMessage msg = new ChatMessage();
		msg.from_uid = mMyUid;
		msg.to_uid = mToUid;
		msg.gid = mGid;
		msg.gtype = mGtype;
		msg.type = type;
		msg.message = message;
		msg.time = (int) (System.currentTimeMillis() / 1000);
		// Stored as sending so that getView shows the progress spinner until update reloads the
		// row's final status.
		msg.send_status = ChatMessage.SEND_STATUS_SENDING;
		msg.isread = ChatMessage.READ;
		// Audio length is kept as text, which is why resending parses it back with COM.getInt.
		if (type == ChatMessage.TYPE_AUDIO) {
			msg.audio_time = audioLength + "";
		}
		// the conversation list shows the peer's name and face, or the sender's name in a group
		if (mGid != 0) {
			msg.gname = mName;
			msg.gface = mFace;
			msg.members = mMembers;
			msg.isadmin = mIsAdmin;
			msg.name = mSQLiteHelper.getUserName();
		} else {
			msg.name = mName;
			msg.from_face = mFace;
			msg.isfriend = mIsFriend;
		}
		// Inserts first and refreshes before sending, so the row is visible at once; rowid tells
		// the accesser which row to mark.
		long rowid = mSQLiteHelper.insertChatMessageSend(msg, mMyUid);
		refresh();
		send(rowid, msg, file, audioLength, largeImage);
	}

	void send(long rowid, ChatMessage msg, String file, int audioLength, boolean largeImage) {
		// A new accesser is made for every send, and this activity observes it so that update runs
		// when the send ends.
		SendMessageAccesser accesser = new SendMessageAccesser(false);
		accesser.rowid = rowid;
		accesser.addObserver(this);
		accesser.start(mMyUid, mToUid, mGid, msg.message, msg.type, file, audioLength, msg.time,
				largeImage);
	}

	/**
	 * A send ended: the accesser has marked the row sent or failed.
	 */
	@Override
	public void update(Observable observable, Object data) {
		SendMessageResult rc = (SendMessageResult) data;
		// Toasts only a failure that carries text; refresh runs either way to show the new send
		// status.
		if (!rc.mSuccess && rc.mResultString != null && !rc.mResultString.equals("")) {
			ToastAPI.showShort(mContext, rc.mResultString);
		}
		refresh();
	}

	DialogAPI.ConfirmDialogListener mResendListener = new DialogAPI.ConfirmDialogListener() {

		@Override
		public void onOK(Object obj) {
			ChatMessage msg = (ChatMessage) obj;
			// Resets the row to sending and reuses its id, so no new row is created.
			mSQLiteHelper.setChatMessageSendStatus(msg.id, ChatMessage.SEND_STATUS_SENDING);
			boolean isAudio = msg.type == ChatMessage.TYPE_AUDIO;
			// For pictures and voices the stored message is the local file path, so it is sent
			// again as the file. The large-image flag is always false on resend.
			send(msg.id, msg, msg.type == ChatMessage.TYPE_TEXT ? null : msg.message,
					isAudio ? COM.getInt(msg.audio_time) : 0, false);
		}

		@Override
		public void onCancel(Object obj) {
		}
	};

	ChatBtnWidgetListener mChatBtnWidgetListener = new ChatBtnWidgetListener() {

		@Override
		public void voiceStart() {
			stopAudio();
		}

		@Override
		public void voiceEnd(String output, int voice_type) {
			mChatBtnWidget.stopRecord();
			// output is both the message and the file to upload, and voice_type is passed as the
			// audio length.
			sendMessage(ChatMessage.TYPE_AUDIO, output, output, voice_type, false);
		}

		@Override
		public void getLoc(String address, LatLng latLng) {
		}

		@Override
		public void showEmotion() {
		}

		@Override
		public void showMore() {
		}

		@Override
		public void editClick() {
		}

		@Override
		public void imageEnd(String fileName) {
			// 先在大图里确认, 可选原图
			if (isFileExist(fileName)) {
				SeeBigPicActivity.startActivityForResult(mContext,
						ChatBtnWidget.REQUEST_SELECT_PICTURE_CONFIRM, true, false, fileName,
						SeeBigPicActivity.TYPE_SEND_CHAT_PIC);
			}
		}

		@Override
		public void cameraEnd(String fileName) {
			if (isFileExist(fileName)) {
				// Camera pictures are sent at once, with no confirm screen and never at original
				// size.
				sendMessage(ChatMessage.TYPE_PIC, fileName, fileName, 0, false);
			}
		}

		@Override
		public void textEnd(String string) {
			sendMessage(ChatMessage.TYPE_TEXT, string, null, 0, false);
			// The input is cleared only after the message has been stored and the send has
			// started.
			mChatBtnWidget.mMessage.setText("");
		}

		@Override
		public void giftClick() {
		}
	};

	boolean isFileExist(String fileName) {
		// A null name or missing file shows a toast and stops the send.
		if (fileName == null || !new File(fileName).exists()) {
			ToastAPI.showShort(mContext, R.string.send_img_file_not_exist);
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ChatBtnWidget.REQUEST_SELECT_PICTURE_CONFIRM) {
			if (resultCode == RESULT_OK && data != null) {
				// INTENT_BOOLEAN from the confirm screen says whether to send the picture at
				// original size.
				String path = data.getStringExtra("INTENT_URL");
				sendMessage(ChatMessage.TYPE_PIC, path, path, 0,
						data.getBooleanExtra("INTENT_BOOLEAN", false));
			}
		} else {
			// Every other request code belongs to the input bar.
			mChatBtnWidget.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the emotion panel
		if (mChatBtnWidget.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutArrowback:
			finish();
			break;
		}
	}

	/**
	 * Emotion tags become pictures and links open through URLOpenConfirmActivity.
	 */
	void setChatText(TextView textView, String text) {
		SpannableString ss = new SpannableString(EmotionUtils.getInstance(mContext).replace(text));
		// Linkify marks web addresses with URLSpans, which are then swapped for ClickableSpans
		// over the same range, so a tap opens URLOpenConfirmActivity instead of the link itself.
		Linkify.addLinks(ss, Linkify.WEB_URLS);
		for (URLSpan span : ss.getSpans(0, ss.length(), URLSpan.class)) {
			final String url = span.getURL();
			ss.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(mContext, URLOpenConfirmActivity.class);
					intent.putExtra("INTENT_URL", url);
					startActivity(intent);
				}
			}, ss.getSpanStart(span), ss.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.removeSpan(span);
		}
		textView.setText(ss);
		// Without LinkMovementMethod the spans would not receive taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * A local path (a picture being sent) is shown from the file, a server picture from its
	 * thumbnail.
	 */
	void setPic(ImageView imageView, String url) {
		// A path starting with "/" is a local file; anything else is treated as a server picture,
		// and "_s" is appended to ask for its thumbnail.
		if (url != null && url.startsWith("/")) {
			imageView.setImageBitmap(BitmapCache.getBitmapFromSD(url, true));
		} else {
			BitmapCache.SetImageView(imageView, R.drawable.default_fullview, url + "_s", mDownloadListener);
		}
	}

	DownloadTask.DownloadListener mDownloadListener = new DownloadTask.DownloadListener() {

		@Override
		public void onFinish(String url, byte[] data) {
			// Reloads the whole list on the UI thread once a picture lands in the cache, so rows
			// bind again and find it there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onError(String url, Exception ex) {
		}
	};

	/**
	 * A tap on the playing voice stops it; a remote voice is downloaded first.
	 */
	public void playAudio(ChatMessageAdapter.ViewHolder vh) {
		ChatMessage msg = vh.msg;
		// Worked out before stopAudio, which resets mPos to -1. For example, a tap on row 3 while
		// row 3 plays only stops it, and a tap on row 5 stops row 3 and starts row 5.
		boolean isPlaying = mAudioPlayStatus.mPos == vh.pos;
		stopAudio();
		if (isPlaying) {
			return;
		}
		mAudioPlayStatus.mPos = vh.pos;
		mAudioPlayStatus.mUrl = msg.message;
		mAudioPlayStatus.mMy = msg.from_uid == mMyUid;
		mAudioPlayStatus.mHolder = vh;
		// Only an unread voice from someone else is marked read, which hides its new-voice mark.
		if (!mAudioPlayStatus.mMy && msg.isread == ChatMessage.UNREAD) {
			mSQLiteHelper.setChatMessageAudioReadStatus(msg.id, ChatMessage.READ, mMyUid);
		}
		// A local recording is played from its path, a cached one from its cache file, and
		// anything else is downloaded first while the row shows a loading state.
		if (msg.message.startsWith("/")) {
			startPlay(msg.message);
		} else if (BitmapCache.isBitmapCached(msg.message)) {
			startPlay(BitmapCache.getFileInSDPath(msg.message));
		} else {
			mAudioPlayStatus.mStatus = AudioPlayStatus.STATUS_LOADING;
			AudioDownloadTask task = new AudioDownloadTask(msg.message, vh.pos,
					BitmapCache.getFileInSDPath(msg.message));
			task.addListener(mAudioDownloadListener);
			DownloadUtil.getInstance().addTask(msg.message, task);
			mAdapter.notifyDataSetChanged();
		}
	}

	void startPlay(String path) {
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopAudio();
				}
			});
			// prepare runs on the calling thread; any IOException from setup resets the state
			// through stopAudio.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mAudioPlayStatus.mStatus = AudioPlayStatus.STATUS_PLAYING;
			mAdapter.notifyDataSetChanged();
		} catch (IOException e) {
			stopAudio();
		}
	}

	public void stopAudio() {
		if (mMediaPlayer != null) {
			// Releases the player and clears the play state, so no row stays marked as playing or
			// loading.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mAudioPlayStatus.mStatus = AudioPlayStatus.STATUS_NORMAL;
		mAudioPlayStatus.mPos = -1;
		mAudioPlayStatus.mHolder = null;
		mAdapter.notifyDataSetChanged();
	}

	// the task reports "url|pos"
	DownloadTask.DownloadListener mAudioDownloadListener = new DownloadTask.DownloadListener() {

		@Override
		public void onFinish(final String url, byte[] data) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Drops the "|pos" tail, so "abc|4" gives "abc". Playback starts only if this
					// same url is still loading, so a download that finishes after the user
					// stopped or picked another row is ignored.
					String audioUrl = url.substring(0, url.lastIndexOf("|"));
					if (mAudioPlayStatus.mStatus == AudioPlayStatus.STATUS_LOADING
							&& audioUrl.equals(mAudioPlayStatus.mUrl)) {
						startPlay(BitmapCache.getFileInSDPath(audioUrl));
					}
				}
			});
		}

		@Override
		public void onError(String url, Exception ex) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Any download error resets the playing state, whichever url it was for.
					stopAudio();
				}
			});
		}
	};

	public class ChatMessageAdapter extends BaseAdapter {
		LayoutInflater mInflater = LayoutInflater.from(mContext);

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_chat, null);
				vh = new ViewHolder(convertView);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			ChatMessage msg = mList.get(position);
			vh.pos = position;
			vh.msg = msg;

			// The first row always gets a time line; others get one when the gap to the row above
			// exceeds SHOW_TIME_SPAN.
			if (position == 0 || msg.time - mList.get(position - 1).time > SHOW_TIME_SPAN) {
				vh.time.setVisibility(View.VISIBLE);
				vh.time.setText(TimeUtils.getDiaryTime(mContext, msg.time));
			} else {
				vh.time.setVisibility(View.GONE);
			}
			// Rows are recycled, so all three layouts are hidden first and then only the one for
			// this message is shown.
			vh.layoutInform.setVisibility(View.GONE);
			vh.layoutMe.setVisibility(View.GONE);
			vh.layoutOther.setVisibility(View.GONE);
			boolean isPlaying = position == mAudioPlayStatus.mPos;
			if (isPlaying) {
				// Keeps mHolder pointing at the holder now bound to the playing row, since
				// recycled holders change rows.
				mAudioPlayStatus.mHolder = vh;
			}
			// The playing icon appears only while the voice is actually playing, not while it is
			// loading.
			int audioIcon = isPlaying && mAudioPlayStatus.mStatus == AudioPlayStatus.STATUS_PLAYING
					? R.drawable.chatfrom_group_voice_playing_f3 : R.drawable.icon_microphone_small;

			// Inform lines are checked first, so they look the same whoever sent them.
			if (msg.type == ChatMessage.TYPE_INFORM) {
				vh.layoutInform.setVisibility(View.VISIBLE);
				vh.informMsg.setText(msg.message);
			} else if (msg.from_uid == mMyUid) {
				vh.layoutMe.setVisibility(View.VISIBLE);
				BitmapCache.SetImageView(vh.myIcon, R.drawable.default_avatar_s, mMyFace + "_s", mDownloadListener);
				vh.layoutMyText.setVisibility(View.GONE);
				vh.layoutMyPic.setVisibility(View.GONE);
				vh.layoutMyAudio.setVisibility(View.GONE);
				View progress, notice;
				// On my side only TYPE_PIC is drawn as a picture; any other type that is not audio
				// falls through to text.
				if (msg.type == ChatMessage.TYPE_PIC) {
					vh.layoutMyPic.setVisibility(View.VISIBLE);
					setPic(vh.myPic, msg.message);
					progress = vh.progressPic;
					notice = vh.noticePic;
				} else if (msg.type == ChatMessage.TYPE_AUDIO) {
					vh.layoutMyAudio.setVisibility(View.VISIBLE);
					vh.myAudio.setImageResource(audioIcon);
					vh.myAudioTime.setText(msg.audio_time + "\"");
					progress = vh.progressAudio;
					notice = vh.noticeAudio;
				} else {
					vh.layoutMyText.setVisibility(View.VISIBLE);
					setChatText(vh.myText, msg.message);
					progress = vh.progressText;
					notice = vh.noticeText;
				}
				// The spinner shows while sending and the notice shows after a failure; a sent
				// message shows neither.
				progress.setVisibility(msg.send_status == ChatMessage.SEND_STATUS_SENDING ? View.VISIBLE : View.GONE);
				notice.setVisibility(msg.send_status == ChatMessage.SEND_STATUS_FAIL ? View.VISIBLE : View.GONE);
			} else {
				vh.layoutOther.setVisibility(View.VISIBLE);
				BitmapCache.SetImageView(vh.otherIcon, R.drawable.default_avatar_s, msg.from_face + "_s", mDownloadListener);
				// the sender's name in a group
				vh.otherName.setVisibility(mGid != 0 ? View.VISIBLE : View.GONE);
				vh.otherName.setText(msg.name);
				vh.otherText.setVisibility(View.GONE);
				vh.layoutOtherPic.setVisibility(View.GONE);
				vh.layoutOtherAudio.setVisibility(View.GONE);
				// A message from someone else is drawn as a picture for both TYPE_PIC and
				// TYPE_HOT_PIC.
				if (msg.type == ChatMessage.TYPE_PIC || msg.type == ChatMessage.TYPE_HOT_PIC) {
					vh.layoutOtherPic.setVisibility(View.VISIBLE);
					setPic(vh.otherPic, msg.message);
				} else if (msg.type == ChatMessage.TYPE_AUDIO) {
					vh.layoutOtherAudio.setVisibility(View.VISIBLE);
					vh.otherAudio.setImageResource(audioIcon);
					vh.otherAudioTime.setText(msg.audio_time + "\"");
					vh.otherAudioNew.setVisibility(msg.isread == ChatMessage.UNREAD ? View.VISIBLE : View.GONE);
					// The spinner shows only on the row whose voice is being downloaded.
					vh.progressGetAudio.setVisibility(isPlaying
							&& mAudioPlayStatus.mStatus == AudioPlayStatus.STATUS_LOADING ? View.VISIBLE : View.GONE);
				} else {
					vh.otherText.setVisibility(View.VISIBLE);
					setChatText(vh.otherText, msg.message);
				}
			}
			return convertView;
		}

		/**
		 * One row of list_item_chat: a time line and one of the inform line, my message and the
		 * other's message.
		 */
		public class ViewHolder implements View.OnClickListener {
			/**
			 * pos and msg are rebound in every getView call, so click handling always acts on the
			 * message now shown in this row.
			 */
			public int pos;
			public ChatMessage msg;
			TextView time, informMsg;
			View layoutInform, layoutMe, layoutOther;
			ImageView myIcon, myPic, myAudio;
			TextView myText, myAudioTime;
			View layoutMyText, layoutMyPic, layoutMyAudio;
			View progressText, progressPic, progressAudio, noticeText, noticePic, noticeAudio;
			ImageView otherIcon, otherPic, otherAudio;
			TextView otherName, otherText, otherAudioTime;
			View layoutOtherPic, layoutOtherAudio, otherAudioNew, progressGetAudio;

			public ViewHolder(View v) {
				time = (TextView) v.findViewById(R.id.chatHistoryTime);
				layoutInform = v.findViewById(R.id.layoutInform);
				informMsg = (TextView) v.findViewById(R.id.textViewChatInformMsg);

				layoutMe = v.findViewById(R.id.layoutMe);
				myIcon = (ImageView) v.findViewById(R.id.imageViewMyIcon);
				layoutMyText = v.findViewById(R.id.layoutMyTextContent);
				myText = (TextView) v.findViewById(R.id.textViewMyContent);
				progressText = v.findViewById(R.id.progressBarSendText);
				noticeText = v.findViewById(R.id.imageViewNoticeText);
				layoutMyPic = v.findViewById(R.id.layoutMeSendPic);
				myPic = (ImageView) v.findViewById(R.id.imageViewMeSendPicIcon);
				progressPic = v.findViewById(R.id.progressBarSendPic);
				noticePic = v.findViewById(R.id.imageViewPicNotice);
				layoutMyAudio = v.findViewById(R.id.layoutMeAudio);
				myAudio = (ImageView) v.findViewById(R.id.imageViewMyAudio);
				myAudioTime = (TextView) v.findViewById(R.id.TextViewMyAudioTime);
				progressAudio = v.findViewById(R.id.progressBarSendAudio);
				noticeAudio = v.findViewById(R.id.imageNoticeSendAudio);

				layoutOther = v.findViewById(R.id.layoutOther);
				otherIcon = (ImageView) v.findViewById(R.id.imageViewOtherIcon);
				otherName = (TextView) v.findViewById(R.id.textViewOtherName);
				otherText = (TextView) v.findViewById(R.id.textViewOtherContent);
				layoutOtherPic = v.findViewById(R.id.layoutOtherPic);
				otherPic = (ImageView) v.findViewById(R.id.imageViewOtherPic);
				layoutOtherAudio = v.findViewById(R.id.layoutOtherAudio);
				otherAudio = (ImageView) v.findViewById(R.id.imageViewOtherAudio);
				otherAudioTime = (TextView) v.findViewById(R.id.TextViewOtherAudioTime);
				otherAudioNew = v.findViewById(R.id.imageViewAudioNotice);
				progressGetAudio = v.findViewById(R.id.progressBarGetAudio);

				// Listeners are set once per holder; the notices can only be tapped while visible,
				// which happens only for failed sends.
				for (View view : new View[] { myPic, otherPic, layoutMyAudio, layoutOtherAudio,
						noticeText, noticePic, noticeAudio }) {
					view.setOnClickListener(this);
				}
			}

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.imageViewMeSendPicIcon:
				case R.id.imageViewOtherPic:
					// Opens the tapped picture together with its conversation and message id.
					SeeBigPicActivity.startActivityForChat(mContext, mToUid, mGid, msg.id, true,
							msg.message, SeeBigPicActivity.TYPE_VIEW_PIC_CHAT);
					break;
				case R.id.layoutMeAudio:
				case R.id.layoutOtherAudio:
					playAudio(this);
					break;
				default: // a failed message's notice
					// Asks for confirmation before resending; mResendListener does the resend with
					// this message.
					DialogAPI.DialogHozOneButton(mContext, msg, mResendListener, R.string.resend);
					break;
				}
			}
		}
	}
}
