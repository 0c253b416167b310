/*
 * Serializable forum comment record. Each up-prefixed field parallels an unprefixed one (uid,
 * subject, size, grade, step, views, replies, tid, username). views, replies and their up twins
 * are ints, as are dateline and updateline; the rest are strings.
 */
package com.evlevo.m6park.types;

import java.io.Serializable;

public class ForumComment implements Serializable {

    public String rootrid;
    public String del_status;
    public String uid;
    public String size;
    public String grade;
    public String nid;
    public String face;
    public int views;
    public int dateline;
    public int updateline;
    public String upgrade;
    public String tid;
    public int upviews;
    public String upstep;
    public String subject;
    public String upuid;
    public String upsize;
    public String upusername;
    public String username;
    public String uptid;
    public int replies;
    public String step;
    public int upreplies;
    public String upsubject;
}
