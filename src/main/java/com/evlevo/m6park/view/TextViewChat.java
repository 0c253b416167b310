/*
 * Text view for chat messages whose touch handling shows a toast when a tap starts an activity
 * that no installed app can handle.
 */
package com.evlevo.m6park.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.evlevo.m6park.R;
import com.evlevo.m6park.ToastAPI;

public class TextViewChat extends TextView {
	
	Context mContext;

	public TextViewChat(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public TextViewChat(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public TextViewChat(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// Any exception from the default handling, such as opening a link, is caught here, and
			// only ActivityNotFoundException produces a message.
			return super.onTouchEvent(event);
		} catch (Exception e) {
			if (e instanceof ActivityNotFoundException) {
				ToastAPI.showShort(mContext, R.string.activity_not_found_info);
			}
		}
		// Reached only after a caught exception, reporting the touch as not consumed.
		return false;
	}

}
