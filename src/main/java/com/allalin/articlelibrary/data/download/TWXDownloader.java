package com.allalin.articlelibrary.data.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one file from the content server. Runs off the main thread.
 */
public class TWXDownloader {

    private static final int TIMEOUT_MS = 15000;

    public interface Progress {
        /**
         * The share received so far, 0 to 100, each time it grows.
         */
        void onProgress(int percent);
    }

    public static File download(String url, File target, Progress progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            long total = connection.getContentLengthLong();
            target.getParentFile().mkdirs();
            File partial = new File(target.getPath() + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int last = -1;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (100 * done / total) : 0;
                    if (progress != null && percent > last) {
                        progress.onProgress(percent);
                        last = percent;
                    }
                }
            }
            if (!partial.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
            return target;
        } finally {
            connection.disconnect();
        }
    }
}
