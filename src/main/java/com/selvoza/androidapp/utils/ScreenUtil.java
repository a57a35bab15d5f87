/*
 * Converts between pixels and density-independent units using the system display metrics.
 */
package com.selvoza.androidapp.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

public class ScreenUtil {
    public static @NonNull DisplayMetrics getDisplayMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static float screenWidthDp() {
        final DisplayMetrics metrics = getDisplayMetrics();
        return metrics.widthPixels / metrics.density;
    }

    public static int dpToPx(final Context context, final int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5, which becomes 28.
        return (int) (dp * getDisplayMetrics().density + 0.5f);
    }
}
