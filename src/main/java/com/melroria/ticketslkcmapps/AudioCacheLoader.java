package com.melroria.ticketslkcmapps;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name. Every
 * broadcast carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.melroria.ticketslkcmapps.extra.FILENAME");
        // Built fresh for each request, so only a file read to the end is registered; a failed
        // read returns before registerCache.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            // FileNotFoundException is a subclass of IOException, so its catch must stay first or
            // FILE_NOT_FOUND is never sent.
            map.readFrom(this, filename);
        } catch (FileNotFoundException e) {
            send(request, "FILE_NOT_FOUND");
            return;
        } catch (IOException e) {
            send(request, "ERROR");
            return;
        }
        AudioCacheService.registerCache(filename, map);
        send(request, "LOADED");
    }
}
