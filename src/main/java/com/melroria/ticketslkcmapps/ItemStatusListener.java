package com.melroria.ticketslkcmapps;

/**
 * Told whenever the status of a cache item is set.
 */
public interface ItemStatusListener {
    /**
     * Called after the status is stored, outside the map's lock, even when the status did not
     * change.
     */
    void onItemStatusChanged(String key, CacheItem.ItemStatus status);
}
