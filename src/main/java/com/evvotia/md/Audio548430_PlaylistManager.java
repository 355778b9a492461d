/*
 * Runs playlist jobs in the background: load a stored playlist from a file, expand the current
 * playlist from string-array resources, and save it back to a file. The LOAD, EXPAND and SAVE
 * actions are handled one at a time on the IntentService worker thread, while CANCEL is acted on
 * in onStartCommand on the main thread by setting flags the worker checks. The static
 * currentPlaylist links the actions: a load or expand replaces it, and expand and save read it.
 * Each status change is stored in SharedPreferences so the static getters can report it to other
 * components, and results go out as local broadcasts.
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
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * Intent actions handled by PlaylistManager are:
 * 		{@link #ACTION_LOAD LOAD}
 * 		{@link #ACTION_EXPAND EXPAND}
 * 		{@link #ACTION_SAVE SAVE}
 * 		{@link #ACTION_CANCEL CANCEL}
 * 
 * Intent action broadcasts by PlaylistManager are:
 * 		{@link #BROADCAST_PLAYLIST_LOADED PLAYLIST_LOADED}
 * 		{@link #BROADCAST_PLAYLIST_NOT_LOADED PLAYLIST_NOT_LOADED}
 * 		{@link #BROADCAST_PLAYLIST_EXPANDED PLAYLIST_EXPANDED}
 * 		{@link #BROADCAST_PLAYLIST_SAVED PLAYLIST_SAVED}
 * 		{@link #BROADCAST_ERROR ERROR}
 * 
 */
public class Audio548430_PlaylistManager extends IntentService {

	private static String BASE_ACTION_NAME = "com.evvotia.md.Audio548430.PlaylistManager";

	/**
	 * Every action and broadcast name starts with this prefix, which getActionPrefix exposes so
	 * receivers can filter on it.
	 */
	private static final String ACTION_PREFIX = BASE_ACTION_NAME + ".";

	private static final String EXTRA_PREFIX = "com.evvotia.md.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * A value of zero or less turns the age check off, because loadPlaylist only compares ages
	 * when the limit is positive.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * The status is persisted in this preferences file under PREFS_KEY_STATUS by setStatus and
	 * read back by getStatus.
	 */
	private static final String PREFS_FILE_NAME = BASE_ACTION_NAME;

	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance within the process; a successful LOAD or EXPAND
	 * replaces it and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	

	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and onDestroy read it
	 * without going to the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistStorage loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so the broadcasting code can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio548430_PlaylistManager() {
		super("Audio548430_PlaylistManager");
		
	}

	/**
	 * Creates an intent that makes this service perform action LOAD on the given
	 * file, accepting the stored playlist whatever its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(
			Context context,
			String filename) {
		
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio548430_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 disables the age limit and overrides the one-day default that onHandleIntent
		// uses when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
		
	}


	/**
	 * Loads the file into a new storage object held in loader, so a CANCEL can mark it. A
	 * cancelled load returns null and leaves the status as LOADING; a failed one sets
	 * ERROR_LOADING; a missing file sets NOT_FOUND; other IO errors set ERROR_LOADING. A
	 * successful load notifies AudioService before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		this.loader = new Playlist.PlaylistStorage();
		Playlist playlist = null;
		
		if (this.loader != null) {
			PlaylistStatus loadStatus;
			try {
				long currentMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// make sure it isn't too old to use
					long fileMillis = this.loader.timestamp;
					long diffMillis = currentMillis - fileMillis;
					// With a one-day limit of 86,400,000 ms and a file stamped two days ago,
					// diffMillis is 172,800,000, which is over the limit, so the result is STALE;
					// a timestamp in the future makes diffMillis negative and is STALE too.
					if (maxAgeMillis > 0L && (diffMillis < 0L || diffMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled or failed load returns null; onHandleIntent picks the broadcast.
				return playlist;
			}
			catch (FileNotFoundException fnfe) {
				// This catch comes before the IOException catch since FileNotFoundException is a
				// subclass of it.
				loadStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(loadStatus);
		}

		return playlist;
	}


	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN when nothing was stored;
	 * Enum.valueOf throws IllegalArgumentException for a stored name that matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences playlistPrefs = context.getSharedPreferences(
				PREFS_FILE_NAME,
				Context.MODE_PRIVATE);

		if (playlistPrefs != null && playlistPrefs.contains(PREFS_KEY_STATUS)) {
			ret = PlaylistStatus.valueOf(playlistPrefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}
	
	static public String getActionPrefix() {
		return Audio548430_PlaylistManager.ACTION_PREFIX;
	}

	
	/**
	 * Sets the playlist that the expand and save actions work on.
	 *
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio548430_PlaylistManager.currentPlaylist = playlist;
	}

	
	/**
	 * Needs a playlist and a non-empty filename. A successful save sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename; a null input or an IOException sets ERROR_SAVING and sends
	 * an error broadcast, whose filename extra is left out when filename is null.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		boolean saved = false;

		if (currentPlaylist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
			// Replaces the load storage object, so a later CANCEL marks this save object instead.
			this.loader = new Playlist.PlaylistStorage(currentPlaylist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					// send a broadcast
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    				this.broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	

	/**
	 * Updates the field and the preferences together; commit writes synchronously, so getStatus in
	 * another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences playlistPrefs = getSharedPreferences(
				PREFS_FILE_NAME,
				Context.MODE_PRIVATE);

		if (playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	
	}
	
	
	/**
	 * The error broadcast always carries the current status name, which tells the receiver which
	 * step failed or was cancelled; filename and playlist id are added only when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the playlist last set, loaded or expanded.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio548430_PlaylistManager.currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio548430_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the persisted status, so they work from any component without a reference
	 * to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio548430_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}


	@Override
	public void onCreate() {
		
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// deal with cancel requirements BEFORE the thing gets destroyed
		if (this.status != PlaylistStatus.SAVING) {
			// Not done while status is SAVING, so a save being written is left alone; a running or
			// pending load is marked cancelled.
			if (this.loader != null) {
				if (this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
				}
				else if (this.loader.isPending()) {
					this.loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
				}
			}
		}
	
		if (this.expander != null) {
			if (this.expander.isRunning()) {
				this.expander.cancel();
			}
			else if (this.expander.isPending()) {
				this.expander.cancel();
			}
		}
	
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// IntentService calls this on its worker thread for each queued intent in turn.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing the age limit defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						TimeUnit.DAYS.toMillis(1));
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The load counts as aborted if CANCEL set the flag or marked the loader or
					// expander, even when a playlist came back.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (playlist != null) {
		    				if (playlist != null) {
		    					// send a broadcast
		        				Intent broadcastIntent = new Intent();
		        				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        				// Stored so that later EXPAND and SAVE requests work on the loaded
		        				// playlist.
		        				currentPlaylist = playlist;
		        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        				this.broadcastManager.sendBroadcast(broadcastIntent);
		    				}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// this loader has been aborted
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A missing or empty filename is reported as a load error without touching the
					// file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandingPlaylist = Audio548430_PlaylistManager.currentPlaylist;

				if (expandingPlaylist != null) {
					// Kept for the error broadcasts that follow the expansion.
					String playlistIdAtFailTime = expandingPlaylist.id;
					Playlist newPlaylist = null;
					// Each id defaults to 0 when absent; Resources.getStringArray throws
					// NotFoundException for an id that does not exist, so all four extras must
					// name string arrays.
					int tracksRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename gives true here when the
					// flag is set, and savePlaylist then reports ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (!this.cancelled) {
						if (expandingPlaylist != null) {
							Resources res = getResources();
				
							if (res != null) {
								// The expander starts from the current playlist's id and name,
								// copies its author, artwork, description and category, and builds
								// a new playlist from the four parallel arrays.
								this.expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);
								if (this.expander != null) {
									String[] tracks = res.getStringArray(tracksRes);
									String[] titles = res.getStringArray(titlesRes);
									String[] descriptions = res.getStringArray(descriptionsRes);
									String[] trackTypes = res.getStringArray(trackTypesRes);
									this.expander.author = expandingPlaylist.author;
									this.expander.artwork = expandingPlaylist.artwork;
									this.expander.description = expandingPlaylist.description;
									this.expander.category = expandingPlaylist.category;
									newPlaylist = this.expander.expand(tracks, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else {
						// cancelled before expanding started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					}

					// Cancellation is only detected after expand returns, so a cancelled expansion
					// discards its result here.
					if (this.expander != null && this.expander.isCancelled()) {
						// this loader has been aborted
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdAtFailTime);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							// send a broadcast
		    				Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The expanded playlist replaces the current one, and an optional save
		    				// right after writes this new playlist.
		    				currentPlaylist = newPlaylist;
		    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		    				this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdAtFailTime);
					}
				}
				else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever playlist is current, which may be null and then ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio548430_PlaylistManager.currentPlaylist, filename);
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
			// Runs on the main thread, so it takes effect while onHandleIntent is still busy;
			// stopSelf then leads to onDestroy, which cancels pending work as well.
			if (ACTION_CANCEL.equals(action)) {
				// with the cancel now being a startcommand method,
				// this should cancel immediately even while an intent is being processed.
				this.cancelled = true;
				if (this.loader != null) {
					 this.loader.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call also queues CANCEL intents, which reach onHandleIntent and do nothing
		// there.
		return super.onStartCommand(intent, flags, startId);
	}
}
