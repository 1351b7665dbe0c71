package com.mivorio.dev794332.app945861;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset (uri is its file name in the playlist's folder), a remote
 * file that can be downloaded, or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, named in the track-type arrays as "asset", "remote" or "stream".
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromName(String name) {
            return TextUtils.isEmpty(name) ? ASSET : valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String author;
    public String composer;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * A placeholder that is the same track as no real one.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * True for tracks on the web: remote files and live streams.
     */
    public boolean isRemote() {
        return trackType != TrackType.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && trackType == other.trackType && TextUtils.equals(uri, other.uri);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[]{uri, title, description, album, artist, author, composer, year, trackType.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] values = in.createStringArray();
            AudioItem item = new AudioItem(values[0], values[1], values[2], TrackType.valueOf(values[8]));
            item.album = values[3];
            item.artist = values[4];
            item.author = values[5];
            item.composer = values[6];
            item.year = values[7];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
