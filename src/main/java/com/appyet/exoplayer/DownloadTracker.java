/*
 * Keeps an in-memory map from media URI to the latest Download of an ExoPlayer DownloadManager.
 * The constructor registers a listener first, then loads the downloads already in the manager's
 * index, so both the stored ones and later changes and removals end up in the same map.
 * getDownload reads that map by URI, and download adds a new request keyed by the given id.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;

import app.core.util.ErrorLogger;

/**
 * The downloads of the download manager, by media URI, kept up to date from its events.
 */
public class DownloadTracker {
    private final DownloadManager downloadManager;
    /**
     * Keyed by request URI, so two downloads with the same URI keep only the last one seen.
     */
    private final Map<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        // A failure reading the index is logged; the map keeps what was read before it, and events
        // still arrive.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public Download getDownload(Uri uri) {
        return downloads.get(uri);
    }

    public Map<Uri, Download> getDownloads() {
        // Returns the live map itself, not a copy.
        return downloads;
    }

    /**
     * Starts downloading the media under the given id, the title kept as the request's data.
     */
    public void download(FragmentManager fragmentManager, String id, String title, Uri uri, String extension, RenderersFactory renderersFactory) {
        // The title travels as UTF-8 bytes in the request's data.
        downloadManager.addDownload(new DownloadRequest.Builder(id, uri).setData(Util.getUtf8Bytes(title)).build());
    }
}
