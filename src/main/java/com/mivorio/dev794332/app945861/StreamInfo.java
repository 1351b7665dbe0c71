package com.mivorio.dev794332.app945861;

/**
 * The status a live stream's server reports: whether it is on air, its listeners, bitrate and the
 * title playing now.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    /**
     * The one instance that stands for no status.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
