package com.mivorio.dev794332.app945861;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Copies a track into the shared ringtone, notification or alarm folder, adds it to the media
 * store and makes it the default sound of that kind; answers with RINGTONE_SET or ERROR.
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
        try {
            File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_RINGTONE
                    ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
            directory.mkdirs();
            File file = new File(directory, item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null));
            if (item.isAsset()) {
                try (InputStream in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
            } else {
                HttpDownloader.download(item.uri, file, "audio/*", Collections.singletonList("text/html"), new HttpDownloader.ProgressCallback() {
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
            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri sound = getContentResolver().insert(table, values);
            if (sound == null) {
                throw new IOException("The media store did not take " + path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.mivorio.dev794332.app945861.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
