/*
 * Runs playlist LOAD, EXPAND and SAVE requests, keeps the working playlist in the static
 * currentPlaylist, and reports every outcome as a local broadcast. LOAD reads a stored playlist,
 * checks its age and stores it in currentPlaylist. EXPAND builds a larger playlist from four
 * string-array resources on top of whatever currentPlaylist holds, then may save it. SAVE writes
 * currentPlaylist to a file. The storage and expander fields are shared with the main thread,
 * which is how CANCEL and onDestroy reach work in progress. EXPAND and SAVE need a playlist from
 * an earlier LOAD or from setCurrentPlaylist, and every error path must set the status before
 * calling broadcastError.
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

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is also
 * seen in onStartCommand, on the main thread, so it can reach work already running. Each status
 * change is written to shared preferences so that other components can read it through getStatus.
 */
public class Audio548436_PlaylistManager extends IntentService {

    // prefix of the actions and broadcasts of this service
    static public final String ACTION_PREFIX = "com.evvotia.md.Audio548436.PlaylistManager.";
    /**
     * Shared preferences file holding the last status under the key "STATUS".
     */
    static private final String PREFS_NAME = "com.evvotia.md.Audio548436.PlaylistManager";
    /**
     * Extra keys use this prefix, which differs from ACTION_PREFIX, so receivers must read extras
     * through the EXTRA_ constants rather than build the keys from ACTION_PREFIX.
     */
    static private final String EXTRA_PREFIX = "com.evvotia.md.PlaylistManager.extra.";

    // actions this service knows how to handle
    static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * The action constants are private. Of them, only LOAD has a builder here, buildLoadIntent.
     */
    static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * CANCEL reaches both onStartCommand, where it takes effect, and onHandleIntent, where it does
     * nothing.
     */
    static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // extra fields
    static public final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A long in milliseconds. A value of 0 or below turns the age check off, because loadPlaylist
     * tests maxAgeMillisec > 0 first.
     */
    static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * These four ids name the string arrays EXPAND reads, passed in the order files, titles,
     * descriptions, track types.
     */
    static public final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts, so a receiver can turn it
     * back with PlaylistStatus.valueOf.
     */
    static public final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Read as a boolean that defaults to false. When true, EXPAND also saves the result under
     * EXTRA_FILENAME.
     */
    static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // the local broadcast intents we send out
    static public final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * LOADED carries the filename and the playlist id. NOT_LOADED carries the filename and the
     * status.
     */
    static public final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent only by broadcastError, for every failed or cancelled LOAD, EXPAND or SAVE.
     */
    static private final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Carries only the expanded playlist's id.
     */
    static private final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries only the filename that was written.
     */
    static public final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Set in onCreate, before any intent is handled, and used for every broadcast this service
     * sends.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL in onStartCommand and never cleared in this class.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus. broadcastError and the NOT_LOADED broadcast read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance. EXPAND and SAVE work on whatever it
     * holds when they run.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Returns UNKNOWN when no status has been stored. A stored string that isn't a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN when the preferences are missing or have no STATUS key.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context
                .getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String stringStatus = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(stringStatus);
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent skips the CANCEL check and goes straight to the superclass.
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent, which would only see CANCEL after the
            // current intent finishes.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // This storage may belong to a save. Unlike onDestroy, CANCEL marks it cancelled
                // whatever the status is.
                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the service even with intents still queued,
                // and onDestroy then cancels active work.
                stopSelf();
            }
        }

        // Queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // a save in progress isn't cancelled
        if (status != PlaylistStatus.SAVING) {
            // Only storage that is running or pending is marked cancelled, so a finished load
            // keeps its state.
            if (storage != null && (storage.isRunning() || storage.isPending())) {
                storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is, unlike storage.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    public Audio548436_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio548436_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // An explicit intent, so it reaches only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio548436_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
        // overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so an empty filename moves
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 86,400,000 ms, which is 24 hours.
                long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                   setStatus(PlaylistStatus.ERROR_LOADING);
                   broadcastError(filename, null);
                   return;
                }

                Playlist playlist;
                // loadPlaylist sets its own outcome status (FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING) and returns null for every outcome but FRESH.
                playlist = loadPlaylist(filename, maxAgeMillisec);
                // Cancellation from any source ends the load as CANCELLED_LOADING, even if a
                // playlist was read.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                boolean loaded = false;
                Intent broadcast = null;

                if (playlist != null) {
                    // loaded becomes true only here, with a non-null playlist.
                    loaded = playlist != null;
                    if (playlist != null) {

                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // save it to the playlist manager's static member so that it's immediately
                        // available to the caller
                        currentPlaylist = playlist;
                        // The id lets receivers check that getCurrentPlaylist() holds the playlist
                        // this broadcast is about.
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    }
                }

                // The status says why: NOT_FOUND, STALE or ERROR_LOADING.
                if (!loaded) {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                }

                // One of the two branches above always builds an intent, so exactly one of LOADED
                // or NOT_LOADED is sent.
                if (broadcast != null) {
                    broadcaster.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                final Playlist original;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding;
                Playlist result = null;

                // EXPANDING is set before currentPlaylist is checked, so a missing playlist moves
                // EXPANDING to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist. Without
                // one it reports ERROR_EXPANDING with no id.
                original = currentPlaylist;

                if (original != null) {
                    // An absent id stays 0, and getStringArray rejects that with
                    // Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // The same filename is used for the optional save after expanding.
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resource is read, so a CANCEL that came earlier skips the
                    // expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // A new expander for each EXPAND. It is kept in the field so that
                            // CANCEL and onDestroy can cancel it while expand runs. It takes the
                            // original's id and name.
                            expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (expander != null) {
                                // carry the original playlist's settings over to the expanded one
                                expander.description = original.description;
                                expander.shuffleMode = original.shuffleMode;
                                expander.artwork = original.artwork;
                                expander.repeatMode = original.repeatMode;

                                // The arrays are passed in the order files, titles, descriptions,
                                // track types.
                                result = expander.expand(resources.getStringArray(filesResId),
                                                    resources.getStringArray(titlesResId),
                                                    resources.getStringArray(descriptionsResId),
                                                    resources.getStringArray(trackTypesResId))
                                        .build();
                            }
                        }
                    }

                    // A cancelled expander takes precedence over any result it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }

                    // result is still null here when getResources returned null or build produced
                    // null.
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced, so during this
                        // call getCurrentPlaylist() still returns the original.
                        AudioService.onPlaylistExpanded(result);

                        Intent broadcast = null;
                        if (result != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so that receivers reading
                            // getCurrentPlaylist() get the expanded playlist.
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // Runs after the EXPANDED broadcast and moves the status on to SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        // The id of the playlist that failed to expand goes with the error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, original.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist, so the error carries neither filename nor id.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as inside savePlaylist, so the early-error path in savePlaylist
                // still moves SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist original = currentPlaylist;
                // A missing filename is null, which savePlaylist rejects.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(original, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // NOOP (but note that this action will be caught and handled in onStartCommand())
            }
        }
    }

    /**
     * Lets a caller supply the playlist for a later EXPAND or SAVE without running LOAD. It
     * replaces whatever LOAD stored.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        // Returns null until LOAD succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * While the status is SAVING, onDestroy leaves this storage alone, so a save in progress
     * finishes even if the service stops.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing filename is left out of the ERROR broadcast, because broadcastError skips null
        // extras.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the field so that CANCEL in onStartCommand can reach this storage.
        storage = new Playlist.PlaylistStorage(playlist);
        if (storage == null) {
            return;
        }

        try {
            // On success the status becomes SAVED before the SAVED broadcast is sent. Only
            // IOException is caught; any other exception leaves the status at SAVING.
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // returns null if the playlist is missing, stale, unreadable or the load was cancelled
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;

        // A new storage for each load. It replaces the field even when that held a save's storage.
        storage = new Playlist.PlaylistStorage();
        if (storage == null) {
            return playlist;
        }

        try {
            // The time is taken before load(), so the time spent loading doesn't count toward the
            // age.
            long now = System.currentTimeMillis();
            storage.load(this, filename);
            // A cancelled load returns null without setting a status. onHandleIntent then sees
            // storage.isCancelled() and reports CANCELLED_LOADING.
            if (storage.isCancelled() || storage.hasFailed()) {
                // we've been cancelled, or the file was unreadable: just bail
                if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // storage.timestamp is read only after load() has succeeded.
            long age = now - storage.timestamp;
            // With a max of 86,400,000 and a file 25 h old, age = 90,000,000, so the playlist is
            // STALE. A timestamp in the future gives a negative age, which is also stale.
            if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }


            playlist = storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent checks for cancellation. A CANCEL
            // that arrives after this point still ends as CANCELLED_LOADING, even though
            // AudioService already has the playlist.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException ex) {
            // a missing file isn't logged as an error
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * The field is set first because broadcastError reads it. commit() writes synchronously, so a
     * getStatus right after this returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // MODE_PRIVATE, the same file and mode getStatus reads.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever status is current, so callers must set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        // The action is always ERROR. Receivers tell the cases apart by EXTRA_STATUS, for example
        // CANCELLED_EXPANDING or ERROR_SAVING.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Reads the persisted status rather than the field, so any context can ask, even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Because this reads the stored value, it can report LOADING after a service that was
        // stopped mid-load has gone.
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gives callers the prefix of this service's broadcast actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
