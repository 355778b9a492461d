/*
 * A mutable record for one cached track, stored in AudioCacheMap and updated by the cache services
 * and AudioService.
 */
package com.evvotia.md;

/**
 * One entry of the audio cache: the state of a remote track, whether a local copy is confirmed,
 * the bare name of that copy inside AudioCacheMap.getDirectory() and the stored playback position.
 */
public final class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /**
     * An empty name means no local copy has been recorded.
     */
    public String fileName = "";
    /** playback position in ms, 0 plays from the start */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
