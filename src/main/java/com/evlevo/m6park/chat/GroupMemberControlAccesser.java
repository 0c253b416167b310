/*
 * Sends a group member control request to a fixed endpoint through BaseAccesser. onFinish turns a
 * null result into the string "RESULT_FAIL", so observers always receive a String. The public
 * constants name response codes and member action types for callers; the class itself uses only
 * the URL.
 */
package com.evlevo.m6park.chat;

import com.evlevo.m6park.accesser.BaseAccesser;
import com.evlevo.m6park.types.ChatMessage;

public class GroupMemberControlAccesser extends BaseAccesser
{
	final String TAG = "GroupMemberControlAccesser";
	static final String URL = "http://api.chatservice.example/index.php?app=group&act=memctrl";
	public  ChatMessage mMsg;
	public static final String RESULT_OK_CODE ="2436";
	public static final String RESULT_BEYOND_LIMITS ="5438";
	public static final String RESULT_OK_CODE_REMOVE ="2439";
	public static final String RESULT_SETADMIN_SUCCESS ="2438";//设置群管成功
	public static final String RESULT_PASSGROUP_SUCCESS ="2430";//处理申请加群成功 
	public static final String RESULT_PASSGROUP_FAILED ="5420";//处理申请加群失败 
	public static final String TYPE_KICKOFF  = "1";
	public static final String TYPE_SETADMIN = "2";
	public static final String TYPE_CANCELADMIN = "3";
	public static final String TYPE_CHANGEOWNER = "4";//转让群
	public GroupMemberControlAccesser(boolean bGet)
	{
		super(URL);
	}

	@Override
	public void execute(Object... params) 
	{
		super.execute(params);
	}
	
	@Override
	public Object doInBackground(Object... params) 
	{
		return super.doInBackground(params);
	}
	
	
	@Override
	public void onFinish(Object result) 
	{
		// The cast assumes any non-null result from BaseAccesser is a String.
		String rc = "RESULT_FAIL";
		if(result != null)
		{
			rc = (String) result;
		}
		super.onFinish(rc);
	}
}
