/*
 * Plain holder of a thread's subject, tid, forum and author; replies is an int while views is a
 * string.
 */
package com.evlevo.m6park.types;

/**
 * 热门帖子
 */
public class GoldList {
    public String subject;
    public String tid;

    public int replies;
    public String bbsid;
    public String size;
    public String bbsname;
    public String username;
    public String views;
}
