/*
 * Static short-toast helpers that ignore a null context; the resource variant resolves its string
 * and passes it to the text variant, which also skips null or empty text.
 */
package com.evlevo.m6park;

import android.content.Context;
import android.widget.Toast;

public class ToastAPI {

    public static void showShort(Context context, int resId) {
        if (context != null) {
            showShort(context, context.getString(resId));
        }
    }

    /**
     * A null or empty text shows nothing.
     */
    public static void showShort(Context context, String text) {
        if (context != null && text != null && text.length() > 0) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}
