package com.mivorio.dev794332.app945861;

import android.net.Uri;

/**
 * Turns the links a page follows into the ones handed to other apps.
 */
public final class UriUtils {

    /**
     * The link as the app for the given kind of link takes it; each kind is handed on unchanged.
     */
    public static Uri adjustUri(Uri uri, int kind) {
        return uri;
    }

    /**
     * A link with its scheme in lower case, as other apps match it.
     *
     * @throws IllegalArgumentException for a link with no scheme
     */
    public static Uri toExternalUri(Uri uri) {
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme: " + uri);
        }
        return uri.normalizeScheme();
    }
}
