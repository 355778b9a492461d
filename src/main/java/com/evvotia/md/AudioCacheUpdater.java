/*
 * Marks one downloaded track as DOWNLOADED in a cache map and writes the map back through
 * AudioCacheSaver.write. It uses the live map from AudioCacheService if there is one, otherwise
 * the map read from disk, otherwise a new empty map. Receivers learn the outcome from a local
 * broadcast.
 */
package com.evvotia.md;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file that is not the current one, and
 * broadcasts SAVED with all the incoming extras, or CANCELLED / ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this, R.id.audio_cache_update_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evvotia.md.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evvotia.md.extra.KEY");
        String path = intent.getStringExtra("com.evvotia.md.extra.PATH");
        String result = "SAVED";
        // If any of the three extras is null or empty, the intent is cancelled and nothing is read
        // or written.
        if (filename == null || filename.length() <= 0 || key == null || key.length() <= 0 || path == null || path.length() <= 0) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        // FileNotFoundException means the cache file does not exist yet, so the
                        // update starts from an empty map. Any other read or write IOException
                        // gives ERROR.
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.evvotia.md.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // On SAVED the broadcast carries every incoming extra (file name, key, path), so receivers
        // need no lookup. KEY is added in every case and is null if it was missing.
        if ("SAVED".equals(result))
            broadcast.putExtras(intent);
        broadcast.putExtra("com.evvotia.md.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
