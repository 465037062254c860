package app.feed.source.parser;

import android.content.Context;

/**
 * Atom: entries of a feed root, links written as href attributes.
 */
public class AtomParser extends FeedParser {

    public AtomParser(Context context) {
        super(context);
    }

    @Override
    protected String rootName() {
        return "feed";
    }

    @Override
    protected String itemName() {
        return "entry";
    }
}
