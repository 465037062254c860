/*
 * Stores modules, feeds and feed items in an SQLite database. Modules and feeds are seeded from
 * the metadata when the database is first created. Feed items are added by insertFeedItems, which
 * skips duplicates by feed and link. Deletion is mostly a soft IsDeleted flag that every item
 * query filters out; clearModuleItems removes rows for real. Item queries go through getFeedItems,
 * which adds the hide-read filter and the sort order from Settings. readItems turns each cursor
 * into FeedItem objects with their Feed attached. Items held in the in-memory cache are returned
 * unchanged by getReloadedItems.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.Settings;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import app.feed.model.ModuleJsonData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The app's store: modules, feeds and feed items in SQLite. Modules and feeds are seeded from the
 * metadata when the database is created. Item lists leave out deleted rows, honour the hide-read
 * setting and follow the sort order setting.
 */
public class DataStore extends SQLiteOpenHelper {
    /**
     * Indexed by Settings.getSortIndex. FeedItemId breaks ties between equal dates or titles, so
     * the order is stable across LIMIT/OFFSET pages.
     */
    private static final String[] SORT_ORDERS = {
            "PubDate DESC, FeedItemId DESC", "PubDate ASC, FeedItemId ASC", "Title COLLATE NOCASE ASC, FeedItemId ASC"};

    private final Metadata metadata;
    private final Settings settings;
    /** Items kept without being stored (a preview), by id. */
    private final Map<Long, FeedItem> itemCache = new Hashtable<>();

    public DataStore(Context context, Metadata metadata, Settings settings) {
        // The database file is store.db at version 1.
        super(context, "store.db", null, 1);
        this.metadata = metadata;
        this.settings = settings;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, JsonData TEXT, Layout TEXT)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT, FeedType TEXT, ETag TEXT)");
        // UNIQUE (FeedId, Link) is what lets insertFeedItems ignore items already stored for the
        // same feed. The IsRead, IsStar and IsDeleted flags start at 0.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Title TEXT, Link TEXT, Description TEXT, PubDate INTEGER, ImageLink TEXT, "
                + "EnclosureLink TEXT, EnclosureType TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, "
                + "IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, UNIQUE (FeedId, Link))");
        // Modules keep their metadata ids as primary keys, so ids from the metadata match the
        // stored rows.
        for (MetadataModule m : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", m.Id);
            values.put("Guid", m.Guid);
            values.put("Name", m.Name);
            values.put("Type", m.Type);
            values.put("JsonData", m.JsonData);
            values.put("Layout", m.Layout);
            db.insert("Module", null, values);
        }
        // Only identity and link are seeded. ImageLink, FeedType and ETag stay null until
        // updateFeed fills them.
        for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("FeedId", f.Id);
            values.put("ModuleId", f.ModuleId);
            values.put("Guid", f.Guid);
            values.put("Title", f.Title);
            values.put("Link", f.Link);
            db.insert("Feed", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Module> getAllModules() {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module ORDER BY ModuleId", null)) {
            while (c.moveToNext()) {
                modules.add(readModule(c));
            }
        }
        return modules;
    }

    public Module getModule(long moduleId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE ModuleId = ?", new String[]{String.valueOf(moduleId)})) {
            // Returns null when no module has that id.
            return c.moveToNext() ? readModule(c) : null;
        }
    }

    public void setModuleLayout(long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /** The number of unread items of each module that has feeds, by module id. */
    public Map<Long, Integer> getUnreadCounts() {
        Map<Long, Integer> counts = new HashMap<>();
        // Modules with no unread, undeleted items get no row, so they are absent from the map
        // rather than mapped to 0.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT Feed.ModuleId, COUNT(*) FROM FeedItem JOIN Feed ON Feed.FeedId = FeedItem.FeedId "
                + "WHERE FeedItem.IsRead = 0 AND FeedItem.IsDeleted = 0 GROUP BY Feed.ModuleId", null)) {
            while (c.moveToNext()) {
                counts.put(c.getLong(0), c.getInt(1));
            }
        }
        return counts;
    }

    public List<Feed> getAllFeeds() {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Feed ORDER BY FeedId", null)) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                feed.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                feed.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                feed.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                feed.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                feed.setImageLink(c.getString(c.getColumnIndexOrThrow("ImageLink")));
                String type = c.getString(c.getColumnIndexOrThrow("FeedType"));
                // A null column stays a null type. A stored name must match a FeedTypeEnum
                // constant, or valueOf throws.
                feed.setFeedType(type == null ? null : Feed.FeedTypeEnum.valueOf(type));
                feed.setETag(c.getString(c.getColumnIndexOrThrow("ETag")));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    public void updateFeed(Feed feed) {
        ContentValues values = new ContentValues();
        values.put("Title", feed.getTitle());
        values.put("ImageLink", feed.getImageLink());
        // The enum is stored by name, which getAllFeeds reads back with valueOf.
        values.put("FeedType", feed.getFeedType() == null ? null : feed.getFeedType().name());
        values.put("ETag", feed.getETag());
        getWritableDatabase().update("Feed", values, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        return getFeedItems(null, limit, offset);
    }

    public List<FeedItem> getSearchFeedItems(String term, long limit, long offset) {
        // The term is wrapped in % on both sides, so "rain" matches "Brainstorm". Any % or _
        // inside the term also acts as a wildcard.
        return getFeedItems("Title LIKE ? OR Description LIKE ?", limit, offset, "%" + term + "%", "%" + term + "%");
    }

    public List<FeedItem> getFeedItemsByModule(long moduleId, long limit, long offset) {
        return getFeedItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", limit, offset, String.valueOf(moduleId));
    }

    public List<FeedItem> getFeedItemsByGroup(ModuleJsonData data, long limit, long offset) {
        // A group module's feeds come from its JSON data, not from the Feed table's ModuleId, and
        // each id binds to its own placeholder.
        return getFeedItems("FeedId IN (" + placeholders(data.feedIds.size()) + ")", limit, offset, strings(data.feedIds));
    }

    /**
     * Items matching the given condition whose id is one of ids (the downloads).
     */
    public List<FeedItem> getDownloadFeedItems(String where, List<Long> ids, long limit, long offset) {
        // The where text is inserted into the SQL as is. Only the ids are bound, so where must
        // contain no ? placeholders of its own.
        return getFeedItems(where + " AND FeedItemId IN (" + placeholders(ids.size()) + ")", limit, offset, strings(ids));
    }

    /**
     * A page of the items that are not deleted (nor read, with hide-read on) and match where, in
     * the order of the sort setting.
     */
    public List<FeedItem> getFeedItems(String where, long limit, long offset, String... args) {
        // With hide-read on, where "X" and sort index 0, this gives "SELECT * FROM FeedItem WHERE
        // IsDeleted = 0 AND IsRead = 0 AND (X) ORDER BY PubDate DESC, FeedItemId DESC LIMIT ?
        // OFFSET ?". The parentheses keep an OR inside where from bypassing the deleted filter.
        String sql = "SELECT * FROM FeedItem WHERE IsDeleted = 0"
                + (settings.isHideRead() ? " AND IsRead = 0" : "")
                + (where != null ? " AND (" + where + ")" : "")
                + " ORDER BY " + SORT_ORDERS[settings.getSortIndex()] + " LIMIT ? OFFSET ?";
        // The bound values follow the order of the ? marks: the where arguments first, then limit,
        // then offset.
        List<String> params = new ArrayList<>();
        Collections.addAll(params, args);
        params.add(String.valueOf(limit));
        params.add(String.valueOf(offset));
        return readItems(getReadableDatabase().rawQuery(sql, params.toArray(new String[0])));
    }

    /**
     * The stored state of each item, by id; items kept only in the cache come from there.
     */
    public List<FeedItem> getReloadedItems(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        List<FeedItem> result = new ArrayList<>();
        for (FeedItem item : items) {
            // Null items and items not yet given an id are skipped.
            if (item == null || item.getFeedItemId() == null) continue;
            FeedItem cached = itemCache.get(item.getFeedItemId());
            // Only the same object instance counts as cached. An equal item with the same id is
            // reread from the database.
            if (cached == item) {
                result.add(cached);
            } else {
                ids.add(item.getFeedItemId());
            }
        }
        // Cached items come first, then the database rows in the database's order, so the result
        // is not in the input order. Ids with no row left are dropped.
        result.addAll(readItems(getReadableDatabase().rawQuery(
                "SELECT * FROM FeedItem WHERE FeedItemId IN (" + placeholders(ids.size()) + ")", strings(ids))));
        return result;
    }

    public void setStarred(long feedItemId, boolean isStar) {
        setState(feedItemId, "IsStar", isStar ? 1 : 0);
    }

    public void setRead(FeedItem item, boolean isRead) {
        setState(item.getFeedItemId(), "IsRead", isRead ? 1 : 0);
    }

    public void setPlayPosition(long feedItemId, int position) {
        setState(feedItemId, "EnclosureCurrentPosition", position);
    }

    /**
     * Sets the item's deleted state: true deletes it, false undoes that.
     */
    public void deleteFeedItem(FeedItem item, boolean isDeleted) {
        setState(item.getFeedItemId(), "IsDeleted", isDeleted ? 1 : 0);
        // The in-memory object is updated too, so a list holding it reflects the change without a
        // reload.
        item.setIsDeleted(isDeleted);
    }

    /**
     * Sets the deleted state of each item; returns how many rows changed.
     */
    public int deleteFeedItemsCount(List<FeedItem> items, boolean isDeleted) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        // One transaction covers all the updates, so either every change is kept or, on an
        // exception, none are.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item == null || item.getFeedItemId() == null) continue;
                ContentValues values = new ContentValues();
                values.put("IsDeleted", isDeleted ? 1 : 0);
                // The condition requires the opposite current state, so rows already in the target
                // state are not counted. For example, deleting three items of which one is already
                // deleted returns 2.
                count += db.update("FeedItem", values, "FeedItemId = ? AND IsDeleted = ?",
                        new String[]{String.valueOf(item.getFeedItemId()), isDeleted ? "0" : "1"});
                // Each object is set even when its row did not change, so objects and rows agree
                // afterwards.
                item.setIsDeleted(isDeleted);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /** Removes the module's unstarred items; a feed group's are those of its feeds. */
    public void deleteFeedItemsByModule(long moduleId) {
        Module module = getModule(moduleId);
        // A FeedGroup's feeds are listed in its JSON data rather than linked by ModuleId, so the
        // subquery used below would find none.
        if (module.getType().equals("FeedGroup")) {
            List<Long> feedIds = new Gson().fromJson(module.getJsonData(), ModuleJsonData.class).feedIds;
            getWritableDatabase().execSQL("UPDATE FeedItem SET IsDeleted = 1 WHERE IsStar = 0 AND FeedId IN (" + placeholders(feedIds.size()) + ")",
                    strings(feedIds));
            return;
        }
        // Starred items are kept; the rest are only flagged as deleted, so the rows stay in the
        // table.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsDeleted = 1 WHERE IsStar = 0 AND FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)",
                new Object[]{moduleId});
    }

    public void deleteFeedItemsByQuery(String query) {
        // The query is raw SQL placed inside the condition, with no bound arguments.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsDeleted = 1 WHERE IsStar = 0 AND (" + query + ")");
    }

    /**
     * Starred items are filtered out first, so they are never flagged as deleted here.
     */
    public void deleteItems(List<FeedItem> items) {
        List<FeedItem> unstarred = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null && !item.getIsStar()) unstarred.add(item);
        }
        deleteFeedItemsCount(unstarred, true);
    }

    /**
     * Removes the module's items from the store; starred ones stay when keepStarred is set.
     */
    public void clearModuleItems(long moduleId, boolean keepStarred) {
        // Unlike the other delete methods, this removes the rows, so their read, star and position
        // state is lost.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)"
                + (keepStarred ? " AND IsStar = 0" : ""), new Object[]{moduleId});
    }

    /**
     * Items are keyed by id, so a later item with the same id replaces the earlier one.
     */
    public void cacheItems(List<FeedItem> items) {
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null) itemCache.put(item.getFeedItemId(), item);
        }
    }

    public void clearItemCache() {
        itemCache.clear();
    }

    /**
     * Stores the items that are new (by feed and link) and gives them their ids; returns them.
     */
    public List<FeedItem> insertFeedItems(List<FeedItem> items) {
        List<FeedItem> inserted = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                ContentValues values = new ContentValues();
                values.put("FeedId", item.getFeed().getFeedId());
                values.put("Title", item.getTitle());
                values.put("Link", item.getLink());
                values.put("Description", item.getDescription());
                // Dates are stored as epoch milliseconds; readItems turns them back into Date.
                values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
                values.put("ImageLink", item.getImageLink());
                values.put("EnclosureLink", item.getEnclosureLink());
                values.put("EnclosureType", item.getEnclosureType());
                values.put("EnclosureDuration", item.getEnclosureDuration());
                values.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
                // CONFLICT_IGNORE makes a duplicate feed and link return -1 instead of failing.
                // Such items get no id and are left out of the result. Read, star and deleted
                // states are not written, so every new row starts at 0.
                long id = db.insertWithOnConflict("FeedItem", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (id != -1) {
                    item.setFeedItemId(id);
                    inserted.add(item);
                }
            }
            // Marking the transaction successful commits all inserted rows together; without it,
            // endTransaction rolls every insert back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return inserted;
    }

    /**
     * Shared by the single-column updates. The column name is given as a ContentValues key.
     */
    private void setState(long feedItemId, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    private List<FeedItem> readItems(Cursor c) {
        // All feeds are loaded once per call, so each item gets its Feed from the map. An item
        // whose feed id is not in the Feed table gets a null feed.
        Map<Long, Feed> feeds = new HashMap<>();
        for (Feed feed : getAllFeeds()) {
            feeds.put(feed.getFeedId(), feed);
        }
        List<FeedItem> items = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
                item.setFeed(feeds.get(c.getLong(c.getColumnIndexOrThrow("FeedId"))));
                item.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                item.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                item.setDescription(c.getString(c.getColumnIndexOrThrow("Description")));
                int date = c.getColumnIndexOrThrow("PubDate");
                // A null PubDate stays null instead of becoming the epoch.
                item.setPubDate(c.isNull(date) ? null : new Date(c.getLong(date)));
                item.setImageLink(c.getString(c.getColumnIndexOrThrow("ImageLink")));
                item.setEnclosureLink(c.getString(c.getColumnIndexOrThrow("EnclosureLink")));
                item.setEnclosureType(c.getString(c.getColumnIndexOrThrow("EnclosureType")));
                item.setEnclosureDuration(readInteger(c, "EnclosureDuration"));
                item.setEnclosureCurrentPosition(readInteger(c, "EnclosureCurrentPosition"));
                item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) == 1);
                item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) == 1);
                item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) == 1);
                items.add(item);
            }
        } finally {
            // The cursor is closed here even if reading fails, so callers hand over a fresh cursor
            // and must not use it afterwards.
            c.close();
        }
        return items;
    }

    private static Integer readInteger(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // Returns null for an SQL NULL, where getInt alone would give 0.
        return c.isNull(index) ? null : c.getInt(index);
    }

    private static Module readModule(Cursor c) {
        Module module = new Module();
        module.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
        module.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
        module.setName(c.getString(c.getColumnIndexOrThrow("Name")));
        module.setType(c.getString(c.getColumnIndexOrThrow("Type")));
        module.setJsonData(c.getString(c.getColumnIndexOrThrow("JsonData")));
        module.setLayout(c.getString(c.getColumnIndexOrThrow("Layout")));
        return module;
    }

    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        // For example, count 3 gives "?, ?, ?" and count 0 gives an empty string.
        for (int i = 0; i < count; i++) sb.append(i == 0 ? "?" : ", ?");
        return sb.toString();
    }

    private static String[] strings(List<Long> values) {
        String[] result = new String[values.size()];
        // Ids are bound as strings; SQLite compares them with the INTEGER columns by type
        // affinity.
        for (int i = 0; i < result.length; i++) result[i] = String.valueOf(values.get(i));
        return result;
    }
}
