/*
 * Group id, name, face and admin id list; admin starts null.
 */
package com.evlevo.m6park.types;

import java.util.ArrayList;

public class ChatGroupInfo {
    public int gid;
    public String gname;
    public String gface;
    public ArrayList<Integer> admin;
}
