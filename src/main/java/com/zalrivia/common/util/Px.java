/*
 * Converts density-independent pixels to whole device pixels using display metrics cached by init,
 * which must be called first or fromDP throws.
 */
package com.zalrivia.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class Px {
    private static Resources resources;
    private static DisplayMetrics displayMetrics;

    public static void init(Context context) {
        resources = context.getResources();
        displayMetrics = resources.getDisplayMetrics();
    }

    public static int fromDP(float dp) {
        if (resources == null || displayMetrics == null) {
            throw new RuntimeException("Px was not initialized");
        }
        // The cast truncates, so 10.5 computed pixels become 10; for example, 16 dp at density 1.5
        // gives 24.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, displayMetrics);
    }
}
