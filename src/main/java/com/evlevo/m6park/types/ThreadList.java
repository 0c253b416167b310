/*
 * Serializable record for one forum thread. Every field, counts and dateline included, is held as
 * a String.
 */
package com.evlevo.m6park.types;

import java.io.Serializable;

public class ThreadList implements Serializable {
	public String bbsname;
	public String views;
	public String size;
	public String subject;
	public String tid;
	public String bbsid;
	public String uid;
	public String username;
	public String replies;
	public String dateline;
}
