package com.mivorio.dev794332.app945861;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents a page hands its links on with.
 */
public final class IntentUtils {

    public static Intent buildSchemeIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens an app link, mivorio://PageClass/path, as that page showing the path.
     *
     * @return false when the app has no such page
     */
    public static boolean openAppUri(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        if (uri.getPath() != null && uri.getPath().length() > 1) {
            intent.putExtra("com.mivorio.dev794332.app945861.NAVIGATION_PAGE", uri.getPath());
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * @throws ActivityNotFoundException when no app opens the URL
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
