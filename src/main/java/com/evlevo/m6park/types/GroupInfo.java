/*
 * Serializable group record; ChatMessage flattens its gid, gname, ginfo, face, gtype, members and
 * glocation into prefixed columns.
 */
package com.evlevo.m6park.types;

import java.io.Serializable;

public class GroupInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public int gid;
    public String gname, ginfo, gtype, face, background, glocation, dateline;
    public int blogs, members;
}
