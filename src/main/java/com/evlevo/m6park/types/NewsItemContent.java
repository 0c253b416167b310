/*
 * News list entry extended with its full content text, keeping every NewsListItem field.
 */
package com.evlevo.m6park.types;

public class NewsItemContent extends NewsListItem {
	public String content;
}
