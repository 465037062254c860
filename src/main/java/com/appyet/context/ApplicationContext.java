package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.DataStore;
import com.appyet.data.SyncManager;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.exoplayer.PlaybackManager;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataCache;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;

import app.core.data.forum.ForumManager;
import app.core.data.forum.ForumState;
import app.feed.util.FileUtils;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The application: starts the image pipeline and holds the app-wide managers.
 */
public class ApplicationContext extends Application {
    public static final String ACTION_UPDATE = "com.appyet.action.UPDATE";

    public Metadata metadata;
    public MetadataCache metadataCache;
    public Settings settings;
    public ThemeManager themeManager;
    public ScreenTracker screenTracker;
    public DataStore dataStore;
    public SyncManager syncManager;
    public ForumManager forumManager;
    public ForumState forumState;
    public Preferences preferences;
    public final ScrollOverlay scrollOverlay = new ScrollOverlay();
    /** True when the app shows no ads; ad slots are then not inserted. */
    public boolean isReadOnly;
    public PlaybackManager player;
    /** The item whose media plays, and the player's state; null and 0 while none plays. */
    public Long playingFeedItemId;
    public int playState;
    public final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception ex) {
            throw new IllegalStateException("metadata.json", ex);
        }
        settings = new Settings(this);
        themeManager = new ThemeManager(metadata.MetadataTheme);
        screenTracker = new ScreenTracker();
        dataStore = new DataStore(this, metadata, settings);
        metadataCache = new MetadataCache(metadata, dataStore);
        syncManager = new SyncManager(this);
        FileUtils.cacheDir = new File(getCacheDir(), "thumbs");
        ExoDownLoadManger.init(this);
        player = new PlaybackManager();
        forumManager = new ForumManager(this);
        forumState = new ForumState();
        preferences = new Preferences(this);
    }

    /** Frees the images held in memory. */
    public void clearMemory() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The URL of the logo the app ships for a name, in its assets.
     */
    public String getLogoUrl(String name) {
        return "asset:///logo/" + name.toLowerCase().replaceAll("[^a-z0-9]+", "_") + ".png";
    }

    /**
     * The screens are started from this context too, which has no task of its own: they go into
     * a new one.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public int getSyncState() {
        return syncManager.syncState;
    }
}
