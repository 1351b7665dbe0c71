/*
 * Reads an audio file's tags off the main thread with MediaMetadataRetriever and hands the result
 * to a listener on the main thread. doInBackground stores the URL, and onPostExecute passes it to
 * report, which calls onLoaded with the item or onLoadFailed when reading gave null.
 */
package com.mivorio.dev794332.app945861;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local or remote audio file.
 */
public class MetadataLoader extends MetadataTask<String, AudioItem> {

    private final AudioLoaderListener listener;
    /**
     * Set in doInBackground and read in onPostExecute; only the first URL passed in is used.
     */
    private String url;

    public MetadataLoader(AudioLoaderListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        url = urls[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only http and https URLs take the header-map overload; anything else is opened
                // as a local path.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    retriever.setDataSource(url, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(url);
                }
                // Every item read here is typed REMOTE, a local path included.
                return readTags(retriever, url, AudioItem.TrackType.REMOTE);
            } finally {
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, setDataSource included, becomes null, which report turns into
            // onLoadFailed.
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        report(listener, url, item);
    }

    /**
     * The tags of the file the retriever opened, as an item.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever, String uri, AudioItem.TrackType type) {
        // The description is empty, and any tag missing from the file stays null.
        AudioItem item = new AudioItem(uri, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), "", type);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        item.author = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        item.composer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
        return item;
    }

    static void report(AudioLoaderListener listener, String url, AudioItem item) {
        if (item != null) {
            listener.onLoaded(url, item);
        } else {
            listener.onLoadFailed(url);
        }
    }
}
