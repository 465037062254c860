package com.appyet.data;

import android.content.Intent;

import com.appyet.context.ApplicationContext;

import app.core.util.ErrorLogger;
import app.feed.source.parser.AtomParser;
import app.feed.source.parser.ParseResult;
import app.feed.source.parser.RdfParser;
import app.feed.source.parser.RssParser;

import java.util.List;

/**
 * Brings the feeds' new items into the store, in the background, and tells the screens with an
 * ACTION_UPDATE broadcast.
 */
public class SyncManager {
    private final ApplicationContext app;
    /** 0 when idle, 1 while a sync runs. */
    public volatile int syncState;

    public SyncManager(ApplicationContext app) {
        this.app = app;
    }

    /**
     * Fetches every feed (RSS tried first, then Atom, then RDF) and stores the items not yet
     * stored. With force, the feeds are fetched whole even when the server says nothing changed.
     */
    public synchronized void syncModules(boolean force) {
        if (syncState != 0) return;
        syncState = 1;
        new Thread(() -> {
            try {
                for (Feed feed : app.dataStore.getAllFeeds()) {
                    if (force) feed.setETag(null);
                    syncFeed(feed);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            } finally {
                app.sendBroadcast(new Intent(ApplicationContext.ACTION_UPDATE));
                syncState = 0;
            }
        }).start();
    }

    private void syncFeed(Feed feed) {
        ParseResult result = new RssParser(app).parse(feed);
        if (result.getStatus() == ParseResult.Status.Success) result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new AtomParser(app).parse(feed);
            if (result.getStatus() == ParseResult.Status.Success) result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
        }
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new RdfParser(app).parse(feed);
            if (result.getStatus() == ParseResult.Status.Success) result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
        }
        if (result.getStatus() != ParseResult.Status.Success) return;
        Feed parsed = result.getFeed();
        for (FeedItem item : parsed.getFeedItems()) {
            attachFeedItem(parsed, item);
        }
        saveItems(parsed.getFeedItems(), true);
        app.dataStore.updateFeed(parsed);
    }

    /**
     * Marks every item of the module read, in the background; with notify, the screens are told.
     */
    public void markModuleRead(long moduleId, boolean notify) {
        new Thread(() -> {
            app.dataStore.getWritableDatabase().execSQL(
                    "UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new Object[]{moduleId});
            if (notify) app.sendBroadcast(new Intent(ApplicationContext.ACTION_UPDATE));
        }).start();
    }

    /**
     * Makes the item one of the feed's, with the states of a new item.
     */
    public void attachFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        if (item.getEnclosureCurrentPosition() == null) item.setEnclosureCurrentPosition(0);
        if (!feed.getFeedItems().contains(item)) feed.getFeedItems().add(item);
    }

    /**
     * With store, the new items go into the store; otherwise they are only kept in its cache.
     */
    public void saveItems(List<FeedItem> items, boolean store) {
        if (store) {
            app.dataStore.insertFeedItems(items);
        } else {
            app.dataStore.cacheItems(items);
        }
    }
}
