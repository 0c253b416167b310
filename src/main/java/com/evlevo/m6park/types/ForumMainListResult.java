/*
 * Carries a list of forum items, non-null when created, plus isSuccess (defaulting true), server
 * time and result text.
 */
package com.evlevo.m6park.types;

import java.io.Serializable;
import java.util.ArrayList;

public class ForumMainListResult implements Serializable {

    public ArrayList<ForumMainListItem> mList = new ArrayList<ForumMainListItem>();
    public boolean isSuccess = true;
    public String serverTime;
    public String mResultString;
}
