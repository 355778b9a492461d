/*
 * Handles each intent on a worker thread by reading the named file into an AudioCacheMap and
 * storing it with AudioCacheService.putCacheMap. It then sends one local broadcast whose action
 * ends in the outcome. The MERGE_AND_DELETE flag from the request goes back unchanged in that
 * broadcast.
 */
package com.evvotia.md;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from internal storage, registers the map under the file's name with
 * AudioCacheService and then broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Opens a file from the app's internal storage. The stream is closed in finally, whether
     * readFrom returns a map or throws.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evvotia.md.extra.FILENAME");
        String result = "LOADED";
        try {
            // putCacheMap runs only when read succeeded, so a failed read registers nothing.
            AudioCacheService.putCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // For example, a missing file gives the action
        // com.evvotia.md.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent broadcast = new Intent("com.evvotia.md.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evvotia.md.extra.FILENAME", filename);
        // Defaults to false when the request did not set it.
        broadcast.putExtra("com.evvotia.md.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.evvotia.md.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
