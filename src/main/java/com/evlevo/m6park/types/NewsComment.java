/*
 * Serializable record of one news comment. Most fields are text; dateline, del_status and replies
 * are ints.
 */
package com.evlevo.m6park.types;

import java.io.Serializable;

public class NewsComment implements Serializable {
	public String rid;
	public int dateline;
	public String upcontent;
	public String nid;
	public String usergrade;
	public String r_content;
	public String username;
	public String face;
	public String uprid;
	public String rtitle;
	public String rootrid;
	public int del_status;
	public String country_id;
	public int replies;
	public String step;
	public String uid;
}
