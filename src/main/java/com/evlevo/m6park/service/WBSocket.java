package com.evlevo.m6park.service;

import android.content.Context;
import android.content.Intent;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.Settings;
import com.evlevo.m6park.json.JSONArrayHelper;
import com.evlevo.m6park.json.JSONObjectHelper;
import com.evlevo.m6park.types.InformMsgContacts;
import com.evlevo.m6park.utils.SQLiteHelper;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The Class WBSocket.
 */
public class WBSocket extends WebSocketClient {

	/** The Constant TAG. */
	static final String TAG = "WBSocket";

	/** The 单聊消息. */
	public static final int TYPE_CHAT_MSG = 1;

	/** The 群聊消息. */
	public static final int TYPE_CHAT_GROUP_MSG = 2;

	/** The 收到添加好友请求. */
	public static final int TYPE_FRIENDS_REQUEST_REQ = 3;

	/** The 对方已同意添加好友请求. */
	public static final int TYPE_FRIENDS_REQUEST_PASS = 4;

	/** The 新增1个粉丝. */
	public static final int TYPE_FANS_FOLLOW = 5;

	/** The 收到申请入群. */
	public static final int TYPE_GROUP_REQUEST_JOIN = 6;

	/** The 申请入群通过. */
	public static final int TYPE_GROUP_REQUEST_PASS = 7;

	/** The 收到群邀请. */
	public static final int TYPE_GROUP_REQUEST_INVITE = 8;

	/** The 群身份改变提示. */

	// 被任命为管理
	public static final int TYPE_GROUP_MANAGER = 13;

	// 任命管理员取消
	public static final int TYPE_GROUP_MANAGER_CANCELED = 15;

	// 被更换为群主
	public static final int TYPE_GROUP_OWNER = 14;

	public static final int TYPE_REMOVED_FROM_GROUP = 24;

	/**
	 * Only type that GroupMemberChangeMsg routes to onExitFromGroup; 13, 14 and 15 go to
	 * onRemovedFromGroup.
	 */
	public static final int TYPE_EXIT_FROM_GROUP = 23;

	public static final int TYPE_GROUP_REMOVED = 16;

	/** The 我的文章新增1个评论. */
	public static final int TYPE_BLOG_COMMENT = 17;

	/** The 我在别处评论增加楼层. */
	public static final int TYPE_BLOG_COMMENT_REPLY = 18;

	/** The 我的文章有人赞/顶了. */
	public static final int TYPE_BLOG_LIKE = 19;

	/** The 我被打赏金豆. */
	public static final int TYPE_GIVE_GOLDBEAN = 20;

	/** The 我被打赏礼物. */
	public static final int TYPE_GIVE_GIFT = 21;

	/** The M context. */
	Context mContext;

	/** The s qlitehelper. */
	public SQLiteHelper mSQLiteHelper;

	/** The M mwsid. */
	public long mMwsid;

	/** The M uid. */
	public int mUid;
	
	/**
	 * Optional for onOpen, onMessage, onClose and onError, which check it for null before calling.
	 */
	GetMsgService.WBSocketListener mWBSocketListener;
	
	/** The server uri. */
	public URI mServerURI;
	
	
	/**
	 * Instantiates a new WB socket.
	 * 
	 * @param serverURI
	 *            the server uri
	 * @param draft
	 *            the draft
	 */
	public WBSocket(URI serverURI, Draft draft) {
		// The draft selects the WebSocket protocol version used for the handshake.
		super(serverURI, draft);
		mServerURI = serverURI;
		COM.LOGE(TAG, "serverUri " + serverURI.toASCIIString());
	}

	/**
	 * Instantiates a new WB socket.
	 * 
	 * @param serverUri
	 *            the server uri
	 */
	public WBSocket(URI serverUri) {
		super(serverUri);
		mServerURI = serverUri;
		COM.LOGE(TAG, "serverUri " + serverUri.toASCIIString());
	}

	/**
	 * Sets the context.
	 * 
	 * @param _context
	 *            the new context
	 */
	public void setContext(Context _context) {
		mContext = _context;
		mSQLiteHelper = SQLiteHelper.getInstance(mContext);
		// Restores the highest wsid already acknowledged, so a lower wsid in a later batch never
		// moves it backwards.
		mMwsid = Settings.getInstance().getLong(Settings.KEY_MWSID);
		COM.LOGE(TAG, "setContext mMwsid:" + mMwsid);
	}

	public void setWBSocketListener(GetMsgService.WBSocketListener _WBSocketListener){
		mWBSocketListener = _WBSocketListener;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.java_websocket.client.WebSocketClient#onOpen(org.java_websocket.handshake
	 * .ServerHandshake)
	 */
	@Override
	public void onOpen(ServerHandshake handshakedata) {
		
		if(mWBSocketListener != null){
			mWBSocketListener.onOpen(handshakedata);
		}
		
		COM.LOGI("test", "opened connection");

	}

	/**
	 * Creates the base intent.
	 * 
	 * @param type
	 *            the type
	 * @return the intent
	 */
	public Intent createBaseIntent(int type) {
		// Every event broadcast shares this action; receivers tell events apart by INTENT_TYPE,
		// one of the TYPE_* values.
		Intent intent = new Intent("M6PARK_BROADCAST_MSG_FROM_WBSOCKET");
		intent.putExtra("INTENT_TYPE", type);
		return intent;
	}

	/**
	 * Chat msg.
	 * 
	 * @param d
	 *            the d
	 */
	public void chatMsg(JSONObjectHelper d) {
		int uid = d.getInt("u");

		mWBSocketListener.onChatMsgPerson(uid);
	}

	/**
	 * Chat group msg.
	 * 
	 * @param d
	 *            the d
	 */
	public void chatGroupMsg(JSONObjectHelper d) {
		int gid = d.getInt("g");

		mWBSocketListener.onChatMsgGroup(gid);
	}

	/**
	 * Group member change msg.
	 * 
	 * @param d
	 *            the d
	 * @param type
	 *            the type
	 * @param dateline
	 *            the dateline
	 * @param _wsid
	 *            the _wsid
	 */
	public void GroupMemberChangeMsg(JSONObjectHelper d, int type, int dateline, long _wsid) {
		if (d == null) {
			COM.LOGE(TAG, "GroupMemberChangeMsg helper == null! type:+" + type + " dateline:" + dateline);
		}
		// The JSON key "gface" is stored in face; time and type come from the outer envelope, not
		// from d.
		InformMsgContacts fr = new InformMsgContacts();

		fr.mwsid = _wsid;
		fr.gid = d.getInt("gid");
		fr.uname = d.getString("uname");
		fr.gname = d.getString("gname");
		fr.face = d.getString("gface");
		fr.gtype = d.getInt("gtype");
		fr.members = d.getInt("members");
		fr.time = dateline;
		fr.type = type;
		if(type == TYPE_EXIT_FROM_GROUP){
			mWBSocketListener.onExitFromGroup(fr);
		}else {
			mWBSocketListener.onRemovedFromGroup(fr);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.java_websocket.client.WebSocketClient#onMessage(java.lang.String)
	 */
	@Override
	public void onMessage(String message) {
		COM.LOGE("test", "webSocketMsg: " + message);

		// Listeners see the raw text before any parsing, including the control strings "2" and
		// "3".
		if(mWBSocketListener != null){
			mWBSocketListener.onMessage(message);
		}
		

		if (message == null) {
			return;
		}

		// "2" is accepted and ignored; anything other than "2" or "3" is parsed as a JSON array of
		// events.
		if (message.equals("2")) {

		} else if (message.equals("3")) {
			COM.LOGE("StatusCode", "5010 在另外设备登录，清空AuthCode");

			Intent intent = new Intent("M6PARK_BROADCAST_BACKTOMAIN");
			MyApp.getContext().sendBroadcast(intent);

			Intent intent_forceLogout = new Intent("M6PARK_BROADCAST_LOGOUT_FORCE");
			intent_forceLogout.putExtra("INTENT_IS_WBSOCKET_LOGOUT", true);
			// Carries the whole connection URI as text, not a separate code.
			intent_forceLogout.putExtra("INTENT_AUTHCODE", getURI().toString());
			intent_forceLogout.putExtra("INTENT_UID", mUid);
			intent_forceLogout.setPackage(MyApp.getContext().getPackageName());
			MyApp.getContext().sendBroadcast(intent_forceLogout);
			// Starts the close handshake; this thread reads the reply and runs onClose after return.
			close();

		} else {

			JSONArrayHelper helper = new JSONArrayHelper(message);
			if (helper != null) {

				int len = helper.length();
				for (int i = 0; i < len; i++) {
					JSONObjectHelper o = helper.getJSONObjectHelper(i);
					if (o != null) {
						final long _wsid = o.getLong("wsid", 0);
						// The stored wsid only ever increases; an entry without "wsid" reads as 0
						// and leaves it unchanged.
						if (mMwsid < _wsid) {
							mMwsid = _wsid;
							Settings.getInstance().putLong(Settings.KEY_MWSID, mMwsid);
						}
						// An entry without "t" is handled as a one-to-one chat message.
						final int type = o.getInt("t", TYPE_CHAT_MSG); // 1.单聊消息 2.群聊消息

						final int dateline = o.getInt("dateline");

						final JSONObjectHelper d = o.getJSONObjectHelper("d");

						COM.LOGE("", "onMessage dHelper :" + d);

						if (d != null) {
							switch (type) {
							case TYPE_CHAT_MSG:
								chatMsg(d);
								break;

							case TYPE_CHAT_GROUP_MSG:
								chatGroupMsg(d);
								break;

							case TYPE_GROUP_MANAGER: // 被任命为管理员
							case TYPE_GROUP_OWNER: // 被更换为群主
							case TYPE_GROUP_MANAGER_CANCELED: // 任命管理员取消
							case TYPE_EXIT_FROM_GROUP: // 自己退群
							{
								
								GroupMemberChangeMsg(d, type, dateline, _wsid);
								
								break;

							}

							default:
								break;
							}
						}
					}
				}

				// 回传已收到的最大wsid
				if (len > 0) {

					// Acknowledges the highest wsid seen so far as "<wsid>|w", e.g. 1052 gives
					// "1052|w"; sent for any non-empty batch, even if no entry was dispatched.
					send(mMwsid + "|w");
					COM.LOGE(TAG, "send maxWsid:" + mMwsid);
				}
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.java_websocket.client.WebSocketClient#onFragment(org.java_websocket
	 * .drafts.Framedata)
	 */
	@Override
	public void onFragment(Framedata fragment) {
		// Logging only; the payload is decoded with the platform default charset.
		COM.LOGI("test", "received fragment: " + new String(fragment.getPayloadData().array()));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.java_websocket.client.WebSocketClient#onClose(int,
	 * java.lang.String, boolean)
	 */
	@Override
	public void onClose(int code, String reason, boolean remote) {
		// Affects logging only; the listener is notified either way.
		if (!isOpen()) {
			COM.LOGI("test", " websocket onClosed" );
		}
		
		if(mWBSocketListener != null){
			mWBSocketListener.onClose(remote);
		}
		
		COM.LOGE("test", "Connection closed by " + (remote ? "remote peer" : "us"));
		COM.LOGE(TAG, "onClose code:" + code + " reason:" + reason + " remote:" + remote);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.java_websocket.client.WebSocketClient#onError(java.lang.Exception)
	 */
	@Override
	public void onError(Exception ex) {
		ex.printStackTrace();
		// if the error is fatal then onClose will be called
		COM.LOGE(TAG, "onError");
		if(mWBSocketListener != null){
			// The exception is not forwarded; listeners always receive null.
			mWBSocketListener.onError(null);
		}
	}

}
