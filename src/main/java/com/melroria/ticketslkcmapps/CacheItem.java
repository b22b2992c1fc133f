package com.melroria.ticketslkcmapps;

/**
 * One entry of an audio cache: where its file is, where its download goes, whether the file is
 * cached, and its status, priority and position.
 */
public final class CacheItem {

    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Defaults are empty strings rather than null, so writeTo, whose writeUTF rejects null, can
     * write a new item.
     */
    String path = "";
    String tempPath = "";
    boolean cached;
    ItemStatus status = ItemStatus.READY;
    int priority;
    int position;

    /**
     * Returns a new instance on each call, so changes to it are not shared.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
