package app.feed.source.parser;

import android.content.Context;

/**
 * RDF (RSS 1.0): items beside the channel in an rdf:RDF root, dates as dc:date.
 */
public class RdfParser extends FeedParser {

    public RdfParser(Context context) {
        super(context);
    }

    @Override
    protected String rootName() {
        return "RDF";
    }

    @Override
    protected String itemName() {
        return "item";
    }
}
