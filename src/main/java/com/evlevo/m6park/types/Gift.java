/*
 * Holds one gift's name, image, memo, price and id, plus avg_price, nums, an on-sale value and an
 * in-memory selection flag, as a BaseData subtype. TYPE_NORMAL and TYPE_FROM_CHAT are String
 * codes, unlike the int constants used elsewhere.
 */
package com.evlevo.m6park.types;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class Gift extends BaseData implements Serializable {
	private static final long serialVersionUID = 1L;
	
    public static final String TYPE_NORMAL = "0";
    public static final String TYPE_FROM_CHAT = "1";
    
	//礼物名字
	public String gift_name;
	//礼物图片
	public String gift_img;
	//礼物备注
	public String gift_memo;
	//礼物价格
	public int gift_price;
	//礼物ID
	public String gift_id;
	public int avg_price;

	public int nums;
	
	public int gift_onsale;

	public boolean isselected;
	
	public static final int GIFT_NAME_INDEX = 0;
	public static final int GIFT_IMAGE_INDEX = 1;
	public static final int GIFT_PRICE_INDEX = 2;
	public static final int GIFT_ID_INDEX = 3;
    @Override
    public BaseData createNew() {
        return new Gift();
    }
    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        return cv;
    }
    @Override
    public BaseData CursorToData(Cursor cursor) {
        return this;
    }
}
