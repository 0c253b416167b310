/*
 * Requests a group's member list from a fixed endpoint through BaseAccesser. onFinish replaces a
 * null result with "RESULT_FAIL", so observers always receive a String that callers compare with
 * the public codes.
 */
package com.evlevo.m6park.chat;

import com.evlevo.m6park.accesser.BaseAccesser;

public class GroupMemberListAccesser extends BaseAccesser
{
	final String TAG = "GroupMemberListAccesser";
	static final String URL = "http://member.chatservice.example/index.php?app=group&act=member";
	public static final String RESULT_OK_CODE ="2435";
	public static final String RESULT_FAIL_CODE_NOT_IN_GROUP ="5434";
	public GroupMemberListAccesser(boolean bGet)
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
		String rc = "RESULT_FAIL";
		if(result != null)
		{
			rc = (String) result;
		}
		super.onFinish(rc);
	}
}
