/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome through local broadcasts and records a status both in a volatile field and in a private
 * preferences file, so other components can query it through readStatus and the is* helpers. Load
 * reads a file through a PlaylistStorage, rejects the result as stale when it is older than the
 * requested max age, and keeps it in the static currentPlaylist. Expand builds a new playlist from
 * four string-array resources plus the current playlist's metadata, and can save it afterwards.
 * Expand and save both depend on currentPlaylist having been set first, by a load or by
 * setCurrentPlaylist. Cancellation arrives on the main thread in onStartCommand and marks the
 * shared loader, expander and cancelled flag, which the worker checks after each step.
 */
package com.evvotia.md;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548432_PlaylistManager extends IntentService {

    /**
     * These action strings select the branch that onHandleIntent runs; ACTION_CANCEL is also acted
     * on early, in onStartCommand.
     */
    static final String ACTION_LOAD = "com.evvotia.md.Audio548432.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.evvotia.md.Audio548432.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.evvotia.md.Audio548432.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL= "com.evvotia.md.Audio548432.PlaylistManager.action.CANCEL";


    /**
     * These are extra keys; each of the four *_RES_ID extras holds a string-array resource id read
     * by expand, and a missing one reads as 0.
     */
    static final String EXTRA_FILENAME = "com.evvotia.md.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.evvotia.md.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_TITLES_RES_ID = "com.evvotia.md.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.evvotia.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.evvotia.md.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.evvotia.md.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS =
        "com.evvotia.md.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.evvotia.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.evvotia.md.PlaylistManager.extra.STATUS";


    /**
     * These broadcast actions are sent through LocalBroadcastManager, so only receivers registered
     * in this process get them, and each carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
        "com.evvotia.md.Audio548432.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.evvotia.md.Audio548432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.evvotia.md.Audio548432.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
        "com.evvotia.md.Audio548432.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
        "com.evvotia.md.Audio548432.PlaylistManager.broadcast.ERROR";

    private static final String PREFIX = "com.evvotia.md.Audio548432.PlaylistManager.";
    // The status is persisted in its own preferences file under this key
    private static final String PREFERENCES_NAME = "com.evvotia.md.Audio548432.PlaylistManager";
    private static final String STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * It is static so the loaded playlist outlives the service instance, which IntentService
     * destroys once its queue is empty; expand and save read it, and other classes can replace it
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy read and mark them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * It mirrors the value setStatus last persisted; broadcastError and the not-loaded broadcast
     * report it as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audio548432_PlaylistManager() {
        super("Audio548432_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when
     * maxAgeMillis > 0; an intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio548432_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. A cancel leaves the
     * status at LOADING, as set by onHandleIntent; a failure that throws nothing gives
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new storage object is made for each load and published in the field, so a cancel from
        // onStartCommand can reach the one in use.
        loader = new Playlist.PlaylistStorage();
        if (loader != null) {
            PlaylistStatus result;
            try {
                // The time is taken before the load, so the age is measured from when the load
                // began, not when it ended.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                boolean loadCancelled = loader.isCancelled();
                if (!loadCancelled && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before
                    // now, the age exceeds the limit and the result is STALE; a negative age,
                    // meaning a timestamp ahead of the clock, is also treated as stale.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before the caller broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                result = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                result = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(result);
        }
        return playlist;
    }

    /**
     * The status is read back from preferences, so any component can query it while the service is
     * not running; it is UNKNOWN when the key was never written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers see the status from the last committed write, which setStatus makes
     * synchronously before each broadcast.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
     * error broadcast; only an IOException from save is caught.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a storage wrapping the playlist; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistStorage(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * It uses commit() rather than apply() so the value is on disk before the caller sends its
     * broadcast, and a receiver calling readStatus sees the new state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status is attached so receivers can tell which step failed; the file and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String file, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            intent.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is set up here, before any onHandleIntent call, and every
        // broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age falls back to one day, while createLoadIntent
                // passes 0 to turn the check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns and wins over a loaded
                    // playlist, so the result is dropped and currentPlaylist stays unchanged.
                    if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loaded.putExtra(EXTRA_FILENAME, filename);
                        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loaded);
                    } else {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // The playlist is copied to a local first, so a concurrent setCurrentPlaylist
                // cannot change which playlist is expanded partway through.
                Playlist toBeExpanded = currentPlaylist;
                if (toBeExpanded != null) {
                    String playlistId = toBeExpanded.id;
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // This check excludes only an empty filename; a missing one still lets saving
                    // be requested, and savePlaylist then ends in ERROR_SAVING.
                    boolean writeToFileAfterExpanding =
                        !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancel flag is checked before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (toBeExpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current id and name, and the other
                            // metadata fields are copied below. The four arrays are passed in the
                            // order files, titles, descriptions, track types.
                            expander =
                                new Playlist.PlaylistExpander(
                                    toBeExpanded.id, toBeExpanded.name);
                            if (expander != null) {
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] files = resources.getStringArray(filesResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = toBeExpanded.description;
                                expander.artwork = toBeExpanded.artwork;
                                expander.author = toBeExpanded.author;
                                expander.category = toBeExpanded.category;
                                playlist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // A cancel that arrived during expand is detected through the expander and
                    // wins over a playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }
                        if (writeToFileAfterExpanding) {
                            // The save runs after EXPANDED was set and broadcast, so the status
                            // then moves on to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist was loaded, so the error broadcast carries neither a file nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // A load still pending or running is cancelled, but a save in progress is not; an active
        // expander is cancelled as well.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
}
