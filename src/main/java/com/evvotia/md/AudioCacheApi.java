/*
 * Defines the download cache through string keys. It covers queuing, starting and cancelling
 * downloads, changing an item's progress, downloaded flag and state, and reading, deleting and
 * locating items.
 */
package com.evvotia.md;

import android.app.PendingIntent;

/**
 * What the screens and AudioService use of the download cache; AudioCacheService implements it.
 */
public interface AudioCacheApi {
    interface StatusListener {
        /**
         * Told the item's key and its new state after a change.
         */
        void onStatusChanged(String key, CacheItem.CacheState newStatus);
    }

    boolean queueDownload(String uri);

    boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayPendingIntent);

    void cancelDownload(String uri);

    void setItemProgress(String key, int progress);

    void setItemDownloaded(String key, boolean downloaded);

    void setItemStatus(String key, CacheItem.CacheState status);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    String getItemPath(String key);

    boolean hasItem(String key);

    /**
     * Loads the named cache file. setCurrentFile picks which file is current.
     */
    void loadCache(String filename);

    void setCurrentFile(String filename);
}
