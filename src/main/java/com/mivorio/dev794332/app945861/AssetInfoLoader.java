/*
 * Reads the tags of one bundled audio file from its asset descriptor and passes the resulting
 * item, or null when reading fails, to MetadataLoader.report together with the listener.
 */
package com.mivorio.dev794332.app945861;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file.
 */
public class AssetInfoLoader extends MetadataTask<AssetFileDescriptor, AudioItem> {

    private final AudioLoaderListener listener;

    public AssetInfoLoader(AudioLoaderListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read. Try-with-resources closes it whether or not reading
        // succeeds, and an empty array fails here and comes back as null through the catch below.
        try (AssetFileDescriptor file = files[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The offset and length confine reading to this asset's slice of the packaged
                // file.
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                return MetadataLoader.readTags(retriever, null, AudioItem.TrackType.ASSET);
            } finally {
                // Released in finally, so the retriever is freed even when readTags throws.
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        MetadataLoader.report(listener, null, item);
    }
}
