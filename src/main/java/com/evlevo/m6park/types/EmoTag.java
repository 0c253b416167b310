/*
 * Pairs a tag string with an info string; both start null.
 */
package com.evlevo.m6park.types;

public class EmoTag {
	public String tag;
	public String info;
}
