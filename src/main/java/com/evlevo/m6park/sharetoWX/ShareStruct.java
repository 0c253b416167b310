/*
 * Serializable holder for the data needed to share an article: text fields, web link, thumbnail
 * bytes or image URL, and a TYPE_* kind.
 */
package com.evlevo.m6park.sharetoWX;

import java.io.Serializable;

/**
 * 分享文章的所需关键数据
 */
public class ShareStruct implements Serializable {

	/**
	 * 文字
	 */
	public static final int TYPE_TEXT = 0;

	/**
	 * 表情
	 */
	public static final int TYPE_EMOJI = 5;

	/**
	 * 视频
	 */
	public static final int TYPE_VIDEO = 2;

	/**
	 * 网址
	 */
	public static final int TYPE_WEB = 3;

	/**
	 * 图片
	 */
	public static final int TYPE_IMG = 4;

	/**
	 * 音频
	 */
	public static final int TYPE_AUDIO = 1;

	
	/**
	 * Fixed version id used by Java serialization to check that saved data matches this class.
	 */
	private static final long serialVersionUID = 1L;

	public String title;
    public String description;
    public String webUrl;
    public byte[] thumbBmpBytes;
    public String imgUrl;
    public boolean isurl;
    
	/**
	 * 分享类型，取值为 TYPE_* 常量
	 */
	public int type;
    
}
