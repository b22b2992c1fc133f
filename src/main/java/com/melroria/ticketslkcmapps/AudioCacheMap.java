/*
 * Holds cache items in a LinkedHashMap kept in insertion order and bounded by a capacity: every
 * put that pushes the size past it drops the first-inserted item, deletes that item's file and
 * tells the FileRemovalListener. Each setter goes through itemFor, so setting any field of an
 * unknown key adds an item and can evict another. Reads and writes lock the map's monitor, while
 * status listeners are called outside it. writeTo and readFrom share one fixed binary layout, so a
 * change to one must be mirrored in the other.
 */
package com.melroria.ticketslkcmapps;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one audio cache file, keyed by the URL they are downloaded from. Past its capacity
 * the eldest item is dropped and its file deleted.
 */
public class AudioCacheMap {

    /**
     * Called only when an evicted item's file existed; success is the result of File.delete, and
     * the item leaves the map either way.
     */
    public interface FileRemovalListener {
        void onFileRemoved(String key, String path, boolean success);
    }

    /**
     * With capacity 0 every put is undone at once: after the first key goes in the size is 1,
     * greater than 0, so removeEldestEntry drops that same entry and EMPTY stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Package-visible so it can be set after construction; consulted on each eviction.
     */
    FileRemovalListener fileRemovalListener;
    ItemStatusListener itemStatusListener;

    private final int capacity;
    /**
     * Insertion order, not access order: reading or re-putting a key never moves it, so the eldest
     * is the key added first. removeEldestEntry runs after each put, while the caller holds the
     * lock.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Example with capacity 2: putting a third key makes the size 3, greater than 2, so
            // the first key is evicted and its file deleted.
            if (size() <= capacity) {
                return false;
            }
            File file = new File(eldest.getValue().path);
            // Only an existing file is deleted and reported; an item whose file is already gone is
            // dropped silently.
            if (file.exists()) {
                boolean deleted = file.delete();
                if (fileRemovalListener != null) {
                    fileRemovalListener.onFileRemoved(eldest.getKey(), file.getPath(), deleted);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, FileRemovalListener fileRemovalListener) {
        this.capacity = capacity;
        this.fileRemovalListener = fileRemovalListener;
    }

    /**
     * Callers already hold the lock; this put may trigger an eviction.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * An unknown key gets a fresh CacheItem with its defaults that is not stored, so changes made
     * to it never reach the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    public synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    /**
     * Picks a new file path in getDirectory() and records it as the item's temp path.
     */
    public synchronized String makeTempPath(String key) {
        File file;
        // Draws random UUID names until one is free; the file itself is not created, only its path
        // recorded.
        do {
            file = new File(getDirectory(), UUID.randomUUID().toString());
        } while (file.exists());
        itemFor(key).tempPath = file.getPath();
        return file.getPath();
    }

    public synchronized void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    public void setStatus(String key, CacheItem.ItemStatus status) {
        synchronized (this) {
            itemFor(key).status = status;
        }
        // The listener is copied to a local and called after the lock is released, so a callback
        // never runs while holding this map's monitor and a concurrent reset to null can't fall
        // between check and call.
        ItemStatusListener listener = itemStatusListener;
        if (listener != null) {
            listener.onItemStatusChanged(key, status);
        }
    }

    public void setStatusAt(String key, int position, CacheItem.ItemStatus status) {
        synchronized (this) {
            // Position is stored before setStatus so a listener fired from it already sees the new
            // position.
            itemFor(key).position = position;
        }
        setStatus(key, status);
    }

    public synchronized void setFlag(String key, boolean cached) {
        itemFor(key).cached = cached;
    }

    public synchronized void setPriority(String key, int priority) {
        itemFor(key).priority = priority;
    }

    /**
     * The folder of the app's own files that holds the downloads.
     */
    public String getDirectory() {
        // Needs MainApplication.onCreate to have stored the context first.
        return new File(MainApplication.getContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Copies the other map's items in; for the same key the other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is snapshotted under its own lock, which is released before this map is
        // locked, so the two monitors are never held together. The CacheItem objects themselves
        // end up shared, and each put can evict this map's eldest items.
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the items to the app's private file of that name.
     */
    public synchronized void writeTo(Context context, String filename) throws IOException {
        // Layout: the item count, then for each item its key, path, temp path, cached flag, status
        // name, priority and position. MODE_PRIVATE replaces any earlier file of that name.
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                data.writeUTF(entry.getKey());
                data.writeUTF(item.path);
                data.writeUTF(item.tempPath);
                data.writeBoolean(item.cached);
                data.writeUTF(item.status.name());
                data.writeInt(item.priority);
                data.writeInt(item.position);
            }
        }
    }

    /**
     * Adds the items of the app's private file of that name; FileNotFoundException when it has none.
     */
    public synchronized void readFrom(Context context, String filename) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // Items are added to what the map already holds, so reading into a populated map can
            // evict older items, and existing keys keep their place in the order.
            for (int count = data.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = data.readUTF();
                item.path = data.readUTF();
                item.tempPath = data.readUTF();
                item.cached = data.readBoolean();
                try {
                    // An unknown status name becomes an IOException so callers handle one failure
                    // type; items read before it stay in the map.
                    item.status = CacheItem.ItemStatus.valueOf(data.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                item.priority = data.readInt();
                item.position = data.readInt();
                items.put(key, item);
            }
        }
    }
}
