/*
 * Result of a news list fetch. The constructor gives an empty item list, a blank NewsHot rather
 * than null, and isSuccess set to true.
 */
package com.evlevo.m6park.types;

import java.io.Serializable;
import java.util.ArrayList;

public class NewsListResult implements Serializable {
	public ArrayList<NewsListItem> mList;
	public boolean isSuccess;
	public String mResultString;
	public NewsHot mNewsHot;
	public String serverTime;
	
	public NewsListResult(){
		mList = new ArrayList <NewsListItem>();
		mNewsHot = new NewsHot();
		isSuccess = true;
	}
}
