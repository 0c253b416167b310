/*
 * Represents one chat message and moves it between an Android ContentValues map and a Cursor row.
 * getContentValues writes each persisted field under a column name, flattening the nested userinfo
 * and groupinfo objects into columns prefixed userinfo and groupinfo. CursorToData walks the
 * cursor's columns by name and fills matching fields, so the two methods must use the same keys.
 * Integer constants group message kinds, group kinds, read state and send state; getContentValues
 * writes neither id nor locationItem.
 */
package com.evlevo.m6park.types;

import android.content.ContentValues;
import android.database.Cursor;

public class ChatMessage extends BaseData {

    private static final long serialVersionUID = 1L;

    /**
     * Message kinds stored in type; the values are not contiguous (6 and 9 are absent), so compare
     * against these constants rather than a range.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_PIC = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_LOCATION = 3;
    public static final int TYPE_CARD = 4;
    public static final int TYPE_GIFT = 5;
    public static final int TYPE_SHARE = 7;
    public static final int TYPE_HOT_PIC = 8;
    public static final int TYPE_INFORM = 10;

    public static final int GTYPE_PUBLIC_GROUP = 1; //公开群
    public static final int GTYPE_PRIVATE_GROUP = 2; //私密群
    public static final int GTYPE_TEMP_GROUP = 3; //临时群

    /**
     * Values of isread; new instances start UNREAD.
     */
    public static final int UNREAD = 0;
    public static final int READ = 1;

    /**
     * Values of send_status; DRAFT is negative, and new instances start at SEND_STATUS_NORMAL.
     */
    public static final int SEND_STATUS_DRAFT = -1; //草稿
    public static final int SEND_STATUS_NORMAL = 0; //正常
    public static final int SEND_STATUS_SENDING = 1; //发送中
    public static final int SEND_STATUS_FAIL = 2; //发送失败

    public String mid, message;
    public int from_uid = 0, to_uid = 0, gid = 0, type = TYPE_TEXT, time, gtype = GTYPE_PUBLIC_GROUP;

    /**
     * Created eagerly so getContentValues and CursorToData can read and write nested fields
     * without null checks; setting either to null makes both methods throw.
     */
    public UserInfo userinfo = new UserInfo();
    public GroupInfo groupinfo = new GroupInfo();

    public int send_status = SEND_STATUS_NORMAL;
    public int isread = UNREAD;
    public int isadmin = 0;

    public String name, uname, gface, gname, from_face, audio_time;
    public double location_lat, location_lng;

    public int grade, character, sex, isfriend;
    public long birthday;

    public String title; //推送标题
    public int new_msg_count = 0; //未读消息数

    public int members = 0;

    public int share_bid, share_hid;
    public String share_url, share_c_text, share_c_image, share_c_audio;

    /**
     * Not among the persisted columns, so it stays null after CursorToData.
     */
    public LocationItem locationItem = null;

    public ChatMessage() {

    }

    /**
     * Fills the new instance from the cursor's current row, so the cursor must already be
     * positioned on a row; columns it lacks leave field defaults in place.
     */
    public ChatMessage(Cursor cursor) {
        CursorToData(cursor);
    }

    @Override
    public BaseData createNew() {
        return new ChatMessage();
    }

    /**
     * Keys match those CursorToData reads; from_face goes under the column face, and a null String
     * field is stored as a null value.
     */
    @Override
    public ContentValues getContentValues() {

        ContentValues cv = new ContentValues();

        cv.put("mid", mid);
        cv.put("from_uid", from_uid);
        cv.put("to_uid", to_uid);
        cv.put("gid", gid);
        cv.put("message", message);
        cv.put("type", type);
        cv.put("gtype", gtype);
        cv.put("gface", gface);
        cv.put("face", from_face);
        cv.put("name", name);
        cv.put("uname", uname);
        cv.put("gname", gname);
        cv.put("audio_time", audio_time);
        cv.put("location_lat", location_lat);
        cv.put("location_lng", location_lng);
        cv.put("grade", grade);
        cv.put("birthday", birthday);
        cv.put("character", character);
        cv.put("sex", sex);
        cv.put("isfriend", isfriend);
        cv.put("isadmin", isadmin);
        cv.put("time", time);
        cv.put("send_status", send_status);
        cv.put("isread", isread);
        cv.put("title", title);

        // Nested user fields are flattened into userinfo-prefixed columns and read back into the
        // same userinfo object.
        cv.put("userinfoid", userinfo.uid);
        cv.put("userinfoface", userinfo.face);
        cv.put("userinfoname", userinfo.username);
        cv.put("userinfosex", userinfo.sex);

        cv.put("groupinfogid", groupinfo.gid);
        cv.put("groupinfogname", groupinfo.gname);
        cv.put("groupinfoginfo", groupinfo.ginfo);
        cv.put("groupinfoface", groupinfo.face);
        cv.put("groupinfogtype", groupinfo.gtype);
        cv.put("groupinfomembers", groupinfo.members);
        cv.put("groupinfoglocation", groupinfo.glocation);

        // These two counts are separate columns from groupinfo.members, which is stored as
        // groupinfomembers.
        cv.put("new_msg_count", new_msg_count);
        cv.put("members", members);

        cv.put("share_bid", share_bid);
        cv.put("share_hid", share_hid);
        cv.put("share_url", share_url);
        cv.put("share_c_text", share_c_text);
        cv.put("share_c_image", share_c_image);
        cv.put("share_c_audio", share_c_audio);

        return cv;
    }

    /**
     * Matches each column by exact name, so an unknown column is ignored and a missing one leaves
     * its field unchanged; returns this. Example: a row with columns _id=5, mid and type=2 sets id
     * to 5, sets mid, and sets type to TYPE_AUDIO, keeping every other field at its default.
     */
    @Override
    public BaseData CursorToData(Cursor c) {

        int count = c.getColumnCount();
        for (int i = 0; i < count; i++) {
            String column_name = c.getColumnName(i);
            // _id fills BaseData.id; getContentValues never writes it.
            if (column_name.equals("_id")) {
                id = c.getInt(i);
            } else if (column_name.equals("mid")) {
                mid = c.getString(i);
            } else if (column_name.equals("from_uid")) {
                from_uid = c.getInt(i);
            } else if (column_name.equals("to_uid")) {
                to_uid = c.getInt(i);
            } else if (column_name.equals("gid")) {
                gid = c.getInt(i);
            } else if (column_name.equals("message")) {
                message = c.getString(i);
            } else if (column_name.equals("type")) {
                type = c.getInt(i);
            } else if (column_name.equals("gtype")) {
                gtype = c.getInt(i);
            } else if (column_name.equals("gface")) {
                gface = c.getString(i);
            } else if (column_name.equals("face")) {
                from_face = c.getString(i);
            } else if (column_name.equals("name")) {
                name = c.getString(i);
            } else if (column_name.equals("uname")) {
                uname = c.getString(i);
            } else if (column_name.equals("gname")) {
                gname = c.getString(i);
            } else if (column_name.equals("audio_time")) {
                audio_time = c.getString(i);
            } else if (column_name.equals("location_lat")) {
                location_lat = c.getDouble(i);
            } else if (column_name.equals("location_lng")) {
                location_lng = c.getDouble(i);
            } else if (column_name.equals("grade")) {
                grade = c.getInt(i);
            } else if (column_name.equals("birthday")) {
                birthday = c.getLong(i);
            } else if (column_name.equals("character")) {
                character = c.getInt(i);
            } else if (column_name.equals("sex")) {
                sex = c.getInt(i);
            } else if (column_name.equals("isfriend")) {
                isfriend = c.getInt(i);
            } else if (column_name.equals("isadmin")) {
                isadmin = c.getInt(i);
            } else if (column_name.equals("send_status")) {
                send_status = c.getInt(i);
            } else if (column_name.equals("time")) {
                time = c.getInt(i);
            } else if (column_name.equals("isread")) {
                isread = c.getInt(i);
            } else if (column_name.equals("title")) {
                title = c.getString(i);
            } else if (column_name.equals("members")) {
                members = c.getInt(i);
            }else if (column_name.equals("new_msg_count")) {
                new_msg_count = c.getInt(i);
            } else if (column_name.equals("userinfoid")) {
                userinfo.uid = c.getInt(i);
            } else if (column_name.equals("userinfoface")) {
                userinfo.face = c.getString(i);
            } else if (column_name.equals("userinfoname")) {
                userinfo.username = c.getString(i);
            } else if (column_name.equals("userinfosex")) {
                userinfo.sex = c.getInt(i);
            } else if (column_name.equals("groupinfogid")) {
                groupinfo.gid = c.getInt(i);
            } else if (column_name.equals("groupinfogname")) {
                groupinfo.gname = c.getString(i);
            } else if (column_name.equals("groupinfoginfo")) {
                groupinfo.ginfo = c.getString(i);
            } else if (column_name.equals("groupinfoface")) {
                groupinfo.face = c.getString(i);
            } else if (column_name.equals("groupinfogtype")) {
                // groupinfo.gtype is a String and is read as text, unlike the int gtype at top
                // level.
                groupinfo.gtype = c.getString(i);
            } else if (column_name.equals("groupinfomembers")) {
                groupinfo.members = c.getInt(i);
            } else if (column_name.equals("groupinfoglocation")) {
                groupinfo.glocation = c.getString(i);
            } else if (column_name.equals("share_bid")) {
                share_bid = c.getInt(i);
            } else if (column_name.equals("share_hid")) {
                share_hid = c.getInt(i);
            } else if (column_name.equals("share_url")) {
                share_url = c.getString(i);
            } else if (column_name.equals("share_c_text")) {
                share_c_text = c.getString(i);
            } else if (column_name.equals("share_c_image")) {
                share_c_image = c.getString(i);
            } else if (column_name.equals("share_c_audio")) {
                share_c_audio = c.getString(i);
            }
        }

        return this;
    }
}
