package com.elrizo.gospel;

import android.content.Context;

/**
 * The app's name, used where a text has no track title to show.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
