package com.melroria.ticketslkcmapps;

import android.net.Uri;

/**
 * Where the feed provider's tables are reached.
 */
public final class FeedContract {

    /**
     * Content URIs resolve only while this equals the authority the provider is declared under.
     */
    public static final String AUTHORITY = "com.melroria.ticketslkcmapps.provider.RSSFeed";

    public static final class Items {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
    }
}
