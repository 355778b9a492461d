/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step as a status name in private shared preferences, and reports results as local
 * broadcasts. Cancel requests are handled in onStartCommand on the main thread, so they can reach
 * the storage or expander that the worker is using at that moment. The static currentPlaylist
 * links the actions: successful loads and expansions replace it, and the expand and save actions
 * read it. The static status helpers read the preferences, so clients can query progress without
 * binding to the service.
 */
package com.evvotia.md;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio600070_PlaylistManager extends IntentService {

    /**
     * Every action string is getPackagePrefix() plus a suffix, so this one becomes the prefix
     * followed by "action.LOAD".
     */
    private static final String ACTION_LOAD_PLAYLIST =
            getPackagePrefix() + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST =
            getPackagePrefix() + "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST =
            getPackagePrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND_PLAYLIST =
            getPackagePrefix() + "action.EXPAND";
    private static final String EXTRA_FILENAME =
            "com.evvotia.md.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.evvotia.md.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.evvotia.md.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.evvotia.md.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.evvotia.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.evvotia.md.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.evvotia.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.evvotia.md.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.evvotia.md.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Preference key holding the enum name of the latest status; setStatus writes it and getStatus
     * reads it.
     */
    private static final String PLAYLIST_MANAGER_STATUS =
            "STATUS";
    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_MANAGER_ERROR =
            getPackagePrefix() + "broadcast.ERROR";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it fits in an int, so the int product cannot
     * overflow before it is widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static, so it outlives each service instance; the worker thread sets it when a load or
     * expansion succeeds, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread replaces it on each load and save, while onStartCommand
     * and onDestroy read and cancel it on the main thread.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status, used by the broadcast helpers; the persisted copy is what
     * the static helpers see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and cleared nowhere here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    // Helper methods for checking the status:

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returned when the key has never been written.
        PlaylistStatus return_status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.evvotia.md.Audio600070.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_MANAGER_STATUS)) {
                // The stored string is always an enum name written by setStatus, so valueOf maps
                // it back to the constant.
                return_status = PlaylistStatus.valueOf(prefs.getString(
                        PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return return_status;
    }

    /**
     * Based only on the persisted status, so it reflects the worker's last recorded step.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) return true;
        else return false;
    }

    static boolean isExpanding(ContextWrapper context) {
        if (getStatus(context) == PlaylistStatus.EXPANDING) return true;
        else return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) return true;
        else return false;
    }

    /**
     * Public so callers outside this class can build the same action strings.
     */
    public static String getPackagePrefix() {
        return "com.evvotia.md.Audio600070.PlaylistManager.";
    }

    /**
     * Null until a load or expansion succeeds, unless setCurrentPlaylist was called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio600070_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Audio600070_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, so it must exist before onHandleIntent runs; the
        // framework calls onCreate first.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent, because the worker would queue the
            // cancel behind the job it is meant to stop.
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    // loadPlaylist checks storage.isCancelled() after load returns, so this stops
                    // a load in progress from being reported.
                    storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any storage or expander still running
                // or pending.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super; onHandleIntent receives it later and does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Persisted first, so clients polling isLoadingOrExpanding see the load before it
                // starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always passes 0.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty name ends the load with ERROR_LOADING, and the error
                // broadcast carries no playlist id.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets its own status (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
                // returns null unless the stored copy is fresh.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // A cancel can show up as the flag, as the storage state, or as an expander left
                // over from an earlier expand in this instance, so all three are checked.
                if (cancelled || (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // The broadcast carries the status loadPlaylist set, so receivers can tell
                    // STALE from NOT_FOUND or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local, so a later change to currentPlaylist does not affect this
                // expansion.
                Playlist playlist = currentPlaylist;
                Playlist playlist_expanded = null;
                String playlist_id = null;
                if (playlist != null) {
                    playlist_id = playlist.id;
                    // A missing id defaults to 0; each of the four ids must name a string-array
                    // resource for the getStringArray calls below.
                    final int files_res_id =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename; a null filename passes
                    // this test and is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean save_after_expanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Expand the tracks in the existing playlist:
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field, not a local, so onStartCommand and onDestroy can
                            // cancel it while expand() runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // The four arrays are read from resources and passed to expand()
                                // together.
                                final String[] files = resources.getStringArray(files_res_id);
                                final String[] titles = resources.getStringArray(titles_res_id);
                                final String[] descriptions = resources.getStringArray(descriptions_res_id);
                                final String[] track_types = resources.getStringArray(track_types_res_id);

                                // Copied from the current playlist so the expanded playlist keeps
                                // its artwork, author, description and category.
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.category = playlist.category;

                                playlist_expanded = expander.expand(files,
                                        titles, descriptions, track_types).build();
                            }
                        }
                    }

                    // A cancel that arrives during expand() goes through cancel(), and
                    // this check keeps a cancelled expansion from being reported as EXPANDED.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    }

                    // Trigger notifications contingent on the results:

                    if (playlist_expanded != null) {
                        // Order: status EXPANDED, then the AudioService callback, then the
                        // broadcast, which also replaces currentPlaylist, then the optional save,
                        // which moves the status to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Send a notification that the playlist was successfully expanded:
                        AudioService.onPlaylistExpanded(playlist_expanded);
                        broadcastPlaylistExpanded(playlist_expanded);

                        if (save_after_expanding) {
                            // Save the expanded playlist:
                            savePlaylist(playlist_expanded, filename);
                        }
                        return;
                    } else {
                        // Reached when getResources() returned null, so nothing was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    }
                } else {
                    // No current playlist exists, so there is nothing to expand and the error
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now; savePlaylist reports a null playlist
                // or empty filename as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // NOP, since we should be in onStartCommand here
            }
        }
    }

    /**
     * Creates an intent for loading a playlist in the background.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this class; max age 0 turns off the staleness check, so any
        // stored copy is accepted.
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
                null, context, Audio600070_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handle an action to load a playlist.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        // A new storage per load, stored in the volatile field before load() runs so a cancel can
        // reach it.
        storage = new Playlist.PlaylistStorage();
        Playlist playlist = null;
        try {
            if (storage != null) {
                // Check that the stored copy of the indicated playlist is no older than
                // the indicated maximum age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age_ms = now - storage.timestamp;
                    // Example: max age 86,400,000 and a copy saved 90,000,000 ms ago gives age >
                    // max, so STALE and null. A timestamp in the future gives a negative age and
                    // is also stale; a max age of 0 or less accepts any age.
                    if (maxAgeMillisecs > 0 &&
                            (age_ms < 0 || age_ms > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = storage.getPlaylist(this);
                        // Send a notification that the playlist was successfully loaded:
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, but currentPlaylist changes
                        // only later, in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Invalid input is reported as an error broadcast; no storage is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the storage field, so a cancel during the save can mark it; onDestroy leaves it
        // alone while the status is SAVING.
        storage = new Playlist.PlaylistStorage(playlist);
        if (storage == null) return;
        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Send a signal that the playlist was saved:
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus new_status) {
        // The field is written first, so a broadcast sent right after carries the new status.
        status = new_status;
        // Remember the playlist manager's current status in the preferences so it can be queried
        // by clients of this IntentService:
        SharedPreferences prefs = getSharedPreferences(
                "com.evvotia.md.Audio600070.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS, new_status.name());
                // commit() writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            // Send a signal that the playlist was successfully loaded:
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Makes the loaded playlist the current one before receivers are told, so
            // getCurrentPlaylist returns it when they react.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        // Send a signal that the playlist could not be loaded:
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that explains the failure, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            // Send a signal that the playlist has been expanded:
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the one it was built from.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastError(final String filename, final String playlist_id) {
        // Send error status information to clients through a signal:
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and id are added only when known, so a receiver can tell which failed, or that
        // neither was known.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // A storage in use while the status is SAVING is left alone so that the save can finish; a
        // running or pending load is marked cancelled.
        if (status != PlaylistStatus.SAVING && storage != null &&
                (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        // super.onDestroy() is called after cancellation, so the worker's job sees the cancelled
        // state.
        super.onDestroy();

    }
}
