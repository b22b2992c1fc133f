/*
 * Checks that feed documents in RSS 2.0, Atom, RSS 1.0 and RDF 0.9 become item rows, and that
 * DateUtil turns assorted date forms into one UTC text format. setUp starts a local HTTP server
 * that answers every path with the current value of feed. fetch sets that value, starts
 * FeedUpdateService through Robolectric with the server URL, a channel id and the thumbnail flag,
 * waits until the service stops itself, and then reads the channel's rows back through the content
 * resolver. Each test passes its own channel id, and rows filters on it.
 */
package com.melroria.ticketslkcmapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.a.a.a.b;
import com.a.a.a.c;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedUpdateServiceTest {
    /**
     * 350 characters, longer than the 300 kept in a summary, so the second RSS 2.0 item expects
     * exactly its first 300.
     */
    static final String LONG = "x".repeat(350);
    HttpServer server;
    String feed;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; fetch reads it back through
        // getAddress().getPort() to build the feed URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // feed is read when the request arrives, not when the context is made, so each fetch can
        // serve a different document from the same server.
        server.createContext("/", exchange -> {
            byte[] body = feed.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A zero delay stops the server at once, so no exchange is left open after the test.
        server.stop(0);
    }

    /** Starts the feed service as the host would and returns the rows stored for the channel. */
    List<ContentValues> fetch(String document, long channel) throws Exception {
        // Must be set before the service starts, since the service requests the URL during
        // startCommand.
        feed = document;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedUpdateService.class)
                .putExtra("com.melroria.ticketslkcmapps.extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed")
                .putExtra("com.melroria.ticketslkcmapps.extra.CHANNEL_ID", channel)
                .putExtra("com.melroria.ticketslkcmapps.extra.FILL_THUMB", true);
        // startCommand passes start id 1, which the next line waits on.
        FeedUpdateService service = Robolectric.buildService(FeedUpdateService.class, intent).create().startCommand(0, 1).get();
        // Once the service calls stopSelf with id 1, the rows for this command are treated as
        // written and can be read.
        AudioCacheServiceTest.await(() -> shadowOf(service).getStopSelfId() == 1);
        return rows(channel);
    }

    /**
     * Ordering by _id gives rows in insertion order, which the tests take to be feed order; a
     * channel with no rows gives an empty list.
     */
    static List<ContentValues> rows(long channel) {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(FeedContract.Items.CONTENT_URI,
                null, "channel_id = ?", new String[] {String.valueOf(channel)}, "_id")) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * has_date is compared as an int, 1 when the feed gave a date and 0 when it did not.
     */
    static void assertRow(ContentValues row, String title, String link, String pubdate, int hasDate, String thumb,
                          String mediaLink, String summary) {
        assertEquals(title, row.getAsString("title"));
        assertEquals(link, row.getAsString("link"));
        assertEquals(pubdate, row.getAsString("pubdate"));
        assertEquals(hasDate, (int) row.getAsInteger("has_date"));
        assertEquals(thumb, row.getAsString("thumb"));
        assertEquals(mediaLink, row.getAsString("media_link"));
        assertEquals(summary, row.getAsString("summary"));
    }

    @Test
    public void rss20ItemsBecomeRows() throws Exception {
        // Item one: &amp; decodes to "&", the GMT pubDate normalizes to 04:00:00, the thumb comes
        // from the img src in the escaped description, and the summary is empty. Item two: the
        // enclosure image becomes the thumb and media:content becomes media_link.
        List<ContentValues> rows = fetch("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
                + "<image>\n<url>http://h/channel.png</url>\n</image>"
                + "<item><title>Tom &amp; Jerry</title><link>http://h/1</link><pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate>"
                + "<description>&lt;img src=\"http://h/i1.png\"&gt;</description></item>"
                + "<item><title>Two</title><link>http://h/2</link><description>" + LONG + "</description>"
                + "<enclosure type=\"image/jpeg\" url=\"http://h/e.jpg\" length=\"5\"/>"
                + "<media:content url=\"http://h/m.jpg\" type=\"image/jpeg\"/></item></channel></rss>", 1);
        assertEquals(2, rows.size());
        assertRow(rows.get(0), "Tom & Jerry", "http://h/1", "2003-06-10 04:00:00", 1, "http://h/i1.png", "", "");
        ContentValues second = rows.get(1);
        // With no pubDate, the row's pubdate must equal its own last_update, whatever time that
        // was.
        assertRow(second, "Two", "http://h/2", second.getAsString("last_update"), 0, "http://h/e.jpg", "http://h/m.jpg",
                LONG.substring(0, 300));
        assertEquals(1L, (long) second.getAsLong("channel_id"));
    }

    @Test
    public void atomEntriesBecomeRows() throws Exception {
        List<ContentValues> rows = fetch("<feed xmlns=\"http://www.w3.org/2005/Atom\" xml:base=\"http://h/blog/\">"
                + "<icon>http://h/icon.png</icon><entry xml:base=\"posts/\"><title>A</title><link href=\"1.html\"/>"
                + "<id>urn:1</id><updated>2003-06-10T06:00:00+02:00</updated><content type=\"xhtml\">"
                + "<div xmlns=\"http://www.w3.org/1999/xhtml\"><p>Para <a href=\"x\">link</a> end</p></div></content>"
                + "</entry><entry xml:base=\"posts/\"><title>B</title><link href=\"https://h/2\"/>"
                + "<link rel=\"enclosure\" type=\"image/png\" href=\"https://h/m.png\"/></entry></feed>", 2);
        assertEquals(2, rows.size());
        assertEquals("https://h/2", rows.get(1).getAsString("link"));
        assertEquals("https://h/m.png", rows.get(1).getAsString("media_link"));
        assertRow(rows.get(0), "A", "http://h/blog/posts/1.html", "2003-06-10 04:00:00", 1, "http://h/icon.png", "",
                "Para link end");
        assertEquals("urn:1", rows.get(0).getAsString("guid"));
    }

    @Test
    public void rss10ItemsBecomeRows() throws Exception {
        // The dc:date fraction .5 is dropped, the escaped <b> markup in the description is
        // stripped to "Desc one", and no image gives empty thumb and media_link.
        List<ContentValues> rows = fetch("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                + " xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<channel><title>C</title></channel><item><title>R1</title><link>http://h/r1</link>"
                + "<description>Desc &lt;b&gt;one&lt;/b&gt;</description><dc:date>2003-06-10T04:00:00.5Z</dc:date></item>"
                + "</rdf:RDF>", 3);
        assertEquals(1, rows.size());
        assertRow(rows.get(0), "R1", "http://h/r1", "2003-06-10 04:00:00", 1, "", "", "Desc one");
    }

    @Test
    public void rdf09ItemsBecomeRows() throws Exception {
        // The 0.9 namespace differs from RSS 1.0's; without a date, has_date is 0 and pubdate
        // falls back to last_update.
        List<ContentValues> rows = fetch("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                + " xmlns=\"http://my.netscape.com/rdf/simple/0.9/\"><item><title>N1</title><link>http://h/n1</link>"
                + "<description>Plain</description></item></rdf:RDF>", 4);
        assertEquals(1, rows.size());
        assertRow(rows.get(0), "N1", "http://h/n1", rows.get(0).getAsString("last_update"), 0, "", "", "Plain");
    }

    @Test
    public void datesAreNormalized() {
        // Every form lands on "yyyy-MM-dd HH:mm:ss" in UTC: 06:00 at +0200 is 04:00, and 23:00 at
        // -05:00 rolls to 04:00 the next day.
        assertEquals("2003-06-10 04:00:00", DateUtil.normalizeDate("Tue, 10 Jun 2003 04:00:00 GMT"));
        assertEquals("2003-06-10 04:00:00", DateUtil.normalizeDate("10 Jun 2003 06:00:00 +0200"));
        assertEquals("2003-06-10 04:00:00", DateUtil.normalizeDate("2003-06-10T04:00:00Z"));
        assertEquals("2003-06-10 04:00:00", DateUtil.normalizeDate("2003-06-09T23:00:00-05:00"));
        assertEquals("2003-06-10 04:00:00", DateUtil.normalizeDate("2003-06-10T04:00:00.123Z"));
        // A date with no time becomes midnight.
        assertEquals("2003-06-10 00:00:00", DateUtil.normalizeDate("2003-06-10"));
        // An unreadable date falls back to the current time; because the format is fixed-width
        // with the largest unit first, string comparison bracketing it between two currentDate
        // calls checks the time order.
        String before = DateUtil.currentDate();
        String unreadable = DateUtil.normalizeDate("next Tuesday");
        assertTrue(unreadable.compareTo(before) >= 0 && unreadable.compareTo(DateUtil.currentDate()) <= 0);
    }

    @Test
    public void itemsAreInsertedAtOnceWhenNotBatching() throws Exception {
        // The service is bypassed here: a builder for channel 5 is run directly, and the test name
        // ties its two false flags to the non-batching mode.
        FeedItemBuilder builder = new FeedItemBuilder(RuntimeEnvironment.getApplication().getContentResolver(), 5, false, false);
        ArrayList<b<FeedItemBuilder>> handlers = new ArrayList<>();
        new RssItemMapper().addMappings(handlers, new RssItemMapper.RssItemMapping(false), false, false);
        // The RSS handlers from addMappings are run over the document with the builder as context.
        new c<FeedItemBuilder>(handlers).a(new ByteArrayInputStream(
                "<rss><channel><item><title>Now</title></item></channel></rss>".getBytes("UTF-8")), builder);
        // The row is read right after the parse with no further call on the builder, so it must
        // already have been inserted during the parse.
        assertEquals("Now", rows(5).get(0).getAsString("title"));
    }
}
