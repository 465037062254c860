package app.feed.list;

import java.util.List;

/**
 * A section of the explore list, owner of its rows.
 */
public class ExploreSection {

    public static class ExploreItem {
        /** "_HEADER", "_GROUP", "_SEARCH", or anything else for an item row. */
        public String type;
        public String title;
        public String badgeText;
        public boolean selected;
        public List<String> imageUrls;
    }
}
