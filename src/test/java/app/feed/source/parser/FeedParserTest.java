/*
 * Checks the RSS, Atom and RDF parsers against feeds the stub server serves; parse points a new
 * Feed at a path on that server and returns the parser's ParseResult. The tests compare titles,
 * links, image links, item counts and publication dates, the dates written as hours before BASE. A
 * parser given another format or a missing path must report Failed, and a second parse of a feed
 * that holds an ETag must report NoChange. The server is a ClassRule, so one instance serves the
 * whole class.
 */
package app.feed.source.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
    private static final long BASE = 1796061600000L; // 2026-11-30 18:00 UTC, the sample feeds' newest date
    @ClassRule
    public static final StubServer server = new StubServer(StubServer.DEFAULT_PORT);

    /**
     * The link uses the default port the rule binds, so the helper works only while that server
     * runs.
     */
    private static ParseResult parse(FeedParser parser, String path) {
        Feed feed = new Feed();
        feed.setLink("http://localhost:" + StubServer.DEFAULT_PORT + path);
        return parser.parse(feed);
    }

    @Test
    public void rssReadsChannelAndItems() {
        ParseResult result = parse(new RssParser(RuntimeEnvironment.getApplication()), "/feeds/classics.rss");
        assertEquals(ParseResult.Status.Success, result.getStatus());
        Feed feed = result.getFeed();
        assertEquals("Mugithi Classics", feed.getTitle());
        assertEquals("http://localhost:8765/images/1.png", feed.getImageLink());
        assertEquals(60, feed.getFeedItems().size());
        FeedItem first = feed.getFeedItems().get(0);
        assertEquals("Mugithi Classic No. 1", first.getTitle());
        assertEquals("http://localhost:8765/classics/1", first.getLink());
        // The first item is dated six hours before BASE; 3600000 is the number of milliseconds in
        // an hour.
        assertEquals(new Date(BASE - 6 * 3600000L), first.getPubDate());
        // The first item carries no image, so its image link stays null.
        assertNull(first.getImageLink());
        // the first image of the description
        assertEquals("http://localhost:8765/images/2.png", feed.getFeedItems().get(3).getImageLink());
    }

    @Test
    public void rssReadsEnclosureDurationAndThumbnail() {
        FeedItem item = parse(new RssParser(RuntimeEnvironment.getApplication()), "/feeds/podcast.rss").getFeed().getFeedItems().get(0);
        assertEquals("http://localhost:8765/audio/1.wav", item.getEnclosureLink());
        assertEquals("audio/wav", item.getEnclosureType());
        // The duration is held in seconds: 3 minutes 7 seconds give 187.
        assertEquals(Integer.valueOf(3 * 60 + 7), item.getEnclosureDuration());
        assertEquals("http://localhost:8765/images/2.png", item.getImageLink());
    }

    @Test
    public void atomReadsEntries() {
        Feed feed = parse(new AtomParser(RuntimeEnvironment.getApplication()), "/feeds/gospel.atom").getFeed();
        assertEquals("Kikuyu Gospel", feed.getTitle());
        assertEquals("http://localhost:8765/images/2.png", feed.getImageLink());
        assertEquals(15, feed.getFeedItems().size());
        FeedItem third = feed.getFeedItems().get(2);
        assertEquals("Gospel song 3: Ngai ni mwega", third.getTitle());
        assertEquals("http://localhost:8765/gospel/3", third.getLink());
        // The third entry is dated 28 hours before BASE.
        assertEquals(new Date(BASE - 28 * 3600000L), third.getPubDate());
        assertEquals("http://localhost:8765/images/1.png", third.getImageLink());
    }

    @Test
    public void rdfReadsItemsBesideTheChannel() {
        Feed feed = parse(new RdfParser(RuntimeEnvironment.getApplication()), "/feeds/news.rdf").getFeed();
        assertEquals("Song News", feed.getTitle());
        // The parser must find all 12 items of the RDF file.
        assertEquals(12, feed.getFeedItems().size());
        FeedItem second = feed.getFeedItems().get(1);
        assertEquals("http://localhost:8765/news/2", second.getLink());
        // The second item is dated 24 hours before BASE.
        assertEquals(new Date(BASE - 24 * 3600000L), second.getPubDate());
        assertEquals("http://localhost:8765/images/3.png", second.getImageLink());
    }

    @Test
    public void otherFormatsAndHttpErrorsFail() {
        // Each parser rejects another parser's format, and a path the server does not serve fails
        // as well.
        assertEquals(ParseResult.Status.Failed, parse(new RssParser(RuntimeEnvironment.getApplication()), "/feeds/gospel.atom").getStatus());
        assertEquals(ParseResult.Status.Failed, parse(new AtomParser(RuntimeEnvironment.getApplication()), "/feeds/news.rdf").getStatus());
        assertEquals(ParseResult.Status.Failed, parse(new RdfParser(RuntimeEnvironment.getApplication()), "/feeds/classics.rss").getStatus());
        assertEquals(ParseResult.Status.Failed, parse(new RssParser(RuntimeEnvironment.getApplication()), "/feeds/missing.rss").getStatus());
    }

    @Test
    public void unchangedFeedIsNoChange() {
        // The same parser and Feed are reused: the first parse leaves an ETag on the feed, and the
        // second parse of that feed must report NoChange.
        RssParser parser = new RssParser(RuntimeEnvironment.getApplication());
        Feed feed = parse(parser, "/feeds/classics.rss").getFeed();
        assertNotNull(feed.getETag());
        assertEquals(ParseResult.Status.NoChange, parser.parse(feed).getStatus());
    }

}
