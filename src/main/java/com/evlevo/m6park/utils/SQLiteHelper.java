/*
 * Keeps the app's chat, forum, contact, setting and cached page data in one SQLite file, and wraps
 * table access in small query, insert, update and delete helpers. One shared instance comes from
 * getInstance, which also caches the logged-in user id read from the global_setting row. Most
 * tables carry an owner column that holds that id, so rows are scoped to an account. Generic
 * BaseData helpers build ContentValues for writes or fill an object from the first cursor row, and
 * most of them retry with a short sleep while SQLite reports the database as locked. Chat writes
 * keep chat_msg (the full history) and chat_recent_msg (one summary row per conversation) in step,
 * and they announce changes through app broadcasts.
 */
package com.evlevo.m6park.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.Settings;
import com.evlevo.m6park.types.BaseData;
import com.evlevo.m6park.types.ChatMessage;
import com.evlevo.m6park.types.CollectItem;
import com.evlevo.m6park.types.ForumMainListItem;
import com.evlevo.m6park.types.GlobalSetting;
import com.evlevo.m6park.types.UserSetting;

import java.util.ArrayList;

/**
 * Extends SQLiteOpenHelper, so onCreate builds the schema the first time the file is opened.
 * getWritableDatabase and getReadableDatabase are overridden near the end to wait out lock errors
 * instead of throwing them.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

	public static final String TAG = "SQLiteHelper";
	
	/**
	 * Column-name constants used by every CREATE statement, where clause and ContentValues key
	 * below. Renaming one changes the schema of each table that uses it and does not migrate
	 * existing files.
	 */
	public static final String id = "_id";
	public static final String time = "time";
	public static final String mid = "mid";
	public static final String message = "message";
	public static final String name = "name";
	public static final String uname = "uname";
	public static final String gname = "gname";

	public static final String from_uid = "from_uid";
	public static final String to_uid = "to_uid";
	public static final String gid = "gid";
	public static final String type = "type";
	public static final String gtype = "gtype";
	public static final String gface = "gface";
	public static final String audio_time = "audio_time";
	public static final String location_lat = "location_lat";
	public static final String location_lng = "location_lng";
	public static final String face = "face";
	public static final String grade = "grade";
	public static final String birthday = "birthday";
	public static final String character = "character";
	public static final String sex = "sex";
	
	public static final String isfriend = "isfriend";
	public static final String isadmin = "isadmin";
	public static final String send_status = "send_status";
	public static final String isread = "isread";
	
	public static final String userinfoid = "userinfoid";
	public static final String userinfoface = "userinfoface";
	public static final String userinfoname = "userinfoname";
	public static final String userinfobirthday = "userinfobirthday";
	public static final String userinfosex = "userinfosex";
	public static final String userinfopr = "userinfopr";
	public static final String userinfograde = "userinfograde";

	public static final String groupinfogid = "groupinfogid";
	public static final String groupinfogname = "groupinfogname";
	public static final String groupinfoginfo = "groupinfoginfo";
	public static final String groupinfoface = "groupinfoface";
	public static final String groupinfogtype = "groupinfogtype";
	public static final String groupinfomembers = "groupinfomembers";
	public static final String groupinfoglocation = "groupinfoglocation";
	
	public static final String owner = "owner";
	public static final String title = "title";
	public static final String new_msg_count = "new_msg_count";
	
	public static final String members = "members";
	
	public static final String bid = "bid";
	public static final String uid = "uid";
	public static final String apid = "apid";
	public static final String status = "status";
	public static final String ginfo = "ginfo";
	public static final String glocation = "glocation";
	
	public static final String public_group_msg = "public_group_msg";
	public static final String enable_voice = "enable_voice";
	public static final String enable_vibrate = "enable_vibrate";
	public static final String chat_msg_count = "chat_msg_count";
	public static final String reply_msg_count = "reply_msg_count";
	public static final String username = "username";
	public static final String systemRank = "systemrank";
	public static final String personalRank = "personalrank";
	/**
	 * The Java name and the stored column name differ, so SQL text must always go through this
	 * constant rather than spelling the column name by hand.
	 */
	public static final String auth_code = "e";
	public static final String mwsid = "mwsid";
	
	public static final String app_status = "app_status";
	public static final String wbsocket_connect_count = "wbsocket_connect_count";
	
	public static final String nickname = "nickname";
	public static final String usertype = "usertype";
	
	public static final String tag = "tag";
	public static final String sign = "sign";
	public static final String isfollow = "isfollow";
	
	public static final String hashkey = "hashkey";
	public static final String data0 = "data0";
	public static final String data1 = "data1";
	public static final String data2 = "data2";
	public static final String data3 = "data3";
	public static final String data4 = "data4";
	public static final String data5 = "data5";
	public static final String data6 = "data6";
	public static final String data7 = "data7";
	public static final String data8 = "data8";
	public static final String data9 = "data9";
	public static final String data10 = "data10";
	public static final String data11 = "data11";
	public static final String data12 = "data12";
	public static final String data13 = "data13";
	public static final String data14 = "data14";
	public static final String data15 = "data15";
	public static final String data16 = "data16";
	public static final String data17 = "data17";
	public static final String data18 = "data18";
	public static final String data19 = "data19";
	public static final String data20 = "data20";
	
	public static final String count = "count";
	public static final String background = "background";
	public static final String jam_id = "jam_id";
	public static final String showmember = "showmember";
	public static final String invite = "invite";
	public static final String isjoin = "isjoin";
	public static final String showblog = "showblog";
	public static final String postblog = "postblog";
	public static final String address = "address";
	public static final String edu = "edu";
	public static final String company = "company";
	public static final String school = "school";
	public static final String job = "job";
	public static final String money = "money";
	public static final String giftcount = "giftcount";
	public static final String giftjson = "giftjson";
	public static final String followlistjson = "followlistjson";
	public static final String fanslistjson = "fanslistjson";
	public static final String friendlistjson = "friendlistjson";
	public static final String grouplistjson = "grouplistjson";
	public static final String memlistjson = "memlistjson";
	public static final String blogs = "blogs";
	public static final String blogblack = "blogblack";
	public static final String lastblogjson = "lastblogjson";
	
	public static final String size = "size";
	public static final String replies = "replies";
	public static final String bbsid = "bbsid";
	public static final String bbsname = "bbsname";
	public static final String views = "views";
	public static final String nid = "nid";
	public static final String image = "image";
	public static final String newstype = "newstype";
	public static final String subject = "subject";
	
	public static final String sortLetter = "sortLetter";
	
	public static final String dateline = "dateline";
	public static final String like = "like";
	public static final String weburl = "weburl";
	public static final String c_text = "c_text";
	public static final String c_image = "c_image";
	public static final String c_audio = "c_audio";
	public static final String c_audio_time = "c_audio_time";
	public static final String location = "location";
	public static final String isreply = "isreply";
	
	public static final String c_video = "c_video";
	public static final String c_video_pic = "c_video_pic";
	public static final String c_video_time = "c_video_time";
	
	public static final String group_face = "group_face";
	public static final String group_gname = "group_gname";
	public static final String group_glocation = "group_glocation";
	public static final String group_members = "group_members";
	public static final String group_ginfo = "group_ginfo";
	public static final String shareid = "shareid";
	public static final String share_del_status = "share_del_status";
	
	public static final String islike = "islike";
	public static final String nextp = "nextp";
	public static final String canreply = "canreply";
	public static final String canshare = "canshare";
	
	public static final String favor = "favor";
	
	public static final String isquiet = "isquiet";

	public static final String touid = "touid";
	public static final String tousername = "tousername";
	public static final String rid = "rid";
	public static final String rcontent = "rcontent";
	public static final String tid = "tid";
	public static final String content = "content";
	
	public static final String likeAry = "likeAry";
	public static final String replyAry = "replyAry";
	public static final String pr = "pr";
	
	public static final String giftid = "giftid";
	public static final String giftprice = "giftprice";
	public static final String giftimg = "giftimg";
	public static final String giftname = "giftname";
	
	public static final String share_bid = "share_bid";
	public static final String share_hid = "share_hid";
	public static final String share_url = "share_url";
	public static final String share_c_text = "share_c_text";
	public static final String share_c_image = "share_c_image";
	public static final String share_c_audio = "share_c_audio";
	
	public static final String sendtime_ms = "sendtime_ms";
	
	/**
	 * VERSION is handed to SQLiteOpenHelper. Opening a file that was created with a lower version
	 * runs onUpgrade, which changes nothing here, so new columns reach only freshly created files.
	 */
	public static final String DBNAME = "mobjam.db";
	public static final int VERSION = 7;
	/**
	 * Cached owner id, refreshed on every getInstance call. clearGiftHistory,
	 * clearNearByPeopleHome, the rowid-only setChatMessageSendStatus and the audio cursors read
	 * this field instead of calling getUid, so they see 0 until getInstance has run once.
	 */
	public int mMyUid;
	public MyApp mMyApp;
	public Settings mSettings;
	/**
	 * With 90 ms per wait and 100 attempts, a retry loop spends at most 100 × 90 = 9000 ms
	 * sleeping before it gives up and returns its default value.
	 */
	private static final int MAX_LOCK_TIMEOUT_MS = 90;
	private static final int MAX_LOCK_COUNT = 100;
	private static final byte[] _writeRecentChatMessageLock = new byte[0];
	/**
	 * Monitor shared by the send and receive paths that create or update chat_recent_msg. Those
	 * methods take this monitor first and then the helper's own monitor through the synchronized
	 * helpers they call, so new code should keep that order.
	 */
	private static final byte[] _writeSendChatMessageLock = new byte[0];
	/**
	 * Lazily created shared instance. It is only written inside getInstance.
	 */
	static SQLiteHelper mSQLiteHelper = null;
	
	/**
	 * Chat column list with no opening parenthesis and a closing ");". It mirrors the chat_msg and
	 * chat_recent_msg definitions.
	 */
	public static final String CHAT_TABLE_CONTENT = id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ time + " INTEGER," + mid + " TEXT ," + message + " TEXT ," + name + " TEXT ,"
			+ uname + " TEXT ," + gname + " TEXT ," + from_uid + " TEXT ," + to_uid + " TEXT,"
			+ gid + " TEXT," + type + " TEXT," + gtype + " TEXT," + gface + " TEXT,"
			+ audio_time + " TEXT," + location_lat + " DOUBLE," + location_lng + " DOUBLE,"
			+ face + " TEXT," + grade + " INTEGER," + birthday + " TEXT," + character + " INTEGER,"
			+ sex + " INTEGER," + isfriend + " INTEGER," + isadmin + " INTEGER,"
			+ send_status + " INTEGER," + isread + " INTEGER," + userinfoid + " TEXT,"
			+ userinfoface + " TEXT," + userinfoname + " TEXT," + userinfobirthday + " TEXT,"
			+ userinfosex + " TEXT," + userinfopr + " TEXT," + userinfograde + " TEXT,"
			+ groupinfogid + " INTEGER," + groupinfogname + " TEXT," + groupinfoginfo + " TEXT,"
			+ groupinfoface + " TEXT," + groupinfogtype + " TEXT," + groupinfomembers + " INTEGER,"
			+ groupinfoglocation + " TEXT," + owner + " TEXT ," + title + " TEXT ,"
			+ new_msg_count + " INTEGER ," + share_bid + " INTEGER ," + share_hid + " INTEGER ,"
			+ share_url + " TEXT ," + share_c_text + " TEXT ," + share_c_image + " TEXT ,"
			+ share_c_audio + " TEXT ," + members + " INTEGER );";

	/**
	 * Column list for the collect and history tables, starting with " (".
	 */
	public static final String COLLECT_LIST_DATAS = " (" + id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + tid + " TEXT ," + subject + " TEXT ,"
			+ uid + " TEXT ," + username + " TEXT ," + dateline + " INTEGER ," + size + " TEXT ,"
			+ replies + " INTEGER ," + bbsid + " TEXT ," + bbsname + " TEXT ," + views
			+ " INTEGER ," + nid + " TEXT ," + title + " TEXT ," + image + " TEXT ,"
			+ newstype + " INTEGER ," + type + " INTEGER ," + owner + " INTEGER );";

	/**
	 * Column list shared by the contacts, near-by and black list tables, starting with " (".
	 */
	public static final String CONTACTS_CONTENT = " (" + id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + uid + " INTEGER ," + gid
			+ " INTEGER ," + uname + " TEXT ," + nickname + " TEXT ,"
			+ glocation + " TEXT ," + ginfo + " TEXT ," + members
			+ " INTEGER ," + usertype + " INTEGER ," + sortLetter + " TEXT ,"
			+ birthday + " TEXT ," + sex + " INTEGER ," + grade
			+ " INTEGER ," + pr + " INTEGER ," + owner + " TEXT ," + tag
			+ " TEXT ," + sign + " TEXT ," + isfollow + " INTEGER ," + type
			+ " INTEGER ," + face + " TEXT );";

	public static final String TABLE_CHAT_MSG = "chat_msg";
	/**
	 * Full message history. The columns match chat_recent_msg exactly, so one ChatMessage's
	 * ContentValues can be written into either table, and the insert paths rely on that.
	 */
	public static final String CREATE_CHAT_MESSAGE = "create table chat_msg ("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ time
			+ " INTEGER,"
			+ mid
			+ " TEXT ,"
			+ message
			+ " TEXT ,"
			+ name
			+ " TEXT ,"
			+ uname
			+ " TEXT ,"
			+ gname
			+ " TEXT ,"
			+ from_uid
			+ " TEXT ,"
			+ to_uid
			+ " TEXT,"
			+ gid
			+ " TEXT,"
			+ type
			+ " TEXT,"
			+ gtype
			+ " TEXT,"
			+ gface
			+ " TEXT,"
			+ audio_time
			+ " TEXT,"
			+ location_lat
			+ " DOUBLE,"
			+ location_lng
			+ " DOUBLE,"
			+ face
			+ " TEXT,"
			+ grade
			+ " INTEGER,"
			+ birthday
			+ " TEXT,"
			+ character
			+ " INTEGER,"
			+ sex
			+ " INTEGER,"
			+ isfriend
			+ " INTEGER,"
			+ isadmin
			+ " INTEGER,"
			+ send_status
			+ " INTEGER,"
			+ isread
			+ " INTEGER,"
			+ userinfoid
			+ " TEXT,"
			+ userinfoface
			+ " TEXT,"
			+ userinfoname
			+ " TEXT,"
			+ userinfobirthday
			+ " TEXT,"
			+ userinfosex
			+ " TEXT,"
			+ userinfopr
			+ " TEXT,"
			+ userinfograde
			+ " TEXT,"
			+ groupinfogid
			+ " INTEGER,"
			+ groupinfogname
			+ " TEXT,"
			+ groupinfoginfo
			+ " TEXT,"
			+ groupinfoface
			+ " TEXT,"
			+ groupinfogtype
			+ " TEXT,"
			+ groupinfomembers
			+ " INTEGER,"
			+ groupinfoglocation
			+ " TEXT,"
			+ owner
			+ " TEXT ,"
			+ title
			+ " TEXT ,"
			+ new_msg_count
			+ " INTEGER ,"
			+ share_bid
			+ " INTEGER ,"
			+ share_hid
			+ " INTEGER ,"
			+ share_url
			+ " TEXT ,"
			+ share_c_text
			+ " TEXT ,"
			+ share_c_image
			+ " TEXT ,"
			+ share_c_audio
			+ " TEXT ,"
			+ members + " INTEGER ); );";

	public static final String TABLE_CHAT_RECENT_MSG = "chat_recent_msg";
	/**
	 * Holds one summary row per conversation, found by owner plus gid for groups, or by owner plus
	 * the from/to pair for personal chats. new_msg_count keeps the unread counter shown for that
	 * conversation.
	 */
	public static final String CREATE_CHAT_RECENT_MESSAGE = "create table chat_recent_msg ("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ time
			+ " INTEGER,"
			+ mid
			+ " TEXT ,"
			+ message
			+ " TEXT ,"
			+ name
			+ " TEXT ,"
			+ uname
			+ " TEXT ,"
			+ gname
			+ " TEXT ,"
			+ from_uid
			+ " TEXT ,"
			+ to_uid
			+ " TEXT,"
			+ gid
			+ " TEXT,"
			+ type
			+ " TEXT,"
			+ gtype
			+ " TEXT,"
			+ gface
			+ " TEXT,"
			+ audio_time
			+ " TEXT,"
			+ location_lat
			+ " DOUBLE,"
			+ location_lng
			+ " DOUBLE,"
			+ face
			+ " TEXT,"
			+ grade
			+ " INTEGER,"
			+ birthday
			+ " TEXT,"
			+ character
			+ " INTEGER,"
			+ sex
			+ " INTEGER,"
			+ isfriend
			+ " INTEGER,"
			+ isadmin
			+ " INTEGER,"
			+ send_status
			+ " INTEGER,"
			+ isread
			+ " INTEGER,"
			+ userinfoid
			+ " TEXT,"
			+ userinfoface
			+ " TEXT,"
			+ userinfoname
			+ " TEXT,"
			+ userinfobirthday
			+ " TEXT,"
			+ userinfosex
			+ " TEXT,"
			+ userinfopr
			+ " TEXT,"
			+ userinfograde
			+ " TEXT,"
			+ groupinfogid
			+ " INTEGER,"
			+ groupinfogname
			+ " TEXT,"
			+ groupinfoginfo
			+ " TEXT,"
			+ groupinfoface
			+ " TEXT,"
			+ groupinfogtype
			+ " TEXT,"
			+ groupinfomembers
			+ " INTEGER,"
			+ groupinfoglocation
			+ " TEXT,"
			+ owner
			+ " TEXT ,"
			+ title
			+ " TEXT ,"
			+ new_msg_count
			+ " INTEGER ,"
			+ share_bid
			+ " INTEGER ,"
			+ share_hid
			+ " INTEGER ,"
			+ share_url
			+ " TEXT ,"
			+ share_c_text
			+ " TEXT ,"
			+ share_c_image
			+ " TEXT ,"
			+ share_c_audio
			+ " TEXT ,"
			+ members + " INTEGER ); );";

	public static final String TABLE_COLLECT_LIST = "collect_list";
	/**
	 * Same columns as history_list, which lets the private collect helpers take the table name as
	 * a parameter. There is no owner filter in those helpers, so rows are shared across accounts.
	 */
	public static final String CREATE_COLLECT_LIST = "create table collect_list ("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ tid
			+ " TEXT ,"
			+ subject
			+ " TEXT ,"
			+ uid
			+ " TEXT ,"
			+ username
			+ " TEXT ,"
			+ dateline
			+ " INTEGER ,"
			+ size
			+ " TEXT ,"
			+ replies
			+ " INTEGER ,"
			+ bbsid
			+ " TEXT ,"
			+ bbsname
			+ " TEXT ,"
			+ views
			+ " INTEGER ,"
			+ nid
			+ " TEXT ,"
			+ title
			+ " TEXT ,"
			+ image
			+ " TEXT ,"
			+ newstype
			+ " INTEGER ,"
			+ type
			+ " INTEGER ,"
			+ owner
			+ " INTEGER );";

	public static final String TABLE_HISTORY_LIST = "history_list";
	public static final String CREATE_HISTORY_LIST = "create table history_list ("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ tid
			+ " TEXT ,"
			+ subject
			+ " TEXT ,"
			+ uid
			+ " TEXT ,"
			+ username
			+ " TEXT ,"
			+ dateline
			+ " INTEGER ,"
			+ size
			+ " TEXT ,"
			+ replies
			+ " INTEGER ,"
			+ bbsid
			+ " TEXT ,"
			+ bbsname
			+ " TEXT ,"
			+ views
			+ " INTEGER ,"
			+ nid
			+ " TEXT ,"
			+ title
			+ " TEXT ,"
			+ image
			+ " TEXT ,"
			+ newstype
			+ " INTEGER ,"
			+ type
			+ " INTEGER ,"
			+ owner
			+ " INTEGER );";

	/**
	 * Shared filter on the type column, so getChatMessagePicIndex and getChatMessagePicCursor
	 * select the same rows and an index from one points into the other.
	 */
	private final String CHAT_PIC_WHERE = " ((type = 8) or (type = 1)) ";
	
	public static final String TABLE_USER_SETTING = "user_setting";
	/**
	 * Holds at most one row per owner when it is written through insertUserSetting, which updates
	 * an existing row instead of adding another.
	 */
	public static final String CREATE_USER_SETTING = "create table user_setting ("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ uid
			+ " INTEGER ,"
			+ public_group_msg
			+ " INTEGER ,"
			+ enable_voice
			+ " INTEGER ,"
			+ enable_vibrate
			+ " INTEGER ,"
			+ chat_msg_count
			+ " INTEGER ,"
			+ reply_msg_count
			+ " INTEGER ,"
			+ username
			+ " TEXT ,"
			+ sex
			+ " INTEGER ,"
			+ systemRank
			+ " TEXT ,"
			+ grade
			+ " TEXT ,"
			+ personalRank
			+ " TEXT ,"
			+ face
			+ " TEXT ,"
			+ auth_code
			+ " TEXT ,"
			+ owner
			+ " INTEGER );";
	
	public static final String TABLE_GLOBAL_SETTING = "global_setting";
	/**
	 * Read with "limit 1" everywhere and written with owner 0, so the app treats the first row as
	 * the single global record.
	 */
	public static final String CREATE_GLOBAL_SETTING = "create table global_setting ("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ uid
			+ " INTEGER ,"
			+ app_status
			+ " INTEGER ,"
			+ auth_code
			+ " TEXT ,"
			+ uname
			+ " TEXT ,"
			+ face
			+ " TEXT ,"
			+ wbsocket_connect_count
			+ " INTEGER ,"
			+ owner
			+ " INTEGER );";

	public static final String TABLE_NICK_NAME = "nickname";
	/**
	 * Holds one nickname per owner and target uid. insertNickName updates instead of inserting
	 * when the pair already exists.
	 */
	public static final String CREATE_NICK_NAME = "create table nickname ("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ uid
			+ " INTEGER ,"
			+ nickname
			+ " TEXT ," + owner + " INTEGER );";

	public static final String TABLE_SEND_QUEUE_DATA = "send_queue_data";
	/**
	 * A generic queue row with a hashkey, timing and retry bookkeeping, plus twenty-one numbered
	 * text slots whose meaning is decided by the code that fills them.
	 */
	public static final String CREATE_SEND_QUEUE_DATA = "create table "
			+ TABLE_SEND_QUEUE_DATA
			+ " ("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ type
			+ " INTEGER ,"
			+ hashkey
			+ " TEXT ,"
			+ sendtime_ms
			+ " TEXT ,"
			+ time
			+ " INTEGER ,"
			+ count
			+ " INTEGER ,"
			+ send_status
			+ " INTEGER ,"
			+ data0
			+ " TEXT ,"
			+ data1
			+ " TEXT ,"
			+ data2
			+ " TEXT ,"
			+ data3
			+ " TEXT ,"
			+ data4
			+ " TEXT ,"
			+ data5
			+ " TEXT ,"
			+ data6
			+ " TEXT ,"
			+ data7
			+ " TEXT ,"
			+ data8
			+ " TEXT ,"
			+ data9
			+ " TEXT ,"
			+ data10
			+ " TEXT ,"
			+ data11
			+ " TEXT ,"
			+ data12
			+ " TEXT ,"
			+ data13
			+ " TEXT ,"
			+ data14
			+ " TEXT ,"
			+ data15
			+ " TEXT ,"
			+ data16
			+ " TEXT ,"
			+ data17
			+ " TEXT ,"
			+ data18
			+ " TEXT ,"
			+ data19
			+ " TEXT ,"
			+ data20 + " TEXT ," + owner + " INTEGER );";

	public static final String TABLE_CONTACTS = "contacts";
	/**
	 * contacts, near_by_people_home and black_list share one column set. clearBlackList treats the
	 * type column as a bit set.
	 */
	public static final String CREATE_CONTACTS = "create table contacts (" + id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + uid + " INTEGER ,"
			+ gid + " INTEGER ," + uname + " TEXT ," + nickname + " TEXT ,"
			+ glocation + " TEXT ," + ginfo + " TEXT ," + members
			+ " INTEGER ," + usertype + " INTEGER ," + sortLetter + " TEXT ,"
			+ birthday + " TEXT ," + sex + " INTEGER ," + grade
			+ " INTEGER ," + pr + " INTEGER ," + owner + " TEXT ," + tag
			+ " TEXT ," + sign + " TEXT ," + isfollow + " INTEGER ," + type
			+ " INTEGER ," + face + " TEXT );";

	public static final String TABLE_NEAR_BY_PEOPLE_HOME = "near_by_people_home";
	public static final String CREATE_NEAR_BY_PEOPLE_HOME = "create table near_by_people_home ("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ uid
			+ " INTEGER ,"
			+ gid
			+ " INTEGER ,"
			+ uname
			+ " TEXT ,"
			+ nickname
			+ " TEXT ,"
			+ glocation
			+ " TEXT ,"
			+ ginfo
			+ " TEXT ,"
			+ members
			+ " INTEGER ,"
			+ usertype
			+ " INTEGER ,"
			+ sortLetter
			+ " TEXT ,"
			+ birthday
			+ " TEXT ,"
			+ sex
			+ " INTEGER ,"
			+ grade
			+ " INTEGER ,"
			+ pr
			+ " INTEGER ,"
			+ owner
			+ " TEXT ,"
			+ tag
			+ " TEXT ,"
			+ sign
			+ " TEXT ,"
			+ isfollow
			+ " INTEGER ,"
			+ type
			+ " INTEGER ," + face + " TEXT );";

	public static final String TABLE_BLACK_LIST = "black_list";
	public static final String CREATE_BLACK_LIST = "create table black_list (" + id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + uid + " INTEGER ," + gid
			+ " INTEGER ," + uname + " TEXT ," + nickname + " TEXT ,"
			+ glocation + " TEXT ," + ginfo + " TEXT ," + members
			+ " INTEGER ," + usertype + " INTEGER ," + sortLetter + " TEXT ,"
			+ birthday + " TEXT ," + sex + " INTEGER ," + grade
			+ " INTEGER ," + pr + " INTEGER ," + owner + " TEXT ," + tag
			+ " TEXT ," + sign + " TEXT ," + isfollow + " INTEGER ," + type
			+ " INTEGER ," + face + " TEXT );";
	

	public static final String TABLE_GIFT_HISTORY = "gift_history";
	/**
	 * clearGiftHistory removes rows for the current owner and one type value.
	 */
	public static final String CREATE_GIFT_HISTORY = "create table gift_history ("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ uid
			+ " INTEGER ,"
			+ uname
			+ " TEXT ,"
			+ face
			+ " TEXT ,"
			+ time
			+ " INTEGER ,"
			+ giftid
			+ " TEXT ,"
			+ giftimg
			+ " TEXT ,"
			+ giftname
			+ " TEXT ,"
			+ giftprice
			+ " INTEGER ,"
			+ count
			+ " INTEGER ,"
			+ type
			+ " INTEGER ,"
			+ owner
			+ " INTEGER ,"
			+ status
			+ " INTEGER );";
	
	public static final String TABLE_HOME_PAGE_PERSON = "home_page_person";
	/**
	 * Cached profile page. Lists such as gifts, follows, fans, friends and groups are stored as
	 * JSON text columns.
	 */
	public static final String CREATE_HOME_PAGE_PERSON = "create table home_page_person ("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ uid
			+ " INTEGER ,"
			+ jam_id
			+ " INTEGER ,"
			+ address
			+ " TEXT ,"
			+ background
			+ " TEXT ,"
			+ edu
			+ " TEXT ,"
			+ school
			+ " TEXT ,"
			+ company
			+ " TEXT ,"
			+ job
			+ " TEXT ,"
			+ money
			+ " TEXT ,"
			+ giftcount
			+ " TEXT ,"
			+ giftjson
			+ " TEXT ,"
			+ followlistjson
			+ " TEXT ,"
			+ fanslistjson
			+ " TEXT ,"
			+ friendlistjson
			+ " TEXT ,"
			+ grouplistjson
			+ " TEXT ,"
			+ owner
			+ " TEXT ,"
			+ isjoin
			+ " INTEGER ,"
			+ blogs
			+ " INTEGER ,"
			+ blogblack
			+ " INTEGER ,"
			+ lastblogjson + " TEXT );";
	
	public static final String TABLE_HOME_PAGE_GROUP = "home_page_group";
	/**
	 * Cached group page, including the member list and the last blog entry as JSON text.
	 */
	public static final String CREATE_HOME_PAGE_GROUP = "create table home_page_group ("
		+ id
		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ gid
		+ " INTEGER ,"
		+ background
		+ " TEXT ,"
		+ face
		+ " TEXT ,"
		+ members
		+ " INTEGER ,"
		+ ginfo
		+ " TEXT ,"
		+ glocation
		+ " TEXT ,"
		+ dateline
		+ " INTEGER ,"
		+ blogs
		+ " INTEGER ,"
		+ gtype
		+ " INTEGER ,"
		+ uid
		+ " INTEGER ,"
		+ jam_id
		+ " INTEGER ,"
		+ uname
		+ " TEXT ,"
		+ birthday
		+ " TEXT ,"
		+ sex
		+ " INTEGER ,"
		+ grade
		+ " INTEGER ,"
		+ pr
		+ " INTEGER ,"
		+ memlistjson
		+ " TEXT ,"
		+ showmember
		+ " INTEGER ,"
		+ invite
		+ " INTEGER ,"
		+ isjoin
		+ " INTEGER ,"
		+ showblog
		+ " INTEGER ,"
		+ postblog
		+ " INTEGER ,"
		+ owner
		+ " TEXT ,"
		+ lastblogjson + " TEXT );";

	public static final String TABLE_FORUM_FOLLOW = "forum_follow";
	/**
	 * Has no owner column, so followed forums are shared by every account in the file. Only the
	 * NoOwner helpers may target it, because adding an owner value for a column that does not
	 * exist makes the insert fail.
	 */
	public static final String CREATE_FORUM_FOLLOW = "create table forum_follow ("
		+ id
		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ bbsid
		+ " TEXT ,"
		+ bbsname
		+ " TEXT ,"
		+ count
		+ " INTEGER ," + owner + " INTEGER );";
	
	public static final String TABLE_BLOG_ITEM = "blog_item";
	/**
	 * Cached blog entries, with like and reply arrays stored as text and shared-post fields kept
	 * inline.
	 */
	public static final String CREATE_TABLE_BLOG = "create table blog_item ("
		+ id
		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ dateline
		+ " INTEGER ,"
		+ like
		+ " INTEGER ,"
		+ replies
		+ " INTEGER ,"
		+ weburl
		+ " TEXT ,"
		+ c_text
		+ " TEXT ,"
		+ location
		+ " TEXT ,"
		+ c_image
		+ " TEXT ,"
		+ c_audio
		+ " TEXT ,"
		+ c_audio_time
		+ " TEXT ,"
		+ c_video
		+ " TEXT ,"
		+ c_video_pic
		+ " TEXT ,"
		+ c_video_time
		+ " TEXT ,"
		+ likeAry
		+ " TEXT ,"
		+ replyAry
		+ " TEXT ,"
		+ bid
		+ " INTEGER ,"
		+ islike
		+ " INTEGER ,"
		+ isreply
		+ " INTEGER ,"
		+ nextp
		+ " TEXT ,"
		+ send_status
		+ " INTEGER ,"
		+ uid
		+ " INTEGER ,"
		+ uname
		+ " INTEGER ,"
		+ birthday
		+ " TEXT ,"
		+ sex
		+ " INTEGER ,"
		+ grade
		+ " INTEGER ,"
		+ pr
		+ " INTEGER ,"
		+ face
		+ " TEXT ,"
		+ type
		+ " INTEGER ,"
		+ group_face
		+ " TEXT ,"
		+ group_gname
		+ " TEXT ,"
		+ group_glocation
		+ " TEXT ,"
		+ group_members
		+ " INTEGER ,"
		+ group_ginfo
		+ " TEXT ,"
		+ shareid
		+ " INTEGER ,"
		+ gid
		+ " INTEGER ,"
		+ share_bid
		+ " INTEGER ,"
		+ share_hid
		+ " INTEGER ,"
		+ share_url
		+ " TEXT ,"
		+ share_c_text
		+ " TEXT ,"
		+ share_c_image
		+ " TEXT ,"
		+ share_c_audio
		+ " TEXT ,"
		+ share_del_status
		+ " INTEGER ,"
		+ canreply
		+ " INTEGER ,"
		+ canshare
		+ " INTEGER ," + owner + " INTEGER );";
	
	public static final String TABLE_BLOG_ITEM_LIKE = "blog_item_like";
	public static final String CREATE_BLOG_ITEM_LIKE = "create table blog_item_like ("
		+ id
		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ bid
		+ " INTEGER ,"
		+ uname
		+ " TEXT ,"
		+ uid
		+ " INTEGER ,"
		+ dateline
		+ " TEXT ,"
		+ type
		+ " INTEGER ," + owner + " INTEGER );";
	
	public static final String TABLE_BLOG_ITEM_REPLY = "blog_item_reply";
	public static final String CREATE_BLOG_ITEM_REPLY = "create table blog_item_reply ("
		+ id
		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ uname
		+ " TEXT ,"
		+ bid
		+ " INTEGER ,"
		+ rid
		+ " INTEGER ,"
		+ touid
		+ " INTEGER ,"
		+ uid
		+ " INTEGER ,"
		+ tousername
		+ " TEXT ,"
		+ dateline
		+ " INTEGER ,"
		+ rcontent
		+ " TEXT ,"
		+ type
		+ " INTEGER ," + owner + " INTEGER );";
	
	public static final String TABLE_INFORM_MSG_CONTACTS = "inform_msg_contacts";
	/**
	 * mwsid is TEXT, so getInformMsgMaxWSID casts it to integer to order it numerically. owner is
	 * also TEXT here.
	 */
	public static final String CREATE_FRIENDS_REQUEST = "create table inform_msg_contacts ("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ mwsid
			+ " TEXT ,"
			+ uid
			+ " INTEGER ,"
			+ bid
			+ " INTEGER ,"
			+ uname
			+ " TEXT ,"
			+ apid
			+ " TEXT ,"
			+ owner
			+ " TEXT ,"
			+ face
			+ " TEXT ,"
			+ status
			+ " TEXT ,"
			+ gname
			+ " TEXT ,"
			+ gid
			+ " TEXT ,"
			+ ginfo
			+ " TEXT ,"
			+ glocation
			+ " TEXT ,"
			+ type
			+ " TEXT ,"
			+ time
			+ " INTEGER ,"
			+ gtype
			+ " INTEGER ,"
			+ isadmin
			+ " INTEGER ,"
			+ members
			+ " INTEGER ,"
			+ birthday
			+ " TEXT ,"
			+ sex
			+ " INTEGER ,"
			+ pr
			+ " INTEGER ,"
			+ grade
			+ " INTEGER ,"
			+ content + " TEXT );";
	
	public static final String TABLE_CHAT_QUIET_LIST = "chat_quiet_list";
	/**
	 * Mute flags per owner. A group row is keyed by gid; a personal row has gid 0 and is keyed by
	 * uid.
	 */
	public static final String CREATE_CHAT_QUIET_LIST = "create table chat_quiet_list (" + id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + uid + " TEXT ," + gid
			+ " TEXT ," + owner + " TEXT ," + gtype + " INTEGER ," + isquiet + " INTEGER );";
	/**
	 * The WAL branch in the two-argument constructor runs only when this is true.
	 */
	public boolean enableWAL = false;

	public SQLiteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);

	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	   	// Runs once, when the database file has no schema yet. It creates twenty tables, and the
	   	// order does not matter because no foreign keys link them.
	   	COM.LOGI(TAG, "onCreate");
	   	db.execSQL(CREATE_CHAT_MESSAGE);
		db.execSQL(CREATE_CHAT_RECENT_MESSAGE);
		db.execSQL(CREATE_CHAT_QUIET_LIST);
		db.execSQL(CREATE_USER_SETTING);
		db.execSQL(CREATE_GLOBAL_SETTING);
		db.execSQL(CREATE_NICK_NAME);
		db.execSQL(CREATE_SEND_QUEUE_DATA);

		db.execSQL(CREATE_FORUM_FOLLOW);
		
		db.execSQL(CREATE_COLLECT_LIST);
		db.execSQL(CREATE_HISTORY_LIST);

		db.execSQL(CREATE_CONTACTS);
		db.execSQL(CREATE_NEAR_BY_PEOPLE_HOME);
		db.execSQL(CREATE_BLACK_LIST);
		db.execSQL(CREATE_GIFT_HISTORY);
		db.execSQL(CREATE_HOME_PAGE_PERSON);
		db.execSQL(CREATE_HOME_PAGE_GROUP);
		db.execSQL(CREATE_TABLE_BLOG);
		db.execSQL(CREATE_BLOG_ITEM_LIKE);
		db.execSQL(CREATE_BLOG_ITEM_REPLY);
		db.execSQL(CREATE_FRIENDS_REQUEST);
	}


	/**
	 * The constructor used by getInstance. It opens the file with VERSION and stores the app and
	 * Settings singletons.
	 */
	public SQLiteHelper(Context context, String name) {
		this(context, name, VERSION);
		this.mMyApp = MyApp.getContext();
		// Write-ahead logging needs API 11 (Honeycomb) or later, so the SDK check guards the call
		// on older devices.
		if(this.enableWAL && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getWritableDatabase().enableWriteAheadLogging();
		
		this.mSettings = Settings.getInstance();
	}
	
	public SQLiteHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}
	
	/**
	 * Returns the shared helper and creates it with MyApp.getContext() on first use. On every call
	 * it re-reads the uid from global_setting into mMyUid, so a login or logout that changed that
	 * row is seen after the next call.
	 */
	public static SQLiteHelper getInstance(Context applicationContext) {
		if (mSQLiteHelper == null) {
			mSQLiteHelper = new SQLiteHelper(MyApp.getContext(), DBNAME);
			if (mSQLiteHelper == null) {
				COM.LOGE(TAG, "ERR getInstance mSQLiteHelper == null");
			}
		}
		// This opens the writable database, so the first getInstance call may run onCreate.
		mSQLiteHelper.mMyUid = mSQLiteHelper.getUid(mSQLiteHelper.getWritableDatabase());
		return mSQLiteHelper;
	}
	
	/**
	 * Looks up a followed forum by bbsid and returns null when no row matches. Only the first row
	 * is mapped if duplicates exist.
	 */
	public ForumMainListItem getFollowedForum(SQLiteDatabase db,
			String bbsidValue) {
		// sqlEscapeString quotes the value and doubles embedded quotes. String.valueOf turns a
		// null id into the text null before quoting.
		String sql = "select * from " + TABLE_FORUM_FOLLOW + " where "
				+ bbsid + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(bbsidValue));
		return (ForumMainListItem)getBaseData(db,new ForumMainListItem(), sql);
	}
	
	/**
	 * Upserts by bbsid. It returns the new row id from insertBaseDataNoOwner, or the updated-row
	 * count when a row already existed; a null item returns 0.
	 */
	public long insertFollowedForum(SQLiteDatabase db, ForumMainListItem item) {
		if (item == null) {
			return 0L;
		}
		ForumMainListItem existForum = getFollowedForum(db, item.bbsid);
		if (existForum == null) {
			return insertBaseDataNoOwner(db, TABLE_FORUM_FOLLOW, item);
		} else {
			// Copying the stored id makes updateFollowedForum target the existing row instead of
			// being rejected for id 0.
			item.id = existForum.id;
			return updateFollowedForum(db, item);
		}
	}
	
	/**
	 * Adds the follow row when isFollowed is true and none exists, or deletes it by id when false.
	 * It returns 0 when there is nothing to change or bbsidValue is null.
	 */
	public long setFollowedForum(SQLiteDatabase db, String bbsidValue,
			String bbsnameValue, boolean isFollowed) {
		long rc = 0L;
		if (bbsidValue != null) {
			ForumMainListItem existForum = getFollowedForum(db, bbsidValue);
			if (isFollowed) {
				// A stored row with an empty bbsid counts as not followed, so a new row is
				// inserted alongside it.
				if (existForum == null 
						|| existForum.bbsid == null || existForum.bbsid.equals("")) {
					ForumMainListItem item = new ForumMainListItem();
					item.bbsid = bbsidValue;
					item.bbsname = bbsnameValue;
					item.type = ForumMainListItem.TYPE_FOLLOW;
					rc = insertFollowedForum(db, item);
				}
			} else {
				if (existForum != null 
						&& existForum.bbsid != null && !existForum.bbsid.equals("")) {
					// The delete runs through clearTable(tableName, where), which opens its own
					// writable connection rather than using db.
					if(existForum.id >= 0)
						rc = deleteFollowedForumById(existForum.id);
				}
			}
		}
		return rc;
	}
	
	/**
	 * An id of 0 means the item was never loaded from the table, so no update is attempted.
	 */
	public int updateFollowedForum(SQLiteDatabase db, ForumMainListItem item) {
		if (item == null || item.id == 0) {
			return 0;
		}
		return updateBaseDataNoOwner(db, TABLE_FORUM_FOLLOW, item);
	}
	
	/**
	 * Deletes followed-forum rows for all accounts, since the table has no owner column.
	 */
	public long clearFollowedForm(SQLiteDatabase db)
	{
		return clearTable(db, TABLE_FORUM_FOLLOW);
	}
	
	/**
	 * Appends every followed forum to list (creating it if null) without clearing what the caller
	 * passed in, so reusing a list duplicates entries.
	 */
	public synchronized ArrayList<ForumMainListItem> getFollowedList(SQLiteDatabase db, ArrayList<ForumMainListItem> list) {
		if (list == null) {
			list = new ArrayList<ForumMainListItem>();
		}
		
		// bbsid is TEXT, so the order is by text: for example "10" sorts before "9".
		String sql = "select * from " + TABLE_FORUM_FOLLOW
				+ " order by " + bbsid + "";
		int lockCount = 0;
		// A locked database skips the return, sleeps and re-runs the whole query. Because rows are
		// added only after rawQuery succeeds, a retry does not leave half-filled results behind.
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						ForumMainListItem msg = new ForumMainListItem();
						msg.CursorToData(cursor);
						// Every row in this table is a followed forum, so the flag is set here
						// rather than stored.
						msg.isFollowed = true;
						list.add(msg);
					}
					cursor.close();
				} else {
					if (cursor != null) {
						cursor.close();
					}
				}
				closeDB(db);
				// The normal exit. Reaching the code after the loop means all 100 attempts hit a
				// lock.
				return list;
			} catch (SQLiteDatabaseLockedException e) {
				// Delay and hope lock will have disappeared.
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			} catch (IllegalStateException e) {
				// Thrown for example when the connection is already closed. It returns whatever
				// has been collected so far.
				return list;
			}
		}
		
		// Reached only after every retry hit a lock, with the list as the caller passed it.
		COM.LOGI(TAG, "getChatMessageNewList list.size::"
				+ list.size());
		return list;
	}
	
	
	/**
	 * Convenience overload that opens the writable database.
	 */
	public long insertGlobalSetting(GlobalSetting set) {
		SQLiteDatabase db = getWritableDatabase();
		return insertGlobalSetting(db, set);
	}
	
	/**
	 * Upserts the single global row: inserts with owner 0 when the table is empty, otherwise
	 * rewrites the first row under its existing id.
	 */
	public long insertGlobalSetting(SQLiteDatabase db, GlobalSetting set) {
		GlobalSetting existGlobalSetting = getGlobalSetting(db);
		if (existGlobalSetting == null) {
			// Owner 0 is required here because updateGlobalSetting matches id and owner = 0.
			return insertBaseData(db, TABLE_GLOBAL_SETTING, set, 0);
		} else {
			set.id = existGlobalSetting.id;
			return updateGlobalSetting(db, set);
		}
	}

	public int updateGlobalSetting(GlobalSetting set) {
		SQLiteDatabase db = getWritableDatabase();
		return updateGlobalSetting(db, set);
	}

	/**
	 * Needs a non-zero id, so the object must come from getGlobalSetting or from
	 * insertGlobalSetting, which sets it.
	 */
	public int updateGlobalSetting(SQLiteDatabase db, GlobalSetting set) {
		if (set != null && set.id != 0) {
			return updateBaseData(db, TABLE_GLOBAL_SETTING, set, 0);
		}
		return 0;
	}
	
	/**
	 * Blanks the login fields (auth code, uid, name, face) but keeps the row and its other
	 * columns, such as app_status. It returns 0 when no global row exists.
	 */
	public int clearGlobalSetting()
	{
		GlobalSetting set = getGlobalSetting();
		if(set != null) {
			set.auth_code = "";
			set.uid = 0;
			set.uname = "";
			set.face = "";
			return updateGlobalSetting( set);
		}
		return 0;
	}
	
	public GlobalSetting getGlobalSetting() {
		// "limit 1" makes the first stored row the global record even if extra rows exist.
		String sql = "select * from " + TABLE_GLOBAL_SETTING + " limit 1";
		return (GlobalSetting) getBaseData(new GlobalSetting(),
				sql);
	}

	public GlobalSetting getGlobalSetting(SQLiteDatabase db) {
		String sql = "select * from " + TABLE_GLOBAL_SETTING + " limit 1";
		return (GlobalSetting) getBaseData(db, new GlobalSetting(),
				sql);
	}
	
	/**
	 * Returns 0 when there is no global row, which the owner-scoped queries then use as the owner
	 * value.
	 */
	public int getUid(SQLiteDatabase db)
	{
		int rc = 0;
		GlobalSetting set = getGlobalSetting(db);
		if(set != null) {
			rc = set.uid;
		} else {
			COM.LOGW(TAG, "getUid = 0");
		}
		return rc;
	}
	
	public int getUid()
	{
		int rc = 0;
		GlobalSetting set = getGlobalSetting();
		if(set != null) {
			rc = set.uid;
		} else {
			COM.LOGW(TAG, "getUid = 0");
		}
		return rc;
	}
	
	/**
	 * Read-modify-write of the whole global row: the other columns keep their stored values
	 * because the full object is written back.
	 */
	public int setUid(int uid)
	{
		GlobalSetting user = getGlobalSetting();
		if(user == null) {
			user = new GlobalSetting();
			user.uid = uid;
			// insertGlobalSetting returns a long row id, which is narrowed to int here.
			return (int) insertGlobalSetting(user);
		} else {
			user.uid = uid;
			return updateGlobalSetting(user);
		}
	}
	
	public int setAppStatus(int status)
	{
		GlobalSetting user = getGlobalSetting();
		if(user == null) {
			user = new GlobalSetting();
			user.app_status = status;
			return (int) insertGlobalSetting(user);
		} else {
			user.app_status = status;
			return updateGlobalSetting(user);
		}
	}
	
	public int setAuthCode(String authCode)
	{
		GlobalSetting user = getGlobalSetting();
		if(user == null) {
			user = new GlobalSetting();
			user.auth_code = authCode;
			return (int) insertGlobalSetting(user);
		} else {
			user.auth_code = authCode;
			return updateGlobalSetting(user);
		}
	}
	
	/**
	 * The value is stored in uname.
	 */
	public int setUserName(String nameValue)
	{
		// Writes only through the global row, going through setUserName(db, ...), which inserts it
		// if missing.
		SQLiteDatabase db = getWritableDatabase();
		return setUserName(db, nameValue);
	}
	
	public int setUserName(SQLiteDatabase db, String nameValue)
	{
		GlobalSetting user = getGlobalSetting(db);
		if(user == null) {
			user = new GlobalSetting();
			user.uname = nameValue;
			return (int) insertGlobalSetting(db, user);
		} else {
			user.uname = nameValue;
			return updateGlobalSetting(db, user);
		}
	}
	
	/**
	 * The value is stored in face.
	 */
	public int setFace(String faceValue)
	{
		SQLiteDatabase db = getWritableDatabase();
		return setFace(db, faceValue);
	}
	
	public int setFace(SQLiteDatabase db, String faceValue)
	{
		GlobalSetting user = getGlobalSetting(db);
		if(user == null) {
			user = new GlobalSetting();
			user.face = faceValue;
			return (int) insertGlobalSetting(db, user);
		} else {
			user.face = faceValue;
			return updateGlobalSetting(db, user);
		}
	}
	
	/**
	 * Reads app_status from the global row. It returns -1 when the table is empty, because getInt
	 * signals a missing row that way.
	 */
	public int getAppStatus()
	{
		String sql = "select " + app_status
				+ " from " + TABLE_GLOBAL_SETTING + " limit 1";
		return getInt(sql);
	}
	
	public String getUserName()
	{
		SQLiteDatabase db = getWritableDatabase();
		return getUserName(db);
	}
	
	/**
	 * Returns "" when there is no global row or the value is NULL.
	 */
	public String getUserName(SQLiteDatabase db)
	{
		String sql = "select " + uname
				+ " from " + TABLE_GLOBAL_SETTING + " limit 1";
		return getString(db, sql);
	}
	
	public String getFace()
	{
		String sql = "select " + face
				+ " from " + TABLE_GLOBAL_SETTING + " limit 1";
		return getString(sql);
	}
	
	public String getAuthCode()
	{
		SQLiteDatabase db = getWritableDatabase();
		return getAuthCode(db);
	}
	
	/**
	 * Runs the query through getString(sql), which opens its own readable connection, so the db
	 * argument is not used for the read.
	 */
	public String getAuthCode(SQLiteDatabase db)
	{
		String sql = "select " + auth_code
				+ " from " + TABLE_GLOBAL_SETTING + " limit 1";
		return getString(sql);
	}

	/**
	 * Matches on id and owner = uid, so a setting loaded for one account cannot overwrite another
	 * account's row.
	 */
	public int updateUserSetting(SQLiteDatabase db, UserSetting set, int uid) {
		if (set != null && set.id != 0) {
			return updateBaseData(db, TABLE_USER_SETTING, set, uid);
		}
		return 0;
	}

	public int updateUserSetting(UserSetting set, int uid) {
		if (set != null && set.id != 0) {
			return updateBaseData(TABLE_USER_SETTING, set, uid);
		}
		return 0;
	}
	
	/**
	 * Filters on the uid column, not on owner, unlike the other user-setting methods.
	 */
	public long deleteUserSetting(int uidValue)
	{
		String whereSql  = uid + " = " + uidValue;
		return clearTable(TABLE_USER_SETTING, whereSql);
	}
	
	// Connections are kept open.
	public void closeDB(SQLiteDatabase db) {
	}
	
	/**
	 * Returns 1 when execSQL succeeds and 0 for a null db or a locked database. Other SQLite
	 * errors are not caught and reach the caller.
	 */
	public synchronized long executeSQL(SQLiteDatabase db, String sql) {
		if (db == null) {
			return 0L;
		}
		try {
			db.execSQL(sql);
			closeDB(db);
			return 1;
		} catch (SQLiteDatabaseLockedException e) {
			return 0L;
		}
	}
	
	/**
	 * Same as the three-argument clearTable but without the instance monitor, for callers that
	 * already hold it or must not block on it. Lock and SQLite errors are swallowed and give 0.
	 */
	public long clearTableNotSync(SQLiteDatabase db, String tableName, String whereSql) {
		if (db == null) {
			return 0L;
		}
		long rc = 0;
		try {
			rc = db.delete(tableName, whereSql, null);
			closeDB(db);
		} catch (SQLiteDatabaseLockedException e) {
		} catch (SQLiteException e) {
		}
		return rc;
	}
	
	/**
	 * Deletes the rows matching whereSql and returns how many were removed. A lock or another
	 * SQLite error yields 0 rather than an exception.
	 */
	public synchronized long clearTable(SQLiteDatabase db, String tableName, String whereSql) {
		if (db == null) {
			return 0L;
		}
		long rc = 0;
		try {
			rc = db.delete(tableName, whereSql, null);
			closeDB(db);
		} catch (SQLiteDatabaseLockedException e) {
		} catch (SQLiteException e) {
		}
		return rc;
	}
	
	/**
	 * Like the db overload, but it opens the writable connection itself, which waits indefinitely
	 * while the database is locked.
	 */
	public synchronized long clearTable(String tableName, String whereSql) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			if (db == null) {
				return 0L;
			}
			long rc = db.delete(tableName, whereSql, null);
			closeDB(db);
			return rc;
		} catch (SQLiteDatabaseLockedException e) {
			return 0L;
		} catch (SQLiteException e) {
			return 0L;
		}
	}
	
	/**
	 * Uses the cached mMyUid, so it removes nothing for the current account until getInstance has
	 * set it.
	 */
	public long clearGiftHistory(SQLiteDatabase db, int type)
	{
		// this.type is the column-name constant; the bare type is the int parameter that it is
		// compared with.
		String whereSql  = owner+" = "+mMyUid+" and "+this.type+" = "+type;
		return clearTable(db, TABLE_GIFT_HISTORY, whereSql);
	}
	
	public long clearNearByPeopleHome(SQLiteDatabase db)
	{
		// Removes only the cached near-by rows owned by mMyUid.
		return clearTable(db, TABLE_NEAR_BY_PEOPLE_HOME, mMyUid);
	}
	/**
	 * Adds no owner condition, so rows of every account in tableName are removed.
	 */
	public synchronized long clearTable(SQLiteDatabase db, String tableName) {
		if (db == null) {
			return 0L;
		}
		long rc = 0;
		try {
			rc = db.delete(tableName, "", null);
			closeDB(db);
		} catch (SQLiteDatabaseLockedException e) {
		}
		return rc;
	}
	
	/**
	 * Deletes every row whose owner equals ownerValue. Lock errors give 0, but other SQLite errors
	 * are not caught here.
	 */
	public synchronized long clearTable(SQLiteDatabase db, String tableName, int ownerValue) {
		if (db == null) {
			return 0L;
		}
		long rc = 0;
		try {
			String whereSql  = owner+" = "+ownerValue;
			rc = db.delete(tableName, whereSql, null);
			closeDB(db);
		} catch (SQLiteDatabaseLockedException e) {
		}
		return rc;
	}
	
	/**
	 * Opens its own writable connection, then deletes by owner like the db overload.
	 */
	public synchronized long clearTable(String tableName, int ownerValue) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			if (db == null) {
				return 0L;
			}
			String whereSql  = owner+" = "+ownerValue;
			long rc = db.delete(tableName, whereSql, null);
			closeDB(db);
			return rc;
		} catch (SQLiteDatabaseLockedException e) {
			return 0L;
		}
	}
	
	/**
	 * Returns the largest mwsid among the current account's inform rows, or -1 when it has none.
	 */
	public int getInformMsgMaxWSID() {
		// The cast gives numeric order: with values "9" and "10", text order would return 9 while
		// the cast returns 10.
		String maxWSID = "select " + mwsid + " from "
				+ TABLE_INFORM_MSG_CONTACTS + " where " + owner + "="
				+ getUid() + " order by cast(" + mwsid + " as integer) desc limit 1";
		return getInt(maxWSID);
	}
	
	/**
	 * COUNT(*) yields exactly one row, so getInt gives 0 or more here, and the -1 no-row value
	 * cannot appear unless every retry hits a lock.
	 */
	private boolean isNickNameItemExists(SQLiteDatabase db, int uid, int owner) {
		String sql = "select COUNT(*) from " + TABLE_NICK_NAME
				+ " where " + SQLiteHelper.owner+" = "+owner+" and "+SQLiteHelper.uid + " = "+uid;
		int count = getInt(db, sql);
		return count > 0;
	}
	
	public String getNickName(int uid)
	{
		String sql = "select " + nickname
				+ " from " + TABLE_NICK_NAME
				+ " where " + owner + " = " + getUid()+" and "+SQLiteHelper.uid + " = "+uid;
		return getString(sql);
	}
	
	/**
	 * Falls back to oriName when there is no nickname row or the stored nickname is NULL or empty.
	 */
	public String getNickName(int uid, String oriName)
	{
		String sql = "select " + nickname
				+ " from " + TABLE_NICK_NAME
				+ " where " + owner + " = " + getUid()+" and "+SQLiteHelper.uid + " = "+uid;
		String nicknameValue = getString(sql);
		if(nicknameValue == null || nicknameValue.equals(""))
			nicknameValue = oriName;
		return nicknameValue;
	}
	
	/**
	 * Takes the owner explicitly, so it works before the global uid is stored. The local parameter
	 * shadows the column constant, hence SQLiteHelper.owner in the SQL.
	 */
	public String getNickName(SQLiteDatabase db, int uid, int owner)
	{
		String sql = "select " + nickname
				+ " from " + TABLE_NICK_NAME
				+ " where " + SQLiteHelper.owner + " = " + owner+" and "+SQLiteHelper.uid + " = "+uid;
		return getString(db, sql);
	}
	
	/**
	 * Returns the number of updated rows. Zero ids are refused because 0 stands for "no user"
	 * throughout this class.
	 */
	public synchronized int updateNickName(SQLiteDatabase db, int uidValue,
			String nickNameValue, int owner) {
		if (db == null || uidValue == 0 || owner == 0) {
			return 0;
		}
		int rc = 0;
		ContentValues values = new ContentValues();
		values.put(nickname, nickNameValue);

		String whereSql = uid + " = " + uidValue + " and "
				+ SQLiteHelper.owner + " = " + owner;
		try {
			rc = db.update(TABLE_NICK_NAME, values, whereSql, null);
		} catch (SQLiteDatabaseLockedException e) {
		}
		return rc;
	}
	
	/**
	 * Deletes the nickname for one target uid under one owner and returns the count removed. A
	 * zero id, a zero owner or a null db gives 0.
	 */
	public synchronized long deleteNickName(SQLiteDatabase db, int uid, int owner) {
		if (uid == 0 || db == null || owner == 0) {
			return 0L;
		}
		long rc = 0;
		String whereSql = SQLiteHelper.uid + " = " + uid + " and "
				+ SQLiteHelper.owner + " = " + owner;
		try {
			rc = db.delete(TABLE_NICK_NAME, whereSql, null);
			closeDB(db);
		} catch (SQLiteDatabaseLockedException e) {
		}
		return rc;
	}
	
	/**
	 * Upsert: inserts when the owner/uid pair is absent, otherwise delegates to updateNickName.
	 * The result is the new row id or the updated-row count.
	 */
	public synchronized long insertNickName(SQLiteDatabase db, int uidValue, String nickNameValue, int owner) {
		long rc = 0;
		if (db == null || uidValue == 0 || owner == 0) {
			return 0;
		}
		try {
			// The existence check and the write run under this method's monitor, which the nested
			// synchronized calls re-enter, so two callers cannot both insert the same pair.
			boolean isExists = isNickNameItemExists(db, uidValue, owner);
			if (!isExists) {
				ContentValues values = new ContentValues();
				values.put(SQLiteHelper.owner, owner);
				values.put(uid, uidValue);
				values.put(nickname, nickNameValue);
				rc = db.insert(TABLE_NICK_NAME, null, values);
			} else {
				rc = updateNickName(db, uidValue, nickNameValue, owner);
			}
		} catch (SQLiteDatabaseLockedException e) {

		}
		return rc;
	}
	
	/**
	 * Removes one blocked uid for the current account, using getUid at call time.
	 */
	public long deleteBlackListItem(int uidValue)
	{
		String whereSql  = owner + " = " + getUid()+" and "+uid+" = "+uidValue;
		return clearTable(TABLE_BLACK_LIST, whereSql);
	}
	
	/**
	 * Deletes by primary key with no owner check.
	 */
	public long deleteBlackListItemById(int idValue)
	{
		String whereSql  = id+" = "+idValue;
		return clearTable(TABLE_BLACK_LIST, whereSql);
	}
	
	/**
	 * Deletes one followed forum by primary key. Used by setFollowedForum when unfollowing.
	 */
	public long deleteFollowedForumById(int idValue)
	{
		String whereSql  = id+" = "+idValue;
		return clearTable(TABLE_FORUM_FOLLOW, whereSql);
	}
	
	/**
	 * Unsynchronized twin of getBaseData(db, ...). It fills data from the first result row and
	 * returns what CursorToData returns, or null when there is no row, a null db, or every retry
	 * was locked.
	 */
	public BaseData getBaseDataNotSync(SQLiteDatabase db, BaseData data, String sql)
	{
		if (db == null) {
			return null;
		}
		BaseData m = null;
		int lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				Cursor cursor = db.rawQuery(sql, null); 
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					m = data.CursorToData(cursor);
					cursor.close();
					closeDB(db);
					break;
				} else {
					if (cursor != null) {
						cursor.close();
					}
				}
				closeDB(db);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}
		return m;
	}
	
	/**
	 * Returns the object that CursorToData produced from the first row and ignores further rows.
	 * An empty result returns null rather than the empty data object passed in.
	 */
	public synchronized BaseData getBaseData(SQLiteDatabase db, BaseData data, String sql)
	{
		if (db == null) {
			return null;
		}
		BaseData m = null;
		int lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				Cursor cursor = db.rawQuery(sql, null);
				// getCount forces the query to run, so a lock can surface here as well as in
				// rawQuery, and both cases are retried.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					m = data.CursorToData(cursor);
					cursor.close();
					closeDB(db);
					break;
				} else {
					if (cursor != null) {
						cursor.close();
					}
				}
				closeDB(db);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}
		return m;
	}
	
	/**
	 * Same as the db overload but opens a readable connection on each attempt, which blocks in
	 * getReadableDatabase while the file is locked.
	 */
	public synchronized BaseData getBaseData( BaseData data, String sql)
	{
		BaseData m = null;
		int lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					m = data.CursorToData(cursor);
					cursor.close();
					closeDB(db);
					break;
				} else {
					if (cursor != null) {
						cursor.close();
					}
				}
				closeDB(db);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}
		return m;
	}
	
	/**
	 * Unsynchronized twin of insertBaseData(db, ...). It stamps owner with uid and returns the row
	 * id, or -1 when SQLiteDatabase.insert fails.
	 */
	public long insertBaseDataNotSync(SQLiteDatabase db, String tableName,
			BaseData data, int uid) {
		if (data == null) {
			COM.LOGE(TAG, "ERR insert tableName:" + tableName + " to data:"+ data);
			return 0L;
		}
		if (db == null) {
			return 0L;
		}
		long rc = 0;
		int lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				ContentValues values = data.getContentValues();
				values.put(owner, uid);
				rc = db.insert(tableName, null, values);
				closeDB(db);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}
		return rc;
	}
	
	/**
	 * Inserts data's ContentValues with owner set to uid and returns the new row id. It returns 0
	 * for null data or db, and -1 from SQLiteDatabase.insert on a constraint or schema error.
	 */
	public synchronized long insertBaseData(SQLiteDatabase db, String tableName,
			BaseData data, int uid) {
		if (data == null) {
			COM.LOGE(TAG, "ERR insert tableName:" + tableName + " to data:"+ data);
			return 0L;
		}
		if (db == null) {
			return 0L;
		}
		long rc = 0;
		int lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				ContentValues values = data.getContentValues();
				// The owner value is added after getContentValues, so it replaces any owner the
				// data object carried.
				values.put(owner, uid);
				rc = db.insert(tableName, null, values);
				closeDB(db);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}
		return rc;
	}
	
	/**
	 * Inserts without adding owner, for tables such as forum_follow, collect_list and history_list
	 * that have no owner column or leave it to the object.
	 */
	public synchronized long insertBaseDataNoOwner(SQLiteDatabase db, String tableName,
			BaseData data) {
		if (data == null || db == null) {
			COM.LOGE(TAG, "ERR insert tableName:" + tableName + " to data:"+ data+" db:"+db);
			return 0L;
		}
		long rc = 0;
		int lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				ContentValues values = data.getContentValues();
				rc = db.insert(tableName, null, values);
				closeDB(db);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}
		return rc;
	}
	
	/**
	 * Opens the writable connection itself on each attempt, then behaves like the db overload.
	 */
	public synchronized long insertBaseData(String tableName, BaseData data, int uid)
	{
		if (data == null) {
			COM.LOGE(TAG, "ERR insert tableName:" + tableName + " to data:"+ data);
			return 0L;
		}
		long rc = 0;
		int lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				SQLiteDatabase db = getWritableDatabase();
				ContentValues values = data.getContentValues();
				values.put(owner, uid);
				rc = db.insert(tableName, null, values);
				closeDB(db);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}
		return rc;
	}
	
	/**
	 * Parameter-order adapter over insertBaseData(db, tableName, data, uid).
	 */
	public long insertBaseData(SQLiteDatabase db, int uid, String tableName,
			BaseData data) {
		return insertBaseData(db, tableName, data, uid);
	}
	/**
	 * Reads the owner with getUid at call time, which costs one extra query per insert.
	 */
	public long insertBaseData(String tableName, BaseData data) {
		return insertBaseData(tableName, data, getUid());
	}
	
	/**
	 * Removes the current account's inform rows whose gtype equals gtypeValue.
	 */
	public long clearInformMsg(SQLiteDatabase db, int gtypeValue) {
		String where = gtype + " = "+gtypeValue;
		return clearInformMsg(db, where);
	}

	private synchronized long clearInformMsg(SQLiteDatabase db, String where) {
		if (db == null) {
			return 0L;
		}
		long rc = 0;
		try {
			// The owner is quoted because owner is a TEXT column in inform_msg_contacts, and the
			// where fragment passed in is appended unchanged.
			String whereSql = owner + " = '" + getUid(db)
					+ "' and " + where;
			rc = db.delete(TABLE_INFORM_MSG_CONTACTS, whereSql, null);
			closeDB(db);
		} catch (SQLiteDatabaseLockedException e) {
		}
		return rc;
	}
	
	/**
	 * Deletes the black-list rows of the owner uid whose type shares a bit with the mask. For
	 * example, mask 2 removes rows with type 2, 3 or 6, but not 1 or 4.
	 */
	public synchronized long clearBlackList(SQLiteDatabase db, int type, int uid) {
		long rc = 0;
		try {
			String sql = owner + " = " + uid+" and (type&"+type+")>0";
			rc = db.delete(TABLE_BLACK_LIST, sql, null);
		} catch (SQLiteDatabaseLockedException e) {
		}
		return rc;
	}
	
	/**
	 * Deletes one conversation from both chat tables for the current account: a group when gid is
	 * non-zero, otherwise personal messages to or from uid.
	 */
	public synchronized long clearChatMsg(int uid, int gid) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			if (db == null) {
				return 0L;
			}
			String whereSql = owner + " = " + getUid(db);
			if (gid != 0) {
				whereSql += " and "+this.gid+" = "+gid;
			} else {
				// Matches both directions, so messages sent to uid and received from uid are
				// removed together.
				whereSql += " and (from_uid = " + uid + " or to_uid = " + uid+")";
			}
			long rc = db.delete(TABLE_CHAT_MSG, whereSql, null);
			rc += db.delete(TABLE_CHAT_RECENT_MSG, whereSql,
					null);
			// Listeners for the recent list are told only when at least one row went away in
			// either table.
			if (rc > 0) {
				Intent intent = new Intent(
						"M6PARK_BROADCAST_CHAT_MSG_RECENT_UPDATE_OK");
				MyApp.getContext().sendBroadcast(intent);
			}
			closeDB(db);
			return rc;
		} catch (SQLiteDatabaseLockedException e) {
		}
		return 0L;
	}
	
	/**
	 * Deletes all chat history and all recent entries of the current account, then broadcasts when
	 * anything was removed.
	 */
	public synchronized long clearChatMsg() {
		try {
			SQLiteDatabase db = getWritableDatabase();
			if (db == null) {
				return 0L;
			}
			String whereSql = owner + " = " + getUid(db);
			long rc = db.delete(TABLE_CHAT_MSG, whereSql, null);
			rc += db.delete(TABLE_CHAT_RECENT_MSG, whereSql,
					null);
			if (rc > 0) {
				Intent intent = new Intent(
						"M6PARK_BROADCAST_CHAT_MSG_RECENT_UPDATE_OK");
				MyApp.getContext().sendBroadcast(intent);
			}
			closeDB(db);
			return rc;
		} catch (SQLiteDatabaseLockedException e) {
		}
		return 0L;
	}
	
	/**
	 * Unsynchronized twin of updateBaseData(db, ...), matching on id and owner.
	 */
	public int updateBaseDataNotSync(SQLiteDatabase db, String tableName,
			BaseData data, int uid) {
		if (data == null || db == null) {
			return 0;
		}
		int rc = 0;
		int lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				ContentValues values = data.getContentValues();
				String whereSql = id + " = " + data.id + " and " + owner
						+ " = " + uid;
				rc = db.update(tableName, values, whereSql, null);
				closeDB(db);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}
		return rc;
	}
	
	/**
	 * Updates by primary key alone, for tables without an owner column. It returns the number of
	 * rows changed, 0 or 1.
	 */
	public synchronized int updateBaseDataNoOwner(SQLiteDatabase db, String tableName,
			BaseData data) {
		if (data == null || db == null ) {
			return 0;
		}
		int rc = 0;
		int lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				ContentValues values = data.getContentValues();
				String whereSql = id + " = " + data.id;
				rc = db.update(tableName, values, whereSql, null);
				closeDB(db);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}
		return rc;
	}
	
	/**
	 * Writes all of data's ContentValues over the row with the same id and owner = uid. If the
	 * owner differs, 0 rows change.
	 */
	public synchronized int updateBaseData(SQLiteDatabase db, String tableName,
			BaseData data, int uid) {
		if (data == null || db == null ) {
			return 0;
		}
		int rc = 0;
		int lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				ContentValues values = data.getContentValues();
				// data.id must hold the stored row id. With id 0 no row matches, because
				// AUTOINCREMENT ids start at 1.
				String whereSql = id + " = " + data.id + " and " + owner
						+ " = " + uid;
				rc = db.update(tableName, values, whereSql, null);
				closeDB(db);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}
		return rc;
	}
	
	/**
	 * Opens the writable connection on each attempt, then updates like the db overload.
	 */
	public synchronized int updateBaseData(String tableName,
			BaseData data, int uid) {
		if (data == null ) {
			return 0;
		}
		int rc = 0;
		int lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				SQLiteDatabase db = getWritableDatabase();
				ContentValues values = data.getContentValues();
				String whereSql = id + " = " + data.id + " and " + owner
						+ " = " + uid;
				rc = db.update(tableName, values, whereSql, null);
				closeDB(db);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}
		return rc;
	}

	/**
	 * Uses the current account from getUid as the owner filter.
	 */
	public int updateBaseData(String tableName, BaseData data) {
		return updateBaseData(tableName, data, getUid());
	}

	/**
	 * Deletes one history message by _id. Negative ids are ignored by deleteItem.
	 */
	public long deleteChatMessage(int rowId) {
		return deleteItem(TABLE_CHAT_MSG, rowId);
	}
	
	/**
	 * Counts rows in the conversation whose message text and type both equal the given values,
	 * returning the count rather than a boolean. The count comes from getInt, so it is 0 or more
	 * unless every retry hits a lock.
	 */
	public synchronized long isChatMessageExist(SQLiteDatabase db,
			int uid, int fuid, int gidValue, String msg, int type) {
		// Personal and group branches share this text-and-type condition.
		String msgWhere = message + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(msg))
				+ " and "+this.type+" = "+type;
		String sql = null;
		if (gidValue != 0) {
			String groupWhere = " " + owner + " = " + uid + " and "
					+ gid + " = " + gidValue + " " + "and " + msgWhere;
			sql = "select COUNT(*) from " + TABLE_CHAT_MSG + " where " + groupWhere;
		} else {
			// A personal chat has gid 0, and its rows can run either way between uid and fuid, so
			// both directions are matched.
			String personWhere = " " + owner + " = '" + uid + "' and "
					+ gid + " = 0 and ((from_uid = '" + uid
					+ "' and to_uid = '" + fuid + "') or (from_uid = '" + fuid
					+ "' and to_uid = '" + uid + "')" + ") and " + msgWhere;
			sql = "select COUNT(*) from " + TABLE_CHAT_MSG + " where " + personWhere;
		}
		long count = getInt(db, sql);
		COM.LOGI(TAG, "isChatMessageExist " + " tableName:" + TABLE_CHAT_MSG
				+ " whereSql:" + sql + " count:" + count);
		closeDB(db);
		return count;
	}
	
	// Keeps the newest 500 messages of a conversation once it grows past 999.
	public synchronized long deleteChatMessageForMAXSize(SQLiteDatabase db,
			int fromUid, int gidValue, int uid) {
		// Deletes older rows only when the conversation holds over 999 rows. The cut-off is the
		// time of the 500th newest row (offset 499), and rows strictly older than it are removed.
		int lockCount = 0;
		long rc = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				String sql = null;
				if (gidValue != 0) {
					String groupWhere = " " + owner + " = " + uid + " and "
							+ gid + " = " + gidValue;
					// Example: with 1200 rows at distinct times, the 700 older than the 500th
					// newest are deleted, leaving 500. Rows that share the cut-off time with the
					// 500th are kept, so slightly more than 500 may remain.
					sql = "(select COUNT(*) from " + TABLE_CHAT_MSG + " where "
							+ groupWhere + ")>999 and " + groupWhere + " and "
							+ time + " < (select " + time + " from "
							+ TABLE_CHAT_MSG + " where " + groupWhere + " order by "
							+ time + " desc limit 499,1)";
				} else {
					// Personal conversations repeat the from/to pair in both directions and also
					// require gid 0, so group rows between the same users are not counted.
					String personWhere = " " + owner + " = '" + uid + "' and "
							+ gid + " = 0 and ((from_uid = '" + uid
							+ "' and to_uid = '" + fromUid + "') or (from_uid = '"
							+ fromUid + "' and to_uid = '" + uid + "')" + ")";
					sql = "(select COUNT(*) from " + TABLE_CHAT_MSG + " where "
							+ personWhere + ")>999 and " + personWhere + " and "
							+ time + " < (select " + time + " from "
							+ TABLE_CHAT_MSG + " where " + personWhere + " order by "
							+ time + " desc limit 499,1)";
				}
				
				// The whole condition, including the count test, is a single where clause, so
				// SQLite checks it per row in one statement.
				rc = db.delete(TABLE_CHAT_MSG, sql, null);
				COM.LOGI(TAG, "deleteItem " + " tableName:" + TABLE_CHAT_MSG
						+ " whereSql:" + sql + " count:" + rc);
				closeDB(db);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				// Delay and hope lock will have disappeared.
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}
		return rc;
	}
	
	/**
	 * Trims the account's entire history, across all conversations, to the rows at or after the
	 * 11th newest time (offset 10). With fewer than 11 rows the subquery yields NULL, the
	 * comparison is not true, and nothing is deleted.
	 */
	public synchronized long deleteChatMessageForMAXSize(int uid) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			String sql = owner + " = ? and " + time + " < (select " + time + " from "
					+ TABLE_CHAT_MSG + " where " + owner + " = ? order by " + time + " desc limit 10,1)";
			long rc = db.delete(TABLE_CHAT_MSG, sql, new String[] {String.valueOf(uid), String.valueOf(uid)});
			COM.LOGI(TAG, "deleteItem " + " tableName:" + TABLE_CHAT_MSG
					+ " whereSql:" + sql + " count:" + rc);
			closeDB(db);
			return rc;
		} catch (SQLiteDatabaseLockedException e) {
			return 0L;
		}
	}
	
	/**
	 * Deletes with an arbitrary where clause and returns the row count, or 0 when the database is
	 * locked.
	 */
	private synchronized long deleteItem(String tableName, String where) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			int rc = db.delete(tableName, where, null);
			COM.LOGI(TAG, "deleteItem " + " tableName:" + tableName
					+ " whereSql:" + where + " count:" + rc);
			closeDB(db);
			return rc;
		} catch (SQLiteDatabaseLockedException e) {
			return 0L;
		}
	}
	
	/**
	 * Negative ids are refused. Id 0 is allowed but matches nothing.
	 */
	private synchronized long deleteItem(SQLiteDatabase db, String tableName, int id) {
		if (id < 0 || db == null) {
			return 0L;
		}
		try {
			String whereSql = SQLiteHelper.id + " = " + id;
			int rc = db.delete(tableName, whereSql, null);
			COM.LOGI(TAG, "deleteItem " + " tableName:" + tableName
					+ " id:" + id + " count:" + rc);
			closeDB(db);
			return rc;
		} catch (SQLiteDatabaseLockedException e) {
			return 0L;
		}
	}
	
	/**
	 * Opens its own writable connection and deletes one row by _id.
	 */
	private synchronized long deleteItem(String tableName, int id) {
		if (id < 0) {
			return 0L;
		}
		try {
			SQLiteDatabase db = getWritableDatabase();
			String whereSql = SQLiteHelper.id + " = " + id;
			int rc = db.delete(tableName, whereSql, null);
			COM.LOGI(TAG, "deleteItem " + " tableName:" + tableName
					+ " id:" + id + " count:" + rc);
			closeDB(db);
			return rc;
		} catch (SQLiteDatabaseLockedException e) {
			return 0L;
		}
	}
	
	/**
	 * Writes only new_msg_count to the recent row with msg.id. There is no owner filter, so the id
	 * must come from this account's recent row.
	 */
	public synchronized long updateChatMessageRecentCount(ChatMessage msg) {
		if (msg == null) {
			return 0;
		}

		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(new_msg_count, msg.new_msg_count);
			// msg.id must be the chat_recent_msg id, not the chat_msg id of the same message.
			String whereSql = id + " = " + msg.id;

			int rc = db.update(TABLE_CHAT_RECENT_MSG, cv, whereSql, null);
			COM.LOGI(TAG, "updateChatMessageRecentCount "
					+ " fromUid:" + msg.from_uid + " new_msg_count:"
					+ msg.new_msg_count + " count:" + rc);
			closeDB(db);
			return rc;
		} catch (SQLiteDatabaseLockedException e) {
			return 0L;
		}
	}
	
	/**
	 * Zeroes the unread counter of one conversation's recent entry for the current account, then
	 * broadcasts whether or not any row changed.
	 */
	public synchronized long clearChatMessageRecentCount(int fromUid, int toUid,
			int gidValue) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(new_msg_count, 0);
			String whereSql = null;
			// Quoting gid matches the TEXT gid column in chat_recent_msg.
			if (gidValue != 0) {
				whereSql = owner + " = " + getUid(db) + " and "
						+ gid + " = " + "'" + gidValue + "'";
			} else {
				whereSql = owner + " = " + getUid(db)+" and "
						+gid+" = " + "'" + gidValue + "' and ((from_uid = '"
						+ fromUid + "' and to_uid = '" + toUid + "') or (from_uid = '"
						+ toUid + "' and to_uid = '" + fromUid + "')" + ")";
			}
			int rc = db.update(TABLE_CHAT_RECENT_MSG, cv, whereSql, null);
			// The broadcast is sent before closeDB and even when rc is 0, so listeners refresh on
			// every call.
			Intent intent = new Intent(
					"M6PARK_BROADCAST_CHAT_MSG_RECENT_UPDATE_OK");
			MyApp.getContext().sendBroadcast(intent);
			closeDB(db);
			return rc;
		} catch (SQLiteDatabaseLockedException e) {
			return 0L;
		} catch (SQLiteException e) {
			return 0L;
		}
	}
	
	/**
	 * Renames a group in the current owner's recent list. gid 0 is rejected because personal chats
	 * have no group name.
	 */
	public long updateChatMessageRecent(int gid, String gName, int uid) {
		if (gid == 0)
			return 0;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(gname, gName);
		String whereSql = this.gid + " = " + gid+" and "+owner+" = "+uid;
		int rc = db.update(TABLE_CHAT_RECENT_MSG, values, whereSql, null);
		closeDB(db);
		if (rc > 0) {
			Intent intent = new Intent(
					"M6PARK_BROADCAST_CHAT_MSG_RECENT_UPDATE_OK");
			MyApp.getContext().sendBroadcast(intent);
		}
		return rc;
	}
	
	/**
	 * Replaces every column of the recent row with msg.id and owner uid, using msg's full
	 * ContentValues, so blank fields in msg overwrite stored ones.
	 */
	public long updateChatMessageRecent(SQLiteDatabase db, ChatMessage msg, int uid) {
		if (msg == null) {
			return 0;
		}
		int rc = updateBaseData(db, TABLE_CHAT_RECENT_MSG, msg, uid);
		COM.LOGI(TAG, "updateChatMessageRecent "
				+ " fromUid:" + msg.from_uid + " new_msg_count:"
				+ msg.new_msg_count + " count:" + rc);
		return rc;
	}
	
	/**
	 * Rebuilds a conversation's recent entry from the newest remaining chat_msg row, so it must
	 * run after the message is deleted. Draft entries are left as they are.
	 */
	public long updateChatMessageRecentAfterDeleteMsg(SQLiteDatabase db, int from_uid,
			int to_uid, int gid, int uid) {
		long rc = 0L;
		ChatMessage oldMsg = getChatMessageRecent(db, from_uid,
				to_uid, gid, uid);
		// Without a recent entry there is nothing to refresh, and a draft entry keeps its unsent
		// text.
		if (oldMsg != null && ChatMessage.SEND_STATUS_DRAFT != oldMsg.send_status) {
			ChatMessage lastMsg = getChatMessageLast(db, from_uid, to_uid,
					gid, uid);
			// The newest remaining message supplies the preview text, time, type, title and sender
			// details.
			if (lastMsg != null) {
				oldMsg.gname = lastMsg.gname;
				oldMsg.name = lastMsg.name;
				oldMsg.gface = lastMsg.gface;
				oldMsg.from_face = lastMsg.from_face;
				oldMsg.isfriend = lastMsg.isfriend;

				oldMsg.time = lastMsg.time;
				oldMsg.message = lastMsg.message;
				oldMsg.type = lastMsg.type;
				oldMsg.title = lastMsg.title;
				oldMsg.send_status = lastMsg.send_status;

			} else {
				// With no messages left, the entry stays but shows an empty text preview in normal
				// status. Group entries also drop the sender name.
				oldMsg.message = "";
				oldMsg.title = "";
				oldMsg.send_status = ChatMessage.SEND_STATUS_NORMAL;
				oldMsg.type = ChatMessage.TYPE_TEXT;
				if (oldMsg.gid > 0)
					oldMsg.name = "";
			}
			rc = updateChatMessageRecent(db, oldMsg, uid);
			if (rc > 0) {
				Intent intent = new Intent(
						"M6PARK_BROADCAST_CHAT_MSG_RECENT_UPDATE_OK");
				// The extra asks receivers to refresh even if they would otherwise skip it.
				intent.putExtra("INTENT_FORCE_REFRESH", true);
				MyApp.getContext().sendBroadcast(intent);
			}
		}
		return rc;
	}
	
	/**
	 * Null-safe adapter that takes the conversation key (from, to, gid) from the deleted message.
	 */
	public long updateChatMessageRecentAfterDeleteMsg(SQLiteDatabase db, ChatMessage message, int uid) {
		if(message == null)
			return 0L;
		return updateChatMessageRecentAfterDeleteMsg(db, message.from_uid, message.to_uid, message.gid, uid);
	}
	
	/**
	 * Same as the db overload but opens the writable connection through updateBaseData.
	 */
	public long updateChatMessageRecent(ChatMessage msg, int uid) {
		if (msg == null) {
			return 0;
		}
		int rc = updateBaseData(TABLE_CHAT_RECENT_MSG, msg, uid);
		COM.LOGI(TAG, "updateChatMessageRecent "
				+ " fromUid:" + msg.from_uid + " new_msg_count:"
				+ msg.new_msg_count + " count:" + rc);
		return rc;
	}
	
	/**
	 * Deletes one recent entry by id with no owner check. Negative ids return 0.
	 */
	public synchronized long deleteChatMessageRecent(int rowId) {
		if (rowId < 0) {
			return 0L;
		}
		try {
			SQLiteDatabase db = getWritableDatabase();
			String whereSql = id + " = " + rowId;
			int rc = db.delete(TABLE_CHAT_RECENT_MSG, whereSql, null);
			COM.LOGI(TAG, "deleteChatMessageRecent " + " id:" + rowId
					+ " count:" + rc);
			closeDB(db);
			return rc;
		} catch (SQLiteDatabaseLockedException e) {
			return 0L;
		}
	}
	
	/**
	 * Records an outgoing message. Non-draft messages go into chat_msg, and the conversation's
	 * recent entry is inserted or updated to show it. The result is 0 in both branches.
	 */
	public long insertChatMessageSend(SQLiteDatabase db, ChatMessage message) {
		synchronized (_writeSendChatMessageLock) {
			long rc = 0;
			if (message == null) {
				return rc;
			}
			// The owner comes from the global row read through the caller's db, not from mMyUid.
			int uid = getUid(db);
			// Drafts skip the history table, so only the recent list shows them.
			if(ChatMessage.SEND_STATUS_DRAFT != message.send_status) {
				COM.LOGI(TAG, "insertChatMessageSend insert TABLE_CHAT_MSG from_uid:"
						+ message.from_uid + " to_uid:" + message.to_uid
						+ " gid:" + message.gid + " content:" + message.message);
				insertBaseData(db, uid, TABLE_CHAT_MSG, message);
			}
			
			// Looking up by conversation key finds the entry for both directions of a personal
			// chat, so replies and sends share one row.
			ChatMessage oldMsg = getChatMessageRecent(db, message.from_uid,
					message.to_uid, message.gid, uid);
			if (oldMsg == null) {
				insertChatMessage(db, TABLE_CHAT_RECENT_MSG, message, uid);
				COM.LOGI(TAG,
						"insertChatMessageSend insert TABLE_CHAT_RECENT_MSG from_uid:"
								+ message.from_uid + " to_uid:" + message.to_uid
								+ " content:" + message.message);
			} else {
				// Keeps the stored unread count and row id, so updateBaseData overwrites the
				// existing entry and does not reset the counter.
				message.new_msg_count = oldMsg.new_msg_count;
				message.id = oldMsg.id;
				if (message.gface == null || message.gface.equals(""))
					message.gface = oldMsg.gface;
				if (message.from_face == null || message.from_face.equals(""))
					message.from_face = oldMsg.from_face;
				updateChatMessageRecent(db, message, uid);
				Intent intent = new Intent(
						"M6PARK_BROADCAST_CHAT_MSG_RECENT_UPDATE_OK");
				MyApp.getContext().sendBroadcast(intent);
				COM.LOGI(TAG,
						"insertChatMessageSend update TABLE_CHAT_RECENT_MSG from_uid:"
								+ message.from_uid + " to_uid:" + message.to_uid
								+ " content:" + message.message);
			}
			// Only the update branch broadcasts; the insert branch sends nothing.
			return rc;
		}
	}
	
	/**
	 * Resolves the owner with getUid, then delegates to the two-argument overload.
	 */
	public long insertChatMessageSend(ChatMessage message) {
		int uid = getUid();
		return insertChatMessageSend(message, uid);
	}

	/**
	 * Returns -1 for a null message or a draft. Otherwise it returns the chat_msg insert result:
	 * the row id, 0 for a duplicate mid from another sender, or -1 on insert failure.
	 */
	public long insertChatMessageSend(ChatMessage message, int uid) {
		synchronized (_writeSendChatMessageLock) {
			long rc = -1;
			if (message == null) {
				return rc;
			}
			SQLiteDatabase db = getWritableDatabase();
			if(ChatMessage.SEND_STATUS_DRAFT != message.send_status) {
				COM.LOGI(TAG, "insertChatMessageSend insert TABLE_CHAT_MSG from_uid:"
						+ message.from_uid + " to_uid:" + message.to_uid
						+ " gid:" + message.gid + " content:" + message.message);
				// This goes through the public insertChatMessage, which refreshes older rows' name
				// and face before the private insert does it again.
				rc = insertChatMessage(db, message, uid);
			}

			ChatMessage oldMsg = getChatMessageRecent(db, message.from_uid,
					message.to_uid, message.gid, uid);
			if (oldMsg == null) {
				// The string-table overload checks the mid in chat_recent_msg and opens its own
				// writable connection.
				insertChatMessage(TABLE_CHAT_RECENT_MSG, message, uid);
				COM.LOGI(TAG,
						"insertChatMessageSend insert TABLE_CHAT_RECENT_MSG from_uid:"
								+ message.from_uid + " to_uid:" + message.to_uid
								+ " content:" + message.message);
			} else {
				message.new_msg_count = oldMsg.new_msg_count;
				message.id = oldMsg.id;
				if (message.gface == null || message.gface.equals(""))
					message.gface = oldMsg.gface;
				if (message.from_face == null || message.from_face.equals(""))
					message.from_face = oldMsg.from_face;
				// Member count 0 means unknown, so the stored group size is kept.
				if (message.members == 0)
					message.members = oldMsg.members;
				updateChatMessageRecent(message, uid);
				Intent intent = new Intent(
						"M6PARK_BROADCAST_CHAT_MSG_RECENT_UPDATE_OK");
				MyApp.getContext().sendBroadcast(intent);
				COM.LOGI(TAG,
						"insertChatMessageSend update TABLE_CHAT_RECENT_MSG from_uid:"
								+ message.from_uid + " to_uid:" + message.to_uid
								+ " content:" + message.message);
			}
			return rc;
		}
	}
	
	// Copies the sender's current name, face and friend flag onto older rows that differ.
	public synchronized long updateChatMessageOldNameFace(SQLiteDatabase db,
			ChatMessage newMsg, int uid) {
		// Messages written by the owner are skipped, because their name and face describe the
		// local user.
		if (newMsg == null || db == null || newMsg.from_uid == uid) {
			return 0;
		}
		int rc = 0, lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				ContentValues values = new ContentValues();
				values.put(name, newMsg.name);
				values.put(face, newMsg.from_face);
				values.put(isfriend, newMsg.isfriend);
				// Quoted and escaped so names containing quotes do not break the statement. A null
				// name becomes the text null.
				String nameValue = DatabaseUtils.sqlEscapeString(String.valueOf(newMsg.name));
				String faceValue = DatabaseUtils.sqlEscapeString(String.valueOf(newMsg.from_face));
				// Updates every owner row from the sender, but only when the sender's newest
				// stored message is in the same gid and its name, face or friend flag differs from
				// the new values. Example: newest row says name A, the new message says B, so all
				// rows from that sender become B.
				String whereSql = owner + " = " + uid +" and ("+
						"\'"+newMsg.gid+"\' = (select "+SQLiteHelper.gid+" from "
						+ TABLE_CHAT_MSG + " where " + from_uid + " = "
						+ newMsg.from_uid
						+ " order by "+time+" desc limit 1) and "+from_uid+"="+newMsg.from_uid +") and ("+
						"(" + nameValue + " != (select " + name + " from "
						+ TABLE_CHAT_MSG + " where " + from_uid + " = "
						+ newMsg.from_uid
						+ " order by "+time+" desc limit 1) and "+from_uid+"="+newMsg.from_uid +")"
						+" or (" + faceValue + " != (select "
						+ face + " from " + TABLE_CHAT_MSG + " where " + from_uid
						+ " = " + newMsg.from_uid

						+ " order by "+time+" desc limit 1) and "+from_uid+"="+newMsg.from_uid +")"
						+" or(\'" + newMsg.isfriend + "\' != (select "
						+ isfriend + " from " + TABLE_CHAT_MSG + " where " + from_uid
						+ " = " + newMsg.from_uid
						+ " order by "+time+" desc limit 1) and "+from_uid+"="+newMsg.from_uid + "))";
						
				// This runs before the new message is inserted, so "newest" means the previously
				// stored message. Once that row matches the new values, later calls change nothing
				// even if older rows still differ.
				rc = db.update(TABLE_CHAT_MSG, values, whereSql, null);
				
				// The recent table lists the sender as either from_uid or to_uid, so both columns
				// are checked in each subquery and in the outer filter.
				whereSql = owner + " = " + uid +" and ("+
						"\'"+newMsg.gid+"\' = (select "+SQLiteHelper.gid+" from "
						+ TABLE_CHAT_RECENT_MSG + " where (" + from_uid + " = "
						+ newMsg.from_uid

						+ " or "+to_uid+" = "
						+ newMsg.from_uid

						+ ") order by "+time+" desc limit 1) and ("+from_uid+" = "
						+ newMsg.from_uid

						+ " or "+to_uid+" = "
						+ newMsg.from_uid + ")) and ("+
						"(" + nameValue + " != (select " + name + " from "
						+ TABLE_CHAT_RECENT_MSG + " where (" + from_uid + " = "
						+ newMsg.from_uid

						+ " or "+to_uid+" = "
						+ newMsg.from_uid

						+ ") order by "+time+" desc limit 1) and ("+from_uid+" = "
						+ newMsg.from_uid

						+ " or "+to_uid+" = "
						+ newMsg.from_uid + "))"
						+" or ("
						+ faceValue
						+ " != (select "
						+ face
						+ " from "
						+ TABLE_CHAT_RECENT_MSG
						+ " where ("
						+ from_uid
						+ " = "
						+ newMsg.from_uid

						+ " or "+to_uid+" = "
						+ newMsg.from_uid

						+ ") order by "+time+" desc limit 1) and ("+from_uid+" = "
						+ newMsg.from_uid

						+ " or "+to_uid+" = "
						+ newMsg.from_uid + "))"
						+" or(\'"
						+ newMsg.isfriend
						+ "\' != (select "
						+ isfriend
						+ " from "
						+ TABLE_CHAT_RECENT_MSG
						+ " where ("
						+ from_uid
						+ " = "
						+ newMsg.from_uid

						+ " or "+to_uid+" = "
						+ newMsg.from_uid

						+ ") order by "+time+" desc limit 1) and ("+from_uid+" = "
						+ newMsg.from_uid

						+ " or "+to_uid+" = "
						+ newMsg.from_uid + ")))";
				// rc sums the rows changed in both tables. A lock retries both updates, so the
				// first one may run twice, which writes the same values again.
				rc += db.update(TABLE_CHAT_RECENT_MSG, values, whereSql, null);
				
				break;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}

		return rc;
	}
	
	/**
	 * Finds the user_setting row by owner. It returns null when that account has none.
	 */
	public UserSetting getUserSetting(SQLiteDatabase db, int uid) {
		String sql = "select * from " + TABLE_USER_SETTING + " where "
				+ owner + " = " + uid;
		return (UserSetting) getBaseData(db, new UserSetting(),
				sql);
	}
	
	/**
	 * Same lookup on a readable connection opened by getBaseData.
	 */
	public UserSetting getUserSetting(int uid) {
		String sql = "select * from " + TABLE_USER_SETTING + " where "
				+ owner + " = " + uid;
		return (UserSetting) getBaseData(new UserSetting(), sql);
	}
	
	/**
	 * Appends the settings rows of all accounts to list, creating the list when it is null.
	 */
	public synchronized ArrayList<UserSetting> getUserSettingList(SQLiteDatabase db, ArrayList<UserSetting> list) {
		if (list == null) {
			list = new ArrayList<UserSetting>();
		}
		
		String sql = "select * from " + TABLE_USER_SETTING;
		int lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						UserSetting msg = new UserSetting();
						msg.CursorToData(cursor);
						list.add(msg);
					}
					cursor.close();
				} else {
					if (cursor != null) {
						cursor.close();
					}
				}
				closeDB(db);
				return list;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			} catch (IllegalStateException e) {
				return list;
			}
		}
		
		COM.LOGI(TAG, "getUserSettingList list.size::"
				+ list.size());
		return list;
	}
	
	/**
	 * Records an incoming message: it inserts into chat_msg and then creates or updates the
	 * conversation's recent entry. It returns the last write's result, or 0 when the history
	 * insert added nothing.
	 */
	public long insertChatMessageRecent(SQLiteDatabase db, ChatMessage message,
			int uid) {
		// Incoming messages are serialized on the send path's monitor, so a sent and a received
		// message cannot both find no recent entry and both insert one.
		synchronized (_writeSendChatMessageLock) {
			long rc = 0;
			// Used only to log how long the recent-table work took.
			long startTime = System.currentTimeMillis();
			if (message == null) {
				return rc;
			}

			COM.LOGE(TAG, "insertChatMessageRecent from_uid:"
					+ message.from_uid + " to_uid:" + message.to_uid + " gid:"
					+ message.gid + " myUid:" + uid);
			// The entry is read before the history insert so the decision below reflects the state
			// before this message.
			ChatMessage oldMsg = getChatMessageRecent(db, message.from_uid,
					message.to_uid, message.gid, uid);
			// A mid already stored for another sender returns 0 here, so a redelivered message
			// does not bump the unread counter.
			rc = insertChatMessage(db, TABLE_CHAT_MSG, message, uid);

			if (rc > 0) {
				COM.LOGI(TAG, "insertChatMessageSend insert rc:" + rc
						+ " TABLE_CHAT_MSG from_uid:" + message.from_uid
						+ " to_uid:" + message.to_uid + " content:"
						+ message.message);
				if (oldMsg == null) {
					// A new conversation starts at one unread message.
					message.new_msg_count = 1;
					rc = insertChatMessage(db, TABLE_CHAT_RECENT_MSG, message,
							uid);
					COM.LOGI(TAG,
							"insertChatMessageSend insert rc:"
									+ rc
									+ " TABLE_CHAT_RECENT_MSG from_uid:"
									+ message.from_uid + " to_uid:"
									+ message.to_uid + " content:"
									+ message.message);
				} else if (oldMsg != null) {
					// send_status -1 and 2 keep the stored entry and only bump its counter
					if (ChatMessage.SEND_STATUS_DRAFT != oldMsg.send_status
							&& ChatMessage.SEND_STATUS_FAIL != oldMsg.send_status) {
						// Example: an entry showing 3 unread becomes 4, keeping its row id. Blank
						// fields in the incoming message are filled from the stored entry so the
						// full-row update does not erase them.
						message.new_msg_count = oldMsg.new_msg_count + 1;
						message.id = oldMsg.id;
						if (message.gface == null || message.gface.equals(""))
							message.gface = oldMsg.gface;
						if (message.from_face == null
								|| message.from_face.equals(""))
							message.from_face = oldMsg.from_face;
						if (message.name == null || message.name.equals(""))
							message.name = oldMsg.name;
						if (message.gname == null || message.gname.equals(""))
							message.gname = oldMsg.gname;
						if (message.members == 0)
							message.members = oldMsg.members;
						if (message.gtype == 0)
							message.gtype = oldMsg.gtype;
						rc = updateChatMessageRecent(db, message, uid);
						COM.LOGI(TAG, "insertChatMessageSend update rc:" + rc
								+ " from_uid:" + message.from_uid + " to_uid:"
								+ message.to_uid + " content:"
								+ message.message);
					} else {
						// The stored preview text and status stay unchanged; the counter, time and
						// sender details follow the incoming message.
						oldMsg.new_msg_count++;
						oldMsg.gname = message.gname;
						oldMsg.gface = message.gface;
						oldMsg.from_face = message.from_face;
						oldMsg.isfriend = message.isfriend;

						oldMsg.time = message.time;
						rc = updateChatMessageRecent(db, oldMsg, uid);
						COM.LOGI(TAG, "insertChatMessageSend DRAFT update rc:"
								+ rc + " from_uid:" + oldMsg.from_uid
								+ " to_uid:" + oldMsg.to_uid + " content:"
								+ oldMsg.message);
					}
				}

				COM.LOGE(TAG,
						"insertChatMessageRecent ok used:"
								+ (System.currentTimeMillis() - startTime));
				if (message.gid != 0 && message.gtype == ChatMessage.GTYPE_TEMP_GROUP) {
					UserSetting userSetting = getUserSetting(db, uid);
					if (userSetting == null) {
						userSetting = new UserSetting();
					}
				}
				COM.LOGE(TAG,
						"insertChatMessageRecent ok2 used:"
								+ (System.currentTimeMillis() - startTime));
			} else {
				// Covers the duplicate (0) and failed insert (-1) results alike, and reports both
				// as 0.
				COM.LOGE(TAG, "insertChatMessageRecent ERR " + " rc :" + rc);
				rc = 0;
			}
			return rc;
		}
	}
	
	/**
	 * Opens the writable connection and inserts into chat_msg. It refreshes older rows' name and
	 * face first, and the private insert refreshes them again.
	 */
	public long insertChatMessage(ChatMessage message, int uid) {
		SQLiteDatabase db = getWritableDatabase();
		updateChatMessageOldNameFace(db, message, uid);
		return insertChatMessage(db, TABLE_CHAT_MSG, message, uid);
	}
	
	/**
	 * Same as the previous overload but on the caller's connection.
	 */
	public long insertChatMessage(SQLiteDatabase db, ChatMessage message, int uid) {
		updateChatMessageOldNameFace(db, message, uid);
		return insertChatMessage(db, TABLE_CHAT_MSG, message, uid);
	}
	
	/**
	 * Returns the newest recent entry of a group or personal conversation for the current account,
	 * or null when there is none.
	 */
	public ChatMessage getChatMessageRecentLast(int from_uid, int toUid, int gid) {
		int uid = getUid();
		String sql = null;
		if (gid != 0) {
			sql = "select * from " + TABLE_CHAT_RECENT_MSG + " where "
					+ owner + " = " + uid+" and "+this.gid+" = "+gid+" order by "+time+" desc limit 1";
		} else {
			sql = "select * from " + TABLE_CHAT_RECENT_MSG + " where "
					+ owner + " = " + uid+" and  "+this.gid
					+ " = 0 and ((from_uid = '" + from_uid + "' and to_uid = '"
					+ toUid + "') or (from_uid = '" + toUid + "' and to_uid = '"
					+ from_uid + "'))" + " order by "+time+" desc limit 1";
		}
		return (ChatMessage) getBaseData(new ChatMessage(), sql);
	}
	
	/**
	 * Conversation lookup without an order clause: with duplicate entries, only the first row
	 * SQLite returns is mapped.
	 */
	public ChatMessage getChatMessageRecent(SQLiteDatabase db, int from_uid,
			int toUid, int gid, int uid) {
		String sql = null;
		if (gid != 0) {
			sql = "select * from " + TABLE_CHAT_RECENT_MSG + " where "
					+ owner + " = " + uid+" and "+this.gid+" = "+gid;
		} else {
			sql = "select * from " + TABLE_CHAT_RECENT_MSG + " where "
					+ owner + " = " + uid+" and  "+this.gid
					+ " = 0 and ((from_uid = '" + from_uid + "' and to_uid = '"
					+ toUid + "') or (from_uid = '" + toUid + "' and to_uid = '"
					+ from_uid + "'))";
		}
		return (ChatMessage) getBaseData(db, new ChatMessage(), sql);
	}
	
	/**
	 * Only the name column is selected, so the returned object carries no other stored fields. It
	 * is null when the mid is unknown.
	 */
	public ChatMessage getChatMessage(String mid) {
		String sql = "select " + name + " from " + TABLE_CHAT_MSG
				+ " where " + this.mid + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(mid));
		return (ChatMessage) getBaseData(new ChatMessage(), sql);
	}
	
	/**
	 * _id is declared INTEGER PRIMARY KEY, so SQLite's rowid is the same value as _id.
	 */
	public ChatMessage getChatMessageByRowId(long idValue) {
		String sql = "select * from " + TABLE_CHAT_MSG
				+ " where rowid = " + idValue;
		return (ChatMessage) getBaseData(new ChatMessage(), sql);
	}
	
	/**
	 * A null or empty mid reports false, so messages without a mid are never treated as duplicates
	 * by the insert paths.
	 */
	public boolean isChatMessageExists(SQLiteDatabase db, String tableName,
			String mid, int uid) {
		if (mid == null || mid.equals("")) {
			return false;
		}
		String sql = "select COUNT(*) from " + tableName + " where " + owner
				+ " = " + uid + " and " + SQLiteHelper.mid + " = "
				+ DatabaseUtils.sqlEscapeString(mid);
		int rc = getInt(db, sql);
		if (rc > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same check on a readable connection opened by getInt.
	 */
	public boolean isChatMessageExists(String tableName,
			String mid, int uid) {
		if (mid == null || mid.equals("")) {
			return false;
		}
		String sql = "select COUNT(*) from " + tableName + " where " + owner
				+ " = " + uid + " and " + SQLiteHelper.mid + " = "
				+ DatabaseUtils.sqlEscapeString(mid);
		int rc = getInt(sql);
		if (rc > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the newest history row of the conversation. updateChatMessageRecentAfterDeleteMsg
	 * uses it to rebuild the recent entry.
	 */
	public ChatMessage getChatMessageLast(SQLiteDatabase db, int from_uid,
			int toUid, int gid, int uid) {
		String sql = null;
		if (gid != 0) {
			sql = "select * from " + TABLE_CHAT_MSG + " where "
					+ owner + " = " + uid+" and "+this.gid+" = '"+gid+"' order by "+time+" desc limit 1";
		} else {
			sql = "select * from " + TABLE_CHAT_MSG + " where "
					+ owner + " = '" + uid+"' and " + this.gid + " = '"
					+ 0 + "' and ((from_uid = '" + from_uid
					+ "' and to_uid = '" + toUid + "') or (from_uid = '" + toUid
					+ "' and to_uid = '" + from_uid + "')) order by "+time+" desc limit 1";
		}
		return (ChatMessage) getBaseData(db, new ChatMessage(), sql);
	}
	
	/**
	 * Sets isread on one of the account's history rows and broadcasts a message update. It returns
	 * nothing, so callers cannot tell whether a row matched.
	 */
	public synchronized void setChatMessageAudioReadStatus(long rowid, int isRead, int uid) {
		int rc = 0, lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				SQLiteDatabase db = getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put(SQLiteHelper.isread, isRead);
				String whereSql = owner + " = '" + uid
						+ "' and " + "rowid =" + rowid;
				rc = db.update(TABLE_CHAT_MSG, values, whereSql, null);
				COM.LOGI(TAG, "setChatMessageSendStatus  rowid:" + rowid
						+ " count:" + rc + " isRead:" + isRead);
				Intent intent = new Intent(
						"M6PARK_BROADCAST_CHAT_MSG_UPDATE_OK");
				MyApp.getContext().sendBroadcast(intent);
				closeDB(db);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}
	}
	
	/**
	 * Sets send_status on one of the owner's history rows and broadcasts a message update.
	 */
	public synchronized void setChatMessageSendStatus(SQLiteDatabase db, long rowid, int sendStatus, int uid) {
		int rc = 0, lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				ContentValues values = new ContentValues();
				values.put(send_status, sendStatus);
				String whereSql = owner + " = '" + uid
						+ "' and " + "rowid =" + rowid;
				rc = db.update(TABLE_CHAT_MSG, values, whereSql, null);
				COM.LOGI(TAG, "setChatMessageSendStatus  rowid:" + rowid
						+ " count:" + rc + " sendStatus:" + sendStatus);
				Intent intent = new Intent(
						"M6PARK_BROADCAST_CHAT_MSG_UPDATE_OK");
				MyApp.getContext().sendBroadcast(intent);
				closeDB(db);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}
	}
	
	/**
	 * Uses the cached mMyUid as owner, so it matches nothing until getInstance has set it.
	 */
	public synchronized void setChatMessageSendStatus(long rowid, int sendStatus) {
		int rc = 0, lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				SQLiteDatabase db = getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put(send_status, sendStatus);
				String whereSql = owner + " = '" + mMyUid
						+ "' and " + "rowid =" + rowid;
				rc = db.update(TABLE_CHAT_MSG, values, whereSql, null);
				COM.LOGI(TAG, "setChatMessageSendStatus  rowid:" + rowid
						+ " count:" + rc + " sendStatus:" + sendStatus);
				Intent intent = new Intent(
						"M6PARK_BROADCAST_CHAT_MSG_UPDATE_OK");
				MyApp.getContext().sendBroadcast(intent);
				closeDB(db);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}
	}
	
	/**
	 * Inserts into either chat table with owner uid. A mid already stored is skipped only for
	 * messages from other senders; the owner's own messages are inserted again.
	 */
	private long insertChatMessage(SQLiteDatabase db, String tableName,
			ChatMessage msg, int uid) {
		// Example: uid 7 receiving a message with mid X from uid 9 twice gives 0 the second time,
		// but a message from uid 7 with mid X is stored twice.
		if (msg.from_uid != uid
				&& isChatMessageExists(db, tableName, msg.mid, uid)) {
			return 0;
		}

		// Refreshes older rows for the sender before the new row makes itself the newest.
		updateChatMessageOldNameFace(db, msg, uid);
		return insertBaseData(db, tableName, msg, uid);
	}
	
	/**
	 * Checks for an existing mid whatever the sender, and does not refresh names. It returns 0 for
	 * a duplicate.
	 */
	private long insertChatMessage(String tableName, ChatMessage msg, int uid)
	{
		if (!isChatMessageExists(tableName, msg.mid, uid)) {
			return insertBaseData( tableName, msg, uid);
		}
		return 0;
	}

	/**
	 * Gives the position of picture row id within the personal conversation by counting earlier
	 * picture rows. Example: picture ids 5, 9 and 14 with id 14 give 2.
	 */
	public int getChatMessagePicIndex(SQLiteDatabase db, int id, int toUid, int uid) {
		if (db == null) {
			return 0;
		}
		// The position is counted by _id, and getChatMessagePicCursor returns rows without an
		// order clause.
		String sql = "select COUNT(*) from " + TABLE_CHAT_MSG + " where "
				+ owner + " = '" + uid + "'"
				+ " and  " + gid + " = 0 " + " and  "+CHAT_PIC_WHERE
				+ " and ((from_uid = '" + uid + "' and to_uid = '" + toUid
				+ "') or (from_uid = '" + toUid + "' and to_uid = '" + uid + "'))"
				+ " and "+SQLiteHelper.id+"<" + id;
		return getInt(db, sql);
	}
	
	/**
	 * Returns the conversation's picture rows (message and type only), or null when locked. The
	 * caller must close the cursor, for example with removeCursor.
	 */
	public synchronized Cursor getChatMessagePicCursor(SQLiteDatabase db,
			int toUid, int uid) {
		if (db == null) {
			return null;
		}
		Cursor cursor = null;
		try {
			String sql = "select "+message+","+type+" from " + TABLE_CHAT_MSG + " where "
					+ owner + " = '" + uid + "'"
					+ " and  " + gid + " = 0 " + " and "+CHAT_PIC_WHERE
					+ " and ((from_uid = '" + uid + "' and to_uid = '" + toUid
					+"') or (from_uid = '" + toUid + "' and to_uid = '" + uid + "')" 
					+")";
			cursor = db.rawQuery(sql, null);
		} catch (SQLiteDatabaseLockedException e) {
		}
		return cursor;
	}
	
	/**
	 * Incoming type-2 rows from toUid with _id above id, for the current account. The caller
	 * closes the cursor.
	 */
	public synchronized Cursor getChatMessageNewAudioCursor(int toUid, int id) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String sql = "select * from " + TABLE_CHAT_MSG + " where "
					+ owner + " = '" + mMyUid + "'"
					+ " and "+SQLiteHelper.id+">"+id + " and  "+type+" == 2 and  "
					+ SQLiteHelper.gid + " = 0 and (from_uid = '" + toUid
					+ "' and to_uid = '" + mMyUid + "')";
			cursor = db.rawQuery(sql, null);
		} catch (SQLiteDatabaseLockedException e) {
		}
		return cursor;
	}
	
	/**
	 * Group version: type-2 rows after id that other members sent, excluding rows from mMyUid.
	 */
	public synchronized Cursor getChatMessageNewAudioCursorGid(int gid, int id) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String sql = "select * from " + TABLE_CHAT_MSG + " where "
					+ owner + " = '" + mMyUid + "'"
					+ " and "+SQLiteHelper.id+">"+id + " and  "+type+" == 2 and "
					+ SQLiteHelper.gid + " = '" + gid + "'" + "  and "
					+ from_uid +" != "+mMyUid;
			cursor = db.rawQuery(sql, null);
		} catch (SQLiteDatabaseLockedException e) {
		}
		return cursor;
	}
	
	/**
	 * Returns the full personal history with toUid. A null db falls back to a readable connection,
	 * and the caller closes the cursor.
	 */
	public synchronized Cursor getChatMessageCursor(SQLiteDatabase db, int toUid) {
		try {
			if (db == null) {
				// Reassigning the parameter only changes the local reference; the caller's
				// variable is untouched.
				db = getReadableDatabase();
			}
			int uid = getUid();
			String sql = "select * from " + TABLE_CHAT_MSG + " where "
					+ owner + " = '" + uid + "'"
					+ " and  " + gid + " = 0"
					+ " and ((from_uid = '" + uid + "' and to_uid = '" + toUid
					+ "') or (from_uid = '" + toUid + "' and to_uid = '" + uid + "')" 
					+")";
			Cursor cursor = db.rawQuery(sql, null);
			return cursor;
		} catch (SQLiteDatabaseLockedException e) {
			return null;
		}
	}

	/**
	 * Group version of getChatMessagePicIndex, counting earlier picture rows of one gid.
	 */
	public int getChatMessagePicIndexGid(SQLiteDatabase db, int id, int gid, int uid) {
		if (db == null) {
			return 0;
		}
		String sql = "select COUNT(*) from " + TABLE_CHAT_MSG + " where "
				+ owner + " = '" + uid + "'"
				+ " and " + SQLiteHelper.gid + " = '" + gid + "'" + "and " +CHAT_PIC_WHERE
				+ " and "+SQLiteHelper.id+"<" + id;
		return getInt(db, sql);
	}
	
	/**
	 * Group picture rows, message and type only. The caller closes the cursor.
	 */
	public synchronized Cursor getChatMessagePicCursorGid(SQLiteDatabase db, int gid, int uid) {
		if (db == null) {
			return null;
		}
		Cursor cursor = null;
		try {
			String sql = "select "+message+","+type+" from " + TABLE_CHAT_MSG + " where "
					+ owner + " = '" + uid + "'"
					+ " and " + SQLiteHelper.gid + " = '" + gid + "'" + "and " +CHAT_PIC_WHERE;
			cursor = db.rawQuery(sql, null);
		} catch (SQLiteDatabaseLockedException e) {
		}
		return cursor;
	}
	
	/**
	 * All history rows of one group for the current account, or null when locked.
	 */
	public synchronized Cursor getChatMessageCursorGid(int gid) {
		try {
			SQLiteDatabase db = getReadableDatabase();
			int uid = getUid();
			String sql = "select * from " + TABLE_CHAT_MSG + " where "
					+ owner + " = '" + uid + "'"
					+ " and " + SQLiteHelper.gid + " = '" + gid + "'";
			Cursor cursor = db.rawQuery(sql, null);
			return cursor;
		} catch (SQLiteDatabaseLockedException e) {
			return null;
		}
	}
	
	/**
	 * Unfiltered cursor over chat_msg across all owners.
	 */
	public synchronized Cursor getChatMessageCursor() {
		try {
			SQLiteDatabase db = getReadableDatabase();
			String sql = "select * from " + TABLE_CHAT_MSG + "";
			Cursor cursor = db.rawQuery(sql, null);
			return cursor;
		} catch (SQLiteDatabaseLockedException e) {
			return null;
		}
	}
	
	/**
	 * Maps every row of the caller's query to ChatMessage objects appended to list. A lock retries
	 * the whole query, and an IllegalStateException returns the partial list.
	 */
	public synchronized ArrayList<ChatMessage> getChatMessageList(SQLiteDatabase db, ArrayList<ChatMessage> list,
			String sql) {
		if (list == null) {
			list = new ArrayList<ChatMessage>();
		}
		
		int lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						ChatMessage msg = new ChatMessage();
						msg.CursorToData(cursor);
						list.add(msg);
					}
					cursor.close();
				} else {
					if (cursor != null) {
						cursor.close();
					}
				}
				closeDB(db);
				return list;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			} catch (IllegalStateException e) {
				return list;
			}
		}
		
		COM.LOGI(TAG, "getChatMessageNewList list.size::"
				+ list.size());
		return list;
	}
	
	/**
	 * Newest recent entry of the account whose send_status is not -1.
	 */
	public ChatMessage getChatMessageRecentLast(int uid) {
		String sql = "select * from " + TABLE_CHAT_RECENT_MSG + " where "
				+ owner + " = '" + uid+"' and "+send_status+" != -1" + " order by "+time+" desc limit 1";
		return (ChatMessage) getBaseData(new ChatMessage(), sql);
	}
	
	/**
	 * Recent entries of friends and groups, newest first. Non-friend personal chats are listed
	 * separately by getChatMessageRecentListNotFriend.
	 */
	public ArrayList<ChatMessage> getChatMessageRecentList(SQLiteDatabase db, int uid) {
		String sql = "select * from " + TABLE_CHAT_RECENT_MSG + " where "
				+ owner + " = '" + uid
				+ "' and ("+isfriend+" = 1 or "+gid+" != 0)" + " order by "+time+" desc";
		return getChatMessageList(db, null, sql);
	}
	
	/**
	 * Zeroes the unread counters of all non-friend personal entries for the current account. It
	 * returns the count changed, or 0 when locked.
	 */
	public synchronized long clearChatMessageRecentCountNotFriendAll() {
		long rc = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(SQLiteHelper.new_msg_count, 0);
			String whereSql = owner + " = " + getUid(db) + " and "
					+ isfriend + " = 0 and "+gid+" = 0";
			int count = db
					.update(TABLE_CHAT_RECENT_MSG, cv, whereSql, null);
			COM.LOGI(TAG, "updateChatMessageRecentCountNotFriendAll count:"
					+ count);
			closeDB(db);
			return count;
		} catch (SQLiteDatabaseLockedException e) {
		}
		return rc;
	}
	
	/**
	 * Wraps getChatMessageRecentList with the owner read through db and returns an empty list
	 * instead of null.
	 */
	public ArrayList<ChatMessage> getChatMessageRecentListAll(SQLiteDatabase db)
	{
		int uid = getUid(db);
		ArrayList<ChatMessage> list = getChatMessageRecentList(db, uid);
		if(list == null)
			list = new ArrayList<ChatMessage>();
		return list;
	}
	
	/**
	 * Total unread count across the account's recent entries. The value comes from getInt, which
	 * returns -1 if every retry is locked.
	 */
	public int getChatMessageRecentNewMsgCount() {
		int uid = getUid();
		String sql = "select SUM(" + new_msg_count + ") from "
				+ TABLE_CHAT_RECENT_MSG + " where " + owner + " = '"
				+ uid + "'";
		return getInt(sql);
	}
	
	/**
	 * Non-friend personal entries, newest first, for the current account from getUid.
	 */
	public ArrayList<ChatMessage> getChatMessageRecentListNotFriend(
			SQLiteDatabase db) {
		int uid = getUid();
		String sql = "select * from " + TABLE_CHAT_RECENT_MSG + " where "
				+ owner + " = '" + uid
				+ "' and "+isfriend+" = 0 and "+gid+" = 0" + " order by "+time+" desc";
		return getChatMessageList(db, null, sql);
	}
	
	/**
	 * Counts unread history rows from one sender. The id is escaped as text to match the TEXT
	 * from_uid column.
	 */
	public int getChatMessageNewCount(String from_uid) {
		int uid = getUid();
		String sql = "select COUNT(*) from " + TABLE_CHAT_MSG + " where "
				+ owner + " = '" + uid + "'"
				+" and "+SQLiteHelper.isread+ " = 0 and  " + SQLiteHelper.from_uid +" ="+ DatabaseUtils.sqlEscapeString(String.valueOf(from_uid));
		return getInt(sql);
	}
	
	/**
	 * Counts unread history rows of one group, with gid compared as quoted text.
	 */
	public int getChatMessageGroupNewCount(String gid) {
		int uid = getUid();
		String sql = "select COUNT(*) from " + TABLE_CHAT_MSG + " where "
				+ owner + " = '" + uid + "'"
				+" and "+SQLiteHelper.isread+ " = 0 and  " + SQLiteHelper.gid +" ="+ DatabaseUtils.sqlEscapeString(String.valueOf(gid));
		return getInt(sql);
	}
	
	/**
	 * Returns the first column of the first row. A null db, no row or a NULL value gives "".
	 */
	public synchronized String getString(SQLiteDatabase db, String sql) {
		if (db == null) {
			return "";
		}
		String count = "";
		int lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					count = cursor.getString(0);
					cursor.close();
				} else {
					if (cursor != null) {
						cursor.close();
					}
				}
				closeDB(db);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}

		// cursor.getString returns null for a NULL column, so the empty-string default is restored
		// here.
		if (count == null) {
			count = "";
		}
		return count;
	}
	
	/**
	 * Makes a single attempt, unlike the db overload: a lock returns "" at once instead of
	 * retrying.
	 */
	public synchronized String getString(String sql) {
		String count = "";
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				count = cursor.getString(0);
				cursor.close();
			} else {
				if (cursor != null) {
					cursor.close();
				}
			}
			closeDB(db);
			if (count == null) {
				count = "";
			}
		} catch (SQLiteDatabaseLockedException e) {
			count = "";
		}
		return count;
	}
	
	// Returns -1 when the query yields no row.
	public synchronized int getInt(SQLiteDatabase db, String sql) {
		int count = -1;
		// A null db gives 0 rather than -1, so callers that test for -1 treat it as a found zero.
		if(db == null) {
			return 0;
		}
		int lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
					cursor.close();
				} else {
					if (cursor != null) {
						cursor.close();
					}
				}
				closeDB(db);
				// The loop ends after the first attempt that is not locked, whether or not it
				// found a row.
				break;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}
		// After 100 locked attempts count is still -1, the same as "no row".
		return count;
	}
	
	/**
	 * Opens a readable connection on each attempt, then reads the first column like the db
	 * overload.
	 */
	public synchronized int getInt(String sql) {
		int count = -1;
		int lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
					cursor.close();
				} else {
					if (cursor != null) {
						cursor.close();
					}
				}
				closeDB(db);
				break;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}
		return count;
	}
	
	/**
	 * Null-safe close for cursors returned by the cursor methods above.
	 */
	public void removeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}
	
	/**
	 * Reports whether notifications for a group or a personal chat are muted for the current
	 * account. A stored isquiet above 0 means muted.
	 */
	public boolean isQueit(int uid, int gidValue, int gtypeValue) {
		int rc = 0;
		int uidValue = getUid();
		String sql = null;
		// A group is looked up by gid alone; a personal chat by uid with gid 0.
		if (gidValue != 0) {
			sql = "select " + isquiet + " from " + TABLE_CHAT_QUIET_LIST
					+ " where " + owner + " = '" + uidValue + "' and "
					+ SQLiteHelper.gid + " ='" + gidValue + "'";
		} else {
			sql = "select " + isquiet + " from " + TABLE_CHAT_QUIET_LIST
					+ " where " + owner + " = '" + uidValue + "' and "
					+ SQLiteHelper.uid + " ='" + uid + "' and "+SQLiteHelper.gid+" = 0";
		}
		rc = getInt(sql);
		// A missing personal entry gives -1 and therefore false, so personal chats are unmuted by
		// default.
		boolean isQuiet = rc > 0;
		// Groups without an entry follow the global group chat setting.
		if (rc == -1 && gidValue != 0) {
			isQuiet = Settings.getInstance().getInt(Settings.KEY_GROUP_CHAT_ENABLE) != Settings.GROUP_CHAT_ENABLE;
		}
		return isQuiet;
	}
	
	/**
	 * Sets isquiet to type on existing rows only: group rows with the given gtype, or personal
	 * rows with gid 0. Conversations without a row are not affected.
	 */
	public synchronized long setAllQueit(SQLiteDatabase db, int type, boolean isGroup, int gtypeValue) {
		COM.LOGI(TAG, "setAllQueit uid:" + " isquiet:" + type);
		long rc = 0;
		try {
			ContentValues cv;
			cv = new ContentValues();
			cv.put(SQLiteHelper.isquiet, type);
			String updateWhere = owner + " = " + getUid(db);
			if(isGroup) {
				updateWhere += " and " + gtype + " = " + gtypeValue;
			} else {
				updateWhere += " and "+gid+" = 0";
			}
			rc= db.update(TABLE_CHAT_QUIET_LIST, cv, updateWhere, null);
			COM.LOGI(TAG, "setQueit update ok rc:" + rc);
			closeDB(db);
		} catch (SQLiteDatabaseLockedException e) {
		}
		return rc;
	}
	
	/**
	 * Maps the boolean to the 1/0 stored in isquiet.
	 */
	public long setQueit(int uid, int gid, boolean isQueit) {
		return isQueit ? setQueit(uid, gid, 1) : setQueit(uid, gid, 0);
	}
	
	/**
	 * Upserts one mute row for the current account and returns the updated-row count or the new
	 * row id.
	 */
	private synchronized long setQueit(int uid, int gidValue, int isQueit) {
		COM.LOGI(TAG, "setQueit uid:" + uid + " gid:" + gidValue + " isquiet:"
				+ isQueit);
		long rc = 0;
		try {
			SQLiteDatabase db = getWritableDatabase();
			int myUid = getUid(db);
			String sql = null;
			if (gidValue != 0) {
				sql = "select _id from " + TABLE_CHAT_QUIET_LIST
						+ " where " + owner + " = '" + myUid + "' and " + SQLiteHelper.gid
						+ " ='" + gidValue + "'";
			} else {
				sql = "select _id from " + TABLE_CHAT_QUIET_LIST
						+ " where " + owner + " = '" + myUid + "' and "
						+ SQLiteHelper.uid + " = '" + uid + "'";
			}
			// getInt returns -1 when no row exists, which routes the code to the insert branch.
			int value = getInt(db, sql);
			// Ids start at 1, so any value of 0 or more here means an existing row.
			if (value >= 0) {
				ContentValues cv;
				cv = new ContentValues();
				cv.put(SQLiteHelper.isquiet, isQueit);
				String updateWhere = owner + " = " + myUid + " and _id = "
						+ value;
				rc= db.update(TABLE_CHAT_QUIET_LIST, cv, updateWhere, null);
				COM.LOGI(TAG, "setQueit update ok ");
			} else {
				ContentValues values = new ContentValues();
				values.put(SQLiteHelper.gid, gidValue);
				values.put(SQLiteHelper.uid, uid);
				values.put(SQLiteHelper.isquiet, isQueit);
				values.put(SQLiteHelper.owner, myUid);
				rc= db.insert(TABLE_CHAT_QUIET_LIST, null, values);
				COM.LOGI(TAG, "setQueit insert ok ");
			}
			closeDB(db);
		} catch (SQLiteDatabaseLockedException e) {
		}
		return rc;
	}

	/**
	 * Upserts the per-account setting row: inserts with owner uid, or copies the stored id and
	 * rewrites that row.
	 */
	public long insertUserSetting(SQLiteDatabase db, UserSetting set, int uid) {
		UserSetting existUserSetting = getUserSetting(db, uid);
		if (existUserSetting == null) {
			return insertBaseData(db, TABLE_USER_SETTING, set, uid); 
		} else {
			set.id = existUserSetting.id;
			return updateUserSetting(db, set, uid);
		}
	}
	
	/**
	 * Collect list wrappers over the private helpers, which take the table name.
	 */
	public long insertCollectItem(CollectItem collect) {
		return insertCollectItem(TABLE_COLLECT_LIST, collect);
	}
	
	public long deleteCollectItem(int id) {
		return deleteCollectItem(TABLE_COLLECT_LIST, id);
	}
	
	public long deleteCollectItem(int type, String ntid) {
		return deleteCollectItem(TABLE_COLLECT_LIST, type, ntid);
	}
	
	public int updateCollectItem(SQLiteDatabase db, CollectItem collect) {
		return updateCollectItem(db, TABLE_COLLECT_LIST, collect);
	}
	
	public CollectItem getCollectItem(SQLiteDatabase db, int type,
			String ntid) {
		return getCollectItem(db, TABLE_COLLECT_LIST, type, ntid);
	}
	
	public boolean isCollectItem(int type, String ntid) {
		return isCollectItem(TABLE_COLLECT_LIST, type, ntid);
	}
	
	public synchronized ArrayList<CollectItem> getCollectItemList(
			SQLiteDatabase db, ArrayList<CollectItem> list) {
		return getCollectItemList(db, TABLE_COLLECT_LIST, list);
	}
	
	// history list
	public long insertHistoryItem(CollectItem collect) {
		// Re-adding an item that is already in history updates its row in place and keeps its _id,
		// so it does not move in the id-ordered list.
		return insertCollectItem(TABLE_HISTORY_LIST, collect);
	}
	
	public long deleteHistoryItem(int id) {
		return deleteCollectItem(TABLE_HISTORY_LIST, id);
	}
	
	public long deleteHistoryItem(int type, String ntid) {
		return deleteCollectItem(TABLE_HISTORY_LIST, type, ntid);
	}
	
	public int updateHistoryItem(SQLiteDatabase db, CollectItem collect) {
		return updateCollectItem(db, TABLE_HISTORY_LIST, collect);
	}
	
	public CollectItem getHistoryItem(SQLiteDatabase db, int type,
			String ntid) {
		return getCollectItem(db, TABLE_HISTORY_LIST, type, ntid);
	}
	
	public boolean isHistoryItem(int type, String ntid) {
		return isCollectItem(TABLE_HISTORY_LIST, type, ntid);
	}
	
	public synchronized ArrayList<CollectItem> getHistoryList(
			SQLiteDatabase db, ArrayList<CollectItem> list) {
		return getCollectItemList(db, TABLE_HISTORY_LIST, list);
	}

	/**
	 * Upserts by content key: nid for news items, tid for everything else. It returns the row id
	 * on insert, the update count on update, and 0 for null.
	 */
	private long insertCollectItem(String tableName, CollectItem collect) {
		if (collect != null) {
			long rowid = 0L;
			
			SQLiteDatabase db = getWritableDatabase();
			String ntid;
			// The key comes from the nested news or thread object, which must be present for the
			// item's type.
			if(collect.type == CollectItem.TYPE_NEWS) 
				ntid = collect.getNewsItem().nid;
			else
				ntid = collect.getThreadItem().tid;
			CollectItem existItem = getCollectItem(db, tableName, collect.type, ntid);
			if (existItem == null) {
				rowid = insertBaseDataNoOwner(db, tableName, collect);
			} else {
				collect.id = existItem.id;
				rowid = updateCollectItem(db, tableName, collect);
			}
			return rowid;
		} else {
			return 0L;
		}
	}
	
	private long deleteCollectItem(String tableName, int id) {
		return deleteItem(tableName, id);
	}
	
	/**
	 * Deletes by type and key, so a news item and a thread that share an id string are told apart.
	 */
	private long deleteCollectItem(String tableName, int type, String ntid) {
		String sql = SQLiteHelper.type + "=" + type;
		if(type == CollectItem.TYPE_NEWS) {
			sql += " and "+SQLiteHelper.nid+" = "+DatabaseUtils.sqlEscapeString(String.valueOf(ntid));
		} else {
			sql += " and "+SQLiteHelper.tid+" = "+DatabaseUtils.sqlEscapeString(String.valueOf(ntid));
		}
		return deleteItem(tableName, sql);
	}
	
	/**
	 * Needs the stored id, which insertCollectItem copies from the existing row.
	 */
	private int updateCollectItem(SQLiteDatabase db, String tableName, CollectItem collect) {
		if (collect != null && collect.id != 0) {
			return updateBaseDataNoOwner(db, tableName, collect);
		}
		return 0;
	}
	
	/**
	 * Matches on nid or tid only; the type is used just to choose the column.
	 */
	private CollectItem getCollectItem(SQLiteDatabase db, String tableName, int typeValue,
			String ntid) {
		String sql;
		if(typeValue == CollectItem.TYPE_NEWS) {
			sql = "select * from " + tableName
				+ " where " + SQLiteHelper.nid + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(ntid));
		} else {
			sql = "select * from " + tableName
				+ " where " + SQLiteHelper.tid + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(ntid));
		}
		return (CollectItem) getBaseData(db, new CollectItem(), sql);
	}
	
	/**
	 * COUNT(*) always returns one row, so the -1 no-row value does not occur unless every retry is
	 * locked.
	 */
	private boolean isCollectItem(String tableName, int type,
			String ntid) {
		String sql;
		if(type == CollectItem.TYPE_NEWS) {
			sql = "select COUNT(*) from " + tableName
					+ " where " + SQLiteHelper.nid + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(ntid));
		} else {
			sql = "select COUNT(*) from " + tableName
					+ " where " + SQLiteHelper.tid + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(ntid));
		}
		int rc = getInt(sql);
		if (rc > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Appends the table's rows to list, newest insertion first.
	 */
	private synchronized ArrayList<CollectItem> getCollectItemList(SQLiteDatabase db, String tableName, ArrayList<CollectItem> list) {
		if (list == null) {
			list = new ArrayList<CollectItem>();
		}
		
		// Ordering by _id gives insertion order, because updates keep a row's id.
		String sql = "select * from " + tableName + " order by "+id+" desc";
		int lockCount = 0;
		while (lockCount++ < MAX_LOCK_COUNT) {
			try {
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						CollectItem msg = new CollectItem();
						msg.CursorToData(cursor);
						list.add(msg);
					}
					cursor.close();
				} else {
					if (cursor != null) {
						cursor.close();
					}
				}
				closeDB(db);
				return list;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			} catch (IllegalStateException e) {
				return list;
			}
		}
		
		COM.LOGI(TAG, "getCollectItemList list.size::" + list.size());
		return list;
	}
	
	/**
	 * Only logs the version pair. Existing tables are kept as they are, with no columns added or
	 * dropped.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		COM.LOGE("onUpgrade", "oldVersion: "+oldVersion+" newVersion: "+newVersion );
	}
	
	/**
	 * Retries without limit while opening hits a lock, sleeping 90 ms each time, so a caller
	 * blocks until the lock clears. Other exceptions pass through.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		while (true) {
			try {
				SQLiteDatabase db = super.getWritableDatabase();
				return db;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}
	}

	/**
	 * Same unbounded wait as getWritableDatabase, for read connections.
	 */
	@Override
	public SQLiteDatabase getReadableDatabase() {
		while (true) {
			try {
				SQLiteDatabase db = super.getReadableDatabase();
				return db;
			} catch (SQLiteDatabaseLockedException e) {
				try {
					Thread.sleep(MAX_LOCK_TIMEOUT_MS);
				} catch (InterruptedException e1) {
				}
			}
		}
	}
}
