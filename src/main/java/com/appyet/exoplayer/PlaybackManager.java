package com.appyet.exoplayer;

import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;

/**
 * Controls the downloads of the items' media; pausing and resuming playback act on the player of
 * the item screen, which this app does not have yet, so they have nothing to act on.
 */
public class PlaybackManager {

    public void pause() {
    }

    public void resume() {
    }

    public void pauseDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().downloadManager.setStopReason(item.getFeedItemId().toString(), 1);
    }

    public void resumeDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().downloadManager.setStopReason(item.getFeedItemId().toString(), Download.STOP_REASON_NONE);
    }

    public void removeDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().downloadManager.removeDownload(item.getFeedItemId().toString());
    }
}
