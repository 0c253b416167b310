/*
 * Shows at most one popup menu at a time, anchored below a view. Both showNewPopupWindow overloads
 * first close the current popup and inflate the given layout. They give each listed entry the
 * list-item selector background and the caller's click listener, then show a focusable,
 * wrap-content popup as a drop-down from v. The static mPopupWindow holds the popup that is
 * showing, and hidePopUp dismisses and forgets it. Clicking the popup's own root or pressing the
 * MENU key closes it.
 */
package com.evlevo.m6park.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evlevo.m6park.R;

/**
 * 工具类，实现popwindow的相关方法
 */
public class PopupWindowAPI {
	/**
	 * Shared by both overloads; null whenever no popup is tracked.
	 */
	static PopupWindow mPopupWindow;

	/**
	 * mContext must be an Activity, because of the casts. Every id in ids must exist in the
	 * layout, or the null entry throws. If xoff and yoff are both 0, the default drop-down
	 * position is used; any other pair shifts it, e.g. yoff 10 moves it 10 px down.
	 */
	public static void showNewPopupWindow(Context mContext, View v,
                                          int PopupViewId, int[] ids, OnClickListener listener, int xoff,
                                          int yoff) {
		hidePopUp();
		DisplayMetrics displayMetrics = new DisplayMetrics();

		View view = ((Activity) mContext).getLayoutInflater().inflate(
				PopupViewId, null);
		for (int i = 0; i < ids.length; i++) {
			View entry = view.findViewById(ids[i]);
			entry.setBackgroundResource(R.drawable.list_item_selector);
			entry.setOnClickListener(listener);
		}

		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);
		// The empty BitmapDrawable background lets the popup react to outside touches and the Back
		// key.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

		mPopupWindow.update();
		mPopupWindow.setTouchable(true);
		mPopupWindow.setFocusable(true);
		if (xoff == 0 && yoff == 0) {
			mPopupWindow.showAsDropDown(v);
		} else {
			mPopupWindow.showAsDropDown(v, xoff, yoff);
		}

		view.setFocusable(true);
		view.setFocusableInTouchMode(true);

		// Only clicks on the popup's root area reach this listener; entries have the caller's
		// listener instead.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hidePopUp();
			}
		});

		// Returns true only when it dismissed a popup that was showing, so other keys are passed
		// on.
		view.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean b = false;
				if (mPopupWindow != null) {
					if (keyCode == KeyEvent.KEYCODE_MENU) {
						if (mPopupWindow.isShowing()) {
							hidePopUp();
							b = true;
						}
					}
				}
				return b;
			}
		});
	}

	/**
	 * For each ids[i], textViewIds[i] names a TextView inside that entry. textIds[i] is a string
	 * resource, or 0 to keep the layout's text. textViewIds and textIds must be at least as long
	 * as ids.
	 */
	public static void showNewPopupWindow(Context mContext, View v,
                                          int PopupViewId, int[] ids, OnClickListener listener, int[] textViewIds,
                                          int[] textIds) {
		// Unlike the other overload, this one takes no offsets and always uses the default
		// drop-down position.
		hidePopUp();
		DisplayMetrics displayMetrics = new DisplayMetrics();

		View view = ((Activity) mContext).getLayoutInflater().inflate(
				PopupViewId, null);
		for (int i = 0; i < ids.length; i++) {
			View entry = view.findViewById(ids[i]);
			TextView textView = (TextView) entry.findViewById(textViewIds[i]);

			if (textIds[i] != 0) {
				String text = mContext.getResources().getString(textIds[i]);
				textView.setText(text);
			}

			entry.setBackgroundResource(R.drawable.list_item_selector);
			entry.setOnClickListener(listener);
		}

		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

		mPopupWindow.update();
		mPopupWindow.setTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.showAsDropDown(v);

		view.setFocusable(true);
		view.setFocusableInTouchMode(true);

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hidePopUp();
			}
		});

		view.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean b = false;
				if (mPopupWindow != null) {
					if (keyCode == KeyEvent.KEYCODE_MENU) {
						if (mPopupWindow.isShowing()) {
							hidePopUp();
							b = true;
						}
					}
				}
				return b;
			}
		});
	}


	/**
	 * Can be called with no popup showing; it then only clears the field. An
	 * IllegalArgumentException from dismiss is logged and ignored. Because the field is cleared in
	 * every case, a popup that exists but is not showing is forgotten as well.
	 */
	public static void hidePopUp() {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			try {
				mPopupWindow.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			mPopupWindow = null;
		}
		mPopupWindow = null;
	}
}
