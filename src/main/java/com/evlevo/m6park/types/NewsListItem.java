/*
 * One row of a news list. type defaults to TYPE_TEXT, and TYPE_PIC is the only other defined
 * value.
 */
package com.evlevo.m6park.types;

import java.io.Serializable;

public class NewsListItem implements Serializable{
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_PIC = 1;
	
	public int type = TYPE_TEXT;
	public String title;
	public String image;
	public String nid;
	public int replies;
	public int views;
	public boolean isread;
	public int dateline;
}
