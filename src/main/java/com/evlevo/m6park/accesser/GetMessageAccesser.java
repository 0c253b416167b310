/*
 * Polls the chat server for new messages in one conversation, stores each message in the local
 * recent-chat table, and announces the insert through two broadcasts. start records the peer,
 * group and own uid, opens the shared SQLiteHelper and sends from_uid, gid and mMaxMid.
 * doInBackground then parses the list, fills a ChatMessage for each entry according to its type,
 * writes it, and finally hands the last message to the notification callback. Because mMaxMid is
 * updated from each reply, reusing one accesser makes the next request send the newest id already
 * seen. onFinish forwards the accesser itself, so listeners read its fields rather than the
 * GetMessageResult.
 */
package com.evlevo.m6park.accesser;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.StatusCode;
import com.evlevo.m6park.json.JSONArrayHelper;
import com.evlevo.m6park.json.JSONObjectHelper;
import com.evlevo.m6park.service.GetMsgService;
import com.evlevo.m6park.types.ChatMessage;
import com.evlevo.m6park.types.GetMessageResult;
import com.evlevo.m6park.types.GroupInfo;
import com.evlevo.m6park.types.UserInfo;
import com.evlevo.m6park.utils.SQLiteHelper;

import java.util.HashMap;

public class GetMessageAccesser extends BaseAccesser{

	public static final String RESULT_OK_CODE = "201";
	final String TAG = "GetMessageAccesser";
	static final String URL = "http://api.newsfeed.example/index.php?app=chat&act=get";
	/**
	 * Optional. When set before execution it is called once per successful reply, with the last
	 * message parsed.
	 */
	private GetMsgService.NotificationCallBack mNotificationCallBack;
	
	public long startTime;
	
	public boolean mIsHideContent;
	public int mFromUid;
	public int mMyUid;
	public int mGid;
	public int mAppStatus;
	/**
	 * Sent as maxmid. It is "0" until a reply updates it to the mid of the last list entry.
	 */
	public String mMaxMid = "0";
	
	public Context mContext;
	
	/**
	 * Assigned only in start, and doInBackground uses it for every message, so start must run
	 * before the request executes.
	 */
	SQLiteHelper sqlite;

	public GetMessageAccesser(boolean bGet) {
		super(URL);
		
	}
	
	public void setNotificationCallBack(GetMsgService.NotificationCallBack callback){
		mNotificationCallBack = callback;
	}

	
	public void start(int from_uid,int gid,int myUid,int appStatus) {
		sqlite = SQLiteHelper.getInstance(MyApp.getContext());
		mGid = gid;
		mFromUid = from_uid;
		mMyUid = myUid;
		mAppStatus = appStatus;
		HashMap<String, String>p = new HashMap<String, String>();
		p.put("from_uid", from_uid+"");
		p.put("gid", gid+"");
		p.put("maxmid", mMaxMid);
		COM.LOGE(TAG,"start:"+p.toString());
		execute(p);
		
	}

	@Override
	public void execute(Object... params) {
		super.execute(params);
	}
	
	@Override
	public Object doInBackground(Object... params) {
		String result = (String)super.doInBackground(params);
		COM.LOGE(TAG,"result:"+result);
		GetMessageResult rc = new GetMessageResult(false);
		ChatMessage msg = null;
		if(result!=null){
			JSONObjectHelper helper = new JSONObjectHelper(result);
			String status = helper.getString("status");
			// Only status "201" counts as success. Any other status, including a missing one,
			// fills mResultString from StatusCode and leaves mSuccess false. A null reply returns
			// rc at its defaults.
			if(status!=null && RESULT_OK_CODE.equals(status)){
				// isadmin and servertime are read once per reply. isadmin is copied into every
				// message, and servertime goes into both broadcasts.
				int isadmin =helper.getInt("isadmin");
				int serverTime = helper.getInt("servertime");
				long startTime = System.currentTimeMillis();
				JSONArrayHelper replyArrayHelper = helper.getJSONArrayHelper("list");
				if(replyArrayHelper!=null){
					int replyLen = replyArrayHelper.length();//消息个数
					COM.LOGE("", "replyLen:"+replyLen);
					// One writable database handle is reused for every nickname lookup and insert
					// in this reply.
					SQLiteDatabase db = sqlite.getWritableDatabase();
					for(int i=0;i<replyLen;i++){
						JSONObjectHelper obj = replyArrayHelper.getJSONObjectHelper(i);
						if(obj!=null){
							msg = new ChatMessage();
							msg.time = obj.getInt("dateline",0);
							msg.mid = obj.getString("mid");
							// Takes the mid at the last array position, not the largest one. If
							// that last entry is null, mMaxMid keeps its earlier value.
							if(i==replyLen-1){
								mMaxMid = msg.mid;
							}
							msg.type = obj.getInt("type",0);
							msg.isadmin =isadmin;
							msg.members = obj.getInt("members");
							String content = obj.getString("content");
							if(msg.type == ChatMessage.TYPE_AUDIO){
								// audio content is "message|duration"
								if(content != null  && !content.equals("")){
									// The pipe is escaped because split takes a regular
									// expression; for example "abc|12" gives message "abc" and
									// audio_time "12". Any other number of pieces leaves both
									// fields unset.
									String[]audioArray = content.split("\\|");
									if(audioArray != null && audioArray.length == 2){
										msg.message= audioArray[0];
										msg.audio_time = audioArray[1];
									}
									
								}	
							}else if(msg.type == ChatMessage.TYPE_SHARE){
								// Share details come from the nested shareAry object when present.
								// The plain content is still kept as the message.
								JSONObjectHelper share = obj.getJSONObjectHelper("shareAry");
								if(share != null){
									msg.share_bid = share.getInt("bid");
									msg.share_hid = share.getInt("hid");
									msg.share_url = share.getString("url");
									msg.share_c_text = share.getString("c_text");
									msg.share_c_image = share.getString("c_image");
									msg.share_c_audio = share.getString("c_audio");
								}									
								msg.message= content;
							}							
							else{
								msg.message= content;
							}							
							msg.gname = obj.getString("gname");
							msg.to_uid = obj.getInt("to_uid",0);
							msg.from_uid = obj.getInt("from_uid", 0);
							
							msg.uname = obj.getString("from_name");
							
							// A locally stored nickname for the sender, looked up for this user,
							// takes precedence. If it is null or empty, the server's from_name is
							// used instead.
							String nickname = sqlite.getNickName(db, msg.from_uid, mMyUid);
							if(nickname==null || nickname.equals("")){
								nickname = msg.uname;
							}
							msg.name = nickname;
							msg.from_face = obj.getString("from_face");
							msg.gid = obj.getInt("gid", 0);
							msg.gtype = obj.getInt("gtype");
							msg.gface = obj.getString("gface");
							msg.isfriend = obj.getInt("isfriend");
							
							msg.title = obj.getString("title");
							
							// Card messages may carry user info, group info or both. Each holder
							// object is created only when its JSON object is present.
							if(msg.type == ChatMessage.TYPE_CARD){
								JSONObjectHelper userInfo = obj.getJSONObjectHelper("userinfo");
								if(userInfo != null){
									if(msg.userinfo == null){
										msg.userinfo = new UserInfo();
									}
									msg.userinfo.uid = userInfo.getInt("uid");
									msg.userinfo.face = userInfo.getString("face");
									msg.userinfo.username = userInfo.getString("username");
									msg.userinfo.sex = userInfo.getInt("sex");
								}
								
								JSONObjectHelper groupInfo = obj.getJSONObjectHelper("groupinfo");
								if(groupInfo != null){
									if(msg.groupinfo == null){
										msg.groupinfo = new GroupInfo();
									}
									msg.groupinfo.gid = groupInfo.getInt("gid");
									msg.groupinfo.face = groupInfo.getString("face");
									msg.groupinfo.members = groupInfo.getInt("members");
									msg.groupinfo.gname = groupInfo.getString("gname");
									msg.groupinfo.ginfo = groupInfo.getString("ginfo");
									msg.groupinfo.gtype = groupInfo.getString("gtype");
									msg.groupinfo.glocation = groupInfo.getString("glocation");
								}
									
							}
								
							
							
							sqlite.insertChatMessageRecent(db, msg, mMyUid);	
						}
						
					}	
					// Broadcasts go out whenever the list had entries, even if every entry was
					// null and nothing was inserted.
					if(replyLen > 0){
						Intent intent = new Intent("M6PARK_BROADCAST_CHAT_MSG_INSERT_OK");
						intent.putExtra("INTENT_TO_UID", mFromUid);
						intent.putExtra("INTENT_GID", mGid);
						intent.putExtra("INTENT_SERVERTIME", serverTime);
						MyApp.getContext().sendBroadcast(intent);
						
						Intent intent4 = new Intent("M6PARK_BROADCAST_CHAT_MSG_RECENT_UPDATE_OK");
						intent4.putExtra("INTENT_SERVERTIME", serverTime);
						MyApp.getContext().sendBroadcast(intent4);
						
					}	
					COM.LOGE(TAG, "msg count1 :"+replyLen+" used:"+(System.currentTimeMillis()-startTime));
					startTime = System.currentTimeMillis();
					// msg is the last non-null entry parsed. It is null when the list was empty,
					// and the callback is still called in that case.
					if(mNotificationCallBack != null ){
						mNotificationCallBack.notification(msg);
					}
					// Success requires the list array to be present, even if empty. A status-201
					// reply without a list leaves mSuccess false.
					rc.mSuccess = true;
					COM.LOGE(TAG, "msg count2 :"+replyLen+" used:"+(System.currentTimeMillis()-startTime));
					startTime = System.currentTimeMillis();
				}
			}else{
				rc.mResultString = StatusCode.getInstance().getStatusString(status);
			}
		}
		return rc;
	}
	


	@Override
	public void onFinish(Object result){
		// The listener receives this accesser rather than the result, so it reads state such as
		// mMaxMid, mFromUid and mGid from the fields.
		super.onFinish(this);
		COM.LOGE(TAG, "msg count3 used:"+(System.currentTimeMillis()-startTime));
	
	}
}
