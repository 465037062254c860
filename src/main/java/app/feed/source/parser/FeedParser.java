/*
 * parse() fetches the link, turns the HTTP status into NoChange or Failed, and on 200 hands a
 * namespace-aware pull parser standing on the root element to read(). read() walks the remaining
 * events with a stack of open element names, so each start tag knows its parent. It opens a
 * FeedItem at each item element and offers other elements to readFeedPart outside items, or to
 * readItemPart for an item's direct children. Those readers either consume the element's text
 * through its end tag or leave it to the loop, and return which they did so the stack stays in
 * step. Subclasses supply only the root and item names.
 */
package app.feed.source.parser;

import android.content.Context;
import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches feed.getLink() over HTTP and reads the document with XmlPullParser. The formats differ
 * in their root element, the name of an item and how a link is written; the parts each reads
 * (title, link, date, description, first image, enclosure and its duration) share their names.
 * An HTTP error or a document of another format is Failed; a 304 answer to the feed's ETag is
 * NoChange.
 */
public abstract class FeedParser {
    private static final Pattern IMG = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Order matters: SimpleDateFormat.parse(String) accepts a matching prefix, so with yyyy-MM-dd
     * first a full timestamp would parse as its day alone and lose the time. XXX reads offsets
     * such as Z or +01:00.
     */
    private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd"};

    protected final Context context;

    protected FeedParser(Context context) {
        this.context = context;
    }

    /** The local name of the format's root element. */
    protected abstract String rootName();

    /** The local name of the format's item element. */
    protected abstract String itemName();

    /**
     * Never throws; every exception ends as Failed with no feed. NoChange returns the caller's own
     * feed, while Success builds a new Feed with the caller's ids, guid and link, this answer's
     * ETag and the items read.
     */
    public ParseResult parse(Feed feed) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // With no stored ETag there is no conditional request, so the whole document is always
            // downloaded.
            if (feed.getETag() != null) {
                connection.setRequestProperty("If-None-Match", feed.getETag());
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new ParseResult(ParseResult.Status.NoChange, feed);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return new ParseResult(ParseResult.Status.Failed, null);
            }
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // getName() then gives local names, so prefixed tags like dc:date or
                // content:encoded match the plain names tested below.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                parser.nextTag();
                // E.g. an Atom document given to an RSS parser fails here instead of being read.
                if (!rootName().equals(parser.getName())) {
                    return new ParseResult(ParseResult.Status.Failed, null);
                }
                Feed result = new Feed();
                result.setFeedId(feed.getFeedId());
                result.setModuleId(feed.getModuleId());
                result.setGuid(feed.getGuid());
                result.setLink(feed.getLink());
                // Null when the answer has no ETag header, so the next fetch sends no
                // If-None-Match.
                result.setETag(connection.getHeaderField("ETag"));
                read(parser, result);
                return new ParseResult(ParseResult.Status.Success, result);
            }
        } catch (Exception ex) {
            return new ParseResult(ParseResult.Status.Failed, null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void read(XmlPullParser parser, Feed feed) throws Exception {
        // Open element names, root at the bottom: START_TAG pushes and END_TAG pops, unless a
        // reader consumed the element.
        Deque<String> path = new ArrayDeque<>();
        path.push(parser.getName());
        FeedItem item = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            int event = parser.getEventType();
            if (event == XmlPullParser.END_TAG) {
                // The img fallback runs at the item's end, after all its children, so a thumbnail
                // anywhere in the item wins over the description's first image.
                if (parser.getName().equals(itemName()) && item != null) {
                    if (item.getImageLink() == null && item.getDescription() != null) {
                        Matcher m = IMG.matcher(item.getDescription());
                        if (m.find()) item.setImageLink(m.group(1));
                    }
                    feed.getFeedItems().add(item);
                    item = null;
                }
                path.pop();
                continue;
            }
            if (event != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            String parent = path.peek();
            path.push(name);
            if (name.equals(itemName())) {
                item = new FeedItem();
                continue;
            }
            boolean consumed = false;
            // Outside items every element at any depth goes to readFeedPart; inside one only the
            // item's direct children reach readItemPart.
            if (item == null) {
                consumed = readFeedPart(parser, feed, name, parent);
            } else if (parent.equals(itemName())) {
                consumed = readItemPart(parser, item, name);
            }
            // text() already read a consumed element's END_TAG, so the loop never sees it and its
            // push is undone here.
            if (consumed) path.pop();
        }
    }

    /** Reads a part of the feed; true when it read the element through its end tag. */
    private boolean readFeedPart(XmlPullParser parser, Feed feed, String name, String parent) throws Exception {
        // The RSS image's url always sets the image; logo or icon only fills an empty one; only
        // the first title outside items counts, and not the image block's.
        if ("image".equals(parent) && name.equals("url")) {
            feed.setImageLink(text(parser));
        } else if ((name.equals("logo") || name.equals("icon")) && feed.getImageLink() == null) {
            feed.setImageLink(text(parser));
        } else if (name.equals("title") && feed.getTitle() == null && !"image".equals(parent)) {
            feed.setTitle(text(parser));
        } else {
            return false;
        }
        return true;
    }

    /** Reads a part of an item; true when it read the element through its end tag. */
    private boolean readItemPart(XmlPullParser parser, FeedItem item, String name) throws Exception {
        switch (name) {
            case "title":
                item.setTitle(text(parser));
                return true;
            case "link": {
                String href = parser.getAttributeValue(null, "href");
                if (href == null) {
                    item.setLink(text(parser));
                    return true;
                } else if ("enclosure".equals(parser.getAttributeValue(null, "rel"))) {
                    item.setEnclosureLink(href);
                    item.setEnclosureType(parser.getAttributeValue(null, "type"));
                } else if (item.getLink() == null) {
                    item.setLink(href);
                }
                return false;
            }
            case "description":
            case "summary":
            case "content":
            case "encoded":
                // Read even when a description is set, so the element is consumed; only the first
                // of description, summary, content or encoded is kept.
                String description = text(parser);
                if (item.getDescription() == null) item.setDescription(description);
                return true;
            case "pubDate":
            case "date":
            case "published":
            case "updated":
                Date date = date(text(parser));
                if (item.getPubDate() == null) item.setPubDate(date);
                return true;
            case "enclosure":
                item.setEnclosureLink(parser.getAttributeValue(null, "url"));
                item.setEnclosureType(parser.getAttributeValue(null, "type"));
                break;
            case "duration":
                item.setEnclosureDuration(duration(text(parser)));
                return true;
            case "thumbnail":
                item.setImageLink(parser.getAttributeValue(null, "url"));
                break;
            default:
                break;
        }
        return false;
    }

    /** The element's text; the parser then stands on its end tag. */
    private static String text(XmlPullParser parser) throws Exception {
        // Precondition: the parser is on the element's START_TAG. depth tracks nested tags, so
        // child text is joined in, e.g. <title>A <b>B</b></title> gives "A B", and the loop ends
        // on the element's own END_TAG.
        StringBuilder sb = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) sb.append(parser.getText());
            else if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
        }
        return sb.toString().trim();
    }

    static Date date(String text) {
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /** Seconds from "SS", "MM:SS" or "HH:MM:SS"; null when it is none of these. */
    static Integer duration(String text) {
        try {
            int seconds = 0;
            // Each part adds one base-60 place: "1:02:03" gives (1×60+2)×60+3 = 3723; an empty or
            // non-number part throws and gives null.
            for (String part : text.split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
            return seconds;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
