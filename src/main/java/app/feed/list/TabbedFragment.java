package app.feed.list;

/**
 * A fragment that shows item lists in tabs.
 */
public interface TabbedFragment {
}
