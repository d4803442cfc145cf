/*
 * Reads a colour from the context's theme as a plain ARGB int, whether the theme holds an inline
 * colour or a reference to a colour resource.
 */
package com.veltavex.beatz.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

public class ThemeUtils {

    /**
     * Resolves a colour attribute of the context's theme, falling back to the colour resource
     * defaultColorRes when the theme has none. The result is always opaque, because a
     * TaskDescription rejects a translucent primary colour.
     */
    public static int getThemeColor(Context context, int attribute, int defaultColorRes) {
        TypedValue value = new TypedValue();
        int color;
        // resolveRefs is true, so an attribute that points at another attribute is followed to its
        // final value.
        if (context.getTheme().resolveAttribute(attribute, value, true)) {
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                color = value.data;
            } else {
                // The value is not an inline colour, so it is read as a colour resource through
                // its resourceId.
                color = ContextCompat.getColor(context, value.resourceId);
            }
        } else {
            color = ContextCompat.getColor(context, defaultColorRes);
        }
        // Forces alpha to 0xFF, so 0x80336699 becomes 0xFF336699.
        return color | 0xFF000000;
    }
}
