package com.mivorio.dev794332.app945861;

import android.content.Context;

import java.util.Arrays;

/**
 * Small lookups the pages share.
 */
public final class AppUtils {

    /**
     * The page's position among its parent's pages, or -1 when its parent does not list it.
     */
    public static int getParentIndex(MivorioActivity activity) {
        return Arrays.asList(activity.getParentClassNamesArray()).indexOf(activity.getClass().getName());
    }

    /**
     * The string resource of the app's name.
     */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameRes) {
        return context.getString(nameRes);
    }
}
