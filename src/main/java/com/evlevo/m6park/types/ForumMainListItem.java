/*
 * A forum entry whose bbsid, bbsname and count round-trip through a database row via
 * getContentValues and CursorToData. type and isFollowed are held only in memory, because neither
 * method reads or writes them.
 */
package com.evlevo.m6park.types;

import android.content.ContentValues;
import android.database.Cursor;

public class ForumMainListItem extends BaseData{
    public String bbsid, bbsname;
    public int count = 0;
    /**
     * Takes one of TYPE_EMPTY, TYPE_FOLLOW or TYPE_NORMAL, starting at TYPE_EMPTY.
     */
    public int type = TYPE_EMPTY;
    public boolean isFollowed = false;

    public static final int TYPE_EMPTY = 0;
    public static final int TYPE_FOLLOW = 1;
    public static final int TYPE_NORMAL = 2;

    public ForumMainListItem() {
    }

    public ForumMainListItem(Cursor cursor) {
        CursorToData(cursor);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("bbsid", bbsid);
        cv.put("bbsname", bbsname);
        cv.put("count", count);
        return cv;
    }

    @Override
    public BaseData createNew() {
        return new ForumMainListItem();
    }

    @Override
    public BaseData CursorToData(Cursor cursor) {
        // This local count shadows the field, which is why the count column is assigned through
        // this.count.
        int count = cursor.getColumnCount();
        for(int i=0; i<count; i++) {
            String column_name = cursor.getColumnName(i);
            if (column_name.equals("_id")) {
                id = cursor.getInt(i);
            } else if (column_name.equals("bbsid")) {
                bbsid = cursor.getString(i);
            } else if (column_name.equals("bbsname")) {
                bbsname = cursor.getString(i);
            } else if (column_name.equals("count")) {
                this.count = cursor.getInt(i);
            }
        }
        return this;
    }
}
