/*
 * Sends one chat message to the chat server and records the outcome in the local SQLite store.
 * Each start overload copies the message fields into members, builds the POST parameters and hands
 * them to the base accesser's execute. When the request finishes, onFinish parses the JSON status,
 * updates the stored row found by rowid and the matching recent-conversation entry, then passes a
 * SendMessageResult to the base onFinish.
 */
package com.evlevo.m6park.chat;

import android.database.sqlite.SQLiteDatabase;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.StatusCode;
import com.evlevo.m6park.json.JSONObjectHelper;
import com.evlevo.m6park.types.ChatMessage;
import com.evlevo.m6park.utils.BitmapCache;
import com.evlevo.m6park.utils.SQLiteHelper;

import java.util.HashMap;

public class SendMessageAccesser extends BaseSendFileAccesser {
	final String TAG = "SendMessageAccesser";
	public static final int TYPE_SEND = 0;
	public static final int TYPE_FORWARD = 1;
	public boolean isRunning = false;
	/**
	 * No start overload sets this, so the caller must assign the stored message's row id before
	 * the request completes, because onFinish and updateSendStatus look the message up by it.
	 */
	public long rowid = 0;
	public static final String RESULT_OK_CODE = "200";
	static final String URL = "https://api.chatservice.example/index.php?app=chat&act=send";
	public int mMyUid = 0;
	public int type = TYPE_SEND;
	int mToUid;
	int mGid = 0;
	int mMsgType = 0;
	String mMessage;

	/**
	 * bGet is ignored; the base always receives false and the fixed send URL.
	 */
	public SendMessageAccesser(boolean bGet) {
		super(false, URL);
	}

	public void start(int myUid, int to_uid, int gid, String message, int type, String file, int audio_length,
			long time, boolean largeImage) {
		isRunning = true;
		mMyUid = myUid;
		mToUid = to_uid;
		mGid = gid;
		mMessage = message;
		mMsgType = type;

		HashMap<String, String> param = new HashMap<String, String>();

		param.put("to_uid", to_uid + "");
		param.put("gid", gid + "");
		param.put("type", type + "");
		param.put("message", message);
		// Only this overload can add the l flag, sent as "1" when largeImage is true.
		if (largeImage)
			param.put("l", "1");
		// A null or empty file sends neither file nor audio_length, so an audio length is only
		// posted together with an attached file.
		if (file != null && !file.equals("")) {
			param.put("file", file);
			if (type == ChatMessage.TYPE_AUDIO)
				param.put("audio_length", audio_length + "");
		}
		COM.LOGE(TAG, param.toString());
		execute(param);
	}

	public void start(int myUid, int to_uid, int gid, String message, int type, String file, int audio_length,
			long time) {
		isRunning = true;
		mMyUid = myUid;
		mToUid = to_uid;
		mGid = gid;
		mMessage = message;
		mMsgType = type;

		HashMap<String, String> param = new HashMap<String, String>();

		param.put("to_uid", to_uid + "");
		param.put("gid", gid + "");
		param.put("type", type + "");
		param.put("message", message);
		if (file != null && !file.equals("")) {
			param.put("file", file);
			if (type == ChatMessage.TYPE_AUDIO)
				param.put("audio_length", audio_length + "");
		}
		COM.LOGE(TAG, param.toString());
		execute(param);
	}

	public void start(ChatMessage msg) {
		isRunning = true;
		mMyUid = msg.from_uid;
		mToUid = msg.to_uid;
		mGid = msg.gid;
		mMessage = msg.message;
		mMsgType = msg.type;

		HashMap<String, String> param = new HashMap<String, String>();

		param.put("to_uid", msg.to_uid + "");
		param.put("gid", msg.gid + "");
		param.put("type", msg.type + "");
		param.put("message", msg.message);
		// the stored picture or voice message holds its local file path
		String file = msg.type == ChatMessage.TYPE_TEXT ? null : msg.message;
		// For text messages file stays null, so no file parameter is posted.
		if (file != null && !file.equals("")) {
			param.put("file", file);
			if (msg.type == ChatMessage.TYPE_AUDIO)
				param.put("audio_length", msg.audio_time + "");
		}
		COM.LOGE(TAG, param.toString());
		execute(param);
	}

	public void execute(Object... params) {
		super.execute(params);
	}

	@Override
	public Object doInBackground(Object... params) {
		return super.doInBackground(params);
	}

	@Override
	public void onFailure(boolean isNetworkAvailable) {
		super.onFailure(isNetworkAvailable);
		// Routing through onFinish with null marks the stored message as failed and still delivers
		// a result to the base.
		onFinish(null);
	}

	@Override
	public void onFinish(Object result) {
		// Starts unsuccessful; only a "200" status flips mSuccess.
		SendMessageResult msgResult = new SendMessageResult(false);
		String resultStr = (String) result;
		SQLiteHelper sqlite = SQLiteHelper.getInstance(MyApp.getContext());
		SQLiteDatabase db = sqlite.getWritableDatabase();
		if (resultStr != null) {
			JSONObjectHelper JO = new JSONObjectHelper(resultStr);
			String s = JO.getString("status");
			msgResult.status = s;
			boolean success = s.equals(RESULT_OK_CODE);
			if (success) {
				msgResult.mSuccess = true;
				ChatMessage msg = sqlite.getChatMessageByRowId(rowid);
				// If the row is gone, the result still reports success but nothing local is
				// updated.
				if (msg == null) {
					isRunning = false;
					super.onFinish(msgResult);
					return;
				}
				msg.send_status = ChatMessage.SEND_STATUS_NORMAL;
				if (msg != null && msg.id != 0) {
					if (msg.type == ChatMessage.TYPE_PIC) {
						String url = JO.getString("url");
						if (url != null && !url.equals("")) {
							// map the local picture to the server's thumbnail and large-image cache keys
							BitmapCache.putLocalFileToNetCache(msg.message, url + "_s");
							// For example, url "abc" caches the local file as "abc_s" and "abc_l",
							// while "abcl" gives "abcl_s" and "abcl_ll".
							if (url.endsWith("l"))
								BitmapCache.putLocalFileToNetCache(msg.message, url + "_ll");
							else
								BitmapCache.putLocalFileToNetCache(msg.message, url + "_l");
							// Swapping the local path for the url stores the server location in
							// the row written below.
							msg.message = url;
						}
					} else if (msg.type == ChatMessage.TYPE_AUDIO) {
						String url = JO.getString("url");
						if (url != null && !url.equals("")) {

							BitmapCache.putLocalFileToNetCache(msg.message, url);
							msg.message = url;
						}
					}

					sqlite.updateBaseData(db, "chat_msg", msg, sqlite.mMyUid);

					// The recent entry is only synced when its type and text still match what this
					// accesser sent, so a different latest message in the conversation is left
					// alone.
					ChatMessage oldMsg = sqlite.getChatMessageRecent(db, mMyUid, mToUid, mGid, mMyUid);
					if (oldMsg != null && oldMsg.type == mMsgType && oldMsg.message != null
							&& oldMsg.message.equals(mMessage)) {
						oldMsg.send_status = msg.send_status;
						sqlite.updateChatMessageRecent(db, oldMsg, mMyUid);
					}
				}
			} else {
				updateSendStatus(sqlite, db, ChatMessage.SEND_STATUS_FAIL);
			}
			// Set for success and failure alike, from the status code text.
			msgResult.mResultString = StatusCode.getInstance().getStatusString(s);
		} else {
			updateSendStatus(sqlite, db, ChatMessage.SEND_STATUS_FAIL);
		}
		isRunning = false;
		super.onFinish(msgResult);
	}

	/**
	 * Does nothing if either handle is null; otherwise marks the row by rowid and mirrors the
	 * status into a matching recent entry.
	 */
	public void updateSendStatus(SQLiteHelper sqlite, SQLiteDatabase db, int status) {
		if (sqlite == null || db == null)
			return;
		sqlite.setChatMessageSendStatus(db, rowid, status, sqlite.mMyUid);

		ChatMessage oldMsg = sqlite.getChatMessageRecent(db, mMyUid, mToUid, mGid, mMyUid);
		if (oldMsg != null && oldMsg.type == mMsgType && oldMsg.message != null && oldMsg.message.equals(mMessage)) {
			oldMsg.send_status = status;
			sqlite.updateChatMessageRecent(db, oldMsg, mMyUid);
		}
	}
}
