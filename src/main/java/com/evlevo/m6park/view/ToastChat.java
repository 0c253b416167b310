/*
 * Toast subclass that adds nothing beyond the platform Toast constructor.
 */
package com.evlevo.m6park.view;

import android.content.Context;
import android.widget.Toast;

public class ToastChat extends Toast {

	public ToastChat(Context context) {
		super(context);
	}

}
