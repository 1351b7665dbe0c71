package com.mivorio.dev794332.app945861;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP.
 */
public final class HttpDownloader {

    public interface ProgressCallback {
        /** How many bytes pass between two progress reports. */
        int getProgressInterval();

        void setTotalBytes(long bytes);

        /** @return true to stop the download */
        boolean onProgress(long bytesSoFar);
    }

    /**
     * Writes into a temporary file beside the destination and renames it once whole; a failed or
     * stopped download leaves no file.
     *
     * @throws IOException on an HTTP error, a refused content type or a failed transfer
     */
    public static void download(String uri, File destination, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        File partial = new File(destination.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            String mime = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mime)) {
                throw new IOException("Unacceptable content type " + mime + " for " + uri);
            }
            callback.setTotalBytes(connection.getContentLengthLong());
            long done = 0;
            long nextReport = callback.getProgressInterval();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done >= nextReport) {
                        nextReport = done + callback.getProgressInterval();
                        if (callback.onProgress(done)) {
                            return;
                        }
                    }
                }
            }
            if (callback.onProgress(done)) {
                return;
            }
            if ((destination.exists() && !destination.delete()) || !partial.renameTo(destination)) {
                throw new IOException("Unable to write " + destination);
            }
        } finally {
            partial.delete();
            connection.disconnect();
        }
    }
}
