package com.evlevo.m6park.types;

import java.io.Serializable;
import java.util.ArrayList;

public class ForumCommentResult implements Serializable {

    public ArrayList<ForumComment> mList = new ArrayList<ForumComment>();
    /**
     * Starts false, so a result counts as success only when set true; mList is never null when
     * created.
     */
    public boolean isSuccess = false;
    public String serverTime;
    public String mResultString;
}
