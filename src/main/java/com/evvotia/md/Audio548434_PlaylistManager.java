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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the worker thread. Each state change is
 * mirrored into shared preferences so that getStatus can read it from any context, and each
 * outcome is reported by local broadcast.
 */
public class Audio548434_PlaylistManager extends IntentService {

	/**
	 * The current status of the playlist manager (see
	 * {@link PlaylistStatus}).
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A flag to indicate that cancellation of playlist processing was requested
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives a service instance. EXPAND and SAVE act on it and report an
	 * error until a load, an expansion or setCurrentPlaylist stores one.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
	 * worker thread is using them.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Local broadcast manager
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Create an intent for loading a playlist. Intended to be used for
	 * requesting a playlist to be loaded in
	 * {@link #onHandleIntent(android.content.Intent)}.
	 * 
	 * @param context
	 *            The context for the intent.
	 * @param filename
	 *            The file to load.
	 * @return The intent to load the playlist.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(
				"com.evvotia.md.Audio548434.PlaylistManager.action.LOAD",
				null, context, Audio548434_PlaylistManager.class);
		intent.putExtra("com.evvotia.md.PlaylistManager.extra.FILENAME",
				filename);
		// A max age of zero turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would apply its one-day default.
		intent.putExtra(
				"com.evvotia.md.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Constructor
	 */
	public Audio548434_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio548434_PlaylistManager");
	}

	/**
	 * Load a playlist.
	 * 
	 * @param filename
	 *            Specify the filename for the playlist to load.
	 * @param maxAgeMilliseconds
	 *            A playlist older than this max age is treated as stale and not
	 *            returned. Specify zero to allow any age.
	 * @return A Playlist object
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliseconds) {
		Playlist playlist = null;

		try {
			loader = new Playlist.PlaylistStorage();
			if (loader != null) {
				// Age is measured from just before load, not after reading.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				// Returns null, with ERROR_LOADING on a failure; the caller then reports either a
				// cancellation or PLAYLIST_NOT_LOADED.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// A negative age, meaning a timestamp later than now, also counts as stale. With
				// the one-day limit of 86,400,000 ms, an age of 90,000,000 ms is STALE.
				long age = now - loader.timestamp;
				if (maxAgeMilliseconds > 0
						&& (age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService hears of the playlist before the caller broadcasts it or stores it
				// as current.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// Must come before the IOException catch; FileNotFoundException is a subclass, and the
			// reverse order does not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Gets the status as recorded in the shared preferences
	 * 
	 * @param context
	 *            The context from which the preferences are acquired.
	 * @return The status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.evvotia.md.Audio548434.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// current constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns a string of the format that can be used as a prefix for action
	 * names and other names in specific scopes.
	 * 
	 * @return The scoping string.
	 */
	public static String getPrefix() {
		// Actions, broadcasts and the preference file start with this prefix. Extra keys use the
		// shorter "com.evvotia.md.PlaylistManager." prefix instead.
		return "com.evvotia.md.Audio548434.PlaylistManager.";
	}

	/**
	 * Sets the playlist.
	 * 
	 * @param playlist
	 *            The playlist to set.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to file
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The destination filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStorage(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction("com.evvotia.md.Audio548434.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(
						"com.evvotia.md.PlaylistManager.extra.FILENAME",
						filename);
				broadcastManager.sendBroadcast(broadcast);
				// Skips the error reporting below, which is reached only on rejected input or an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status and stores it in the shared preferences
	 * 
	 * @param newStatus
	 *            The new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.evvotia.md.Audio548434.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call made right after this sees the
				// new value.
				ed.commit();
			}
		}
	}

	/**
	 * Send an error broadcast.
	 * 
	 * @param filename
	 *            Specify the filename to include in the message.
	 * @param playlistId
	 *            The playlist id associated with the error.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.evvotia.md.Audio548434.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent, so callers set it first.
		broadcast.putExtra("com.evvotia.md.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcast.putExtra(
					"com.evvotia.md.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(
					"com.evvotia.md.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Gets the playlist.
	 * 
	 * @return The currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gets whether expanding is in progress.
	 * 
	 * @param context
	 *            The caller's context.
	 * @return True if expanding is in progress.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets whether loading or expanding is in progress.
	 * 
	 * @param context
	 *            The caller's context.
	 * @return True if loading or expanding is in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets whether saving or expanding is in progress.
	 * 
	 * @param context
	 *            The caller's context.
	 * @return True if saving or expanding is in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/** {@inheritDoc}
	 *
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// get the local broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** {@inheritDoc}
	 *
	 */
	@Override
	public void onDestroy() {
		// A save that is still running is allowed to finish. A load, or a save under any other
		// status, is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called by the worker thread to handle an intent.
	 *
	 * @param intent
	 *            Specify the intent to handle.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.evvotia.md.Audio548434.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the filename check, so even an empty filename passes through LOADING
				// before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.evvotia.md.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeInMilliseconds = intent.getLongExtra(
						"com.evvotia.md.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The default of 86,400,000 ms is 24 × 60 × 60 × 1000. An explicit zero means no
				// age limit.
				final Playlist playlist = loadPlaylist(filename,
						maxAgeInMilliseconds);

				// onStartCommand may set any of these from the main thread while loadPlaylist
				// runs.
				if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast
									.setAction("com.evvotia.md.Audio548434.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only by a load that succeeded and
							// was not cancelled.
							currentPlaylist = playlist;
							broadcast.putExtra(
									"com.evvotia.md.PlaylistManager.extra.FILENAME",
									filename);
							broadcast.putExtra(
									"com.evvotia.md.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcast = new Intent();
						broadcast
								.setAction("com.evvotia.md.Audio548434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(
								"com.evvotia.md.PlaylistManager.extra.STATUS",
								status.name());
						broadcast.putExtra(
								"com.evvotia.md.PlaylistManager.extra.FILENAME",
								filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.evvotia.md.Audio548434.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a concurrent setCurrentPlaylist does not change
				// this expansion.
				final Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = inputPlaylist.id;

				// All four ids must be supplied. For the default of 0, getStringArray throws
				// Resources.NotFoundException, which nothing here catches.
				final int filesResId = intent.getIntExtra(
						"com.evvotia.md.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.evvotia.md.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"com.evvotia.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.evvotia.md.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String saveFilename = intent
						.getStringExtra("com.evvotia.md.PlaylistManager.extra.FILENAME");
				// A missing filename with the flag set still yields true, because "".equals(null)
				// is false. savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(saveFilename)
						&& intent.getBooleanExtra(
								"com.evvotia.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);

				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
				} else if (inputPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
								inputPlaylist.id, inputPlaylist.name);
						if (expander != null) {
							final String[] trackFiles = res
									.getStringArray(filesResId);
							final String[] trackTitles = res
									.getStringArray(titlesResId);
							final String[] trackDescriptions = res
									.getStringArray(descriptionsResId);
							final String[] trackTypes = res
									.getStringArray(trackTypesResId);

							// apply the playlist details
							expander.description = inputPlaylist.description;
							expander.author = inputPlaylist.author;
							expander.artwork = inputPlaylist.artwork;
							expander.category = inputPlaylist.category;
							playlist = expander
									.expand(trackFiles, trackTitles,
											trackDescriptions, trackTypes)
									.build();
						}
					}
				}

				// Checked before the result, so a playlist built while a cancel arrived is
				// discarded.
				if (expander != null && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast
								.setAction("com.evvotia.md.Audio548434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(
								"com.evvotia.md.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// Runs after the PLAYLIST_EXPANDED broadcast, so listeners see that first. The
					// status then ends as SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.evvotia.md.Audio548434.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.evvotia.md.PlaylistManager.extra.FILENAME"));
			} else if ("com.evvotia.md.Audio548434.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * This is overridden so as to set the cancel flag on receiving an intent
	 * with the cancel action.
	 *
	 * @param intent
	 *            The intent to examine.
	 * @param flags
	 *            Intent flags.
	 * @param startId
	 *            The start id.
	 * @return The start result.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL reaches a request
		// already running. The CANCEL intent itself is still queued and ignored.
		if (intent != null
				&& "com.evvotia.md.Audio548434.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// With no start id, this stops the service regardless of requests queued later.
			stopSelf();
		}
		// The super call queues the intent for onHandleIntent; skipping it would drop every
		// request.
		return super.onStartCommand(intent, flags, startId);
	}
}
