/*
 * Base for records that round-trip through database rows via createNew, getContentValues and
 * CursorToData; id holds the _id key.
 */
package com.evlevo.m6park.types;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public abstract class BaseData implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public int id;
	
	abstract public BaseData createNew();
	
	abstract public ContentValues getContentValues();
	
	abstract public BaseData CursorToData(Cursor cursor);
}
