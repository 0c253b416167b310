/*
 * A picture to show, given by url, with two flags, both false by default, for hot and local
 * pictures.
 */
package com.evlevo.m6park.types;

import java.io.Serializable;

public class ViewPicItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public String url;
	public boolean isHotPic = false;
	public boolean isLocalAddress = false;
}
