/*
 * Measures the default display in pixels and derives sizes from it: a 16:9 height for a width and
 * a square thumbnail size for a two-column grid. The last measured width and height are also
 * stored in static fields.
 */
package com.veltavex.beatz.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.veltavex.beatz.R;

public class DisplayUtils {

    /**
     * Overwritten by every getScreenSize or getScreenSizePair call with a non-null context;
     * nothing in this class reads them.
     */
    private static int screenWidth;
    private static int screenHeight;

    public static int getHeightFor16By9(int width) {
        // Integer division truncates, so a width of 1080 gives 607.
        return width * 9 / 16;
    }

    public static Point getThumbSize(Activity activity) {
        Point size = getScreenSize(activity);

        final int numColumns = 2;
        int thumbSpacing = activity.getResources().getDimensionPixelSize(R.dimen.thumb_recycler_view_spacing);
        // Each thumb is half the width minus three spacings; a 1080-pixel width with a 16-pixel
        // spacing gives 540 - 48 = 492.
        size.x = (size.x / numColumns) - thumbSpacing * (numColumns + 1);
        // Height equals width, so the thumb is square.
        size.y = 1 * size.x;

        return size;
    }

    public static Point getScreenSize(Context context) {
        Point size;
        // A null context gives a 0 by 0 size and leaves the stored fields unchanged.
        if (context == null) {
            size = new Point();
        } else {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display windowDisplay = windowManager.getDefaultDisplay();
            size = new Point();
            windowDisplay.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }
        return size;
    }

    public static Pair getScreenSizePair(Context context) {
        Pair<Integer, Integer> size;
        if (context == null) {
            size = new Pair<>(0, 0);
        } else {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display windowDisplay = windowManager.getDefaultDisplay();
            Point sizePoint = new Point();
            windowDisplay.getSize(sizePoint);
            screenWidth = sizePoint.x;
            screenHeight = sizePoint.y;
            size = new Pair<>(screenWidth, screenHeight);
        }
        return size;
    }
}
