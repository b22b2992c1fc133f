/*
 * Each request makes one HTTP request. An existing target without OVERWRITE is CANCELLED. A status
 * of 400 or more, or a listed MIME type, becomes an ERROR broadcast with ERROR_MESSAGE. Otherwise
 * DOWNLOADING, throttled PROGRESS broadcasts and DOWNLOADED follow.
 */
package com.melroria.ticketslkcmapps;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH off the main thread and reports each step as a broadcast that
 * carries the request's extras. The body goes to a ".part" file that is renamed to TO_PATH only
 * once whole, so a failed download leaves nothing at TO_PATH.
 */
public class FileDownloader extends AudioCacheWorker {

    public FileDownloader() {
        // Notification id 0, so this service never enters the foreground itself.
        super("FileDownloader", 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fromUri = request.getStringExtra("com.melroria.ticketslkcmapps.extra.FROM_URI");
        File target = new File(request.getStringExtra("com.melroria.ticketslkcmapps.extra.TO_PATH"));
        if (target.exists() && !request.getBooleanExtra("com.melroria.ticketslkcmapps.extra.OVERWRITE", false)) {
            send(request, "CANCELLED");
            return;
        }
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra("com.melroria.ticketslkcmapps.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.melroria.ticketslkcmapps.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "text/html; charset=utf-8" becomes "text/html",
            // lowercased, so the list must hold lowercase types without parameters.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(request, "Unacceptable content type " + type);
                return;
            }
            send(request, "DOWNLOADING");
            // getContentLength is -1 when the server sends no length, and TOTAL_BYTES then carries
            // -1.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always report progress; after that at most one
            // PROGRESS goes out per 500 ms, so the last bytes may get none and DOWNLOADED marks
            // the end.
            long lastProgress = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = broadcast(request, "PROGRESS");
                        progress.putExtra("com.melroria.ticketslkcmapps.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.melroria.ticketslkcmapps.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            // The rename runs after try-with-resources has closed both streams, so the part file
            // is complete.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to move the download to " + target);
            }
            send(request, "DOWNLOADED");
        } catch (IOException e) {
            // Any I/O failure, the failed rename included, removes the partial file so it is not
            // left beside the target.
            part.delete();
            sendError(request, String.valueOf(e));
        } finally {
            // Also runs on the early returns for HTTP errors and unacceptable types.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendError(Intent request, String message) {
        Intent error = broadcast(request, "ERROR");
        error.putExtra("com.melroria.ticketslkcmapps.extra.ERROR_MESSAGE", message);
        send(error);
    }
}
