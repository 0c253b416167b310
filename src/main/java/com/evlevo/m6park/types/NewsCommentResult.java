/*
 * Result of a comment list fetch. The constructor gives an empty list of ForumComment objects and
 * sets isSuccess to true until something sets it otherwise.
 */
package com.evlevo.m6park.types;

import java.io.Serializable;
import java.util.ArrayList;

public class NewsCommentResult implements Serializable {
	public ArrayList<ForumComment> mList;
	public boolean isSuccess;
	public String mResultString;
	public String serverTime;
	
	public NewsCommentResult(){
		mList = new ArrayList <ForumComment>();
		isSuccess = true;
	}
}
