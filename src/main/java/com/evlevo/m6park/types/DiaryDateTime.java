/*
 * Pair of date and time strings, both null until assigned.
 */
package com.evlevo.m6park.types;

public class DiaryDateTime {
    public String date = null;
    public String time = null;
}
