package com.melroria.ticketslkcmapps;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks item KEY of another cache file as downloaded to PATH and writes that file back. The map is
 * the one registered under AUDIO_CACHE_FILENAME, else the one read from its file.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        // A nonzero id means the service works in the foreground, with an id of its own that
        // differs from AudioCacheSaver's.
        super("AudioCacheUpdater", 0x5a7f);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.melroria.ticketslkcmapps.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.melroria.ticketslkcmapps.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            // A registered map is changed in place. Otherwise the file is read into an
            // unregistered map that lives only for this request.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                map.readFrom(this, filename);
            }
        } catch (FileNotFoundException e) {
            send(request, "CANCELLED");
            return;
        } catch (IOException e) {
            send(request, "ERROR");
            return;
        }
        // This check must come before setPath, because every setter would add the key.
        if (!map.contains(key)) {
            send(request, "CANCELLED");
            return;
        }
        // Path and flag are set before the status, so a status listener sees the final values.
        map.setPath(key, request.getStringExtra("com.melroria.ticketslkcmapps.extra.PATH"));
        map.setFlag(key, true);
        map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
        try {
            map.writeTo(this, filename);
        } catch (IOException e) {
            send(request, "ERROR");
            return;
        }
        send(request, "SAVED");
    }
}
