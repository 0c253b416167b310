/*
 * Holds one user's message counters, voice and vibrate switches, and account details, and maps
 * them to and from database rows. Account details live in a nested UserInfo. getContentValues
 * writes them under column keys, and CursorToData reads the same keys back, with id coming only
 * from the _id column. The two inform counters stay in memory only, since neither mapping method
 * touches them.
 */
package com.evlevo.m6park.types;

import android.content.ContentValues;
import android.database.Cursor;

public class UserSetting extends BaseData{
	final String TAG = "UserSetting";
	public static final int ENABLE_GIFT_SELF = 0;
	private static final long serialVersionUID = 1L;

	public int chat_msg_count;
	public int reply_msg_count;
	
	/**
	 * Stored as 1 or 0, and read back as true only for exactly 1.
	 */
	public boolean enable_voice;
	public boolean enable_vibrate;
	
	public int inform_gmsg_count;
	public int inform_bmsg_count;

	
	public UserInfo mUserInfo;
	
	public UserSetting(){
		enable_voice = false;
		enable_vibrate = false;
		
		// Both inform counters start at 0 through ENABLE_GIFT_SELF.
		inform_gmsg_count = ENABLE_GIFT_SELF;
		inform_bmsg_count = ENABLE_GIFT_SELF;
		
		mUserInfo = new UserInfo();
	}
	
	/**
	 * Recreates mUserInfo if the public field has been set to null.
	 */
	public UserInfo getUserInfo(){
		if(mUserInfo == null)
			mUserInfo = new UserInfo();
		return mUserInfo;
	}
	

	@Override
	public ContentValues getContentValues() {
		ContentValues cv=new ContentValues();
		cv.put("chat_msg_count",chat_msg_count);
		cv.put("reply_msg_count",reply_msg_count);	
		
		// authcode is stored under the column e and rank under grade. CursorToData uses the same
		// names, so the values round-trip.
		cv.put("e",mUserInfo.authcode);
		cv.put("face",mUserInfo.face);
		
		cv.put("personalrank",mUserInfo.personalRank);
		cv.put("sex",mUserInfo.sex);
		cv.put("systemrank",mUserInfo.systemRank);
		cv.put("grade",mUserInfo.rank);
		cv.put("uid",mUserInfo.uid);
		cv.put("username",mUserInfo.username);
		
		cv.put("enable_voice",enable_voice ? 1:0);
		cv.put("enable_vibrate",enable_vibrate ? 1:0);
		
		return cv;
	}


	@Override
	public BaseData CursorToData(Cursor cursor) {
		// Columns are matched by exact name, so order and unknown columns do not matter. Both
		// owner and uid fill mUserInfo.uid, so the later column wins: a row with owner 5 followed
		// by uid 9 ends with uid 9.
		int iCount = cursor.getColumnCount();
		
		for(int i = 0 ; i < iCount; i++){
			String iColumName = cursor.getColumnName(i);
			
			if(iColumName.equals("_id"))
				id = cursor.getInt(i);
			
			else if(iColumName.equals("chat_msg_count"))
				chat_msg_count = cursor.getInt(i);
			else if(iColumName.equals("reply_msg_count"))
				reply_msg_count = cursor.getInt(i);
			
			else if(iColumName.equals("owner"))
				mUserInfo.uid = cursor.getInt(i);
			else if(iColumName.equals("e"))
				mUserInfo.authcode = cursor.getString(i);
			else if(iColumName.equals("face"))
				mUserInfo.face = cursor.getString(i);
			
			else if(iColumName.equals("personalrank"))
				mUserInfo.personalRank = cursor.getString(i);
			else if(iColumName.equals("systemrank"))
				mUserInfo.systemRank = cursor.getString(i);
			else if(iColumName.equals("sex"))
				mUserInfo.sex = cursor.getInt(i);
			else if(iColumName.equals("grade"))
				mUserInfo.rank = cursor.getString(i);
			else if(iColumName.equals("username"))
				mUserInfo.username = cursor.getString(i);
			else if(iColumName.equals("uid"))
				mUserInfo.uid = cursor.getInt(i);
			
			else if(iColumName.equals("enable_voice"))
				enable_voice = (cursor.getInt(i) == 1);
			else if(iColumName.equals("enable_vibrate"))
				enable_vibrate = (cursor.getInt(i) == 1);
			
			
		}
		
		return this;
	}


	@Override
	public BaseData createNew() {
		// Fresh instance with both switches off and all counters at zero.
		return new UserSetting();
	}
	
	public void dump(){
	}

}
