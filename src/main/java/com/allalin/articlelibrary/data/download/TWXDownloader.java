/*
 * Static HTTP and file helpers: size reads a file's length with a HEAD request, download streams a
 * GET body into a file, unzip flattens an archive into a folder, and delete removes a file or
 * folder tree. download and unzip both move bytes through copy, which reports progress only when a
 * total is known. Each network call uses the same timeouts and disconnects when it returns or
 * throws.
 */
package com.allalin.articlelibrary.data.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Fetches files from the content server and keeps them. Runs off the main thread.
 */
public class TWXDownloader {

    /**
     * Fifteen seconds, applied separately to connecting and to each read, so a stalled transfer
     * ends in an IOException.
     */
    private static final int TIMEOUT_MS = 15000;

    public interface Progress {
        /**
         * The share received so far, 0 to 100, each time it grows.
         */
        void onProgress(int percent);
    }

    /**
     * The file's size, as the server tells it to a HEAD request.
     */
    public static long size(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            connection.setRequestMethod("HEAD");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            // Gives -1 when the response has no Content-Length header.
            return connection.getContentLengthLong();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Unpacks the zip's files, without their folders, into the folder.
     */
    public static void unzip(File zip, File folder) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (!entry.isDirectory()) {
                    // Only the last part of the entry's name is kept, so a/x.html and b/x.html
                    // both land on folder/x.html, and the one read later overwrites the other.
                    try (OutputStream out = new FileOutputStream(new File(folder, new File(entry.getName()).getName()))) {
                        // No listener and no total, so copy only moves bytes; the zip stream
                        // reports its end at the end of the current entry.
                        copy(in, out, null, 0);
                    }
                }
            }
        }
    }

    public static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            // Children go first because a folder must be empty before it can be deleted; listFiles
            // is null for a plain file, which ends the recursion.
            delete(children[i]);
        }
        file.delete();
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
            // The body goes to a .part file that is renamed only after the copy finished, so
            // target is never seen half-written.
            File partial = new File(target.getPath() + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                copy(in, out, progress, total);
            }
            if (!partial.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
            return target;
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out, Progress progress, long total) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        int last = -1;
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            done += n;
            // Example: a total of 20000 with 8192 bytes read gives 40; an unknown total of -1
            // keeps it at 0, so the listener hears 0 once.
            int percent = total > 0 ? (int) (100 * done / total) : 0;
            // Only a rise is reported, so several reads within one percent cause a single call.
            if (progress != null && percent > last) {
                progress.onProgress(percent);
                last = percent;
            }
        }
    }
}
