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
 * IntentService runs each intent one at a time on a worker thread. The status is also written to
 * SharedPreferences so the static queries can read it from any component without holding this
 * instance.
 */
public class Audio548435_PlaylistManager extends IntentService {
	private static final String prefix = "com.evvotia.md.Audio548435.PlaylistManager."; 
	
	private static final String PREFS_NAME = "com.evvotia.md.Audio548435.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	protected static final String ACTION_LOAD = prefix + "action.LOAD";
	protected static final String ACTION_SAVE = prefix + "action.SAVE";
	protected static final String ACTION_EXPAND = prefix + "action.EXPAND";
	protected static final String ACTION_CANCEL = prefix + "action.CANCEL";
	
	private LocalBroadcastManager broadcastManager;
	
	protected static final String EXTRA_FILENAME = "com.evvotia.md.PlaylistManager.extra.FILENAME";

	protected static final String EXTRA_FILES_RES_ID = "com.evvotia.md.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.evvotia.md.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evvotia.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.evvotia.md.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evvotia.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.evvotia.md.PlaylistManager.extra.MAX_AGE_MILLISECS";

	protected static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";
	protected static final String EXTRA_PLAYLIST_ID = "com.evvotia.md.PlaylistManager.extra.PLAYLIST_ID";

	protected static final String EXTRA_STATUS = "com.evvotia.md.PlaylistManager.extra.STATUS";

	protected static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";

	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";

	protected static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";

	protected static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";

	private volatile boolean cancelled;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistStorage playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so the playlist outlives each service instance and is shared by every intent this
	 * service handles.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Creates a new service object.
	 */
	public Audio548435_PlaylistManager() {
		super("Audio548435_PlaylistManager");
	}

	/**
	 * Creates a new intent to load a Playlist.
	 * @param context
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio548435_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the staleness check in loadPlaylist, which only applies when the max age
		// is above 0. If this extra is absent, onHandleIntent defaults it to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Gets the current status from SharedPreferences.
	 * @param context
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		// Return default PlaylistStatus UNKNOWN if there are no prefs 
		if (prefs == null || !prefs.contains(PREF_STATUS)) return defaultStatus;
		
		// Return the saved PlaylistStatus
		return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	}

	public static String getPrefix() {
		return prefix;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Tries to load the playlist from the specified file.
	 * @param playlistFilename
	 * @param maxAgeMillisecs
	 * @return
	 */
	private Playlist loadPlaylist(String playlistFilename,
			long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistStorage();
		if (playlistFile == null) return null;
		PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
		try {
			long nowMillisecs = System.currentTimeMillis();
			playlistFile.load(this,
					playlistFilename);
			// A cancel leaves the status as the caller set it, normally LOADING.
			if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) return null;

			// Example: with maxAge 86400000 and the file modified one hour ago, the age is
			// 3600000, so the playlist is not stale. A negative age (file time ahead of the clock)
			// always counts as stale.
			long ageMillisecs = nowMillisecs - playlistFile.timestamp;
			final boolean
				checkStaleness = maxAgeMillisecs > 0,
				stale = ageMillisecs < 0 || (ageMillisecs > maxAgeMillisecs);
			if (checkStaleness && stale) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistFile.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			resultStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			resultStatus = PlaylistStatus.ERROR_LOADING;
		}
		// Only reached through an exception, so playlist is still null here.
		setStatus(resultStatus);
		return playlist;
	}

	/**
	 * Tries to save the given Playlist to persistent storage.
	 * @param outputFile
	 */
	private void savePlaylist(Playlist playlist, String outputFile) {
		if (playlist == null || outputFile == null || "".equals(outputFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFile, null);
			return;
		}
		// Set before writing so that isSavingOrExpanding reports the save and onDestroy leaves the
		// loader running.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistStorage(playlist);
		if (playlistFile == null) return;
		boolean saved = false;
		try {
			playlistFile.save(this, outputFile);
			// Only set once save returns without throwing. The check below covers the IOException
			// path.
			saved = true;
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSaved = new Intent();
			playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSaved.putExtra(EXTRA_FILENAME, outputFile);
			broadcastManager.sendBroadcast(playlistSaved);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFile, null);
		}
	}
	
	/**
	 * Saves the specified status to persistent storage.
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts the BROADCAST_ERROR intent.
	 * @param playlistFilename
	 * @param playlistId
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent playlistError = new Intent();
		playlistError.setAction(BROADCAST_ERROR);
		playlistError.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers set the error status before calling this.
		playlistError.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) playlistError.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null) playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(playlistError);
	}
	
	/**
	 * Gets the current Playlist object.
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Checks if the Playlist manager is expanding a Playlist or not.
	 * @param context 
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;		
	}

	/**
	 * Checks if the Playlist manager is loading or expanding a Playlist or not.
	 * @param context 
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (	status == PlaylistStatus.LOADING ||
					status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the Playlist manager is saving or expanding a Playlist or not.
	 * @param context 
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (	status == PlaylistStatus.SAVING ||
					status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Calls super class's onCreate, and obtains a LocalBroadcastManager.
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels loading if not saving, cancels expanding, then calls the
	 * superclass's onDestroy.
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancel the playlist loader if not saving
		if (status != PlaylistStatus.SAVING) {
			// A running save is not cancelled here, so destroying the service does not cut a write
			// short.
			if (	playlistFile != null && 
					(	playlistFile.isPending() ||
						playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (	
											playlistExpander.isPending() ||
											playlistExpander.isRunning()
											)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * If intent is a cancel action, sets cancelled true, cancels loading
	 * and expanding and stops the service, then calls superclass's onStartCommand.
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so it can cancel work that
		// onHandleIntent is still doing for an earlier intent. The cancel intent is still queued
		// and reaches onHandleIntent, which ignores it.
		if (	intent != null && 
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) playlistFile.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/** 
	 * Handle incoming intents:
	 * 	ACTION_LOAD to load a playlist file from persistent storage
	 * 	ACTION_EXPAND to expand the current playlist
	 * 	ACTION_SAVE to save the current playlist to persistent storage
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null) return;
		String action = workIntent.getAction();		
		if (ACTION_LOAD.equals(action)) {
			/*
			 * Loading a playlist
			 */
			setStatus(PlaylistStatus.LOADING);
			String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);

			// No filename given
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}

			// Load the playlist with the maximum age specified by the max age intent extra
			Playlist loadedPlaylist = loadPlaylist(
												   playlistFilename,
												   workIntent.getLongExtra(
														   					EXTRA_MAX_AGE_MILLISECS, 
														   					DateUtils.DAY_IN_MILLIS));
			// if the service, the loader or the expander was cancelled, the action was cancelled
			if (	cancelled ||
					(playlistFile != null && playlistFile.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			// The status here is STALE, NOT_FOUND or ERROR_LOADING.
			if (loadedPlaylist == null) {
				/*
				 * Unable to load playlist: broadcast the not-loaded intent and return
				 */
				Intent playlistNotLoaded = new Intent();
				playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoaded.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcastManager.sendBroadcast(playlistNotLoaded);
			} else {
				/* 
				 * The playlist was successfully loaded. Broadcast a success intent
				 */
				if (loadedPlaylist != null) {
					Intent playlistLoaded = new Intent();
					playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Keep the loaded playlist in memory for fast access
					currentPlaylist = loadedPlaylist;
					playlistLoaded.putExtra(EXTRA_FILENAME, playlistFilename);
					playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(playlistLoaded);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			/*
			 * Expanding a playlist
			 */
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				// Nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			Playlist expandedPlaylist = null;
			
			// Which resources to expand
			int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			// Expand the playlist
			String playlistPath = workIntent.getStringExtra(EXTRA_FILENAME);
			// An empty path turns saving off. A null path passes this check, and savePlaylist then
			// reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(playlistPath) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				// Get APK resources
				Resources resources = getResources();
				if (resources != null) {
					String files[], titles[], descriptions[], trackTypes[];
					// Instantiate the expander
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (playlistExpander != null) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);

						// Initialize the expander
						playlistExpander.description = playlist.description;
						playlistExpander.author = playlist.author;
						playlistExpander.category = playlist.category;
						playlistExpander.artwork = playlist.artwork;

						// Expand the playlist
						expandedPlaylist = playlistExpander
											.expand(files, 
												titles, 
												descriptions, 
												trackTypes)
											.build();
					}
				}
			}
			// Cancellation is checked before the null result, so a cancelled expansion is reported
			// as cancelled rather than as an error.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist == null) {	// Error expanding				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// Tell the main service that the playlist expanded ok
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				// Keep the expanded playlist in memory for fast access
				if (expandedPlaylist != null) {
					Intent playlistExpanded = new Intent();
					playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so receivers see the expanded playlist.
					currentPlaylist = expandedPlaylist;
					playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(playlistExpanded);
				}
				if (saveAfterExpanding) {
					// Saving runs in the same call, so the status moves from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, playlistPath);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			/*
			 * Save a playlist to storage
			 */
			setStatus(PlaylistStatus.SAVING);
			Playlist workingPlaylist = currentPlaylist;
			String outputFilename = workIntent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(workingPlaylist, outputFilename);
		} else if (ACTION_CANCEL.equals(action)) {
			/*
			 * Cancelling is handled in onStartCommand
			 */
		}
	}
}
