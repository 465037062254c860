/*
 * Builds the app's one ExoPlayer download manager and its tracker, and keeps them in a static
 * field. init must run before getSingle, which returns null until then; a second init replaces
 * both. Downloads are stored in a cache under downloads in the app's files directory, which
 * NoOpCacheEvictor never evicts, and are fetched over HTTP on a pool of two threads.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * The app's media downloads: an ExoPlayer download manager over a cache in the app's files.
 */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    public final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(context);
        // The same database provider backs both the cache index and the download index.
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), database);
        downloadManager = new DownloadManager(context, database, cache, new DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2));
        // No download service runs here to resume the manager, so it starts resumed.
        downloadManager.resumeDownloads();
        // Built last, since it registers on and reads from the finished manager.
        downloadTracker = new DownloadTracker(downloadManager);
    }

    public static void init(Context context) {
        single = new ExoDownLoadManger(context);
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
