/*
 * Serializable summary of one hot news item: id, title, image and reply count.
 */
package com.evlevo.m6park.types;

import java.io.Serializable;

public class NewsHot implements Serializable {
	public String nid;
	public String title;
	public String image;
	public int replies;
}
