package com.daldanex.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Holds the application context, set once by MainApplication.
 */
public class UIUtils {
    private static Context context;

    public static void init(Context application) {
        context = application.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    public static int dp2px(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getColor(int colorId) {
        return ContextCompat.getColor(context, colorId);
    }
}
