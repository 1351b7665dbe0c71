/*
 * Fills a temporary file in the app's cache folder with the track, taken from the assets, from the
 * page's kept copy or from a download. It then registers a copy with the media store as a
 * ringtone, notification or alarm sound and makes it the default of that kind. From API 29 the
 * store gets a relative path and the bytes go through its output stream; before that the file is
 * written to the shared public folder and its path is stored with the row. Success or any IO or
 * runtime failure ends in a local broadcast, and the temporary file is deleted either way.
 */
package com.mivorio.dev794332.app945861;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Adds a track to the shared ringtone, notification or alarm sounds and makes it the default sound
 * of that kind; answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev794332.app945861.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT);
        // Assets use the last path segment of their uri, and other tracks use a name guessed from
        // the URL; the name's extension also gives the MIME type below.
        String name = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
        File track = new File(getCacheDir(), name);
        // A playlist's folder starts with the name of its page, whose cache may keep the file.
        String kept = folder == null ? null : AudioCacheService.getKeptPath(folder.split("/")[0], item.uri);
        try {
            if (item.isAsset()) {
                // An empty or missing folder opens the uri itself as the asset path; otherwise the
                // two are joined, as in "sounds/bell.mp3".
                copy(getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri), new FileOutputStream(track));
            } else if (kept != null) {
                copy(new FileInputStream(kept), new FileOutputStream(track));
            } else {
                // Remote tracks that are not kept are fetched straight into the temporary file,
                // and the callback does nothing with the progress it is given.
                HttpDownloader.download(item.uri, track, "audio/*", Collections.singletonList("text/html"), new HttpDownloader.ProgressCallback() {
                    @Override
                    public int getProgressInterval() {
                        return Integer.MAX_VALUE;
                    }

                    @Override
                    public void setTotalBytes(long bytes) {
                    }

                    @Override
                    public boolean onProgress(long bytesSoFar) {
                        return false;
                    }
                });
            }
            // Any type other than ringtone or notification picks the alarms folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // For the three known types exactly one of these flags is true, and the sound is never
            // marked as music.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri sound;
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store keeps the file in the shared folder of that kind of sound.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound != null) {
                    copy(new FileInputStream(track), getContentResolver().openOutputStream(sound));
                }
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                copy(new FileInputStream(track), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The content URI is chosen from the file's path, and the same path is stored in
                // DATA.
                sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // A refused insert on either branch becomes an IOException, so it is reported as ERROR
            // like a failed copy.
            if (sound == null) {
                throw new IOException("The media store did not take " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a missing message into the text "null" rather than a null
            // extra.
            result = new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.mivorio.dev794332.app945861.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        } finally {
            // Runs after success and after failure; it removes only the temporary file, not the
            // copy that the media store keeps.
            track.delete();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static void copy(InputStream from, OutputStream to) throws IOException {
        // Closes both streams even when reading or writing throws, so callers hand over the
        // streams they open.
        try (InputStream in = from; OutputStream out = to) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
