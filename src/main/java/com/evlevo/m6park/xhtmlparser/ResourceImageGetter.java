/*
 * Turns image source names in Html-rendered text into drawables from the app's own resources,
 * sized to a fixed square. The constructor converts the 22dp default to pixels once from the
 * display metrics. getDrawable looks the name up as a drawable resource and returns null when it
 * is absent or there is no context.
 */
package com.evlevo.m6park.xhtmlparser;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

public class ResourceImageGetter implements Html.ImageGetter {

	public static final int EMO_WIDTH = 22;
	public static final int EMO_HEIGHT = 22;
	private Context context;

	int WIDTH = EMO_WIDTH;
	int HEIGHT = EMO_HEIGHT;

	public ResourceImageGetter(Context context) {
		this.context = context;
		WIDTH = (int)getDimension(context, TypedValue.COMPLEX_UNIT_DIP, WIDTH);
		// Height copies the converted width so icons stay square, e.g. 22dp at density 2.0 gives
		// 44 by 44 pixels.
		HEIGHT = WIDTH;
	}

	public static float getDimension(Activity act, int unit, float f) {
		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return TypedValue.applyDimension(unit, f, dm);
	}
	
	public static float getDimension(Context cxt, int unit, float f) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager manager = (WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(dm);
		return TypedValue.applyDimension(unit, f, dm);
	}

	@Override
	public Drawable getDrawable(String source) {
		Drawable d = null;
		if (context != null) {
			int id = context.getResources().getIdentifier(source, "drawable",
					context.getPackageName());
			if (id != 0) {
				d = context.getResources().getDrawable(id);
				d.setBounds(0, 0, WIDTH, HEIGHT);
			}
		}
		return d;
	}

}
