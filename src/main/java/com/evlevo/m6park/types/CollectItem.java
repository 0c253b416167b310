/*
 * Stores one collected entry, either a news item or a forum thread, as a single row whose type
 * column picks the active nested object. getContentValues writes type plus only the active
 * object's fields. CursorToData reads type first, then fills either mNewsItem or mThreadItem from
 * the matching columns. Both nested objects start non-null, and the getters recreate one if it has
 * been set to null.
 */
package com.evlevo.m6park.types;

import android.content.ContentValues;
import android.database.Cursor;

public class CollectItem extends BaseData {
    final String TAG = "CollectItem";

    public static final int TYPE_NEWS = 0;
    public static final int TYPE_THREAD = 1;

    private static final long serialVersionUID = 1L;
    /**
     * Only the object matching type is written or read; the other keeps whatever it held.
     */
    public NewsListItem mNewsItem = new NewsListItem();
    public ThreadList mThreadItem = new ThreadList();

    /**
     * Any value other than TYPE_NEWS is treated as a thread by both persistence methods.
     */
    public int type = TYPE_NEWS;

    @Override
    public BaseData createNew() {
        return new CollectItem();
    }

    /**
     * Replaces a null thread object so callers always get a non-null one; the persistence methods
     * use the fields directly and do not go through these getters.
     */
    public ThreadList getThreadItem() {
        if (mThreadItem != null) {
            return mThreadItem;
        } else {
            mThreadItem = new ThreadList();
            return mThreadItem;
        }
    }

    public NewsListItem getNewsItem() {
        if (mNewsItem != null) {
            return mNewsItem;
        } else {
            mNewsItem = new NewsListItem();
            return mNewsItem;
        }
    }

    @Override
    public ContentValues getContentValues() {

        ContentValues cv = new ContentValues();
        cv.put("type", type);

        // The column set depends on type, so news and thread rows share only type, dateline,
        // replies and views.
        if (type == TYPE_NEWS) {
            cv.put("dateline", mNewsItem.dateline);
            cv.put("image", mNewsItem.image);
            cv.put("nid", mNewsItem.nid);
            cv.put("replies", mNewsItem.replies);
            cv.put("title", mNewsItem.title);
            cv.put("views", mNewsItem.views);
        } else {
            cv.put("dateline", mThreadItem.dateline);
            cv.put("replies", mThreadItem.replies);
            cv.put("size", mThreadItem.size);
            cv.put("subject", mThreadItem.subject);
            cv.put("tid", mThreadItem.tid);
            cv.put("uid", mThreadItem.uid);
            cv.put("username", mThreadItem.username);
            cv.put("views", mThreadItem.views);
            cv.put("bbsid", mThreadItem.bbsid);
            cv.put("bbsname", mThreadItem.bbsname);
        }

        return cv;
    }

    /**
     * Reads the type column before the loop because it decides which nested object the other
     * columns fill. Example: a row with type 1 and a subject column fills mThreadItem.subject,
     * while under type 0 the subject column is ignored.
     */
    @Override
    public BaseData CursorToData(Cursor cursor) {

        int count = cursor.getColumnCount();
        int typeIndex = cursor.getColumnIndex("type");
        type = cursor.getInt(typeIndex);
        if (type == TYPE_NEWS) {
            for (int i = 0; i < count; i++) {
                String column_name = cursor.getColumnName(i);
                if (column_name.equals("_id")) {
                    id = cursor.getInt(i);
                } else if (column_name.equals("nid")) {
                    mNewsItem.nid = cursor.getString(i);
                } else if (column_name.equals("type")) {
                    mNewsItem.type = cursor.getInt(i);
                } else if (column_name.equals("title")) {
                    mNewsItem.title = cursor.getString(i);
                } else if (column_name.equals("image")) {
                    mNewsItem.image = cursor.getString(i);
                } else if (column_name.equals("replies")) {
                    mNewsItem.replies = cursor.getInt(i);
                } else if (column_name.equals("views")) {
                    mNewsItem.views = cursor.getInt(i);
                } else if (column_name.equals("dateline")) {
                    mNewsItem.dateline = cursor.getInt(i);
                }
            }
        } else {
            for (int i = 0; i < count; i++) {
                String column_name = cursor.getColumnName(i);
                if (column_name.equals("_id")) {
                    id = cursor.getInt(i);
                } else if (column_name.equals("replies")) {
                    // Thread replies, dateline and views are held as text, so they are read as int
                    // and concatenated with an empty string; a value of 12 becomes "12".
                    mThreadItem.replies = cursor.getInt(i) + "";
                } else if (column_name.equals("dateline")) {
                    mThreadItem.dateline = cursor.getInt(i) + "";
                } else if (column_name.equals("subject")) {
                    mThreadItem.subject = cursor.getString(i);
                } else if (column_name.equals("tid")) {
                    mThreadItem.tid = cursor.getString(i);
                } else if (column_name.equals("size")) {
                    mThreadItem.size = cursor.getString(i);
                } else if (column_name.equals("uid")) {
                    mThreadItem.uid = cursor.getString(i);
                } else if (column_name.equals("username")) {
                    mThreadItem.username = cursor.getString(i);
                } else if (column_name.equals("views")) {
                    mThreadItem.views = cursor.getInt(i) + "";
                } else if (column_name.equals("bbsid")) {
                    mThreadItem.bbsid = cursor.getString(i);
                } else if (column_name.equals("bbsname")) {
                    mThreadItem.bbsname = cursor.getString(i);
                }
            }
        }
        return this;
    }
}
