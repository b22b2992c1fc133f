/*
 * Collects one feed item at a time from keyed field values, resolving relative links against base
 * paths and joining repeated description or content pieces. It also holds per-feed context:
 * resolver, channel id, fallback channel image and thumbnail options. reset clears the item fields
 * when an item opens. The item-end handler in RssItemMapper then reads the fields directly. It
 * either inserts a row at once or, between startBatch and commitBatch on the same thread, queues
 * an insert operation.
 */
package com.melroria.ticketslkcmapps;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

import org.jsoup.Jsoup;

public final class FeedItemBuilder {

    /**
     * Per-thread flag, true only between startBatch and commitBatch on that thread; the item-end
     * handler checks it to choose queueing over direct insert.
     */
    final ThreadLocal<Boolean> batching = new ThreadLocal<>();
    /**
     * Null outside a startBatch/commitBatch pair, so each commitBatch must follow a startBatch.
     */
    ArrayList<ContentProviderOperation> operations;


    String title;
    String link;
    String guid;
    String pubDate;
    String description;
    String content;
    String updated;
    String thumb;
    long channelId;
    String encoded;
    /**
     * Not cleared by reset, so the last channel image read stays the fallback thumbnail for later
     * items.
     */
    String channelImage;

    boolean hasDate;
    String mediaLink;
    /**
     * Fixed at construction; reset copies it into pubDate, so pubDate still equal to it later
     * means no date was read.
     */
    String lastUpdate;
    boolean valid;

    /**
     * Per-item base path, cleared by reset; feedBaseUrl below survives across items.
     */
    private String baseUrl;
    private String feedBaseUrl;
    ContentResolver resolver;

    boolean fillThumb;
    boolean upscaleImages = false;

    FeedItemBuilder(ContentResolver resolver, long channelId, boolean fillThumb, boolean upscaleImages) {
        this.fillThumb = fillThumb;
        this.resolver = resolver;
        this.channelId = channelId;
        this.upscaleImages = upscaleImages;

        this.lastUpdate = DateUtil.currentDate();
        // Must follow the lastUpdate assignment, since reset copies lastUpdate into pubDate.
        reset();
        this.feedBaseUrl = "";
        this.channelImage = "";
    }


    // Drops a trailing file name and a trailing slash from the base url.
    private static String stripFileName(String baseUrl) {
        int index = baseUrl.lastIndexOf("/");

        if (index != -1) {
            // Only a dot after the last slash counts, so a/b/feed.xml becomes a/b while a.b/c is
            // kept.
            if (baseUrl.indexOf(".", index) != -1) {
                baseUrl = baseUrl.substring(0, index);
            }
        }
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    public final void startBatch() {
        operations = new ArrayList<>();
        batching.set(true);
    }

    /**
     * Stores or merges one value by key; a key matching no branch is ignored.
     */
    public final void setField(String field, String value) {
        if (field == "title") {
            this.title = value;
        } else if (field == "guid") {
            this.guid = value;
        } else if (field == "link") {
            if (value.startsWith("/")) {
                value = value.substring(1);
            }

            if (value != null) {
                if (!baseUrl.equals("") && value.indexOf("http://") == -1 && value.indexOf("https://") == -1) {
                    this.link = baseUrl + "/" + value;
                } else {
                    this.link = value;
                }
            }
            this.link = this.link.replaceAll("\0", "");
            this.link = this.link.trim();
        } else if (field == "media_link") {
            if (value.startsWith("/")) {
                value = value.substring(1);
            }

            if (value != null) {
                if (!baseUrl.equals("") && value.indexOf("http://") == -1 && value.indexOf("https://") == -1) {
                    this.mediaLink = baseUrl + "/" + value;
                } else {
                    this.mediaLink = value;
                }
            }
            this.mediaLink = this.mediaLink.replaceAll("\0", "");
        } else if (field == "description") {
            // Repeated pieces join with one space, so a then b gives a b; several Atom xhtml paths
            // feed description and content this way.
            if (!this.description.equals("")) {
                this.description += " ";
            }
            this.description += value;
        } else if (field == "content") {
            if (!this.content.equals("")) {
                this.content += " ";
            }
            this.content += value;
        } else if (field == "pubdate") {
            // hasDate set here is recomputed by the item-end handler from pubDate.
            this.hasDate = true;
            this.pubDate = DateUtil.normalizeDate(value);
        } else if (field == "updated") {
            this.hasDate = true;
            this.updated = DateUtil.normalizeDate(value);
        } else if (field == "thumb") {
            this.thumb = value;
        } else if (field == "encoded") {
            this.encoded = value;
        } else if (field == "xmlbase") {
            if (value.startsWith("/")) {
                value = value.substring(1);
            }

            if (value.endsWith("/")) {
                value = value.substring(0, value.length() - 1);
            }

            // Example: feedBaseUrl h/f and value /items/ trim to items and give h/f/items; another
            // base in the same item appends again.
            if (baseUrl.equals("")) {
                if (!feedBaseUrl.equals("")) {
                    baseUrl = feedBaseUrl + "/" + value;
                } else {
                    baseUrl = value;
                }
            } else {
                baseUrl += "/" + value;
            }
        } else if (field == "feed_xmlbase") {
            feedBaseUrl = stripFileName(value);
        } else if (field == "channel_image") {
            channelImage = value;
        }
    }


    /**
     * Returns false without parsing when a thumb is already set. Otherwise it takes the src of the
     * first img and reports whether a non-empty thumb resulted.
     */
    final boolean extractThumb(String sumHtml) {
        if (this.thumb != null && !this.thumb.equals("")) {
            return false;
        }
        org.jsoup.nodes.Document doc = Jsoup.parse(sumHtml);
        if (doc == null) {
            doc = Jsoup.parseBodyFragment(sumHtml);
        }

        if (doc != null) {
            org.jsoup.nodes.Element img = doc.select("img").first();
            if (img != null) {
                this.thumb = img.attr("src");
            }
        }

        return (this.thumb != null && !this.thumb.equals(""));
    }




    /**
     * Failures are only printed. The queue is dropped and the flag cleared either way, so later
     * items go straight to the resolver.
     */
    public final void commitBatch() {
        try {
            resolver.applyBatch("com.melroria.ticketslkcmapps.provider.RSSFeed", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        operations.clear();
        operations = null;
        batching.set(false);
    }

    public final void reset() {
        this.title = "";
        this.guid = "";
        this.link = "";
        this.mediaLink = "";
        this.thumb = "";
        this.description = "";
        this.content = "";
        this.pubDate = this.lastUpdate;
        this.updated = "";
        this.encoded = "";
        this.baseUrl = "";
        this.valid = true;
        this.hasDate = false;
    }
}
