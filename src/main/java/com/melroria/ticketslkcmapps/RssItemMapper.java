/*
 * Registers path-based handlers that fill a FeedItemBuilder from RSS, Atom, RSS 1.0 RDF and RDF
 * 0.9 documents. Each FeedMapping subclass supplies element paths keyed by field name, where a
 * bracketed segment names the element's namespace. It also supplies an item path and optional
 * extra handlers. addMappings turns the path map into text handlers and adds a tag handler on the
 * ITEM path. That handler resets the builder when an item opens and writes a row when it closes.
 * addMappings then appends the format's custom handlers and, when asked, the shared enclosure and
 * thumbnail handlers.
 */
package com.melroria.ticketslkcmapps;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.a.a.a.a;
import com.a.a.a.b;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;

public final class RssItemMapper {
    /**
     * Paths for documents rooted at rss/channel. includeMedia adds a media content handler that
     * records image media as media_link.
     */
    public static final class RssItemMapping extends FeedMapping {

        private boolean includeMedia = false;

        public RssItemMapping(boolean includeMedia) {
            this.includeMedia = includeMedia;
        }

        @Override
		public Map<String, String> getPathMap() {
			Map<String, String> mappings = new HashMap<String, String>();
			mappings.put("title", "/rss/channel/item/title");
			mappings.put("link", "/rss/channel/item/link");
			mappings.put("guid", "/rss/channel/item/guid");
			mappings.put("description", "/rss/channel/item/description");
			mappings.put("pubdate", "/rss/channel/item/pubDate");
			// content:encoded fills description or content at item end when either is empty.
			mappings.put("encoded",
					"/rss/channel/item/[http://purl.org/rss/1.0/modules/content/]encoded");
			// ITEM is the element whose opening and closing bound one item.
			mappings.put("ITEM", "/rss/channel/item");
			return mappings;
		}


        @Override
        public void addCustomMappings(ArrayList<b<FeedItemBuilder>> list) {
            // Read once per feed; because reset keeps channelImage, it serves as fallback
            // thumbnail for later items.
            addTextMapping(list, "channel_image", "/rss/channel/image/url");

            if (includeMedia) {
                // url and type live in this handler's fields and persist between elements, so the
                // type branch uses whatever url was last stored.
                list.add(new a<FeedItemBuilder>(b.a.ATTRIBUTE, "/rss/channel/item/[http://search.yahoo.com/mrss/]content", "url", "type") {
                    private String url = "";
                    private String type = "";

                    @Override
                    public void a(int attrInd, String content, FeedItemBuilder builder) {
                        switch (attrInd) {
                            case 0: //url
                                url = content;
                                break;
                            case 1: //type
                                type = content;
                                // Only a type containing image sets media_link, e.g. image/jpeg; a
                                // video type leaves it unchanged.
                                if (type != null && type.indexOf("image") != -1) {
                                    builder.setField("media_link", url);
                                }
                                break;
                        }
                    }
                });
            }
        }


        @Override
		public String getItemPath() {
			return "/rss/channel/item";
		}
    }

    /**
     * Atom paths, where every segment carries the Atom namespace and entry is the item.
     */
    public static final class AtomFeedMapping extends FeedMapping {

        @Override
		public Map<String, String> getPathMap() {
            Map<String, String> mappings = new HashMap<String, String>();
            mappings.put("title", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]title");
            // Link text comes from an extension element here; the Atom link element's href is
            // handled by the attribute handler in addCustomMappings.
            mappings.put("link", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://rssnamespace.org/feedburner/ext/1.0]origLink");
            mappings.put("guid", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]id");
            mappings.put("description", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]summary");
            mappings.put("content", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content");
            mappings.put("pubdate", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]published");
            mappings.put("updated", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]updated");
            mappings.put("ITEM", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry");
            return mappings;
        }


        @Override
        public void addCustomMappings(ArrayList<b<FeedItemBuilder>> list) {
            // Text of the xhtml div and its p and a children arrives as content pieces, which
            // setField joins with spaces.
            addTextMapping(list, "content", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content/[http://www.w3.org/1999/xhtml]div");
            addTextMapping(list, "content", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content/[http://www.w3.org/1999/xhtml]div/[http://www.w3.org/1999/xhtml]a");
            addTextMapping(list, "content", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content/[http://www.w3.org/1999/xhtml]div/[http://www.w3.org/1999/xhtml]p");
            addTextMapping(list, "content", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content/[http://www.w3.org/1999/xhtml]div/[http://www.w3.org/1999/xhtml]p/[http://www.w3.org/1999/xhtml]a");
            addTextMapping(list, "description", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]summary/[http://www.w3.org/1999/xhtml]div");
            addTextMapping(list, "description", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]summary/[http://www.w3.org/1999/xhtml]div/[http://www.w3.org/1999/xhtml]a");
            addTextMapping(list, "channel_image", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]icon");

            // An entry's base attribute becomes the item base path that relative links are joined
            // to.
            list.add(new a<FeedItemBuilder>(b.a.ATTRIBUTE, "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry", "base") {
                @Override
                public void a(int attrInd, String content, FeedItemBuilder builder) {
                    if (attrInd == 0 && content != null) {
                        builder.setField("xmlbase", content); //base path of entry
                    }
                }
            });


            // The feed's base attribute is stored with any trailing file name removed and prefixes
            // later entry bases.
            list.add(new a<FeedItemBuilder>(b.a.ATTRIBUTE, "/[http://www.w3.org/2005/Atom]feed", "base") {
                @Override
                public void a(int attrInd, String content, FeedItemBuilder builder) {
                    if (attrInd == 0 && content != null) {
                        builder.setField("feed_xmlbase", content); //base path of channel
                    }
                }
            });


            // rel and type are remembered and the decision is made when href arrives.
            list.add(new a<FeedItemBuilder>(b.a.ATTRIBUTE, "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]link", "rel", "type", "href") {
                private String href = "";
                private String rel = "";
                private String type = "";

                @Override
                public void a(int attrInd, String content, FeedItemBuilder builder) {
                    switch (attrInd) {
                        case 0: //rel
                            rel = content;
                            break;
                        case 1: //type
                            type = content;
                            break;
                        case 2: //href
                            href = content;
                            // A link with no type or text/html, and with rel absent, self or
                            // alternate, becomes the item link; a later qualifying link overwrites
                            // an earlier one.
                            if ((type == null || type.equals("text/html")) && (rel == null || rel.equals("self") || rel.equals("alternate"))) {
                                builder.setField("link", content);
                            }

                            // image enclosures double as media link and thumbnail
                            if (type != null && type.indexOf("image") != -1 && rel != null && rel.equals("enclosure")) {
                                builder.setField("media_link", content);
                                builder.setField("thumb", content);
                            }
                            return;
                    }
                }
            });
        }


        @Override
		public String getItemPath() {
			return "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry";
		}
    }

    /**
     * RSS 1.0 paths under the RDF root, with the date taken from the Dublin Core date element.
     */
    public static final class RdfItemMapping extends FeedMapping {

        @Override
		public Map<String, String> getPathMap() {
            Map<String, String> mappings = new HashMap<String, String>();
			mappings.put("title","/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item/[http://purl.org/rss/1.0/]title");
			mappings.put("link","/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item/[http://purl.org/rss/1.0/]link");
			mappings.put("description","/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item/[http://purl.org/rss/1.0/]description");
			mappings.put("encoded","/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item/[http://purl.org/rss/1.0/modules/content/]encoded");
			mappings.put("ITEM","/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item");
			mappings.put("pubdate","/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item/[http://purl.org/dc/elements/1.1/]date");
            return mappings;
        }

        @Override
		public String getItemPath() {
			return "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item";
		}
    }


    /**
     * Same shape as RdfItemMapping for the 0.9 namespace, without an encoded element.
     */
    public static final class NetscapeRdfItemMapping extends FeedMapping {
        @Override
		public Map<String, String> getPathMap() {
            Map<String, String> mappings = new HashMap<String, String>();
			mappings.put("title","/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://my.netscape.com/rdf/simple/0.9/]item/[http://my.netscape.com/rdf/simple/0.9/]title");
			mappings.put("link","/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://my.netscape.com/rdf/simple/0.9/]item/[http://my.netscape.com/rdf/simple/0.9/]link");
			mappings.put("description","/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://my.netscape.com/rdf/simple/0.9/]item/[http://my.netscape.com/rdf/simple/0.9/]description");
			mappings.put("pubdate","/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://my.netscape.com/rdf/simple/0.9/]item/[http://purl.org/dc/elements/1.1/]date");
			mappings.put("ITEM","/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://my.netscape.com/rdf/simple/0.9/]item");
            return mappings;
        }

        @Override
		public String getItemPath() {
			return "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://my.netscape.com/rdf/simple/0.9/]item";
		}
    }


    /**
     * addCustomMappings adds nothing unless overridden; addEnclosureMappings builds every path
     * from getItemPath.
     */
    abstract static class FeedMapping {
        public abstract Map<String, String> getPathMap();
        public abstract String getItemPath();

        public void addCustomMappings(ArrayList<b<FeedItemBuilder>> list) {

        }

        public void addEnclosureMappings(ArrayList<b<FeedItemBuilder>> list, boolean addMediaAsContent) {
            // enclosures
            list.add(new a<FeedItemBuilder>(b.a.ATTRIBUTE, getItemPath() + "/[http://search.yahoo.com/mrss/]thumbnail", "url") {
                @Override
                public void a(int attrInd, String content, FeedItemBuilder builder) {
                    builder.setField("thumb", content);
                }
            });

            // The same element under the namespace spelled without a trailing slash, so both
            // spellings are caught.
            list.add(new a<FeedItemBuilder>(b.a.ATTRIBUTE, getItemPath() + "/[http://search.yahoo.com/mrss]thumbnail", "url") {
                @Override
                public void a(int attrInd, String content, FeedItemBuilder builder) {
                    builder.setField("thumb", content);
                }
            });

            // Thumbnails nested inside a media content element.
            list.add(new a<FeedItemBuilder>(b.a.ATTRIBUTE, getItemPath() + "/[http://search.yahoo.com/mrss/]content/[http://search.yahoo.com/mrss/]thumbnail", "url") {
                @Override
                public void a(int attrInd, String content, FeedItemBuilder builder) {
                    builder.setField("thumb", content);
                }
            });


            // Thumb is set only if an image type was seen before the url arrives.
            list.add(new a<FeedItemBuilder>(b.a.ATTRIBUTE, getItemPath() + "/enclosure", "type", "url", "length") {
                private String type = "";
                private String url = "";

                @Override
                public void a(int attrInd, String content, FeedItemBuilder builder) {
                    switch (attrInd) {
                        case 0: //type
                            type = content;
                            break;
                        case 1: //url
                            url = content;
                            if (type != null && type.indexOf("image") != -1) {
                                builder.setField("thumb", url);
                            }
                            break;
                        case 2: //length
                            break;
                    }
                }
            });

            if (addMediaAsContent) {
                list.add(new a<FeedItemBuilder>(b.a.ATTRIBUTE, getItemPath() + "/[http://search.yahoo.com/mrss/]content", "url", "type") {
                    private String url = "";
                    private String type = "";

                    @Override
                    public void a(int attrInd, String content, FeedItemBuilder builder) {
                        switch (attrInd) {
                            case 0: //url
                                url = content;
                                break;
                            case 1: //type
                                type = content;
                                if (type != null && type.indexOf("image") != -1) {
                                    // Thumb is filled only while still empty, so a thumbnail found
                                    // earlier wins; media_link is overwritten each time.
                                    if ("".equals(builder.thumb)) {
                                        builder.setField("thumb", url);
                                    }
                                    builder.setField("media_link", url);
                                }
                                break;
                        }
                    }
                });
            }

            // Atom link elements inside a non-Atom item are handled like Atom entry links: image
            // enclosures give media_link and thumb, and qualifying html links give the item link.
            list.add(new a<FeedItemBuilder>(b.a.ATTRIBUTE, getItemPath() + "/[http://www.w3.org/2005/Atom]link", "type", "rel", "href") {
                private String type = "";
                private String rel = "";
                private String href = "";

                @Override
                public void a(int attrInd, String content, FeedItemBuilder builder) {
                    switch (attrInd) {
                        case 0: //type
                            type = content;
                            break;
                        case 1: //rel
                            rel = content;
                            break;
                        case 2: //href
                            href = content;
                            if (type != null && type.indexOf("image") != -1 && rel != null && rel.equals("enclosure")) {
                                builder.setField("media_link", href);
                                builder.setField("thumb", href);
                            }
                            if (type == null || type.equals("text/html")) {
                                if (rel == null || rel.equals("self") || rel.equals("alternate")) {
                                    builder.setField("link", content);
                                }
                            }
                            break;
                    }
                }
            });

            // image fields
            addTextMapping(list, "thumb", getItemPath() + "/image/url");
            addTextMapping(list, "thumb", getItemPath() + "/image");
        }
    }

    // Maps the character data found at path to the given field, without leading whitespace.
    public static void addTextMapping(ArrayList<b<FeedItemBuilder>> list, final String key, String path) {
        list.add(new a<FeedItemBuilder>(b.a.CHARACTER, path) {
            @Override
            public void a(String content, FeedItemBuilder builder) {
                // For example a value of two spaces followed by Title is stored as Title, with any
                // trailing space kept.
                builder.setField(key, content.replaceAll("^\\s+", ""));
            }
        });
    }

    /**
     * Handlers are registered in order: path-map text fields, the item tag handler, custom
     * handlers, then enclosures when includeEnclosures is set. A key missing from the path map,
     * such as content for RSS, adds no handler.
     */
    public final void addMappings(ArrayList<b<FeedItemBuilder>> list, FeedMapping mapping,
                                  boolean includeEnclosures, boolean addMediaAsContent) {
        Map<String, String> mappings = mapping.getPathMap();

        String path = mappings.get("title");
        if (path != null) {
            addTextMapping(list, "title", path);
        }

		path = mappings.get("guid");
		if (path != null) {
			addTextMapping(list, "guid", path);
		}

		path = mappings.get("link");
		if (path != null) {
			addTextMapping(list, "link", path);
		}

		path = mappings.get("description");
		if (path != null) {
			addTextMapping(list, "description", path);
		}

		path = mappings.get("content");
		if (path != null) {
			addTextMapping(list, "content", path);
		}

		path = mappings.get("pubdate");
		if (path != null) {
			addTextMapping(list, "pubdate", path);
		}

		path = mappings.get("updated");
		if (path != null) {
			addTextMapping(list, "updated", path);
		}

		path = mappings.get("encoded");
		if (path != null) {
			addTextMapping(list, "encoded", path);
		}

		path = mappings.get("ITEM");
		if (path != null) {
			list.add(new a<FeedItemBuilder>(b.a.TAG, path) {
				@Override
				public void a(boolean start, FeedItemBuilder builder) {
					// Item open: clear the previous item's fields so nothing carries over.
					if (start) {
                        builder.reset();
                    } else if (builder.valid) {
						ContentValues values = new ContentValues();

						// encoded fills an empty description and an empty content independently,
						// so an item with only content:encoded gets it in both.
						if ((builder.description == null || builder.description
								.equals(""))
								&& builder.encoded != null
								&& !builder.encoded.equals("")) {
							builder.description = builder.encoded;
						}

						if ((builder.content == null || builder.content
								.equals(""))
								&& builder.encoded != null
								&& !builder.encoded.equals("")) {
							builder.content = builder.encoded;
						}

						// When no published date was read, updated is used if present. Otherwise
						// hasDate turns false and the row keeps lastUpdate as pubdate.
						if (builder.pubDate.equals(builder.lastUpdate)) {
							if (builder.updated != null
									&& !builder.updated.equals("")) {
								builder.pubDate = builder.updated;
								builder.hasDate = true;
							} else {
								builder.hasDate = false;
							}
						} else {
							builder.hasDate = true;
						}

						// Thumbnail chain: existing thumb, then mediaLink, then the first img in
						// description, content and encoded in that order, then the channel image.
						// extractThumb stops at the first source that yields one.
						if (builder.fillThumb) {
							if ((builder.thumb == null || builder.thumb
									.equals(""))) {
								builder.thumb = builder.mediaLink;
							}

							if ((builder.thumb == null || builder.thumb
									.equals(""))
									&& !(builder.extractThumb(builder.description))
									&& !(builder.extractThumb(builder.content))
									&& !(builder.extractThumb(builder.encoded))) {
								builder.thumb = builder.channelImage;
							}

						}

						// A thumb path containing /192x/ gives a media link with /736x/ in its
						// place, e.g. a/192x/p.jpg becomes a/736x/p.jpg. A non-empty title also
						// gets ... appended, while thumb keeps the smaller path.
						if (builder.upscaleImages) {
							if (builder.thumb.contains("/192x/")) {
								String upscaled = builder.thumb.replace(
										"/192x/", "/736x/");
								if (upscaled != null && !upscaled.equals("")) {
									builder.mediaLink = upscaled;
									if (builder.title != null
											&& !builder.title.equals("")) {
										builder.title += "...";
									}
								}
							}
						}

						values.put("title", builder.title);
						values.put("guid", builder.guid);
						values.put("link", builder.link);
						values.put("media_link", builder.mediaLink);
						values.put("description", builder.description);
						values.put("content", builder.content);
                        values.put("channel_id", builder.channelId);
                        values.put("pubdate", builder.pubDate);
						values.put("updated", builder.updated);
						values.put("thumb", builder.thumb);

						// The summary is plain text from description, or from content when
						// description is empty, parsed as HTML so tags drop out.
						String sumText = builder.description;
						String contentText = builder.content;

						if (sumText == null || sumText.equals("")) {
							sumText = contentText;
						}
						org.jsoup.nodes.Document doc = Jsoup.parse(sumText);
						if (doc == null) {
							doc = Jsoup.parseBodyFragment(sumText);
						}
						if (doc != null) {
							sumText = doc.body().text();
						}

						// Capped at 300 characters, so a 450-character text keeps its first 300.
						if (sumText.length() > 300) {
							sumText = sumText.substring(0, 300);
						}

						values.put("summary", sumText);
						values.put("has_date", builder.hasDate);
						values.put("last_update", builder.lastUpdate);

                        // A null flag means startBatch never ran on this thread and counts as not
                        // batching.
                        boolean useBatchOps = builder.batching.get() != null && builder.batching.get();

                        if (useBatchOps) {
                            // Queued rows wait in the builder's list until commitBatch; otherwise
                            // each item is inserted at once.
                            builder.operations.add(ContentProviderOperation.newInsert(FeedContract.Items.CONTENT_URI).withValues(values).build());
                        } else {
                            builder.resolver.insert(FeedContract.Items.CONTENT_URI, values);
                        }
					}
				}
			});
		}

        // Custom handlers are appended after the standard ones, then enclosure handlers if
        // requested.
        mapping.addCustomMappings(list);

        if (includeEnclosures) {
            mapping.addEnclosureMappings(list, addMediaAsContent);
        }
    }
}
