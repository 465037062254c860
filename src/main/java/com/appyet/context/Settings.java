/*
 * Caches the user's settings in fields read from SharedPreferences. The constructor calls load, so
 * the getters are valid from the start. load can be called again to pick up values written
 * elsewhere. The two setters update both the field and the stored value.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, kept in SharedPreferences; load() reads them with their defaults.
 */
public class Settings {
    private final SharedPreferences prefs;
    private String defaultLayout;
    private int sortIndex;
    private boolean confirmMarkAll;
    private boolean hideRead;
    private boolean unreadOnStar;
    private int thumbnailStyle;
    private int searchMode;

    public Settings(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Without this call, every field would keep its Java default until load ran.
        load();
    }

    /**
     * Each read supplies the default used when the key is absent, for example LIST layout, sort
     * index 0, confirm mark-all on and search mode 1.
     */
    public void load() {
        defaultLayout = prefs.getString("DefaultLayout", "LIST");
        sortIndex = prefs.getInt("SortIndex", 0);
        confirmMarkAll = prefs.getBoolean("ConfirmMarkAll", true);
        hideRead = prefs.getBoolean("HideRead", false);
        unreadOnStar = prefs.getBoolean("UnreadOnStar", false);
        thumbnailStyle = prefs.getInt("ThumbnailStyle", 0);
        searchMode = prefs.getInt("SearchMode", 1);
    }

    public String getDefaultLayout() {
        return defaultLayout;
    }

    /**
     * Index into sortarticleby_entries: 0 newest first, 1 oldest first, 2 by title.
     */
    public int getSortIndex() {
        return sortIndex;
    }

    /**
     * The field changes at once. apply writes the preference asynchronously, so a later load
     * already sees the new value in memory.
     */
    public void setSortIndex(int index) {
        sortIndex = index;
        prefs.edit().putInt("SortIndex", index).apply();
    }

    public boolean isConfirmMarkAll() {
        return confirmMarkAll;
    }

    public boolean isHideRead() {
        return hideRead;
    }

    /**
     * The DataStore item queries read this flag on every call, so the change applies to the next
     * page loaded.
     */
    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    public boolean isUnreadOnStar() {
        return unreadOnStar;
    }

    /**
     * 1: round thumbnails; otherwise rounded corners.
     */
    public int getThumbnailStyle() {
        return thumbnailStyle;
    }

    /**
     * 1: search in the menu; 2: search box in the app bar.
     */
    public int getSearchMode() {
        return searchMode;
    }
}
