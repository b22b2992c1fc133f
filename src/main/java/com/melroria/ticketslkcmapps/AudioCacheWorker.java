package com.melroria.ticketslkcmapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the audio cache's helper services: each request is handled off the main thread, and
 * results go out as local broadcasts in the default category that carry the request's extras.
 */
abstract class AudioCacheWorker extends IntentService {

    private final String broadcastPrefix;
    private final int notificationId;

    /**
     * A service started with startForegroundService gives a notification id other than 0, and is
     * in the foreground on the "audio_cache" channel while it works.
     */
    AudioCacheWorker(String name, int notificationId) {
        super(name);
        // Every result action includes the service name. For example, AudioCacheSaver sends
        // com.melroria.ticketslkcmapps.AudioCacheSaver.broadcast.SAVED.
        broadcastPrefix = "com.melroria.ticketslkcmapps." + name + ".broadcast.";
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (notificationId != 0) {
            // Runs for every start, before the request is queued to the worker thread.
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOngoing(true)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    final Intent broadcast(Intent request, String what) {
        Intent intent = new Intent(broadcastPrefix + what);
        // Receivers must match the default category as well as the action.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers find FILENAME, KEY and the like on the
        // result.
        intent.putExtras(request);
        return intent;
    }

    final void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    final void send(Intent request, String what) {
        send(broadcast(request, what));
    }
}
