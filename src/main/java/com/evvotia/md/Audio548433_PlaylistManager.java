/*
 * Runs playlist load, expand and save requests that arrive as intents, and reports each outcome
 * through local broadcasts. A LOAD reads a file through PlaylistStorage, rejects it if it is older
 * than the allowed age, and on success makes it the static currentPlaylist. An EXPAND builds a new
 * playlist from four string-array resources plus the current playlist's metadata, and can chain
 * straight into a save. A SAVE writes currentPlaylist to a named file. The storage and expander
 * fields hold the running job, so that a CANCEL in onStartCommand, or onDestroy, can mark that job
 * cancelled while the worker thread is still running it.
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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Every status change
 * is also written to shared preferences, so the static isLoadingOrExpanding, isExpanding and
 * isSavingOrExpanding checks work without a service instance.
 */
public class Audio548433_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy;
	 * volatile makes a newly assigned job visible there.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Shared by all requests and by outside callers. LOAD and EXPAND replace it on success, while
	 * EXPAND and SAVE read it as their source.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL in onStartCommand. It is checked after a load returns and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED message read this field, so every path sets it
	 * before it broadcasts.
	 */
	private volatile PlaylistStatus status;
	
	private LocalBroadcastManager broadcastManager;

	public Audio548433_PlaylistManager() {
		super("Audio548433_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when
	 * maxAgeMS > 0. A LOAD intent that lacks this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent newIntent = new Intent(
				Actions.LOAD, null,
				packageContext, Audio548433_PlaylistManager.class);
		newIntent.putExtra(Extras.FILENAME, filename);
		newIntent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return newIntent;
	}
	
	/**
	 * Returns null for a load that is missing, stale, failed or cancelled, leaving the reason in
	 * status. On success it sets FRESH and passes the playlist to AudioService; onHandleIntent
	 * then makes it current.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		
		storage = new Playlist.PlaylistStorage();
		if (storage != null) {
			try {
				// The clock is read before load, so time spent loading is not counted
				// in the age. A negative age means the file was modified after this moment, and
				// that is treated as stale. For example, with a 86400000 ms limit, a file written
				// 25 hours ago has an age of 90000000 and is rejected.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// Returns null; a failure sets ERROR_LOADING. onHandleIntent then reports
				// cancellation, or sends PLAYLIST_NOT_LOADED.
				if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (storage.isCancelled() || storage.hasFailed()) return playlist;
				long age = now - storage.timestamp;
				if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
					// playlist is too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = storage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Actions and Broadcasts both build on this prefix, so receivers must match these exact
	 * strings.
	 */
	public static String getActionPrefix() {
		return "com.evvotia.md.Audio548433.PlaylistManager.";
	}
	private static class Actions {
		private static final String PREFIX = getActionPrefix();
		private static final String LOAD = PREFIX + "action.LOAD";
		private static final String EXPAND = PREFIX + "action.EXPAND";
		private static final String SAVE = PREFIX + "action.SAVE";
		private static final String CANCEL = PREFIX + "action.CANCEL";
	}
	private static class Extras {
		// extras use a shorter prefix than actions and broadcasts
		private static final String PREFIX = "com.evvotia.md.PlaylistManager.";
		private static final String FILENAME = PREFIX + "extra.FILENAME";
		private static final String PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
		private static final String MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
		private static final String STATUS = PREFIX + "extra.STATUS";
		private static final String FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
		private static final String TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
		private static final String DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
		private static final String TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
		private static final String SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";
	}
	private static class Broadcasts {
		private static final String PREFIX = getActionPrefix();
		private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
		private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
		private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
		private static final String ERROR = PREFIX + "broadcast.ERROR";
	}
	
	/**
	 * Reads the same preferences file and key that setStatus writes. If the key is absent, for
	 * example before any request has run, the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String fieldName = "STATUS";
		
		SharedPreferences prefs;
		prefs = context.getSharedPreferences("com.evvotia.md.Audio548433.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(fieldName))
			result = PlaylistStatus.valueOf(prefs.getString(fieldName,
					PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this, from any component,
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		String preferencesName = "com.evvotia.md.Audio548433.PlaylistManager";

		SharedPreferences prefs;
		prefs = this.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor;
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * The filename and id extras are added only when non-null; the STATUS extra is the current
	 * value of the status field.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent message = new Intent();
		message.setAction(Broadcasts.ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(Extras.STATUS, status.name());
		if (filename != null) message.putExtra(Extras.FILENAME, filename);
		if (playlistId != null) message.putExtra(Extras.PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(message);
	}
	
	/**
	 * EXPANDING counts as both loading here and saving in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A storage job is left alone while SAVING, so a save in progress is not flagged as
		// cancelled; load and expand jobs that are still running or pending are cancelled.
		if (status != PlaylistStatus.SAVING &&
				storage != null && (storage.isRunning() || storage.isPending())) {
			storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so nothing runs.
		if (intent == null) return;
		String action = intent.getAction();
		
		if (Actions.LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(Extras.FILENAME);
			// defaults to one day
			long maxAgeMS = intent.getLongExtra(Extras.MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);

			// A missing or empty filename fails before any storage object is created.
			if (filename == null || "".equals(filename)) {
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
				broadcastError(filename, null);
				return;
			}
			
			Playlist newPlaylist = loadPlaylist(filename, maxAgeMS);
			
			// Cancellation is checked after the load returns and wins over its result: even a
			// playlist that loaded is dropped and reported as CANCELLED_LOADING.
			if (cancelled ||
					(storage != null && storage.isCancelled()) ||
					(expander != null && expander.isCancelled())
			) {
				status = PlaylistStatus.CANCELLED_LOADING;
				setStatus(status);
				broadcastError(filename, null);
				return;
			}
			
			if (newPlaylist != null) {
				if (newPlaylist != null) {
					Intent message = new Intent();
					message.setAction(Broadcasts.PLAYLIST_LOADED);
					message.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					message.putExtra(Extras.FILENAME, filename);
					message.putExtra(Extras.PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(message);
				}
			} else {
				// status still holds the reason that loadPlaylist recorded, such as STALE,
				// NOT_FOUND or ERROR_LOADING.
				Intent message = new Intent();
				message.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
				message.addCategory(Intent.CATEGORY_DEFAULT);
				message.putExtra(Extras.STATUS, status.name());
				message.putExtra(Extras.FILENAME, filename);
				broadcastManager.sendBroadcast(message);
			}
			return;
		}
		
		if (Actions.EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Uses a local copy, so a later change to currentPlaylist during expansion does not
			// alter the source.
			Playlist loadedPlaylist = currentPlaylist;
			if (loadedPlaylist == null) {
				status = PlaylistStatus.ERROR_EXPANDING;
				setStatus(status);
				broadcastError(null, null);
				return;
			}
			String playlistId = loadedPlaylist.id;
			
			Playlist newPlaylist = null;

			// Each resource id defaults to 0 when its extra is absent.
			int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(Extras.FILENAME);
			// Only an empty filename blocks the chained save. If the filename is null and the flag
			// is true, savePlaylist receives null and reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				status = PlaylistStatus.CANCELLED_EXPANDING;
				setStatus(status);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else if (loadedPlaylist != null) {
				Resources res = this.getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(
							loadedPlaylist.id, loadedPlaylist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] types = res.getStringArray(typesResId);
						// The expander's constructor takes only the id and the name, so the
						// remaining metadata is copied from the loaded playlist here.
						expander.description = loadedPlaylist.description;
						expander.author = loadedPlaylist.author;
						expander.artwork = loadedPlaylist.artwork;
						expander.category = loadedPlaylist.category;
						newPlaylist = expander.expand(
								files, titles, descriptions, types).build();
					}
				}
			}
			
			// A CANCEL can call expander.cancel() from the main thread while expand runs, so the
			// expander's state is checked again afterward.
			if ((expander != null && expander.isCancelled())) {
				status = PlaylistStatus.CANCELLED_EXPANDING;
				setStatus(status);
				broadcastError(null, playlistId);
				return;
			}
			
			// The steps run in this order: status becomes EXPANDED, AudioService is notified, the
			// new playlist replaces currentPlaylist and is broadcast, and an optional save
			// follows. That save moves status through SAVING to SAVED or ERROR_SAVING.
			if (newPlaylist != null) {
				status = PlaylistStatus.EXPANDED;
				setStatus(status);
				AudioService.onPlaylistExpanded(newPlaylist);

				if (newPlaylist != null) {
					Intent message = new Intent();
					message.setAction(Broadcasts.PLAYLIST_EXPANDED);
					message.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					message.putExtra(Extras.PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(message);
				}
				
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				status = PlaylistStatus.ERROR_EXPANDING;
				setStatus(status);
				broadcastError(null, playlistId);
			}
			return;
		}
		
		if (Actions.SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// SAVE takes only the filename from the intent; the content is whatever playlist is
			// current at that moment.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(Extras.FILENAME);
			savePlaylist(playlist, filename);
			return;
		}
	}
	
	/**
	 * Serves both SAVE requests and the save chained after an expansion. Each outcome sets the
	 * matching status before broadcasting, because broadcastError reads that field.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
			return;
		}
		
		status = PlaylistStatus.SAVING;
		setStatus(status);
		// Replaces any earlier load job in storage. onDestroy skips cancelling storage while
		// status is SAVING, which protects this write.
		storage = new Playlist.PlaylistStorage(playlist);
		if (storage == null) return;
		try {
			storage.save(this, filename);
			status = PlaylistStatus.SAVED;
			setStatus(status);

			Intent message = new Intent();
			message.setAction(Broadcasts.PLAYLIST_SAVED);
			message.addCategory(Intent.CATEGORY_DEFAULT);
			message.putExtra(Extras.FILENAME, filename);
			broadcastManager.sendBroadcast(message);
		} catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			if (Actions.CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
