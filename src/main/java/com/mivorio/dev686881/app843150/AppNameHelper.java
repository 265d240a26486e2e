package com.mivorio.dev686881.app843150;

import android.content.Context;

/**
 * The app's name, for share texts that have no track to name.
 */
final class AppNameHelper {
    private AppNameHelper() { }

    static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
