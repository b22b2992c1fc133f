/*
 * Runs AudioCacheService under Robolectric against a local HTTP server that serves a fixed audio
 * body, an HTML page for paths ending in .html and a 404 for paths containing "missing". Each test
 * starts the service fresh and listens for its local broadcasts. Robolectric doesn't run started
 * services by itself, so runStarted launches each worker the code starts, in start order. Workers
 * finish on other threads, so checks wait through await, which keeps idling the main looper until
 * broadcasts arrive. Static registries are reset before each test so no state carries over.
 */
package com.melroria.ticketslkcmapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String PKG = "com.melroria.ticketslkcmapps.";
    /**
     * A body of 40000 bytes; its length is checked as the progress maximum and its bytes against
     * the downloaded files.
     */
    static final byte[] SONG = new byte[40000];

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast except PROGRESS, in arrival order.
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * A snapshot of the download notification taken at each PROGRESS broadcast.
     */
    final List<Notification> progressShown = new ArrayList<>();
    /**
     * Written by the HTTP server's threads while the test thread reads it, hence a copy-on-write
     * list.
     */
    final List<String> accepted = new java.util.concurrent.CopyOnWriteArrayList<>();
    HttpServer server;
    AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The static cache registry and the LocalBroadcastManager singleton would otherwise keep
        // maps and receivers from an earlier test, each of which has its own application.
        for (Field shared : new Field[] {AudioCacheService.class.getDeclaredField("cacheRegistry"),
                LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            shared.setAccessible(true);
            shared.set(null, null);
        }
        // Port 0 binds any free port; url() reads the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html/>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
            // A 404 is sent with length -1, meaning no body, and nothing is written.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("missing") ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!path.contains("missing")) out.write(body);
            }
        });
        server.start();
        // startCommand runs the START action, which the first test expects to create the
        // notification channel and register the service's receivers.
        service = Robolectric.buildService(AudioCacheService.class, new Intent(PKG + "AudioCache.action.START"))
                .create().startCommand(0, 1).get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DELETED", "DOWNLOADING", "DOWNLOADED", "SAVED", "LOADED", "CANCELLED",
                "ERROR", "STATUS_CHANGE", "ALREADY_IN_CACHE"}) {
            filter.addAction(PKG + "AudioCache.broadcast." + action);
        }
        filter.addAction(PKG + "FileDownloader.broadcast.PROGRESS");
        // The workers' broadcasts carry the default category, which the filter must list to match
        // them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("PROGRESS")) {
                    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Captures the notification as it stands when the PROGRESS arrives; it is
                    // later checked for its progress maximum.
                    progressShown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
                } else {
                    received.add(intent);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Local broadcasts are delivered on the main looper, which Robolectric runs only when idled,
     * so each round idles it before testing the condition; gives up after 10 seconds, polling
     * every 10 ms.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    Intent awaitBroadcast(String action) throws InterruptedException {
        String full = PKG + "AudioCache.broadcast." + action;
        await(() -> received.stream().anyMatch(i -> full.equals(i.getAction())));
        // Returns the first broadcast of that action, not the latest.
        return received.stream().filter(i -> full.equals(i.getAction())).findFirst().get();
    }

    /** Plays the system's part: runs the service that the code under test started last. */
    Service runStarted(Class<? extends Service> type) {
        // Fails if the next started service is of another type, so calls must follow the order in
        // which the code started them.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    AudioCacheService bound() {
        // The binder hands back the very service instance under test.
        return ((CacheBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    AudioCacheMap selectRegistered(String name) {
        // Registering before selecting makes the service use this map as its current cache instead
        // of loading a file.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        AudioCacheService.registerCache(name, map);
        bound().selectCache(name, false);
        return map;
    }

    File cachedFile(String key) throws Exception {
        File file = new File(app.getFilesDir(), key.replace('/', '_'));
        Files.write(file.toPath(), SONG);
        service.currentCache.setPath(key, file.getPath());
        service.currentCache.setFlag(key, true);
        return file;
    }

    void command(String action, String extra, String value) {
        // Calls onStartCommand directly with one string extra, as the system would for a started
        // intent.
        service.onStartCommand(new Intent(PKG + "AudioCache.action." + action).putExtra(PKG + "extra." + extra, value), 0, 2);
    }

    List<String> actions() {
        List<String> names = new ArrayList<>();
        // Keeps the text after the last dot, for example "...AudioCache.broadcast.DELETED" gives
        // "DELETED".
        received.forEach(i -> names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1)));
        return names;
    }

    @Test
    public void startCreatesTheChannelAndRegistersTheReceivers() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // "audio_cache" is the channel the workers post their foreground notifications on.
        assertEquals("Audio downloads", manager.getNotificationChannel("audio_cache").getName());
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // Each hand-sent worker broadcast should turn into the service's own: a downloader ERROR
        // into STATUS_CHANGE then ERROR, a saver CANCELLED into CANCELLED, a loader FILE_NOT_FOUND
        // into ERROR and an updater SAVED into DOWNLOADED.
        broadcasts.sendBroadcast(new Intent(PKG + "FileDownloader.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PKG + "extra.FROM_URI", "u").putExtra(PKG + "extra.AUDIO_CACHE_FILENAME", ""));
        broadcasts.sendBroadcast(new Intent(PKG + "AudioCacheSaver.broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PKG + "extra.FILENAME", ""));
        broadcasts.sendBroadcast(new Intent(PKG + "AudioCacheLoader.broadcast.FILE_NOT_FOUND").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PKG + "extra.FILENAME", ""));
        broadcasts.sendBroadcast(new Intent(PKG + "AudioCacheUpdater.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PKG + "extra.KEY", "k"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("STATUS_CHANGE", "ERROR", "CANCELLED", "ERROR", "DOWNLOADED"), actions());
    }

    @Test
    public void deleteRemovesACachedFile() throws Exception {
        // Deleting a cached key removes the file, reports its key and path, and leaves the item
        // uncached and READY; unknown keys are refused.
        File file = cachedFile("http://h/a.mp3");
        command("DELETE", "FROM_URI", "http://h/a.mp3");
        Intent deleted = awaitBroadcast("DELETED");
        assertEquals("http://h/a.mp3", deleted.getStringExtra(PKG + "extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(PKG + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached("http://h/a.mp3"));
        assertEquals(CacheItem.ItemStatus.READY, service.getItem("http://h/a.mp3").status);
        assertFalse(service.deleteCache("http://h/unknown.mp3"));
        assertFalse(service.deleteCache(""));
    }

    @Test
    public void deleteReportsAFileThatCannotBeDeleted() throws Exception {
        // File.delete can't remove a directory with something inside. So deleteCache still accepts
        // the request, but the ERROR names the path and the item stays cached.
        File dir = new File(app.getFilesDir(), "full");
        new File(dir, "inside").mkdirs();
        service.currentCache.setPath("k", dir.getPath());
        service.currentCache.setFlag("k", true);
        assertTrue(service.deleteCache("k"));
        Intent error = awaitBroadcast("ERROR");
        assertEquals("Unable to delete file " + dir.getPath(), error.getStringExtra(PKG + "extra.ERROR_MESSAGE"));
        assertTrue(service.isCached("k"));
    }

    @Test
    public void boundClientsSetAndReadItems() throws Exception {
        AudioCacheService client = bound();
        // A status change is broadcast at once, with the status name in STATUS and the key in
        // FILE.
        client.setItemStatus("k", CacheItem.ItemStatus.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = received.get(0);
        assertEquals(PKG + "AudioCache.broadcast.STATUS_CHANGE", change.getAction());
        assertEquals("QUEUED", change.getStringExtra(PKG + "extra.STATUS"));
        assertEquals("k", change.getStringExtra(PKG + "extra.FILE"));
        client.setItemFlag("k", true);
        client.setItemPriority("k", 3);
        client.setItemStatusAt("k", 42, CacheItem.ItemStatus.CANCELLED);
        CacheItem item = client.getItem("k");
        assertEquals(3, item.priority);
        assertEquals(42, item.position);
        assertEquals(CacheItem.ItemStatus.CANCELLED, item.status);
        assertTrue(client.hasItem("k") && client.isCached("k"));
        assertFalse(client.hasItem("other") || client.isCached("other"));
        // Paths never set keep CacheItem's defaults.
        assertEquals("", client.getItemFilePath("k"));
        assertEquals("", client.getItemTempPath("k"));
        // The cache path is the audio_cache folder that getDirectory names.
        assertEquals(new File(app.getFilesDir(), "audio_cache").getPath(), client.getCachePath());
    }

    @Test
    public void aMapPastItsCapacityDeletesTheEldestFile() throws Exception {
        // Capacity 2: the third cachedFile's setPath makes the size 3, so "one" is evicted, its
        // file deleted and a DELETED broadcast sent for it.
        AudioCacheService.registerCache("small", new AudioCacheMap(2, null));
        bound().selectCache("small", false);
        File eldest = cachedFile("one");
        cachedFile("two");
        cachedFile("three");
        Intent deleted = awaitBroadcast("DELETED");
        assertEquals("one", deleted.getStringExtra(PKG + "extra.FROM_URI"));
        assertFalse(eldest.exists());
        assertFalse(service.hasItem("one"));
        assertTrue(service.isCached("three"));
    }

    @Test
    public void aCachedOrOfflineDownloadLeavesTheForeground() throws Exception {
        File file = cachedFile("http://h/a.mp3");
        // A cached URL needs no download: the call returns true, and ALREADY_IN_CACHE gives the
        // existing path.
        assertTrue(service.download("http://h/a.mp3", false, false, null));
        assertEquals(file.getPath(), awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(PKG + "extra.TO_PATH"));
        // With no active network, download returns false and neither enters the foreground nor
        // starts a worker.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download("http://h/b.mp3", false, false, null));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadsLandInTheCacheWhichIsThenSaved() throws Exception {
        AudioCacheMap map = selectRegistered("current");
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // One download comes through the DOWNLOAD action with autoplay and a PendingIntent, the
        // other through downloadQuietly; both should put the service in the foreground at once.
        service.onStartCommand(new Intent(PKG + "AudioCache.action.DOWNLOAD").putExtra(PKG + "extra.FROM_URI", url("/one.mp3"))
                .putExtra(PKG + "extra.AUTOPLAY", true).putExtra(PKG + "extra.AUTOPLAY_INTENT", play), 0, 2);
        assertTrue(bound().downloadQuietly(url("/two.mp3")));
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        runStarted(FileDownloader.class);
        runStarted(FileDownloader.class);
        // Two DOWNLOADED broadcasts, one per song, show that both workers finished.
        await(() -> actions().stream().filter("DOWNLOADED"::equals).count() == 2);
        for (String song : new String[] {"/one.mp3", "/two.mp3"}) {
            // A finished download lives at the temp path it was given, which is now also the
            // item's file path.
            String path = service.getItemTempPath(url(song));
            assertEquals(path, service.getItemFilePath(url(song)));
            assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
            assertTrue(map.isCached(url(song)));
            assertEquals(CacheItem.ItemStatus.DOWNLOADED, map.getItem(url(song)).status);
        }
        assertTrue(actions().contains("DOWNLOADING"));
        assertEquals(List.of("audio/*", "audio/*"), accepted);
        // The first progress notification's maximum is the body length, 40000.
        assertEquals(SONG.length, progressShown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Autoplay started the "play" activity, and with no download left the foreground ended.
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Finishing the downloads also started a saver for the current cache's file.
        runStarted(AudioCacheSaver.class);
        assertEquals("current", awaitBroadcast("SAVED").getStringExtra(PKG + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("current").exists());
    }

    @Test
    public void failedDownloadsAreReportedAsErrors() throws Exception {
        selectRegistered("current");
        assertFalse(service.download("", false, false, null));
        service.downloadQuietly(url("/missing.mp3"));
        service.downloadQuietly(url("/page.html"));
        runStarted(FileDownloader.class);
        runStarted(FileDownloader.class);
        await(() -> actions().stream().filter("ERROR"::equals).count() == 2);
        List<String> messages = new ArrayList<>();
        // The service puts the error text in FILE; sorting puts "HTTP 404" before "Unacceptable".
        received.stream().filter(i -> i.getAction().endsWith("ERROR")).forEach(i -> messages.add(i.getStringExtra(PKG + "extra.FILE")));
        messages.sort(null);
        assertTrue(messages.get(0), messages.get(0).startsWith("HTTP 404"));
        assertTrue(messages.get(1), messages.get(1).startsWith("Unacceptable content type text/html"));
        assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(url("/missing.mp3")).status);
        assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(url("/page.html")).status);
        // No file exists at the rejected page's recorded path.
        assertFalse(new File(service.getItemFilePath(url("/page.html"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void saveCacheWritesTheFile() throws Exception {
        // SAVE_CACHE with ONLY_IF_CHANGED after a status change is expected to start the saver.
        service.setItemStatus("k", CacheItem.ItemStatus.QUEUED);
        service.onStartCommand(new Intent(PKG + "AudioCache.action.SAVE_CACHE").putExtra(PKG + "extra.FILENAME", "saved")
                .putExtra(PKG + "extra.ONLY_IF_CHANGED", true), 0, 2);
        runStarted(AudioCacheSaver.class);
        assertEquals("saved", awaitBroadcast("SAVED").getStringExtra(PKG + "extra.FILENAME"));
        // Reading the file back into a fresh map shows the status survived the round trip.
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.readFrom(app, "saved");
        assertEquals(CacheItem.ItemStatus.QUEUED, read.getItem("k").status);
    }

    void writeCache(String name, String... keys) throws Exception {
        // Each key gets the path "/p/<key>", for example "k1" gets "/p/k1"; the map holds up to 10
        // items.
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String key : keys) map.setPath(key, "/p/" + key);
        map.writeTo(app, name);
    }

    @Test
    public void selectingASavedCacheLoadsIt() throws Exception {
        writeCache("stored", "k1");
        // The name is not registered, so selecting it starts a loader for its file.
        bound().selectCache("stored", false);
        runStarted(AudioCacheLoader.class);
        awaitBroadcast("LOADED");
        assertEquals("/p/k1", service.getItemFilePath("k1"));
        // After the file gains k2, a LOAD_CACHE request brings k2 into the current cache.
        writeCache("stored", "k1", "k2");
        command("LOAD_CACHE", "FILENAME", "");
        runStarted(AudioCacheLoader.class);
        await(() -> service.hasItem("k2"));
        // A name with no file ends in an ERROR broadcast.
        command("LOAD_CACHE", "FILENAME", "absent");
        runStarted(AudioCacheLoader.class);
        assertEquals("", awaitBroadcast("ERROR").getStringExtra(PKG + "extra.FILE"));
    }

    @Test
    public void mergeAndDeleteAbsorbsAnOlderFile() throws Exception {
        selectRegistered("current");
        service.setItemFlag("k1", true);
        writeCache("older", "k2");
        for (String name : new String[] {"older", "gone"}) {
            // Two loaders with MERGE_AND_DELETE: "older" exists and "gone" does not.
            Robolectric.buildService(AudioCacheLoader.class, new Intent().putExtra(PKG + "extra.FILENAME", name)
                    .putExtra(PKG + "extra.MERGE_AND_DELETE", true)).create().startCommand(0, 1);
        }
        // Merging keeps k1, adds k2 from the older file and leaves the registered map as the
        // current cache.
        assertEquals("older", awaitBroadcast("LOADED").getStringExtra(PKG + "extra.FILENAME"));
        assertTrue(service.isCached("k1"));
        assertEquals("/p/k2", service.getItemFilePath("k2"));
        assertTrue(AudioCacheService.getCache("current") == service.currentCache);
        // The merged file is deleted and a "notfound_" preference is set for both names; the
        // missing file causes no ERROR.
        await(() -> !app.getFileStreamPath("older").exists()
                && app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone", false));
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_older", false));
        assertFalse(actions().contains("ERROR"));
    }

    @Test
    public void aDownloadForAnotherCacheUpdatesThatFile() throws Exception {
        // The download is queued for "first", then "second" is selected before the worker runs.
        AudioCacheMap first = selectRegistered("first");
        service.downloadQuietly(url("/one.mp3"));
        selectRegistered("second");
        runStarted(FileDownloader.class);
        // The updater starts only after the download finishes on a worker thread, so this waits
        // until some service has been started.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        runStarted(AudioCacheUpdater.class);
        assertEquals(url("/one.mp3"), awaitBroadcast("DOWNLOADED").getStringExtra(PKG + "extra.FROM_URI"));
        // The updater marked the item in the "first" map and wrote that file, while the current
        // cache "second" never got the item.
        assertTrue(first.isCached(url("/one.mp3")));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(app, "first");
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, saved.getItem(url("/one.mp3")).status);
        assertFalse(service.hasItem(url("/one.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadForAnotherCacheLeavesTheForeground() throws Exception {
        // A failed download for a cache that is no longer current should leave no item and no
        // pending entry in the current cache, and should end the foreground.
        selectRegistered("first");
        service.downloadQuietly(url("/missing.mp3"));
        selectRegistered("second");
        runStarted(FileDownloader.class);
        assertTrue(awaitBroadcast("ERROR").getStringExtra(PKG + "extra.FILE").startsWith("HTTP 404"));
        assertFalse(service.hasItem(url("/missing.mp3")));
        assertFalse(service.isPending(url("/missing.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
