/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: loading and saving go through PlaylistStorage, and expanding builds a new playlist from
 * four string-array resources through PlaylistExpander. Every status change is written to private
 * SharedPreferences by setStatus, so the static is* helpers can read progress without binding. The
 * last loaded or expanded playlist lives in a static field shared by all instances, and expand and
 * save requests act on whatever that field holds. Cancel requests are intercepted in
 * onStartCommand on the main thread, which flags the worker and the active helpers.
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

import com.evvotia.md.Playlist.PlaylistExpander;
import com.evvotia.md.Playlist.PlaylistStorage;
import com.evvotia.md.Playlist.PlaylistStorage.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548431_PlaylistManager extends IntentService
{

	/**
	 * Preference file name shared by setStatus and getStatus; getPackagePrefix appends a dot to
	 * it.
	 */
	private static final String PACKAGE = "com.evvotia.md.Audio548431.PlaylistManager";
	private static final String EXTRA_PACKAGE = "com.evvotia.md.PlaylistManager";
	/**
	 * Holds the name of a PlaylistStatus constant. getStatus passes it to valueOf, so only enum
	 * constant names may be stored under this key.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Builds a load request with a max age of 0, which loadPlaylist treats as load regardless of
	 * the saved timestamp. Without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent i = new Intent( ACTION_LOAD_PLAYLIST, null, context, Audio548431_PlaylistManager.class );
		i.putExtra( EXTRA_FILENAME, filename );
		i.putExtra( EXTRA_PLAYLIST_MAX_AGE, 0L );
		return i;
	}

	/**
	 * A helper method to check the saved state of this service's status without actually binding to it
	 * @param cw the context used to read the saved status
	 * @return A PlaylistStatus object containing the current builder state
	 */
	static PlaylistStatus getStatus( ContextWrapper cw )
	{
		// UNKNOWN is returned when no status has been written yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences( PACKAGE, MODE_PRIVATE );
		if ( prefs != null )
		{
			if ( prefs.contains( PREF_STATUS ) )
			{
				status = PlaylistStatus.valueOf( prefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
			}
		}

		return status;
	}

	public static String getPackagePrefix() {
        return PACKAGE + ".";
    }

	/**
	 * @return The currently-loaded Playlist if it's available, otherwise null
	 */
	static Playlist getCurrentPlaylist()
	{
		return Audio548431_PlaylistManager.currentPlaylist;
	}

	 /**
	  * Replaces the shared playlist that later expand and save requests operate on.
	  */
	 static void setCurrentPlaylist( Playlist playlist ) {
		 Audio548431_PlaylistManager.currentPlaylist = playlist;
	 }

	/**
	 * A helper method to check the saved state of this service's status without actually binding to it
	 * @param cw the context used to read the saved status
	 * @return true if the manager is currently expanding a playlist, otherwise false
	 */
	static boolean isExpanding( ContextWrapper cw )
	{
		return ( getStatus( cw ) == PlaylistStatus.EXPANDING );
	}

	/**
	 * A helper method to check the saved state of this service's status without actually binding to it
	 * @param cw the context used to read the saved status
	 * @return true if the manager is currently loading or expanding a playlist, otherwise false
	 */
	static boolean isLoadingOrExpanding( ContextWrapper cw )
	{
		PlaylistStatus status = getStatus( cw );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	/**
	 * A helper method to check the saved state of this service's status without actually binding to it
	 * @param cw the context used to read the saved status
	 * @return true if the manager is currently saving or expanding a playlist, otherwise false
	 */
	static boolean isSavingOrExpanding( ContextWrapper cw )
	{
		PlaylistStatus status = getStatus( cw );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

    /**
     * These fields are volatile because onHandleIntent replaces them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread to cancel work.
     */
    private volatile PlaylistStorage playlistStore;
    private volatile PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared in this class, so it stays true for the rest of
     * this service instance. Loads and expands checked afterward take their cancelled branches.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance. It is written after a successful load or
     * expand, and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Local broadcasts reach only receivers in this app's process. The manager is created in
     * onCreate, before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_LOAD_PLAYLIST = "com.evvotia.md.Audio548431.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.evvotia.md.Audio548431.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.evvotia.md.Audio548431.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.evvotia.md.Audio548431.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.evvotia.md.Audio548431.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evvotia.md.Audio548431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.evvotia.md.Audio548431.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.evvotia.md.Audio548431.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.evvotia.md.Audio548431.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_FILENAME = EXTRA_PACKAGE + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + ".extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + ".extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
	/**
	 * Milliseconds. Zero or negative means load regardless of the playlist's age.
	 */
	private static final String EXTRA_PLAYLIST_MAX_AGE = EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";
	/**
	 * Only honored when the expand intent also carries a non-empty filename.
	 */
	private static final String EXTRA_SAVE_PLAYLIST_AFTER = EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PACKAGE + ".extra.STATUS";
	
	public Audio548431_PlaylistManager() {
		super( Audio548431_PlaylistManager.class.getSimpleName() );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the storage object is left running so an in-progress write can finish. A
		// load, by contrast, is flagged cancelled.
		if ( status != PlaylistStatus.SAVING && playlistStore != null && ( playlistStore.isRunning() || playlistStore.isPending() ) )
		{
			playlistStore.state = LoadState.CANCELLED;
		}
		
		if ( expander != null && ( expander.isRunning() || expander.isPending() ) )
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( ACTION_LOAD_PLAYLIST.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Example: with no extra, maxAgeMillisecs is 86,400,000. createLoadIntent passes 0
				// to skip the age check.
				final long maxAgeMillisecs = intent.getLongExtra( EXTRA_PLAYLIST_MAX_AGE, DateUtils.DAY_IN_MILLIS ); // default to a day in ms
				if ( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
					
					// Cancellation is checked before the null result because a cancelled load also
					// returns null. It must produce CANCELLED_LOADING rather than a not-loaded
					// broadcast.
					if ( this.cancelled || (playlistStore != null && playlistStore.isCancelled() ) || (expander != null && expander.isCancelled() ) )
					{
						// looks like we're bailing; nothing to do here now!

						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( playlist == null )
					{
						Intent i = new Intent();
						i.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						i.addCategory( Intent.CATEGORY_DEFAULT );

						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						i.putExtra( EXTRA_STATUS, status.name() );
						i.putExtra( EXTRA_FILENAME, filename );
						
						broadcastManager.sendBroadcast(i);
					}
					else
					{
						if ( playlist != null )
						{
							Intent i = new Intent();
							i.setAction( BROADCAST_PLAYLIST_LOADED );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							
							// Stored before the broadcast is sent, so receivers that call
							// getCurrentPlaylist see the new playlist.
							Audio548431_PlaylistManager.currentPlaylist = playlist;

							i.putExtra( EXTRA_FILENAME, filename );
							i.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			}
			else if ( ACTION_EXPAND_PLAYLIST.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				// Read once into a local so the rest of this request works on one snapshot, even
				// if setCurrentPlaylist is called meanwhile.
				Playlist currentPlaylist = Audio548431_PlaylistManager.currentPlaylist;
				if ( currentPlaylist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}

				// A missing extra yields 0, so the caller must supply all four ids. The arrays are
				// read from resources and handed to expand together.
				final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Example: a filename of "" forces false even if the extra is true. A null
				// filename still reads the extra, and savePlaylist then rejects null with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = ( ( "".equals( filename ) ) ? false : intent.getBooleanExtra( EXTRA_SAVE_PLAYLIST_AFTER, false ) );

				String playlistId = ( ( currentPlaylist != null ) ? currentPlaylist.id : null );
				
				Playlist expandedPlaylist = null;
				if ( this.cancelled )
				{
					// bail out!

					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, currentPlaylist.id );
					return;
				}
				else if ( currentPlaylist != null )
				{
					Resources r = getResources();
					if ( r != null )
					{
						this.expander = new PlaylistExpander( currentPlaylist.id, currentPlaylist.name );
						if ( this.expander != null )
						{
							String[] files = r.getStringArray( filesResId );
							String[] titles = r.getStringArray( titlesResId );
							String[] descriptions = r.getStringArray( descriptionsResId );
							String[] trackTypes = r.getStringArray( trackTypesResId );
							// Metadata is copied from the current playlist so the expanded result
							// keeps its description, author, artwork and category.
							expander.description = currentPlaylist.description;
							expander.author = currentPlaylist.author;
							expander.artwork = currentPlaylist.artwork;
							expander.category = currentPlaylist.category;
							
							expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
						}
					}
				}

				// As in the load branch, cancellation wins over a null result.
				if ( expander != null && expander.isCancelled() )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
				}
				else if ( expandedPlaylist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
				else
				{
					// Status is set before the audio service and receivers are told, so
					// isExpanding already reads false for them.
					setStatus( PlaylistStatus.EXPANDED );
					
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if ( expandedPlaylist != null )
					{
						Intent i = new Intent();
						i.setAction( BROADCAST_PLAYLIST_EXPANDED );
						i.addCategory( Intent.CATEGORY_DEFAULT );
						
						// The expanded playlist replaces the shared one before broadcasting, so a
						// following save request writes the expanded version.
						Audio548431_PlaylistManager.currentPlaylist = expandedPlaylist;

						i.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
						
						broadcastManager.sendBroadcast(i);
					}

					// The save runs within this same worker call, so status moves on to SAVING and
					// then to SAVED or ERROR_SAVING.
					if ( saveAfterExpanding )
					{
						savePlaylist( expandedPlaylist, filename );
					}
				}
			}
			else if ( ACTION_SAVE_PLAYLIST.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );

				// Saves whatever the shared playlist holds. A null playlist or a null or empty
				// filename ends in ERROR_SAVING and an error broadcast.
				Playlist saveObj = Audio548431_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( saveObj, filename );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			// onStartCommand runs on the main thread before the intent is queued. Cancellation
			// therefore reaches a request the worker is still processing instead of waiting behind
			// it.
			if ( ACTION_CANCEL.equals( intent.getAction() ) )
			{
				this.cancelled = true;

				if ( playlistStore != null )
				{
					playlistStore.state = LoadState.CANCELLED;
				}

				if ( expander != null )
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// A cancel intent is still passed to super, which queues it; onHandleIntent then ignores
		// it.
		return super.onStartCommand( intent, flags, startId );
	}

	private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
    {
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can flag this load cancelled while
        // load is running.
        playlistStore = new PlaylistStorage();

        if ( playlistStore != null )
        {
            try
            {
                // Age is measured from when loading began, not when it finished.
                long loadStartMillisecs = System.currentTimeMillis();
                playlistStore.load( this, filename );
                // A failed load returns null with ERROR_LOADING; a cancelled one leaves the
                // status to onHandleIntent.
                if ( playlistStore.isCancelled() || playlistStore.hasFailed() )
                {
                    // loading has been canceled (or had an error); bail out now!
                    if ( playlistStore.hasFailed() )
                    {
                        setStatus( PlaylistStatus.ERROR_LOADING );
                    }
                    return playlist;
                }
                
                // Example: with a max age of 86,400,000 and a timestamp two hours before the
                // start, age is 7,200,000, which is FRESH. A timestamp after the start gives a
                // negative age, which is STALE unless the max age is 0 or less.
                long playlistAgeMillisecs = ( loadStartMillisecs - playlistStore.timestamp );
                if ( maxAgeMillisecs <=  0 // max age parameter says always load
                     || ( playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs ) ) // max age parameter says load if playlist is not stale
                {
                    // Only the fresh path reads the playlist out of storage and notifies the audio
                    // service.
                    playlist = playlistStore.getPlaylist( this );
                    setStatus( PlaylistStatus.FRESH );
                    
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    setStatus( PlaylistStatus.STALE );
                }
            }
            catch ( FileNotFoundException fnfe ) 
            {
            	// A missing file gets its own status, so not-loaded receivers can tell it apart
            	// from a read error.
            	setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException e )
            {
            	e.printStackTrace();
            	setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }
	
	private void savePlaylist( Playlist playlist, String filename )
	{
		
		if ( playlist != null && filename != null && !"".equals( filename ) )
		{
			this.setStatus( PlaylistStatus.SAVING );

			// Replaces playlistStore, so a later cancel or onDestroy checks this save rather than
			// an earlier load.
			playlistStore = new PlaylistStorage( playlist );
			if ( playlistStore != null )
			{
				try
				{
					playlistStore.save( this, filename );
					
					setStatus( PlaylistStatus.SAVED );
					
					Intent i = new Intent();
					i.setAction( BROADCAST_PLAYLIST_SAVED );
					i.addCategory( Intent.CATEGORY_DEFAULT );
					
					i.putExtra( EXTRA_FILENAME, filename );

					broadcastManager.sendBroadcast(i);
					
					// Returning here skips the shared error tail. Any rejected argument or
					// IOException falls through to ERROR_SAVING.
					return;
				}
				catch ( IOException e ) 
				{
					e.printStackTrace();
				}
			}
		}

		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	/**
	 * Records status in the field for broadcasts and in preferences for the static helpers. commit
	 * writes synchronously, so the stored value is updated before the next step runs.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences( PACKAGE, MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( PREF_STATUS, status.name() );
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS carries the status set just before this call, which tells receivers which step
	 * failed or was cancelled. Filename and id are added only when non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent i = new Intent();
		i.setAction( BROADCAST_ERROR );
		i.addCategory( Intent.CATEGORY_DEFAULT );

		i.putExtra( EXTRA_STATUS, this.status.name() );
		
		if ( filename != null )
		{
			i.putExtra( EXTRA_FILENAME, filename );
		}

		if ( playlistId != null )
		{
			i.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}

		broadcastManager.sendBroadcast(i);
	}
	
}
