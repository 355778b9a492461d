/*
 * Saves an AudioCacheMap held by AudioCacheService to internal storage on the IntentService worker
 * thread, then reports how the save went by local broadcast. The static write and goForeground are
 * also used by AudioCacheUpdater, so both services write files the same way and show the same kind
 * of foreground notification.
 */
package com.evvotia.md;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in internal storage, through a temporary
 * file so a load never sees half a file. Broadcasts SAVED, CANCELLED (no such map) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Serializes into "<filename>.tmp" and only then renames that file over the target. If writeTo
     * throws, the finally block still closes the stream, and the rename is skipped, so the
     * previous file stays as it was. A failed rename throws IOException, which callers report as
     * ERROR.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename + ".tmp", MODE_PRIVATE)));
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
        File file = context.getFileStreamPath(filename);
        if (!context.getFileStreamPath(filename + ".tmp").renameTo(file))
            throw new IOException("Unable to write " + file);
    }

    /** Started with startForegroundService, so it must go foreground at once (channel of AudioCacheService). */
    static void goForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This must run before the superclass queues the intent, because onHandleIntent runs later
        // on the worker thread.
        goForeground(this, R.id.audio_cache_save_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evvotia.md.extra.FILENAME");
        // A null map means nothing is registered under this name. The result is then CANCELLED and
        // no file is touched.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                write(this, filename, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The full action is the prefix plus SAVED, CANCELLED or ERROR. FILENAME tells receivers
        // which save finished.
        Intent broadcast = new Intent("com.evvotia.md.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evvotia.md.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // IntentService destroys itself once its queue is empty, and this removes the foreground
        // notification at that point.
        stopForeground(true);
        super.onDestroy();
    }
}
