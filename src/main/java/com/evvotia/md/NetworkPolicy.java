/*
 * Both checks read Environment.getExternalStorageState() afresh on every call, so they follow
 * mount changes; read-only media pass isStorageAvailable but fail canDownload.
 */
package com.evvotia.md;

import android.os.Environment;

/**
 * Whether the cache folder on external storage can be read, and written to for downloads and
 * deletes.
 */
public final class NetworkPolicy {
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
