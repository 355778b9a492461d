/*
 * Keeps an in-memory cache map of downloaded audio items for one named cache file, runs as a
 * started and bound service, and hands the real work to helper services: FileDownloader fetches
 * files, AudioCacheLoader reads cache files, AudioCacheSaver writes them and AudioCacheUpdater
 * records downloads that finished for another file. Requests arrive through the AudioCacheApi
 * methods or intent actions, and results come back as local broadcasts to four inner receivers.
 * Those receivers update item states and rebroadcast AudioCache events to clients. A static
 * registry keyed by filename passes maps to and from the helpers. A counter and a pending set keep
 * the service in the foreground while downloads run, and the map is saved when that counter drops
 * to zero or the service is destroyed.
 */
package com.evvotia.md;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients that bind get this object through the binder from onBind and call the AudioCacheApi
 * methods directly. The same download, delete, load and save operations are also reachable as
 * intent actions in onStartCommand.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheApi
{
    /**
     * Registry of cache maps by filename, shared through static methods with the helper services
     * in the same process. It is created lazily, so lookups return null before the first put.
     * ConcurrentHashMap rejects null keys and values, which is why putCacheMap filters empty names
     * and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    public AudioCacheService() {
    }

    /**
     * An empty or null filename is ignored. A null map removes the entry, so putCacheMap("a",
     * null) forgets whatever was stored under "a".
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMap != null)
            cacheMaps.put(filename, cacheMap);
        else
            cacheMaps.remove(filename);
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name and also before anything has been registered.
        if (filename == null || filename.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    /**
     * Used both to send every AudioCache broadcast and to register the helper receivers. It is
     * only set in onCreate, so every broadcast method assumes onCreate has already run.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Name of the cache file that cacheMap currently belongs to. An empty string means no file has
     * been chosen yet, and setCurrentFile treats that as the first switch, which merges existing
     * items.
     */
    private String currentFileName = "";
    /**
     * Name of the file the saver is working on, or "" when idle. startSaver drops a second save of
     * the same name while it is set, and the saver receiver ignores broadcasts for any other name.
     */
    private String saverFileName;
    /**
     * Name of the file a plain (non-merge) load is running for, or "" when idle. loadFile uses it
     * to drop duplicate requests, and the loader receiver uses it to match its CANCELLED,
     * FILE_NOT_FOUND and ERROR broadcasts.
     */
    private String loaderFileName;
    /**
     * A file to load once the current save finishes. The saver receiver loads it on any outcome,
     * and loadFile clears it when it loads that same name.
     */
    private String queuedFileName = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs handed to FileDownloader that have not yet finished. The set is null while empty and is
     * created lazily, so membership checks go through isPending.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of startDownload calls still holding the foreground notification. Every early exit
     * and every finished pending download decrements it, and it is clamped at 0. Reaching 0
     * triggers saveCurrent and stopForeground.
     */
    private int activeDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When set, this listener receives every status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private AudioCacheApi.StatusListener clientListener;
    /**
     * Wall-clock millis of the last item change and the last confirmed save. For example, a change
     * at 1000 after a save at 900 counts as unsaved. A SAVED broadcast received at 1200 clears
     * that until the next change.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Skips the save when nothing changed since the last confirmed save. Otherwise it saves the
     * current map under currentFileName. It runs when downloads drain to zero and in onDestroy.
     */
    private void saveCurrent() {
        if (!hasUnsavedChanges())
            return;
        startSaver(currentFileName, cacheMap);
    }

    /**
     * Sets the flag "notfound_" + filename in the service's private preferences. loadCache reads
     * that flag and never asks the loader for a file that was already merged away or found
     * missing.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putBoolean("notfound_" + filename, true);
                edit.apply();
            }
        }
    }

    /**
     * Publishes the map in the static registry under the filename and passes only that name to
     * AudioCacheSaver, so the saver must find the map there. A save of the same name already in
     * flight is skipped until the saver receiver clears saverFileName.
     * ContextCompat.startForegroundService uses the foreground start on Android O and later.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null)
            return;
        if (filename.equals(saverFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Must happen before the saver is started, or the saver could look the name up before the
        // map is registered.
        putCacheMap(filename, cacheMap);
        intent.putExtra("com.evvotia.md.extra.FILENAME", filename);
        saverFileName = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no registered map for the name, a fresh empty map becomes current, is registered, and a
     * load is requested. When LOADED arrives, switchToFile runs again and adopts whatever map is
     * then registered. With a registered map, listeners are reattached, and with loadFromFile the
     * in-memory items are merged into it before it replaces cacheMap. The loadFromFile flag has no
     * effect in the first branch.
     */
    private void switchToFile(String filename, boolean loadFromFile) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (loadFromFile && cacheMap != null && cache != cacheMap)
                cache.mergeFrom(cacheMap);
            cacheMap = cache;
        }
        // Set in both branches only after cacheMap has been chosen, so the receivers'
        // runningCurrent test matches the map now in use.
        currentFileName = filename;
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Attached to every map this service creates or adopts. It turns the outcome of a map-driven
     * deletion into a DELETED broadcast, or into an ERROR broadcast carrying the localized message
     * with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean wasDeleted) {
            if (wasDeleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map for currentFileName. switchToFile and the merge path replace it, and onDestroy sets it
     * to null, which is why every API method checks for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Stamping lastChangeTime on every state change is what makes hasUnsavedChanges true. The
     * STATUS_CHANGE broadcast carries the enum name, for example "DOWNLOADING", together with the
     * item key.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState newStatus) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.evvotia.md.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evvotia.md.extra.STATUS", newStatus.name());
            intent.putExtra("com.evvotia.md.extra.FILE", key);
            broadcaster.sendBroadcast(intent);
            if (clientListener != null) {
                clientListener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * Built once and reused, so startDownload and the PROGRESS updates edit the same notification
     * id. It uses the "audio_cache" channel, which onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so a URI reported again as DOWNLOADING stays a single entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when a helper reports failure
     * without text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evvotia.md.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvotia.md.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Ignores empty names and a repeat request for the file already loading. It is a plain load
     * with no MERGE_AND_DELETE, so its LOADED broadcast takes the switch-to-current path in the
     * loader receiver.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loaderFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.evvotia.md.extra.FILENAME", filename);
        loaderFileName = filename;
        startService(intent);
        // A queued load for this same name is now satisfied, so it must not run again after the
        // next save.
        if (filename.equals(queuedFileName))
            queuedFileName = "";
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evvotia.md.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvotia.md.extra.FROM_URI", key);
        intent.putExtra("com.evvotia.md.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evvotia.md.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvotia.md.extra.FROM_URI", key);
        intent.putExtra("com.evvotia.md.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String error) {
        Intent intent = new Intent();
        intent.setAction("com.evvotia.md.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvotia.md.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.evvotia.md.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Null-safe membership test, because pendingDownloads is null whenever it is empty.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null  &&  uri != null  &&  pendingDownloads.contains(uri);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evvotia.md.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvotia.md.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evvotia.md.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvotia.md.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public boolean queueDownload(String uri) {
        return startDownload(uri, false, false, null);
    }

    @Override
    public boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayPendingIntent) {
        // An already pending URI returns true without touching the counter or the notification.
        if (isPending(uri))
            return true;
        Notification notification = getNotificationBuilder()
                .setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            if (--activeDownloads <= 0) { activeDownloads = 0; stopForeground(true); }
            return false;
        }

        // A cache entry counts as a hit only if its file still exists on disk. The item is then
        // marked READY and ALREADY_IN_CACHE is broadcast. An entry whose file is gone falls
        // through and is downloaded again.
        if (!overwrite  &&  cacheMap.isInCache(uri)) {
            String path = cacheMap.getItemPath(uri);
            boolean isComplete = new File(path).exists();
            if (isComplete) {
                cacheMap.setState(uri, CacheItem.CacheState.READY);
                // broadcast that the item is already in the cache
                Intent intent = new Intent();
                intent.setAction("com.evvotia.md.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.evvotia.md.extra.FROM_URI", uri);
                intent.putExtra("com.evvotia.md.extra.TO_PATH", path);
                broadcaster.sendBroadcast(intent);
                if (--activeDownloads <= 0) { activeDownloads = 0; stopForeground(true); }
                return true;
            }
        }

        // Network policy refusal releases the foreground slot and reports failure before any state
        // is changed.
        if (!NetworkPolicy.canDownload()) {
            if (--activeDownloads <= 0) { activeDownloads = 0; stopForeground(true); }
            return false;
        }

        // The item is QUEUED before the path exists. mkdirs makes sure the cache directory is
        // there, and a fresh path is created and stored before it is read back for the intent.
        cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
        File directory = new File(cacheMap.getDirectory());
        directory.mkdirs();

        String path = cacheMap.createPath(uri);
        cacheMap.setPath(uri, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.evvotia.md.extra.FROM_URI", uri);
        intent.putExtra("com.evvotia.md.extra.TO_PATH", cacheMap.getItemPath(uri));
        intent.putExtra("com.evvotia.md.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.evvotia.md.extra.AUTOPLAY", autoPlay);
        // Tags the download with the file that is current now. The receiver compares it later to
        // decide whether the result belongs to the current map or must be written to that other
        // cache file through AudioCacheUpdater.
        intent.putExtra("com.evvotia.md.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.evvotia.md.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayPendingIntent != null) {
            intent.putExtra("com.evvotia.md.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
        }
        intent.putExtra("com.evvotia.md.extra.OVERWRITE", false);
        // Responses of type text/html are listed as unacceptable to the downloader.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.evvotia.md.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);

        // Marked pending only after the downloader has been started. The outcome comes back
        // through FileDownloaderReceiver, which removes it and releases the counter.
        addPendingDownload(uri);
        return true;
    }

    @Override
    public void cancelDownload(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0)
            return;
        CacheItem.CacheState state = cacheMap.getState(uri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.evvotia.md.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.evvotia.md.extra.FROM_URI", uri);
            intent.putExtra("com.evvotia.md.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.evvotia.md.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    @Override
    public void setItemProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    @Override
    public void setItemDownloaded(String key, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, downloaded);
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setState(key, status);
    }

    /**
     * Returns false for no map, an empty key, a network policy refusal or an item not in the
     * cache, and true otherwise, even while the deletion is still running. An empty stored path
     * counts as success with no change.
     */
    @Override
    public boolean deleteItem(String key) {
        if (cacheMap == null || key == null || key.length() <= 0 || !NetworkPolicy.canDownload()) {
            return false;
        }
        if (!cacheMap.isInCache(key))
            return false;
        final String path = cacheMap.getItemPath(key);
        if (path == null || path.length() <= 0)
            return true;
        final File file = new File(path);
        // An existing file is removed on a FileDeleteTask, whose callback resets the item to not
        // downloaded and READY and then broadcasts DELETED, or broadcasts an error message. A file
        // already gone is just reset, with no broadcast.
        if (file.exists()) {
            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean successful) {
                    if (successful) {
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setState(key, CacheItem.CacheState.READY);
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            fileDeleteTask.execute(path);
        } else {
            cacheMap.setDownloaded(key, false);
            cacheMap.setState(key, CacheItem.CacheState.READY);
        }
        return true;
    }

    @Override
    public CacheItem getItem(String key) {
        return (cacheMap == null) ? CacheItem.empty() : cacheMap.getItem(key);
    }

    @Override
    public String getItemPath(String key) {
        return (cacheMap == null) ? "" : cacheMap.getItemPath(key);
    }

    @Override
    public boolean hasItem(String key) {
        return (cacheMap != null) && cacheMap.hasItem(key);
    }

    public boolean isInCache(String key) {
        return (cacheMap != null) && cacheMap.isInCache(key);
    }

    /**
     * Merges another cache file into the current map. Names flagged not found and the current file
     * itself are skipped. The loader runs with MERGE_AND_DELETE, and its LOADED broadcast makes
     * the loader receiver merge, delete that file and flag it not found so it is not requested
     * again.
     */
    @Override
    public void loadCache(String filename) {
        if (filename.length() <= 0)
            return;
        boolean notFound = false;
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null)
            notFound = prefs.getBoolean("notfound_" + filename, false);
        if (!notFound) {
            if (!filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.evvotia.md.extra.FILENAME", filename);
                intent.putExtra("com.evvotia.md.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Does nothing for an empty name or the same name. The first switch (no current name) merges
     * in-memory items into the target so nothing gathered earlier is lost. Later switches register
     * and save the old map under its old name and then switch without merging. With no map at all,
     * it just switches.
     */
    @Override
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                } else {
                    AudioCacheService.putCacheMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                }
            }
            switchToFile(filename, false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    /**
     * The broadcaster must be set first, because the receivers and every broadcast use it. The
     * channel must exist before startDownload calls startForeground on Android O and later. Each
     * receiver is registered only if it is not already registered, and registering resets the
     * matching in-flight guard.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null or shared EMPTY_MAP is replaced with a private map, because the status listener
        // is attached to it next.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvotia.md.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evvotia.md.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evvotia.md.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evvotia.md.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evvotia.md.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvotia.md.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evvotia.md.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evvotia.md.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, filter);
            saverFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvotia.md.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evvotia.md.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evvotia.md.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evvotia.md.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, filter);
            loaderFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvotia.md.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evvotia.md.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evvotia.md.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches intent actions to the same methods the binder exposes. Unknown actions fall
        // through. START_NOT_STICKY keeps Android from recreating the service after it is killed
        // unless new start intents are pending.
        String action = intent.getAction();
        if (action.equals("com.evvotia.md.AudioCache.action.START")) {
            // the service is already running, nothing else to do
        } else if (action.equals("com.evvotia.md.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evvotia.md.extra.FILENAME");
            // SAVE_CACHE without a name saves the current file. With ONLY_IF_CHANGED set, it saves
            // only if hasUnsavedChanges is true.
            if ((filename == null  ||  filename.length() == 0)  &&  currentFileName != null  &&  currentFileName.length() > 0)
                filename = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.evvotia.md.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.evvotia.md.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evvotia.md.extra.FILENAME");
            // LOAD_CACHE without a name reloads the current file, subject to loadFile's duplicate
            // guard.
            if ((filename == null  ||  filename.length() == 0)  &&  currentFileName != null  &&  currentFileName.length() > 0)
                filename = currentFileName;
            loadFile(filename);
        } else if (action.equals("com.evvotia.md.AudioCache.action.SET_ITEM")) {
            // setting single items through an intent is not supported
        } else if (action.equals("com.evvotia.md.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD and DELETE read the same extras the API methods take and ignore their
            // return values.
            String uri = intent.getStringExtra("com.evvotia.md.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evvotia.md.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.evvotia.md.extra.AUTOPLAY", false);
            PendingIntent autoPlayPendingIntent = intent.getParcelableExtra("com.evvotia.md.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoPlay, autoPlayPendingIntent);
        } else if (action.equals("com.evvotia.md.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.evvotia.md.extra.FROM_URI");
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no helper broadcast can reach a half-destroyed
        // service. saveCurrent must run before cacheMap is nulled, because it saves that map.
        // Detaching the listeners keeps a map still held in the static registry from calling back
        // into this service.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Handles FileDownloader events. runningCurrent is true when the download was started for the
     * file that is still current. Otherwise events are acted on only if the current map still
     * holds the URI, except for DOWNLOADED, which is also forwarded for other files.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.evvotia.md.extra.AUDIO_CACHE_FILENAME");
            boolean runningCurrent = (cacheFileName != null) && cacheFileName.equals(currentFileName);

            if ("com.evvotia.md.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.evvotia.md.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !(runningCurrent || cacheMap.hasItem(uri))) {
                    return;
                }
                String path = intent.getStringExtra("com.evvotia.md.extra.TO_PATH");
                cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                // Recording the URI as pending here lets the later DOWNLOADED, CANCELLED or ERROR
                // handling find it with isPending.
                addPendingDownload(uri);
                // broadcast DownloadingStatus
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.evvotia.md.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.evvotia.md.extra.FROM_URI", uri);
                downloadingIntent.putExtra("com.evvotia.md.extra.TO_PATH", path);
                broadcaster.sendBroadcast(downloadingIntent);
            }

            if ("com.evvotia.md.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean wasActive = false;
                String uri = intent.getStringExtra("com.evvotia.md.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                // Updates the current map for downloads started for this file, or for URIs it also
                // holds. It fires the autoplay PendingIntent if one was supplied, and a cancelled
                // PendingIntent is ignored.
                if (runningCurrent || cacheMap.hasItem(uri)) {
                    String path = intent.getStringExtra("com.evvotia.md.extra.TO_PATH");
                    cacheMap.setDownloaded(uri, true);
                    cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra("com.evvotia.md.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayPendingIntent = intent.getParcelableExtra("com.evvotia.md.extra.AUTOPLAY_INTENT");
                        if (autoPlayPendingIntent != null) {
                            try {
                                autoPlayPendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                                /* out-of-band */
                            }
                        }
                    }

                    // The counter is decremented only for downloads belonging to the current file
                    // or still pending, which limits decrements to work this service is tracking.
                    if (runningCurrent || isPending(uri)) {
                        wasActive = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(uri, path);
                    if (wasActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Saves before leaving the foreground, so the map is written once the
                            // last running download completes.
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }

                // A download tagged with another cache file is forwarded to AudioCacheUpdater so
                // that file records it. All original extras, including the autoplay ones, are
                // copied, and the key, path and file name are added. The updater's reply is
                // handled by AudioCacheUpdaterReceiver.
                if (!runningCurrent) {
                    String path = intent.getStringExtra("com.evvotia.md.extra.TO_PATH");
                    if (cacheFileName == null || cacheFileName.length() <= 0)
                        return;
                    if (uri == null || uri.length() <= 0)
                        return;
                    if (path == null || path.length() <= 0)
                        return;
                    Intent serviceIntent = new Intent("com.evvotia.md.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    Bundle bundle = intent.getExtras();
                    serviceIntent.putExtras(bundle);
                    serviceIntent.putExtra("com.evvotia.md.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                    serviceIntent.putExtra("com.evvotia.md.extra.KEY", uri);
                    serviceIntent.putExtra("com.evvotia.md.extra.PATH", path);

                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                }
            }

            // Only the last path segment is shown in the notification. For example,
            // "/cache/audio/track.mp3" becomes "track.mp3", and a backslash is tried if no slash
            // is found.
            if ("com.evvotia.md.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.evvotia.md.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !(runningCurrent || cacheMap.hasItem(uri)))
                    return;
                long progressBytes = intent.getLongExtra("com.evvotia.md.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.evvotia.md.extra.TOTAL_BYTES", 0L);
                String path = intent.getStringExtra("com.evvotia.md.extra.TO_PATH");
                if (path == null)
                    path = "";
                else {
                    int pos = path.lastIndexOf('/');
                    if (pos < 0)
                        pos = path.lastIndexOf('\\');
                    if (pos >= 0)
                        path = path.substring(pos + 1);
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(path)
                        .setProgress((int) totalBytes, (int) progressBytes, false).build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            // Marks the item CANCELLED and, when the download was tracked, removes it from the
            // pending set and releases its share of the counter, saving and leaving the foreground
            // at zero.
            if ("com.evvotia.md.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.evvotia.md.extra.FROM_URI");
                if (uri == null || uri.length() <= 0  ||  !(runningCurrent || cacheMap.hasItem(uri)))
                    return;
                cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                if ((runningCurrent || isPending(uri))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }

            // Marks the item ERROR and forwards the downloader's message when there is one, or a
            // generic error otherwise. The pending entry and counter are then released the same
            // way as for CANCELLED.
            if ("com.evvotia.md.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.evvotia.md.extra.FROM_URI");
                if (uri == null || uri.length() <= 0  ||  !(runningCurrent || cacheMap.hasItem(uri)))
                    return;
                cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                String error = intent.getStringExtra("com.evvotia.md.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    broadcastErrorMessage(uri, error);
                } else {
                    broadcastError();
                }
                if ((runningCurrent || isPending(uri))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, ignoring any whose name is not the file currently being
     * saved. Only SAVED stamps lastSaveTime, which clears the unsaved state. Every outcome clears
     * saverFileName so a later save can start, and then runs any queued load.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evvotia.md.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evvotia.md.extra.FILENAME");
                if (filename == null || !filename.equals(saverFileName)) {
                    return;
                }
                lastSaveTime = System.currentTimeMillis();
                Intent saveBroadcast = new Intent();
                saveBroadcast.setAction("com.evvotia.md.AudioCache.broadcast.SAVED");
                saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                saveBroadcast.putExtra("com.evvotia.md.extra.FILENAME", filename);
                broadcaster.sendBroadcast(saveBroadcast);
                saverFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadFile(queuedFileName);
                    queuedFileName = "";
                }
            } else if ("com.evvotia.md.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evvotia.md.extra.FILENAME");
                if (filename == null || !filename.equals(saverFileName)) {
                    return;
                }
                broadcastCancelled(filename);
                saverFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadFile(queuedFileName);
                    queuedFileName = "";
                }
            } else if ("com.evvotia.md.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evvotia.md.extra.FILENAME");
                if (filename == null || !filename.equals(saverFileName)) {
                    return;
                }
                broadcastError();
                saverFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadFile(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results, for both plain loads and merge loads started by loadCache.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evvotia.md.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evvotia.md.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;
                boolean mergeAndDeleteFile = intent.getBooleanExtra("com.evvotia.md.extra.MERGE_AND_DELETE", false);
                // The merge path for file "b" while "a" is current: the map registered under "b"
                // gets a's items merged in and becomes current under "a". The file "b" is deleted
                // from app storage and flagged not found, and its registry entry is dropped.
                // Stamping lastChangeTime makes the next saveCurrent write the merged map.
                if (mergeAndDeleteFile) {
                    boolean merged = false;
                    if (!filename.equals(currentFileName)) {
                        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
                        if (cache != null) {
                            cache.deleteListener = deleteListener;
                            cache.statusListener = statusListener;
                            if (cache != cacheMap  &&  cacheMap != null) {
                                cache.mergeFrom(cacheMap);
                            }
                            cacheMap = cache;
                            AudioCacheService.putCacheMap(currentFileName, cacheMap);
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean successful) {
                                        // nothing to do once the merged cache file is deleted
                                    }
                                });
                                fileDeleteTask.execute(path);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            cacheMaps.remove(filename);
                            merged = true;
                        }
                    }
                    if (merged) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFileName)) {
                    switchToFile(filename, true);
                    if (filename.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loaderFileName = "";
                } else if (filename.equals(loaderFileName)) {
                    loaderFileName = "";
                }
            } else if ("com.evvotia.md.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evvotia.md.extra.FILENAME");
                if (filename == null || !filename.equals(loaderFileName)) {
                    return;
                }
                broadcastCancelled(filename);
                loaderFileName = "";
            } else if ("com.evvotia.md.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evvotia.md.extra.FILENAME");
                boolean mergeAndDeleteFile = intent.getBooleanExtra("com.evvotia.md.extra.MERGE_AND_DELETE", false);
                if (mergeAndDeleteFile) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename == null || !filename.equals(loaderFileName)) {
                        return;
                    }
                    broadcastError();
                    loaderFileName = "";
                }
            } else if ("com.evvotia.md.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evvotia.md.extra.FILENAME");
                boolean mergeAndDeleteFile = intent.getBooleanExtra("com.evvotia.md.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently. loadCache never sets
                // loaderFileName, so there is no guard to clear.
                if (!mergeAndDeleteFile) {
                    if (filename == null || !filename.equals(loaderFileName)) {
                        return;
                    }
                    broadcastError();
                    loaderFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished for a cache file other than
     * the current one. They release the pending entry and counter the same way as the downloader
     * receiver. isPending returning true guarantees pendingDownloads is non-null before remove.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evvotia.md.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evvotia.md.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                String path = intent.getStringExtra("com.evvotia.md.extra.PATH");
                boolean autoPlay = intent.getBooleanExtra("com.evvotia.md.extra.AUTOPLAY", false);
                // The autoplay extras arrive here because the forwarded intent copied all of the
                // downloader's extras.
                if (autoPlay) {
                    PendingIntent autoPlayPendingIntent = intent.getParcelableExtra("com.evvotia.md.extra.AUTOPLAY_INTENT");
                    if (autoPlayPendingIntent != null) {
                        try {
                            autoPlayPendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                                /* out-of-band */
                        }
                    }
                }
                boolean wasActive = false;
                if (isPending(key)) {
                    wasActive = true;
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                // DOWNLOADED is broadcast even when the key was not pending, so clients hear about
                // downloads recorded in other cache files.
                broadcastDownloaded(key, path);
                if (wasActive) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.evvotia.md.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evvotia.md.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                if (isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.evvotia.md.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evvotia.md.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                if (isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
