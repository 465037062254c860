package app.feed.list;

import app.explore.list.HomeListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the home list and its search: search hands the adapter the item rows whose title
 * holds the term (and every header, group and search row); null shows them all.
 */
public class HomeData {
    public List<HomeItem> items;
    public HomeListAdapter adapter;

    public HomeData(List<HomeItem> items) {
        this.items = items;
    }

    public void search(String term) {
        List<HomeItem> found = new ArrayList<>();
        for (HomeItem item : items) {
            boolean row = item.type == null || !item.type.startsWith("_");
            if (!row || term == null || (item.title != null && item.title.toLowerCase().contains(term.toLowerCase()))) {
                found.add(item);
            }
        }
        adapter.setItems(found);
    }

    public static class HomeItem {
        /** "_HEADER", "_GROUP", "_SEARCH", or anything else for an item row. */
        public String type;
        public String title;
        public String subtitle;
        public String badgeText;
        public boolean selected;
        public List<String> imageUrls;
    }
}
