/*
 * Logs a user in and, on success, saves the returned identity locally before reporting back. start
 * sends username, password, devid and a fixed os of android. doInBackground parses the reply,
 * writes a UserSetting row keyed by uid, and updates the stored GlobalSetting with face, auth
 * code, uid and name. The Boolean result has three values: true for status "232", false for any
 * other status, and null when no reply arrived, so listeners can tell a rejected login from a
 * failed request.
 */
package com.evlevo.m6park.accesser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evlevo.m6park.json.JSONObjectHelper;
import com.evlevo.m6park.types.GlobalSetting;
import com.evlevo.m6park.types.UserInfo;
import com.evlevo.m6park.types.UserSetting;
import com.evlevo.m6park.utils.SQLiteHelper;

import java.util.HashMap;

public class LoginAccesser extends BaseAccesser{

	final String TAG = "NewsContentAccesser";
	static final String URL = "http://api.newsfeed.example/index.php?app=user&act=dologin";
	/**
	 * Set in start and used in doInBackground to reach SQLiteHelper, so start must be the entry
	 * point.
	 */
	Context context;
	static final String RESOULT_OK = "232";
	
	public LoginAccesser() {
		super(URL);
	}
	
	@Override
	public void execute(Object... params) {
		super.execute(params);
	}
	
	public void start(Context context,String username,String password,String devid){
		this.context = context;
		HashMap<String, String>p = new HashMap<String, String>();
		p.put("username", username);
		p.put("password", password);
		p.put("devid", devid);
		p.put("os", "android");
		execute(p);
	}
	
	@Override
	public Object doInBackground(Object... params) {	
		Object obj = null;
		Boolean loggedIn;
		obj = super.doInBackground(params);
		if(obj!=null){
			String result = (String)obj;
			JSONObjectHelper JO = new JSONObjectHelper(result);
			if(JO != null){
				String status = JO.getString("status");
				if(RESOULT_OK.equals(status)){
					UserInfo myinfo = new UserInfo();
					myinfo.authcode = JO.getString("authcode");
					myinfo.uid = JO.getInt("uid");
					// userinfo is optional. When it is missing, name, face and ranks stay unset,
					// yet the records are still written with the uid and auth code.
					JSONObjectHelper userinfo = JO.getJSONObjectHelper("userinfo");
					if(userinfo!=null){
						myinfo.username = userinfo.getString("username");
						myinfo.face = userinfo.getString("face");
						myinfo.systemRank = userinfo.getString("sysgrade");
						myinfo.personalRank = userinfo.getString("selfgrade");
						myinfo.rank = userinfo.getString("grade");
					}
					SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
					UserSetting us = new UserSetting();
					us.mUserInfo = myinfo;
					SQLiteHelper.getInstance(context).insertUserSetting(db, us, myinfo.uid);
					
					// An existing global setting is updated in place so its other fields are kept.
					// A new one is created only when none is stored.
					GlobalSetting globalSetting = SQLiteHelper.getInstance(context).getGlobalSetting();
					if(globalSetting == null){
						globalSetting = new GlobalSetting();
					}
					globalSetting.face = myinfo.face;
					globalSetting.auth_code = myinfo.authcode;
					globalSetting.uid = myinfo.uid;
					globalSetting.uname = myinfo.username;
					SQLiteHelper.getInstance(context).insertGlobalSetting(globalSetting);
					
					loggedIn = true;
				}
				else{
					loggedIn = false;
				}
			}else{
				loggedIn = false;
			}
			
		}else{
			loggedIn = null;
		}
		return loggedIn;
	}
	
    @Override
    public void onFinish(Object result) {
    	super.onFinish(result);
   	
    }
	
}
