/*
 * Writes the map that AudioCacheService holds for the FILENAME extra into the private file of that
 * name, then broadcasts SAVED or ERROR locally with the request's extras copied on. From creation
 * it runs in the foreground with a saving notification.
 */
package com.mivorio.dev794332.app945861;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a cache file's name to that file.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started in the foreground shows the cache's notification while it writes.
     */
    static void startForeground(Service service) {
        // AudioCacheUpdater shares this helper, so both services show the same notification under
        // the same id.
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(service.getString(R.string.status_saving_cache)).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entered in onCreate, before any request is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // ERROR is the default, so a file name with no registered map reports ERROR without
        // writing anything.
        String result = "ERROR";
        try {
            if (map != null) {
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev794332.app945861.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
