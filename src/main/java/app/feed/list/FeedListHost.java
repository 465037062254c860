package app.feed.list;

/**
 * A fragment that hosts item lists and shows their titles itself.
 */
public interface FeedListHost {
}
