/*
 * Fetches the status page in the background, parses its body into a new StreamInfo, and hands it
 * or a failure to the listener together with the url it was asked about. Any IO error or malformed
 * body yields null, which the post step turns into onStreamInfoFailed.
 */
package com.mivorio.dev794332.app945861;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its server's status page, /7.html beside the stream, whose body
 * is "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class StreamInfoLoader extends MetadataTask<String, StreamInfo> {

    public interface LoadStreamInfoListener {
        void onStreamInfoLoaded(String url, StreamInfo streamInfo);

        void onStreamInfoFailed(String url);
    }

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LoadStreamInfoListener listener;
    private String url;

    public StreamInfoLoader(LoadStreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        // Kept so that onPostExecute can report the same url to the listener.
        url = urls[0];
        try {
            Uri stream = Uri.parse(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
            // The server answers a browser with the status page and anything else with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reading stops once about 64 KiB is held, and the last read can add up to one
                // more 4096-byte buffer.
                for (int n; (n = in.read(buffer)) != -1 && body.size() < 65536; ) {
                    body.write(buffer, 0, n);
                }
                Matcher matcher = BODY.matcher(body.toString("UTF-8"));
                // The limit of 7 keeps any commas inside the title in the last field; with no body
                // tag the empty text fails at the first parse, and fewer than six fields fail on
                // the missing index.
                String[] fields = (matcher.find() ? matcher.group(1) : "").trim().split(",", 7);
                StreamInfo info = new StreamInfo();
                info.currentListeners = Integer.parseInt(fields[0].trim());
                info.status = Integer.parseInt(fields[1].trim());
                info.peakListeners = Integer.parseInt(fields[2].trim());
                info.maxListeners = Integer.parseInt(fields[3].trim());
                info.uniqueListeners = Integer.parseInt(fields[4].trim());
                info.bitrate = Integer.parseInt(fields[5].trim());
                // The title is optional, so six numeric fields alone still load.
                info.streamTitle = fields.length > 6 ? fields[6].trim() : "";
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info != null) {
            listener.onStreamInfoLoaded(url, info);
        } else {
            listener.onStreamInfoFailed(url);
        }
    }
}
