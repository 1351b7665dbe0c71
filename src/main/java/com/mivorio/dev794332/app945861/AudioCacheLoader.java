/*
 * Loads the cache file named in the FILENAME extra, registers its map with AudioCacheService, and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR locally with the request's extras copied on.
 */
package com.mivorio.dev794332.app945861;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map and registers it with AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev794332.app945861.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev794332.app945861.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
