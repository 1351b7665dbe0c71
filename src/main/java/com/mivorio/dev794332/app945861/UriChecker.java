package com.mivorio.dev794332.app945861;

import android.net.Uri;

/**
 * Sorts the links a page follows: the app's own, those the web view loads, and the rest.
 */
public final class UriChecker {

    /** The scheme of links to the app's own pages, as mivorio://PageClass/path. */
    static final String APP_SCHEME = "mivorio";
    private static final int MAX_DISPLAY_LENGTH = 40;

    public static boolean isAppUri(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    /**
     * Bundled pages and in-page content stay in the web view; every other link opens elsewhere.
     */
    public static boolean shouldLoadInternally(Uri uri) {
        String scheme = uri.getScheme();
        return uri.toString().startsWith("file:///android_asset/") || "about".equals(scheme)
                || "javascript".equals(scheme) || "data".equals(scheme);
    }

    /**
     * A web link without its scheme, anything else as it is.
     */
    public static String getDisplayUrl(Uri uri) {
        String scheme = uri.getScheme();
        return ("http".equals(scheme) || "https".equals(scheme)) ? uri.getHost() + uri.getPath() : uri.toString();
    }

    public static String formatDisplayUrl(String url) {
        return url.length() <= MAX_DISPLAY_LENGTH ? url : url.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /**
     * The number of a tel: link without the spaces and separators a page may write in it.
     */
    public static Uri toDialUri(Uri tel) {
        return Uri.fromParts("tel", tel.getSchemeSpecificPart().replaceAll("[\\s()\\-.]", ""), null);
    }
}
