/*
 * Pairs an outcome with its feed: the new feed on Success, the caller's feed on NoChange, null on
 * Failed.
 */
package app.feed.source.parser;

import com.appyet.data.Feed;

public class ParseResult {
    public enum Status {Success, Failed, NoChange}

    private final Status status;
    private final Feed feed;

    public ParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
