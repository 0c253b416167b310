/*
 * Holds app-wide session values (uid, auth_code, uname, face, app_status, wbsocket_connect_count)
 * and persists them as one database row through getContentValues and CursorToData. app_status
 * takes one of four page-state constants and starts at APP_HOME_PAGE.
 */
package com.evlevo.m6park.types;

import android.content.ContentValues;
import android.database.Cursor;

public class GlobalSetting extends BaseData{

	private static final long serialVersionUID = 1L;
	
    public static final int APP_BACKGROUND = 0; //进入后台
    public static final int APP_HOME_PAGE = 1; //显示主界面
    public static final int APP_CHAT_PAGE = 2; //显示聊天界面
    public static final int APP_OTHER_PAGE = 3; //显示其他界面
    
	/**
	 * These strings start empty rather than null.
	 */
	public String auth_code = "", uname = "", face = "";
    public int uid;
    public int app_status = APP_HOME_PAGE;
    public int wbsocket_connect_count;
    
	@Override
	public BaseData createNew() {
		return new GlobalSetting();
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		
		cv.put("app_status", app_status);
		cv.put("uid", uid);
		// auth_code is written under the column named e, and CursorToData reads e back into
		// auth_code, so the two keys must stay identical.
		cv.put("e", auth_code);
		cv.put("uname", uname);
		cv.put("face", face);
		cv.put("wbsocket_connect_count", wbsocket_connect_count);
		
		return cv;
	}

	@Override
	public BaseData CursorToData(Cursor cursor) {

		int count = cursor.getColumnCount();
		for(int i=0; i<count; i++) {
			String column_name = cursor.getColumnName(i);
			// A column not matched below leaves its field unchanged, as does a column absent from
			// the cursor.
			if(column_name.equals("_id")) {
				id = cursor.getInt(i);
			} else if(column_name.equals("uid")) {
				uid = cursor.getInt(i);
			} else if(column_name.equals("app_status")) {
				app_status = cursor.getInt(i);
			} else if(column_name.equals("e")) {
				auth_code = cursor.getString(i);
			} else if(column_name.equals("uname")){
				uname = cursor.getString(i);
			} else if(column_name.equals("face")){
				face = cursor.getString(i);
			} else if(column_name.equals("wbsocket_connect_count")) {
				wbsocket_connect_count = cursor.getInt(i);
			}
		}
		
		return this;
	}
}
