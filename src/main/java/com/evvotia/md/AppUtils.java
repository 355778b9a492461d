/*
 * Finds the app's name: getAppName reads a positive id as a string resource, and for zero or below
 * loads the application label through the package manager.
 */
package com.evvotia.md;

import android.content.Context;

/** The app's name, the last fallback of the share text. */
final class AppUtils {

    private AppUtils() {
    }

    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int resId) {
        if (resId <= 0) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(resId);
    }
}
