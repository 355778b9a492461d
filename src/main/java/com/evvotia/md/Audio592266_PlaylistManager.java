/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from resource string arrays, and saving it, with each result reported through
 * local broadcasts. onHandleIntent picks the step by the intent action. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so static queries
 * such as isLoadingOrExpanding can read it from any context. The loaded or expanded playlist is
 * kept in a static field that expand and save requests act on, so a load or setCurrentPlaylist
 * call must come before them. Cancel requests are caught in onStartCommand on the main thread,
 * which marks the running loader or expander cancelled.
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

public class Audio592266_PlaylistManager extends IntentService {
	// Intent extras
	public static final String EXTRA_FILENAME = "com.evvotia.md.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum playlist age for a load. When the extra is missing it defaults to one day, and zero
	 * or a negative value turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.evvotia.md.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.evvotia.md.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.evvotia.md.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.evvotia.md.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.evvotia.md.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evvotia.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evvotia.md.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evvotia.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// PlaylistManager Intent actions and broadcasts
	private static final String ACTION_PREFIX = "com.evvotia.md.Audio592266.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * The action prefix without its trailing dot, used as the name of the preferences file that
	 * holds the status.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Status of this instance's work. setStatus copies every change into the preferences, and
	 * error broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	// Currently active and/or recently served playlist
	private static Playlist currentPlaylist = null;
	
	// Current PlaylistStorage and PlaylistExpander objects
	private volatile Playlist.PlaylistStorage loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Set only in onStartCommand. Once it is true, loads finishing on this instance report a
	 * cancel, and expansions stop before they start.
	 */
	private volatile boolean cancelled = false;

	public Audio592266_PlaylistManager() {
		super("Audio592266_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of zero, so the loaded playlist is accepted however old
	 * its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio592266_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
	
	/**
	 * Loads a playlist from a file and returns the playlist object.
	 * 
	 * @param filename		The pathname of the file to load
	 * @return				The playlist descriptor
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Kept in a field so onStartCommand and onDestroy can mark this load cancelled while it
		// runs.
		loader = new Playlist.PlaylistStorage();
		if (loader != null) {
			try {
				long millis = System.currentTimeMillis();
				loader.load(this, filename);
			
				// A failure is ERROR_LOADING; a cancel is left for onHandleIntent, which tells a
				// cancelled load apart from one that did not load.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
			
				// Age is measured from a time taken before load started. For example, with a max
				// age of 86,400,000 ms and a timestamp 90,000,000 ms older, the playlist is STALE.
				// A timestamp in the future gives a negative age, which is also STALE.
				long playlistAgeMillis = millis - loader.timestamp;
				if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Only a fresh playlist is handed to AudioService.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// A missing file becomes NOT_FOUND rather than an error, and the caller then
				// broadcasts PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null on every failure path, with the status telling which failure occurred.
		return playlist;
	}
	
	/**
	 * Returns the last status stored in the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when setStatus has never stored a value.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			String statusName = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Replaces the playlist that later expand and save requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
	 * null or empty filename, or an IOException instead sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field lets onDestroy see it, but onDestroy skips cancelling it
			// while the status is SAVING.
			loader = new Playlist.PlaylistStorage(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the field and then commits the same name to preferences, which writes before returning,
	 * so the field and the stored status stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers must set the status first. The filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns a pointer to the currently active playlist descriptor.
	 * 
	 * @return	The current playlist object
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns true if a playlist is currently being expanded.
	 * 
	 * @return	Boolean flag to indicate expanding status
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the PlaylistManager is busy loading or expanding a playlist.
	 * 
	 * @return	Boolean flag to indicate loading or expanding status
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the PlaylistManager is busy saving or expanding a playlist.
	 * 
	 * @return	Boolean flag to indicate saving or expanding status
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent sends any broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running or pending load is marked cancelled. This is skipped while saving, because the
		// loader field then holds the save.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning()
		|| loader.isPending())) {
			loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning()
		|| expander.isPending())) {
			expander.cancel();
		}
        
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before anything else, so status queries see the work at once.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after the load returns, so a cancel that arrived during it is
					// reported as CANCELLED_LOADING and not as a failed load. An expander left
					// cancelled by an earlier request on this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist == null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
						return;
					}
					
					if (playlist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Only a successful load replaces the static current playlist.
						currentPlaylist = playlist;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
						return;
					}
				}
				// Reached only when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still allows saveAfterExpanding; savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist;
					// A cancel seen before expansion starts ends the request with
					// CANCELLED_EXPANDING and the source playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources r = getResources();
						if (r == null) {
							newPlaylist = null;
						}
						else {
							// Stored in the field so onStartCommand or onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// The new playlist keeps the source's description, author,
								// artwork and category.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.category = playlist.category;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								newPlaylist = null;
							}
						}
					}
					else {
						newPlaylist = null;
					}
					
					// A cancel during expand wins over any result that expand returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told of the new playlist before the broadcast is sent
						// and before currentPlaylist changes.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						
						// The save runs in the same worker call, so its SAVING and then SAVED or
						// ERROR_SAVING status replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
						return;
					}
				}
				// Reached when there is no current playlist or expansion gave null. The id is sent
				// only if a source playlist existed.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist != null ? playlist.id : null);
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist. A null current playlist ends
				// as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread even while
			// onHandleIntent is busy. A cancel that only reached the queue would run after the
			// work it should stop. stopSelf leads to onDestroy.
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
	    // The cancel intent is still passed to super, so it is also queued for onHandleIntent,
	    // where it does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}

}
