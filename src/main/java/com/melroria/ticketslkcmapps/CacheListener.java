package com.melroria.ticketslkcmapps;

/**
 * Marks an owner of an audio cache.
 */
public interface CacheListener {
}
