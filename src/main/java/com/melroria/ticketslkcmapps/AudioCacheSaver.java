/*
 * Looks up the registered map and writes it to its file; no registered map gives CANCELLED, a
 * failed write ERROR, otherwise SAVED.
 */
package com.melroria.ticketslkcmapps;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        // A non-zero notification id, so this service runs in the foreground while it saves.
        super("AudioCacheSaver", 0x5a7e);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.melroria.ticketslkcmapps.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            send(request, "CANCELLED");
            return;
        }
        try {
            map.writeTo(this, filename);
        } catch (IOException e) {
            send(request, "ERROR");
            return;
        }
        send(request, "SAVED");
    }
}
