package com.evlevo.m6park.types;

import java.io.Serializable;
import java.util.ArrayList;

public class ForumCommentResult implements Serializable {

    public ArrayList<ForumComment> mList = new ArrayList<ForumComment>();
    /**
     * Starts true, so a result counts as success unless set false; mList is never null when
     * created.
     */
    public boolean isSuccess = true;
    public String serverTime;
    public String mResultString;
}
