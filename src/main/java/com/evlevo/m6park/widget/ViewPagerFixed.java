/*
 * Both touch entry points wrap the ViewPager's own handling in the same catch: a failing event is
 * logged and answered with false, and later events go through ViewPager as usual.
 */
package com.evlevo.m6park.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose touch handling swallows the IllegalArgumentException ("pointerIndex out of
 * range") it can throw when a page's zoomable image takes part in a multi-touch gesture; the event
 * is then dropped instead of crashing the screen.
 */
public class ViewPagerFixed extends ViewPager {

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // False means the pager does not take the gesture from the page, so the child keeps
        // receiving it.
        return false;
    }
}
