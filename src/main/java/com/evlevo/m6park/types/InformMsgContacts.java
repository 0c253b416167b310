/*
 * Holds one notification entry, whose kind is one of the type codes below, and maps it to and from
 * database rows. getContentValues writes each field under a column key, and CursorToData reads the
 * same keys back, so a written row restores the same values. The exception is id, which comes only
 * from the _id column. Of the nested UserInfo, only sex is carried, under the sex column.
 */
package com.evlevo.m6park.types;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class InformMsgContacts  extends BaseData implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Codes held in type. The values jump from 8 to 13, and 0, the default type, matches none of
	 * them.
	 */
	public static final int TYPE_FRIENDS_REQUEST_REQ = 3;
	public static final int TYPE_FRIENDS_REQUEST_PASS = 4;
	public static final int TYPE_FANS_FOLLOW = 5;
	public static final int TYPE_GROUP_REQUEST_JOIN = 6;
	public static final int TYPE_GROUP_REQUEST_PASS = 7;
	public static final int TYPE_GROUP_REQUEST_INVITE = 8;
	
	public static final int TYPE_GROUP_MANAGER = 13;
	public static final int TYPE_GROUP_OWNER = 14;
	public static final int TYPE_GROUP_MANAGER_CANCELED = 15;
	public static final int TYPE_GROUP_REMOVED = 16;

	public static final int TYPE_BLOG_COMMENT = 17;
	public static final int TYPE_BLOG_COMMENT_REPLY = 18;
	public static final int TYPE_BLOG_LIKE = 19;
 
	/**
	 * Codes held in status. STATUS_NORMAL is 0, so a record read from a cursor with no status
	 * column also reads as normal.
	 */
	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_ACCEPT = 1;
	public static final int STATUS_REJECT = 2;
	public static final int STATUS_IGNORE = 3;

	/**
	 * Read with getLong, the only column here that is read as a long.
	 */
	public long mwsid;
	
	public int uid;
	public int bid;
	public String uname;
	
	public String gname;
	public int gid;
	public String ginfo;
	public String glocation;
	
	public String content;
	public String apid;
	
	public String face;
	public int type;
	public int status;
	public int gtype;
	public int isadmin;
	public int members;
	public int time;
	
	/**
	 * Only its sex field is written to or read from the database.
	 */
	public UserInfo userinfo;

	public InformMsgContacts(){
		userinfo = new UserInfo();
		status = STATUS_NORMAL;
		type = 0;
	}
	
	public InformMsgContacts(int _type){
		userinfo = new UserInfo();
		status = STATUS_NORMAL;
		type = _type;
	}
	
	/**
	 * userinfo is created before reading, so the sex column has an object to land in. Fields whose
	 * columns the cursor lacks keep their Java defaults.
	 */
	public InformMsgContacts(Cursor cursor){
		userinfo = new UserInfo();
		CursorToData(cursor);
		
	}
	

	/**
	 * Recreates userinfo if the public field has been set to null, so callers always get an
	 * object.
	 */
	public UserInfo getUserInfo(){
		if(userinfo == null)
			userinfo = new UserInfo();
		return userinfo;
	}
	@Override
	public ContentValues getContentValues() {
		// Keys match the column names CursorToData looks for. id is left out, so the table's _id
		// column supplies it.
		ContentValues cv=new ContentValues();
		cv.put("mwsid",mwsid);
		
		cv.put("uid",uid);
		cv.put("bid",bid);
		cv.put("uname", uname);
		
		cv.put("gname", gname);
		cv.put("gid", gid);
		
		cv.put("ginfo", ginfo);
		cv.put("glocation", glocation);

		cv.put("content",content);
		cv.put("apid", apid);

		cv.put("face", face);
		cv.put("type", type);
		cv.put("status", status);
		
		cv.put("gtype", gtype);
		cv.put("isadmin", isadmin);
		cv.put("time", time);


		cv.put("members", members);
		
		cv.put("sex",getUserInfo().sex);
		
		return cv;
	}


	@Override
	public BaseData CursorToData(Cursor cursor) {
		// Walks every column by name rather than by fixed index, so column order and extra columns
		// do not matter. A cursor with only _id and type sets id and type and leaves every other
		// field as it was. Names are compared exactly, including case.
		int iCount = cursor.getColumnCount();

		for(int i = 0 ; i < iCount; i++){
			String iColumName = cursor.getColumnName(i);
			
			if(iColumName.equals("_id"))
				id = cursor.getInt(i);
			else if(iColumName.equals("mwsid"))
				mwsid = cursor.getLong(i);
			
			else if(iColumName.equals("uid"))
				uid = cursor.getInt(i);
			else if(iColumName.equals("bid"))
				bid = cursor.getInt(i);
			else if(iColumName.equals("uname"))
				uname = cursor.getString(i);
			
			else if(iColumName.equals("gid"))
				gid = cursor.getInt(i);
			else if(iColumName.equals("gname"))
				gname = cursor.getString(i);
			
			else if(iColumName.equals("content"))
				content = cursor.getString(i);
			else if(iColumName.equals("ginfo"))
				ginfo = cursor.getString(i);
			else if(iColumName.equals("glocation"))
				glocation = cursor.getString(i);
			else if(iColumName.equals("apid"))
				apid = cursor.getString(i);
			
			else if(iColumName.equals("face"))
				face = cursor.getString(i);
			
			else if(iColumName.equals("type"))
				type = cursor.getInt(i);
			else if(iColumName.equals("status"))
				status = cursor.getInt(i);
			
			else if(iColumName.equals("time"))
				time = cursor.getInt(i);
			else if(iColumName.equals("gtype"))
				gtype = cursor.getInt(i);
			else if(iColumName.equals("isadmin"))
				isadmin = cursor.getInt(i);
			else if(iColumName.equals("members"))
				members = cursor.getInt(i);
			
			else if(iColumName.equals("sex"))
				getUserInfo().sex = cursor.getInt(i);
			
		}
		
		// Returns this, so the result can be used directly as the filled BaseData.
		return this;
	}


	@Override
	public BaseData createNew() {
		// Blank instance with type 0 and STATUS_NORMAL.
		return new InformMsgContacts();
	}
}
