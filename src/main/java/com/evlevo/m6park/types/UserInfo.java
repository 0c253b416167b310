/*
 * Carries one user's identity and profile fields, can log name and face, and copies a user's
 * values into Settings when the uid matches a given id.
 */
package com.evlevo.m6park.types;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.Settings;

import java.io.Serializable;

public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int SEX_UNKOWN = 0;
	public static final int SEX_MALE = 1;
	public static final int SEX_FEMALE = 2;
	
	/**
	 * Text forms of the SEX_MALE and SEX_FEMALE values.
	 */
	public static final String SEX_MALE_STR = "1";
	public static final String SEX_FEMALE_STR = "2";
	
	public int uid;
	public String username;
	public String face;
	public String rank;
	public String personalRank;
	public String systemRank;
	public String authcode;
	public int sex;
	
	/**
	 * Starts false and is not written by setMyInfo.
	 */
	public boolean selected;
	
	public UserInfo(){
		selected = false;
	}
	
	public void dump(){
		COM.LOGE("UserInfo", "username:" + username);
		COM.LOGE("UserInfo", "face:" + face);
	}
	
	
	/**
	 * Writes username, face, sex and uid to mSettings only when both objects are non-null and
	 * userinfo.uid equals myid. With uid 42 and myid 42 all four keys are put; with myid 7 nothing
	 * happens.
	 */
	public static void setMyInfo(UserInfo userinfo,int myid,Settings mSettings) {
		if(mSettings != null && userinfo != null && userinfo.uid == myid){
			//update user info settings
			mSettings.putString(Settings.KEY_USERNAME, userinfo.username);
			mSettings.putString(Settings.KEY_FACE, userinfo.face);
			mSettings.putInt(Settings.KEY_SEX, userinfo.sex);
			mSettings.putInt(Settings.KEY_UID, userinfo.uid);
		}
	}
}
