/*
 * Each request reads a channel id and two image flags, registers four item mappings into one
 * handler list, streams the feed from FROM_URI and writes items through a FeedItemBuilder inside
 * one batch. Failures to open or read the feed are only logged.
 */
package com.melroria.ticketslkcmapps;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.a.a.a.b;
import com.a.a.a.c;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * Fetches the feed at FROM_URI and stores its items for CHANNEL_ID, whatever the feed's format.
 */
public class FeedUpdateService extends IntentService {

    public FeedUpdateService() {
        super("FeedUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing CHANNEL_ID falls back to 0 and both flags to false.
        FeedItemBuilder builder = new FeedItemBuilder(getContentResolver(),
                intent.getLongExtra("com.melroria.ticketslkcmapps.extra.CHANNEL_ID", 0),
                intent.getBooleanExtra("com.melroria.ticketslkcmapps.extra.FILL_THUMB", false),
                intent.getBooleanExtra("com.melroria.ticketslkcmapps.extra.UPSCALE_IMAGES", false));
        ArrayList<b<FeedItemBuilder>> handlers = new ArrayList<>();
        RssItemMapper mapper = new RssItemMapper();
        mapper.addMappings(handlers, new RssItemMapper.RssItemMapping(true), true, true);
        mapper.addMappings(handlers, new RssItemMapper.AtomFeedMapping(), true, true);
        mapper.addMappings(handlers, new RssItemMapper.RdfItemMapping(), true, true);
        mapper.addMappings(handlers, new RssItemMapper.NetscapeRdfItemMapping(), true, true);
        try (InputStream in = new URL(intent.getStringExtra("com.melroria.ticketslkcmapps.extra.FROM_URI")).openStream()) {
            // commitBatch sits in finally, so every startBatch is matched by a commitBatch even
            // when reading throws.
            builder.startBatch();
            try {
                new c<FeedItemBuilder>(handlers).a(in, builder);
            } finally {
                builder.commitBatch();
            }
        } catch (IOException | SAXException e) {
            // An unparseable URL raises MalformedURLException, an IOException, and also ends up
            // here.
            Log.e("FeedUpdateService", "Unable to read the feed", e);
        }
    }
}
