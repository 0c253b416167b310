/*
 * Wraps one private SharedPreferences file, named by M6PARK, behind a lazily created singleton, so
 * callers read and write settings by key through typed get and put methods. The uid, auth code,
 * user name and face are not read from preferences; they are redirected to the SQLiteHelper
 * database. A key can therefore resolve to a different store depending on which method is called.
 * Each put commits at once through a single editor shared by all calls.
 */
package com.evlevo.m6park;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlevo.m6park.utils.SQLiteHelper;

/**
 * 所有存入、取出SP的统一接口
 */
public class Settings {

	public static String M6PARK = "M6PARK";// SP前缀，仅用于该Setting存储

	// 所有SP Key
	// 基础设置
    /** 应用打开次数 */
    public static final String KEY_APP_RUNNING = "KEY_APP_RUNNING";
	/** 主版块列表 */
	public static final String KEY_FORUMLIST_DATA = "KEY_FORUMLIST_DATA";
    /** 用户ID */
    public static final String KEY_UID = "KEY_UID";
    /**登录后的AuthCode*/
    public static final String KEY_AUTH_CODE = "KEY_AUTH_CODE";
    /** 用户登录名 */
    public static final String KEY_USERNAME = "KEY_USERNAME";
    /** 用户等级 */
    public static final String KEY_GRADE = "KEY_GRADE";
    /* mWs Session ID */
    public static final String KEY_MWSID = "KEY_MWSID";
    /** 头像链接 */
    public static final String KEY_FACE = "KEY_FACE";
    /** 个人背景头像链接 */
    public static final String KEY_BACKGROUND = "KEY_BACKGROUND";
    /** 是否允许个人排行榜的积分排名 */
    public static final String KEY_PR = "KEY_PR";
    /** 异常 */
    public static final String KEY_EXCEPTION = "KEY_EXCEPTION";
    /** 帖子字体大小*/
    public static final String KEY_FONT_SIZE = "KEY_FONT_SIZE";
    /** 个人信息中的性别*/
    public static final String KEY_SEX = "KEY_SEX";
    /** 个人信息中的生日*/
    public static final String KEY_BIRTHDAY = "KEY_BIRTHDAY";
    /** WebSocket 服务器URL*/
    public static final String KEY_WB_BASE_URL = "KEY_WB_BASE_URL";
    /** WebSocket 心跳包发送毫秒间隔*/
    public static final String KEY_WB_HEARTBEAT_MS = "KEY_WB_HEARTBEAT_MS";
    /** 参数 t*/
    public static final String KEY_TOKEN = "t";
    /** 是否打开话题讨论、群聊功能*/
	public static final String KEY_GROUP_CHAT_ENABLE = "KEY_GROUP_CHAT_ENABLE";

    // 缓存设置
    /** 首页新闻列表 */
    public static String KEY_HOME_NEWS_LIST = "KEY_HOME_NEWS_LIST";
    /** 热点点击 */
    public static String KEY_HOT_CLICK_LIST = "KEY_HOT_CLICK_LIST";
    /** 热点评论 */
    public static String KEY_HOT_COMMENT_LIST = "KEY_HOT_COMMENT_LIST";

    // 版块设置
    /** 全部版块列表 */
    public static String KEY_ALL_FORUM_LIST = "KEY_ALL_FORUM_LIST";
    /** 视听版块列表 */
    public static String KEY_VIDEO_FORUM_LIST = "KEY_VIDEO_FORUM_LIST";
    /** 推荐版块列表 */
    public static String KEY_SUGGEST_FORUM_LIST = "KEY_SUGGEST_FORUM_LIST";

    /**
     * Post font sizes returned by getFontSize; the middle one, 16, is used when no size has been
     * stored.
     */
    public static final int FONT_SIZE_SMALL = 13;
    public static final int FONT_SIZE_MIDDLE = 16;
    public static final int FONT_SIZE_BIG = 19;
    public static final int FONT_SIZE_DEFAULT = FONT_SIZE_MIDDLE;





    /** 话题讨论、群聊功能是否开启 */
    public static int GROUP_CHAT_ENABLE = 1;

    /**话题讨论、群聊功能暂时屏蔽*/
    public static int GROUP_CHAT_DISABLE = 2;

	SharedPreferences mPreference;
	/**
	 * One editor, created with the preferences and reused by every put; each put commits right
	 * away, so no edit is left pending between calls.
	 */
	SharedPreferences.Editor mEditor;
	static Settings mInstance;

	Context mContext;

	private Settings() {

		// MyApp's context must already be available, since the preferences file is opened here.
		mContext = MyApp.getContext();
		mPreference = mContext.getSharedPreferences(M6PARK, Context.MODE_PRIVATE);
		mEditor = mPreference.edit();

        // getInt returns 0 for a missing key, and the stored flag is either 1 or 2. So 0 means the
        // flag was never written, and it is seeded as enabled.
        int groupChatEnable = getInt(KEY_GROUP_CHAT_ENABLE);
        if(groupChatEnable==0)
            putInt(KEY_GROUP_CHAT_ENABLE, GROUP_CHAT_ENABLE);

	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards, without locking.
	 */
	public static Settings getInstance() {
		if (mInstance == null) {
			mInstance = new Settings();
		}

		return mInstance;
	}

    public int getInt(String name) {
        return getInt(name, 0);
    }


    public int getInt(String name, int defaultValue) {
        // The uid lives in the database, not in preferences, so this returns SQLiteHelper.mMyUid
        // and never uses defaultValue.
        if(KEY_UID.equals(name))
            return getUid();
        return mPreference.getInt(name, defaultValue);
    }

    public long getLong(String name) {
        return getLong(name, 0);
    }

    public long getLong(String name, long defaultValue) {
        return mPreference.getLong(name, defaultValue);
    }

    public void putInt(String name, int value) {
        // Mirrors getInt: a uid is handed to SQLiteHelper.setUid and never written to preferences.
        if(KEY_UID.equals(name))
            SQLiteHelper.getInstance(mContext).setUid(value);
        else {
            mEditor.putInt(name, value);
            // commit writes to disk synchronously on the calling thread before it returns.
            mEditor.commit();
        }
    }

    public void putLong(String name, long value) {
        mEditor.putLong(name, value);
        mEditor.commit();
    }

	public String getString(String name) {
		return getString(name, "");
	}
    
	public String getString(String name, String defaultValue) {
	    // These three keys are answered from the database and the default is ignored. putString
	    // has no matching redirect, so strings written under these keys go only to preferences,
	    // where getUserNameOldVersion and getFaceOldVersion read them.
	    if(KEY_AUTH_CODE.equals(name))
	        return getAuthCode();
        else if(KEY_USERNAME.equals(name))
            return SQLiteHelper.getInstance(MyApp.getContext()).getUserName();
        else if(KEY_FACE.equals(name))
            return SQLiteHelper.getInstance(MyApp.getContext()).getFace();
		return mPreference.getString(name, defaultValue);
	}
	
    public void putString(String name, String value) {
        mEditor.putString(name, value);
        mEditor.commit();
    }

    public void putBoolean(String name, boolean value) {
        mEditor.putBoolean(name, value);
        mEditor.commit();
    }

    public boolean getBoolean(String name) {
        return mPreference.getBoolean(name, false);
    }

    /**
     * Reads mMyUid from the database helper on each call instead of caching it, so the result
     * follows a later login or logout.
     */
    public static int getUid() {
        SQLiteHelper sqlite=SQLiteHelper.getInstance(MyApp.getContext());
        return sqlite.mMyUid;
    }

    /**
     * 旧版本存在SP中的用户名
     */
    public String getUserNameOldVersion() {
        // Reads the preferences entry directly, bypassing the database redirect that getString
        // applies to this key.
        return mPreference.getString(KEY_USERNAME, "");
    }

    /**
     * 旧版本存在SP中的头像链接
     */
    public String getFaceOldVersion(){
        return mPreference.getString(KEY_FACE, "");
    }

    /**
     * @return 数据库中保存的AuthCode
     */
    public static String getAuthCode() {
        return SQLiteHelper.getInstance(MyApp.getContext()).getAuthCode();
    }

    /**
     * 帖子字体大小 {使用FONT_SIZE_XXX取值}
     */
    public int getFontSize() {
        // Unlike getInt, this falls back to FONT_SIZE_DEFAULT rather than 0 when no size is
        // stored.
        return mPreference.getInt(KEY_FONT_SIZE, FONT_SIZE_DEFAULT);
    }

}
