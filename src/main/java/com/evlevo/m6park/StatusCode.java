/*
 * Turns mWS status codes into descriptions, loaded once from the statusCode string-array resource
 * and kept in a lazily created singleton. Two codes yield no description and instead send
 * broadcasts that return the app to its main screen and force a logout.
 */
package com.evlevo.m6park;

import android.content.Intent;
import android.util.SparseArray;

/**
 * mWS返回各类状态码对应解释
 * 
 * */
public class StatusCode {
	
    public static final String SUCCESS_GET_MESSAGE = "201";
    public static final String SUCCESS_SEND_MESSAGE = "200";
    public static final String RESULT_FAIL_GROUP_PASS_REJECT = "5399";
    public static final String RESULT_FAIL_NOT_GROUP_MEMBER_CHAT = "5217";
    public static final String RESULT_FAIL_NOT_GROUP_MEMBER = "5434";

	private static StatusCode mInstance = null;

	SparseArray<String> mStatusCodeArray;
	String mStatusCodeNotExists;

	private StatusCode() {
		// Parsed once, when the singleton is built; mStatusCodeNotExists is the fallback text for
		// codes missing from the table.
		mStatusCodeArray = parseStringArray(R.array.statusCode);
		mStatusCodeNotExists = MyApp.getContext().getResources().getString(R.string.status_code_not_exists);
	}

	public static StatusCode getInstance() {

		if (mInstance == null) {
			mInstance = new StatusCode();
		}

		return mInstance;
	}

    public String getStatusString(String statusCodeString) {
        int statusCodeInt = COM.getInt(statusCodeString);
        String desc="";
        // 5010 (logged in on another device) and 5001 (invalid AuthCode) both broadcast
        // back-to-main and a forced logout. They differ only in the extra put on the logout
        // intent, and both return an empty string.
        if(statusCodeInt ==5010) {
            COM.LOGE("StatusCode", "5010 在另外设备登录，清空AuthCode");
            Intent intent = new Intent("M6PARK_BROADCAST_BACKTOMAIN");
            MyApp.getContext().sendBroadcast(intent);
            Intent forceLogout = new Intent("M6PARK_BROADCAST_LOGOUT_FORCE");
            forceLogout.putExtra("INTENT_IS_WBSOCKET_LOGOUT",false);
            MyApp.getContext().sendBroadcast(forceLogout);
        }else if(statusCodeInt ==5001)// AuthCode失效
        {
            Intent intent = new Intent("M6PARK_BROADCAST_BACKTOMAIN");
            MyApp.getContext().sendBroadcast(intent);
            // 退出登陆，通知WBsocket
            Intent forceLogout = new Intent("M6PARK_BROADCAST_LOGOUT_FORCE");
            forceLogout.putExtra("INTENT_BOOLEAN", true);
            MyApp.getContext().sendBroadcast(forceLogout);
        }else{
            desc = mStatusCodeArray.get(statusCodeInt, mStatusCodeNotExists);
        }
        
        return desc;
    }

	/*****
	 * <p>功能描述：读取并解析res\values内的.xml文件，返回字符串数组</p>
	 * <p>字符串格式为 00000|错误描述</p>
	 * <p>00000为整形，将被解析为键值索引</p>
	 *
	 * @param resourceId
	 * @return 返回一个从对应关系的数组
	 */

	public SparseArray<String> parseStringArray(int resourceId) {
		String[] temp = MyApp.getContext().getResources().getStringArray(resourceId);
		SparseArray<String> result = new SparseArray<String>(temp.length);
		for (String t : temp) {
			// Limit 2 splits only at the first '|', so "5217|a|b" maps 5217 to "a|b". Every entry
			// needs a '|', or reading index 1 throws, and a repeated code keeps the last entry's
			// text.
			String[] splitResult = t.split("\\|", 2);
			result.put(COM.getInt(splitResult[0]), splitResult[1]);
		}

		return result;
	}
	
}
