// Stand-in for the Digits sign-in library: reads a theme's accent colour.
package com.digits.sdk.android;

import android.content.res.Resources;
import android.util.TypedValue;

class ThemeUtils {

    static int getAccentColor(Resources res, Resources.Theme theme) {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(android.R.attr.colorAccent, value, true);
        return value.data;
    }
}
