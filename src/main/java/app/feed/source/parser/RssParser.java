package app.feed.source.parser;

import android.content.Context;

/**
 * RSS 2.0: items inside the channel of an rss root.
 */
public class RssParser extends FeedParser {

    public RssParser(Context context) {
        super(context);
    }

    @Override
    protected String rootName() {
        return "rss";
    }

    @Override
    protected String itemName() {
        return "item";
    }
}
