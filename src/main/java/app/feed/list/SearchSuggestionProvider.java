package app.feed.list;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The recent searches of the item lists, offered as suggestions by their search box.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.john.demathew.kikuyu.mugithi.songs.suggestion.provider";

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }
}
