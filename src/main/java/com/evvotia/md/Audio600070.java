/*
 * Runs one audio playlist screen: it lists tracks in a RecyclerView, offers play, pause, previous,
 * next, seek, shuffle and repeat controls, and drives playback by binding to AudioService and
 * sending it action intents. The playlist is either built at once from string-array resources or,
 * when expandable, loaded or expanded by the Audio600070_PlaylistManager service, whose replies
 * reach PlaylistManagerReceiver as local broadcasts. A bound AudioCacheService handles downloads,
 * and CacheSyncTask reconciles its entries with files on disk and with the player's state. onStart
 * binds both services and registers four receivers, and onStop saves, unbinds and unregisters
 * them. Shuffle and repeat modes live in shared preferences and are reapplied to each playlist
 * received.
 */
package com.evvotia.md;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio600070 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
	private static boolean							defaultFlag = true;

	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable is the
	 * only method here that uses it.
	 */
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

	/**
	 * Name of the shared preferences file that getPrefs opens. Shuffle and repeat modes are stored
	 * there, while the list position and player state go to the separate activity-private file
	 * from getPreferences(MODE_PRIVATE).
	 */
	private static final String BASE_PREFERENCE_NAME = "com.evvotia.md.AudioActivity";

	/**
	 * LIST_INDEX_KEY, PLAYER_STATE_KEY and CURRENT_TRACK_KEY are written by savePlaylistState.
	 * LIST_INDEX_KEY is read back in refreshPlaylistAdapter to restore the scroll position.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	/**
	 * Both mode keys hold an enum constant's name() string, which getShuffleMode and getRepeatMode
	 * turn back into the constant with valueOf.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Passed to audioCacheService.loadCache as soon as the cache service connects.
	 */
	private static final String CACHE_FILENAME = "Audio600070_cache.dat";

	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate. They let the track info
	 * dialog, a pending lookup, the refresh state and the shown title survive the activity being
	 * recreated.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String REFRESH_PENDING = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	// Permission request codes
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Codes 1 to 3 are runtime permission request codes, and applySoundWithPermission also uses
	 * them to pick the ringtone type. REQUEST_WRITE_SETTINGS is the startActivityForResult code
	 * for the system write-settings screen, and onActivityResult handles it.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu groups
	private static final int MENU_RINGTONE = 1;
	/**
	 * The group id of each context menu entry picks the action, and its item id carries the track
	 * position. One MenuItem therefore tells onContextItemSelected both what to do and which row
	 * it applies to.
	 */
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_CACHE_DOWNLOAD = 12;
	private static final int MENU_CACHE_CANCEL = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_RESUME = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART = 18;
	private static final int MENU_CACHE_DELETE = 19;

	// Dialog ids
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. Preparing
	 * DIALOG_GETTING_TRACK_INFO is the step that actually starts the lookup.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. This is the age limit sent with
	 * loadPlaylistIfStale from onCreate and onRestart.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	protected RecyclerView							recyclerView;
	protected LinearLayoutManager					layoutManager;
	/**
	 * True when the track resources need expanding by the PlaylistManager service. It decides how
	 * onCreate loads the playlist, whether onRestart reloads it, and whether onStop saves it.
	 */
	private boolean									playlistExpandable;
	/**
	 * When true and no explicit index is set, the first track is played once the playlist and the
	 * service are both ready. onCreate resets it to false.
	 */
	private boolean									autoPlayPending;
	/**
	 * Non-null only while the refresh entry is kept in the options menu.
	 * start/stopRefreshAnimation expand and collapse its action view.
	 */
	private MenuItem 								refreshMenuItem;
	private boolean									retainingInstance;
	/**
	 * Records that the refresh animation was asked for before the menu item existed, so
	 * onCreateOptionsMenu can start it later. It is kept in the instance state.
	 */
	private boolean									progressPending;
	/**
	 * Whether the options menu keeps its refresh entry; expandable playlists set it to true.
	 */
	private boolean									refreshPending;

	/**
	 * The playlist this screen shows. It is null until it is built or loaded. onServiceConnected
	 * replaces it with the service's own instance when the two are equivalent, and
	 * PlaylistManagerReceiver replaces it when a load or expansion finishes.
	 */
	private Playlist						playlist;
	private AudioCacheApi					cacheApi;
	private LocalBroadcastManager			broadcastManager;
	private AudioServiceReceiver		audioServiceReceiver;
	private SetRingtoneReceiver			setRingtoneReceiver;
	private PlaylistManagerReceiver		playlistManagerReceiver;
	private AudioCacheServiceReceiver	audioCacheServiceReceiver;
	/**
	 * At most one sync task is kept: startCacheSync cancels the previous task before starting a
	 * new one, and onStop cancels it.
	 */
	private CacheSyncTask				cacheSyncTask;

	/**
	 * Resolved in onCreate. It supplies the app name used in the share text when nothing better is
	 * available.
	 */
	int appNameResId = -1;

	/**
	 * Remembers a ringtone, notification or alarm request across the rationale dialog, the
	 * write-settings screen and the runtime permission result. The value -1 means no request, and
	 * each final outcome resets both fields to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The view fields are looked up lazily by their setters. onStop clears trackTitleView and
	 * seekBar so that the next update finds them again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set from bindService's return value in onStart, so it is already true before
	 * onServiceConnected runs.
	 */
	private boolean cacheServiceBound;

	private Toast toast = null;

	/**
	 * Filled in by applyToolbarTheme. The active color paints the controls and the enabled
	 * indicators, and the inactive color paints indicators that are switched off.
	 */
	private int activeColor = ThemeUtils.DEFAULT_COLOR;
	private int inactiveColor = ThemeUtils.DEFAULT_COLOR;

	/**
	 * serviceBinding is true from the bindService call until onStop, and serviceBound is true once
	 * onServiceConnected has run. Together they prevent a second bind and tell onStop whether to
	 * unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags decide which context menu entries are added and whether the matching selections
	 * are carried out.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The last text passed to setTrackTitle. It is saved in the instance state and compared with
	 * the no_track string to decide whether the title should be replaced.
	 */
	private String statusText;
	private int toolbarColor;

	/**
	 * Created with no Looper argument while the activity is constructed on the main thread, so
	 * runnables posted from lookup callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Flipped on each blinker tick so that the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean textVisible = false;

	private int lastRotation = -1;

	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1. It is used once,
	 * by onServiceConnected or refreshPlaylistAdapter, and then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * The running info lookup. Cancelling the progress dialog cancels it, and so does onDestroy.
	 */
	private TrackInfoLoader trackInfoTask;
	/**
	 * Volatile so that a write made on another thread is seen on the main thread. A live stream
	 * whose URI equals this value skips the metadata lookup, as decided in hasNewHtml.
	 */
	volatile String lastBadUrl;

	/**
	 * These fields hold what the track info dialog shows. showTrackInfo and the lookup callbacks
	 * fill them, bindTrackInfoViews puts them on screen, and the instance state carries them
	 * across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Non-null while a lookup is pending. It is saved as a Parcelable so that onCreate knows a
	 * lookup was in progress.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog and searched by bindTrackInfoViews and onSaveInstanceState.
	 */
	private View trackInfoView;

	public Audio600070()
	{
		super();
	}

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service object. The result of get() is tested
			// for null before the service is used below.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// The UI is refreshed before the playlists are reconciled, so the seek bar and buttons
			// match the service even if no playlist exists yet.
			updatePlayerUi();

			// A service already paused on this playlist makes the current-time text blink, as the
			// Paused broadcast does.
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				AudioService.PlaybackState state = audioService.getPlaybackState();

				if (state == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no tracks just takes this playlist, so binding alone never begins
				// playback.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setStopAfterCurrent(false);
				}
				else
				{
					// A different, non-empty service playlist is left untouched. An equivalent one
					// is adopted so that the screen and the service share one instance, with the
					// same current index and shuffle order, and the adapter is pointed at it.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Use the precise playlist used by service
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setStopAfterCurrent(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit index takes priority over autoPlayPending, and both are consumed
				// here. Unlike refreshPlaylistAdapter, this path plays without checking whether
				// the service is stopped or paused.
				if (autoPlayTrackIndex >= 0)
				{
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The indicators show the modes stored in preferences, which may differ from the
			// service's own.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes here; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// On disconnect, cacheApi is dropped along with the bound flag.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			// A sync starts at once. When the service later broadcasts LOADED,
			// AudioCacheServiceReceiver starts another sync, which replaces this one.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCache(CACHE_FILENAME);
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheApi = null;
		}
	};

	/**
	 * Each tick toggles the current-time visibility. It starts when playback is paused on this
	 * playlist and stops through stopBlinking and in onDestroy.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
				textVisible = !textVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. The runnable reposts itself only while
	 * isPlaying is true, so the polling ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Get the current position
					int seekPosition = audioService.getPosition();

					// A position of -1 shows "0:00", while the raw -1 is still passed to the seek
					// bar.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(formatTime(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Because the SeekBar doesn't get the position changed broadcast
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share line "Title (album, year, artist)", keeping only the non-empty parts. For
	 * example, title "Song", no album, year "1999" and artist "Band" give "Song (1999, Band)". A
	 * shareable item then gets " " and its URI appended, an item with no title uses its URI alone,
	 * and the text is finally wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			String title = item.title;

			if ((title != null) && (title.length() > 0))
			{
				String albumTitle = item.album;
				String yearTitle = item.year;
				String artist = item.artist;
				boolean albumDisplay = (albumTitle != null) && (albumTitle.length() > 0);
				boolean yearDisplay = (yearTitle != null) && (yearTitle.length() > 0);
				boolean artistDisplay = (artist != null) && (artist.length() > 0);

				// No brackets are added when album, year and artist are all empty. The first part
				// present opens the list, and each later part is preceded by ", ".
				if (albumDisplay || yearDisplay || artistDisplay)
				{
					String listened = title + " (";

					if (albumDisplay)
					{
						listened += albumTitle;

						if (yearDisplay)
						{
							listened += ", " + yearTitle;
						}

						if (artistDisplay)
						{
							listened += ", " + artist;
						}
					}
					else if (yearDisplay)
					{
						listened += yearTitle;

						if (artistDisplay)
						{
							listened += ", " + artist;
						}
					}
					else if (artistDisplay)
					{
						listened += artist;
					}

					title = listened + ")";
				}

				// Only shareable items expose their URI; other items share the title text alone.
				if (item.isShareable())
				{
					description = ((title.length() > 0) ? title + " " : title) + item.uri;
				}
				else
				{
					description = title;
				}
			}
			else
			{
				String uri = item.uri;

				if ((uri != null) && (uri.length() > 0))
				{
					description = item.uri;
				}
			}
		}

		String result = getString(R.string.listening_to, description);

		return result;
	}

	/**
	 * First stores the request in the pending fields. Without storage permission it either shows
	 * the rationale dialog or asks directly, and onRequestPermissionsResult later uses
	 * pendingTrackIndex. With permission it starts the ringtone service at once and clears the
	 * pending request.
	 */
	private void applySoundWithPermission(int requestCode, int trackIndex)
	{
		// Save the request in case we need to launch the permission request
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Check whether we have permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// There's no permission, check whether there's a reason to show
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								// Clear the pending request
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is used as the request code so that
								// onRequestPermissionsResult's switch can map the answer back to
								// the ringtone type.
								ActivityCompat.requestPermissions(Audio600070.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							default:
								// Clear the pending request
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Clear the pending request
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(message, onClickListener, onCancelListener);
			}
			else
			{
				// Launch the request
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// We've got permission - so set either the ringtone, notification sound or alarm
			switch (requestCode)
			{
				// Each request code maps to the matching RingtoneManager type. Any other code does
				// nothing except clear the pending request.
				case REQUEST_RINGTONE:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_NOTIFICATION:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_ALARM:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Clear the pending request
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sends a LOAD request for the saved JSON file together with maxAge. The reply comes back as a
	 * broadcast: PLAYLIST_LOADED makes the receiver adopt the file, and PLAYLIST_NOT_LOADED makes
	 * it expand the playlist from resources instead.
	 */
	private void loadPlaylistIfStale(long maxAge)
	{
		// Load the playlist from the saved file
		Intent msgIntent = new Intent("com.evvotia.md.Audio600070.PlaylistManager.action.LOAD", null, Audio600070.this, Audio600070_PlaylistManager.class);

		String filename = "Audio600070_playlist.json";
		msgIntent.putExtra("com.evvotia.md.PlaylistManager.extra.FILENAME", filename);
		msgIntent.putExtra("com.evvotia.md.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(msgIntent);
	}

	/**
	 * May be called from a lookup callback. It clears the pending lookup at once and then posts
	 * the dialog work to handler, so views and managed dialogs are touched only on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final LookupResult result)
	{
		// Clear the pending details
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String status;

					// The != test compares references, not contents. With stream metadata the
					// title becomes, for example, "Radio" followed by two line breaks and "Now
					// Song". Artist, album and year are cleared, so bindTrackInfoViews hides those
					// sections.
					if ((result != null) && (result != LookupResult.empty()))
					{
						String newline = System.getProperty("line.separator");

						if (result.getStreamTitle().length() > 0)
						{
							trackInfoTitle = item.title + newline + newline + result.getStreamTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// A nonzero serverStatus selects the online text. The lines for listeners,
						// peak, maximum and bitrate follow in a fixed order.
						int resourceId = (result.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
						status = getString(resourceId)
								+ newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ newline + getString(R.string.metadata_max_listeners, result.maxListeners)
								+ newline + getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						// We don't know anything about the track
						trackInfoTitle = item.title;
						status = "";
					}

					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					// Show the track info
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			};

			handler.post(runnable);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active color. SEQUENTIAL and any
	 * other mode reset the drawable and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffle != null)
		{
			int colorFilter = 0;

			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = inactiveColor;
					break;

				case SHUFFLE:
					colorFilter = activeColor;
					break;

				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffle.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the screen's playlist and to the service's. The service playlist is
	 * shuffled only when its order differs from the screen's, because when the two share an order
	 * the shuffle just made already covers it. The mode is then stored and a tip is shown if one
	 * was given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String tip)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		if (audioService != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				servicePlaylist.shuffleMode = shuffleMode;

				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				{
					boolean shuffle = true;

					if (playlist != null)
					{
						if (servicePlaylist.hasSameOrder(playlist))
						{
							shuffle = false;
						}
					}

					if (shuffle)
					{
						servicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				String key = PLAYLIST_MODE_KEY;
				String value = shuffleMode.name();
				editor.putString(key, value);
				// commit writes synchronously, so the next getShuffleMode or getRepeatMode call
				// reads the new value.
				editor.commit();
			}
		}

		if ((tip != null) && (tip.length() > 0))
		{
			showToast(tip);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS both end with the active
	 * tint, while OFF and any other mode use the plain icon with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeat != null)
		{
			int colorFilter = 0;

			switch (repeatMode)
			{
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = inactiveColor;
					break;

				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = activeColor;
					break;

				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorFilter = activeColor;
					break;

				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeat.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode first, then the screen's playlist, then preferences. Later reads
	 * through getRepeatMode therefore agree with the service.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String tip)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				String key = REPEAT_MODE_KEY;
				String value = repeatMode.name();
				editor.putString(key, value);
				editor.commit();
			}
		}

		if ((tip != null) && (tip.length() > 0))
		{
			showToast(tip);
		}
	}

	/**
	 * The same click listener handles both buttons and tells them apart by the which argument.
	 * Dismissing the dialog with back goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create();
		dialog.show();
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only while the service plays this
	 * very playlist, so playback of another playlist still offers Play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean displayingPause = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (displayingPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (displayingPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false without a cache service or with an empty name. Otherwise it checks that the
	 * file exists at the path the service builds for that name. CacheSyncTask calls it from its
	 * worker thread.
	 */
	private boolean isCachedFileAvailable(String filePath)
	{
		return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0) && new File(audioCacheService.getItemPath(filePath)).exists();
	}

	/**
	 * True for any non-null URI other than lastBadUrl; a null URI gives false.
	 */
	private boolean hasNewHtml(String currentUri)
	{
		boolean hasNew = ((currentUri != null) && (currentUri.equals(lastBadUrl) == false));

		return hasNew;
	}

	/**
	 * Positions use the same units as the seek bar, whose maximum is the service's duration.
	 */
	private static String formatTime(int position)
	{
		return TimeFormat.format(position);
	}

	/**
	 * Used when the system denies writing settings. The positive button opens that app's
	 * write-settings page with REQUEST_WRITE_SETTINGS, and onActivityResult checks again and
	 * continues through applySoundWithPermission. That method may then also need storage
	 * permission.
	 */
	private void promptWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		// Save the reason for the request in case we have to launch the permission request
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						// Clear the pending request
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						// Launch the settings screen
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evvotia.md"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					default:
						// Clear the pending request
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Clear the pending request
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, onClickListener, onCancelListener);
	}

	// Hands the loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Callers assign playlist = loadedPlaylist before calling, so isSameInstance(playlist) asks
		// whether the service already holds this very instance; in that case the index matching
		// below is skipped. When the service has no playlist at all, the loaded one is handed over
		// directly.
		if ((audioService != null) && (loadedPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			// A service with no playlist skips the matching below and simply receives the loaded
			// playlist.
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();

				if (servicePlaylist.isSameInstance(playlist) == false)
				{
					if (servicePlaylist.isSamePlaylist(loadedPlaylist) == false)
					{
						// A service playing some other playlist keeps it; the loaded playlist is
						// not handed over.
						return;
					}

					// Try to retain a matching current index
					int index = servicePlaylist.getCurrentIndex();

					// The service's own index is kept only while the item at that index still
					// matches the item the service reports as current. Otherwise the current item
					// is looked up in the loaded playlist, first as a whole item and then by URI
					// alone. The index found is applied to the loaded playlist, which isSamePlaylist has
					// already judged equivalent.
					if ((index == -1) || (AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false))
					{
						AudioItem currentServiceItem = audioService.getCurrentItem();

						if (currentServiceItem != null)
						{
							index = loadedPlaylist.indexOf(currentServiceItem);

							if (index == -1)
							{
								// Try matching just the URI
								index = loadedPlaylist.indexOfUri(currentServiceItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(index))
					{
						loadedPlaylist.setCurrentIndex(index);
					}
				}

				// The loaded playlist takes the service's playback state, so the UI reads the same
				// state from either object.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * One Toast is reused, so quick repeated taps replace the text instead of queueing several
	 * toasts.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means the toolbar theme's primary color is used. If the theme resource is
	 * missing, activeColor keeps its earlier value. The inactive color is the theme's contrast
	 * color for the active one, or the active color itself, and both are then applied to every
	 * control found.
	 */
	private void applyToolbarTheme(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				color = ThemeUtils.resolvePrimaryColor(ThemeUtils.resolveThemeContext(this, toolbarTheme));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.resolveContrastColor(ThemeUtils.resolveThemeContext(this, toolbarTheme), activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);

		if (play != null)
		{
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);

		if (pause != null)
		{
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);

		if (title != null)
		{
			title.setTextColor(activeColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);

		if (currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);

		if (prev != null)
		{
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);

		if (next != null)
		{
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffle != null)
		{
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeat != null)
		{
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);

		if (totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, and that the track is not a live stream. Ringtones also need telephony. The item, the
	 * folder and the type then go to SetRingtoneService, whose broadcasts reach
	 * SetRingtoneReceiver.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType)
	{
		AudioItem item = null;

		// Check external storage is available
		String storageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if (playlist == null)
			{
				Toast.makeText(Audio600070.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (playlist.isValidIndex(trackIndex))
			{
				item = playlist.getItem(trackIndex);
			}

			if (item == null)
			{
				Toast.makeText(Audio600070.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
			{
				// Can't use live streams for ringtoneType
				if (item.trackType.isLiveStream())
				{
					String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					Toast.makeText(Audio600070.this, msg, Toast.LENGTH_LONG).show();
				}
				else if ((hasTelephony() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
				{
					int msgId = R.string.unable_to_set_ringtone_on_wifi;
					Toast.makeText(Audio600070.this, msgId, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent msgIntent = new Intent(Audio600070.this, SetRingtoneService.class);
					msgIntent.putExtra("com.evvotia.md.SetRingtoneService.AUDIO_ITEM", item);
					msgIntent.putExtra("com.evvotia.md.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					msgIntent.putExtra("com.evvotia.md.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(msgIntent);
				}
			}
		}
		else
		{
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(Audio600070.this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the index on the screen's playlist but reads the item from the adapter, so the index
	 * must be a valid adapter position. The playlist and a PLAY intent with TRACK_INDEX go to the
	 * service. Without a service nothing plays, though the index has still changed.
	 */
	private void playTrackAt(int index)
	{
		// Set the current index
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setStopAfterCurrent(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, Audio600070.this, audioService.getClass());
				intent.putExtra("com.evvotia.md.extra.TRACK_INDEX", index);

				startService(intent);

				// Clearing the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;

				// If the service is not bound yet, the PLAY intent is also used to bind, and
				// onServiceConnected refreshes the UI. Otherwise the UI is refreshed here.
				if (serviceBound == false)
				{
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlayerUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Lowercases the fixed title and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		String eventTitle = "Audio";

		String eventName = eventTitle.toLowerCase() + "_event";

		return eventName;
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants. Every path through
	 * startSetRingtoneService passes one of those three.
	 */
	private String getRingtoneTypeName(int streamType)
	{
		// Map from a ringtone type to a human readable type string
		int resourceId;

		switch (streamType)
		{
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + streamType);
		}

		String name = getString(resourceId);

		return name;
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState still keeps the
	 * text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds an empty playlist shell with the key, the stored modes and the class name as id, and
	 * registers it with the manager. An EXPAND request then carries the four resource array ids
	 * and asks for the result to be saved. The local playlist shadows the field, which changes
	 * only when PLAYLIST_EXPANDED arrives.
	 */
	private void expandPlaylist()
	{
		// Start the PlaylistManager service
		Intent msgIntent = new Intent("com.evvotia.md.Audio600070.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio600070_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio600070.this);
		String playlistKey = "Audio600070/playlist_990885_869516_600070";
		expander.key = playlistKey;
		expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		expander.shuffleMode = shuffleMode;
		Playlist.RepeatMode repeatMode = getRepeatMode();
		expander.repeatMode = repeatMode;
		String id = Audio600070.this.getClass().getName();
		expander.id = id;
		Playlist playlist = expander.build();
		Audio600070_PlaylistManager.setCurrentPlaylist(playlist);
		int resourceId = R.array.Audio600070_track_files;
		msgIntent.putExtra("com.evvotia.md.PlaylistManager.extra.FILES_RES_ID", resourceId);
		resourceId = R.array.Audio600070_track_titles;
		msgIntent.putExtra("com.evvotia.md.PlaylistManager.extra.TITLES_RES_ID", resourceId);
		resourceId = R.array.Audio600070_track_descriptions;
		msgIntent.putExtra("com.evvotia.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resourceId);
		resourceId = R.array.Audio600070_track_types;
		msgIntent.putExtra("com.evvotia.md.PlaylistManager.extra.TRACK_TYPES_RES_ID", resourceId);
		String filename = "Audio600070_playlist.json";
		msgIntent.putExtra("com.evvotia.md.PlaylistManager.extra.FILENAME", filename);
		boolean fileRequired = true;
		msgIntent.putExtra("com.evvotia.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING", fileRequired);

		startService(msgIntent);
		// The animation stops on PLAYLIST_EXPANDED or ERROR_EXPANDING, and also in onStop.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It restores the saved
	 * scroll row, which defaults to 0, and then consumes any auto-play request, playing only when
	 * that does not interrupt the service.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// The activity acts as the adapter's context, click listener and context-menu
			// listener, receiving onItemClick and onCreateItemContextMenu.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600070);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null)
		{
			int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Auto-play runs only when the service is stopped, or is paused on a
				// different playlist. The request is consumed either way.
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (samePlaylist == false)))
				{
					playTrackAt(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if ((audioService.isStopped()) || ((audioService.isPaused()) && (samePlaylist == false)))
				{
					playTrackAt(0);
				}

				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		SharedPreferences result = getSharedPreferences(BASE_PREFERENCE_NAME, Context.MODE_PRIVATE);

		return result;
	}

	/**
	 * The stored name defaults to OFF, so with preferences present the result is never null, and
	 * valueOf throws if the stored text is not a constant name. The playlist and service fallbacks
	 * run only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;

		// First see if we have a stored state
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			String modeName = Playlist.RepeatMode.OFF.name();
			String stored = prefs.getString(REPEAT_MODE_KEY, modeName);
			result = Playlist.RepeatMode.valueOf(stored);
		}

		if (result == null)
		{
			// Else return from playlist
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				// Else from audio service
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Works like getRepeatMode, with SEQUENTIAL as the stored default and the same valueOf rule.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;

		// First see if we have a stored state
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			String modeName = Playlist.ShuffleMode.SEQUENTIAL.name();
			String stored = prefs.getString(PLAYLIST_MODE_KEY, modeName);
			result = Playlist.ShuffleMode.valueOf(stored);
		}

		if (result == null)
		{
			// Else return from playlist
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				// Else from audio service
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Saves the first fully visible row. When no row is fully visible, -1 is stored as 0, so
	 * refreshPlaylistAdapter scrolls to the top. The playback state name and current index are
	 * written alongside it, and the method does nothing without a layout manager.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt(LIST_INDEX_KEY, listIndex);

					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * False when either the service or the playlist is missing; otherwise isSamePlaylist decides.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean playingThisPlaylist = false;

		if ((audioService != null) && (playlist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
		}

		return playingThisPlaylist;
	}

	/**
	 * Before API 23 the permission is granted at install, so the result is always true there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Defaults to true when no TelephonyManager is available. A device reporting PHONE_TYPE_NONE
	 * counts as having no telephony.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}

	/**
	 * If the menu item does not exist yet, progressPending is set so that onCreateOptionsMenu
	 * starts the animation once the menu is built.
	 */
	private void startRefreshAnimation()
	{
		boolean configureAnimation = true;

		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			configureAnimation = false;
		}

		progressPending = configureAnimation;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	/**
	 * The seek bar is looked up on each call. When no service is present or another playlist
	 * plays, every control is reset to "0:00" and "no track". Otherwise the seek bar's maximum and
	 * progress come from the service, and the one-second poller starts while the service plays.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService == null) || (isPlayingThisPlaylist() == false))
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Also clean up the row display
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.hasCurrentTrack())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The service's text replaces the title only when nothing real is shown yet. A
					// title already set by a broadcast is kept.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					int seekPosition = audioService.getPosition();
					String text = "";

					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						text = TimeFormat.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}

					setCurrentTimeText(text);

					duration = audioService.getDuration();
					text = "0:00";

					if (duration != -1)
					{
						text = TimeFormat.format(duration);
					}

					setTotalTimeText(text);

					if (audioService.isPlaying())
					{
						// Because SeekBar doesn't get the progress update broadcast
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Setting the listener replaces the previous one, so repeated calls never stack
				// listeners. Only drags by the user seek, and only when this playlist is the one
				// playing.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Update the time display
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(formatTime(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Hands the field playlist to the manager before the SAVE request, since the manager saves its
	 * own current playlist. The reply is PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent msgIntent = new Intent("com.evvotia.md.Audio600070.PlaylistManager.action.SAVE", null, Audio600070.this, Audio600070_PlaylistManager.class);

		String filename = "Audio600070_playlist.json";
		msgIntent.putExtra("com.evvotia.md.PlaylistManager.extra.FILENAME", filename);
		Audio600070_PlaylistManager.setCurrentPlaylist(playlist);

		startService(msgIntent);
	}

	/**
	 * A running sync is replaced, so the cache is checked against the latest playlist and files.
	 */
	private void startCacheSync()
	{
		// cancel(true) interrupts the old worker, makes AsyncTask skip its onPostExecute, and ends
		// its loop at the next isCancelled check.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}

		cacheSyncTask = new CacheSyncTask();
		// activity must be set before execute, because doInBackground reads every field through
		// it.
		cacheSyncTask.activity = Audio600070.this;
		cacheSyncTask.execute();
	}

	/**
	 * Works only once currentTimeView has been found. It leaves the text visible whatever state
	 * the last tick left it in.
	 */
	private void stopBlinking()
	{
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Negative positions, such as a row that is no longer bound, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Entries are added only for a valid position. Track info needs a non-null item, and a
	 * ringtone needs both the flag and telephony. Cache and playback entries are added only for
	 * downloadable tracks that are not live streams.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ((ringtoneEnabled) && (hasTelephony()))
			{
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}

			// A downloadable track gets the download entries its cache state allows, and the
			// playback entries the player's state allows when it is this playlist's current track.
			if ((item != null) && item.isCacheable() && (item.trackType.isLiveStream() == false))
			{
				// Without a bound cache service an empty CacheItem is used, so the track counts as
				// neither downloaded nor downloading.
				CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(item.uri) : CacheItem.empty();
				boolean downloading = (cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING);
				// current needs this playlist to be the service's and the row to be its current
				// index. playing and paused are therefore false for every other row, which then
				// gets "Play".
				boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
				boolean playing = current && audioService.isPlaying();
				boolean paused = current && audioService.isPaused();

				if ((cacheItem.downloaded == false) && (downloading == false))
				{
					menu.add(MENU_CACHE_DOWNLOAD_AND_PLAY, position, 0, "Download and play");
					menu.add(MENU_CACHE_DOWNLOAD, position, 0, "Download");
				}

				if (downloading)
				{
					menu.add(MENU_CACHE_CANCEL, position, 0, "Cancel download");
				}

				if (paused)
				{
					menu.add(MENU_RESUME, position, 0, "Resume");
				}
				else if (playing == false)
				{
					menu.add(MENU_PLAY, position, 0, "Play");
				}

				if (playing)
				{
					menu.add(MENU_PAUSE, position, 0, "Pause");
				}

				if (playing || paused)
				{
					menu.add(MENU_STOP, position, 0, "Stop");
				}

				// Restart is also offered when the track is stopped but has saved progress above
				// 0.
				if (playing || paused || (cacheItem.progress > 0))
				{
					menu.add(MENU_RESTART, position, 0, "Restart");
				}

				if (cacheItem.downloaded)
				{
					menu.add(MENU_CACHE_DELETE, position, 0, "Delete download");
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String result = getString(R.string.Audio600070_activity_title);

		return result;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		String result = "Audio";

		return result;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		boolean result = false;

		return result;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

		return classNames;
	}

	@Override
	protected boolean isDetailActivity()
	{
		boolean result = false;

		return result;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Passes the fixed style name to the shared helper to decide whether the parent screen can
		// be reached.
		boolean result = helper.isParentReachable(this, "material");

		return result;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		boolean result = true;

		return result;
	}

	/**
	 * After the write-settings screen returns, the pending request is replayed only if permission
	 * was granted and both pending fields are set. Otherwise it is dropped. super still sees every
	 * result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// We have permission. Carry out any pending request
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				// Clear the pending request
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play resends the screen's playlist with its current index. When the service plays another
	 * playlist, previous and next move only the screen's index and redraw the rows, without
	 * starting playback. Without a playlist they show an error.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, Audio600070.this, audioService.getClass());
				int trackIndex = 0;

				if (playlist != null)
				{
					// Play the last track played
					trackIndex = playlist.getCurrentIndex();
				}

				intent.putExtra("com.evvotia.md.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio600070.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, Audio600070.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, Audio600070.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// Move back in the current playlist
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(Audio600070.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, Audio600070.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// Move forward in the current playlist
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(Audio600070.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			// Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between
			// the two modes.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
			// OFF.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * The item id is the track position set in onCreateItemContextMenu, and -1 means none. consumed
	 * starts true and is reset only for an unknown group, which then goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean consumed = false;
		int trackPosition = item.getItemId();

		if (trackPosition != -1)
		{
			int groupId = item.getGroupId();
			boolean logEvent = false;

			consumed = true;

			if (groupId == MENU_TRACK_INFO)
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackPosition);

					if (audioItem != null)
					{
						audioItem.trackType.isLiveStream();
						trackInfoItem = audioItem;
						// trackInfoItem must be set before showDialog, because onPrepareDialog
						// reads it to start the lookup.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			else if (groupId == MENU_RINGTONE)
			{
				if (ringtoneEnabled)
				{
					// When settings cannot be written, the user is sent to the system screen
					// first, and onActivityResult then continues with the storage permission
					// check.
					if (canWriteSettings())
					{
						applySoundWithPermission(REQUEST_RINGTONE, trackPosition);
					}
					else
					{
						promptWriteSettingsPermission(REQUEST_RINGTONE, trackPosition);
					}
				}
			}
			else if (groupId == MENU_NOTIFICATION)
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						applySoundWithPermission(REQUEST_NOTIFICATION, trackPosition);
					}
					else
					{
						promptWriteSettingsPermission(REQUEST_NOTIFICATION, trackPosition);
					}
				}
			}
			else if (groupId == MENU_ALARM)
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						applySoundWithPermission(REQUEST_ALARM, trackPosition);
					}
					else
					{
						promptWriteSettingsPermission(REQUEST_ALARM, trackPosition);
					}
				}
			}
			else if (groupId == MENU_SHARE)
			{
				if (shareEnabled)
				{
					Intent intent = null;

					int errorMsgId = 0;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackPosition);

						if (audioItem != null)
						{
							String description = describeItem(audioItem);

							if (description.length() == 0)
							{
								// Falls back to a listening line that names the app when the
								// description comes out empty.
								description = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else
						{
							errorMsgId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						errorMsgId = R.string.error_no_playlist;
					}

					if (errorMsgId != 0)
					{
						Toast.makeText(Audio600070.this, errorMsgId, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
			}
			else if (groupId == MENU_CACHE_DOWNLOAD_AND_PLAY)
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackPosition);

					if ((audioItem != null) && audioItem.isCacheable() && (audioItem.trackType.isLiveStream() == false))
					{
						// The PLAY intent carries the track, the playlist id, the manager prefix,
						// the title, and a PendingIntent that reloads the playlist file. The cache
						// service fires it after the download. Without a bound cache service the
						// same PendingIntent travels in a DOWNLOAD intent with AUTOPLAY set.
						int requestCode = RequestCodeGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.evvotia.md.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.evvotia.md.extra.TRACK_INDEX", trackPosition);
						playIntent.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.evvotia.md.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.evvotia.md.extra.PLAYLIST_MANAGER_PREFIX", Audio600070_PlaylistManager.getPackagePrefix());

						if ((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("com.evvotia.md.extra.TITLE", title);
						}

						Intent loadIntent = Audio600070_PlaylistManager.createLoadIntent(this, "Audio600070_playlist.json");
						// Each PendingIntent gets its own request code, since Android treats two
						// PendingIntents with equal intents and the same code as one, whatever
						// their extras. With flag 0 the extras of an existing token would not be
						// replaced.
						playIntent.putExtra("com.evvotia.md.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (playPendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.evvotia.md.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.evvotia.md.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.evvotia.md.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.evvotia.md.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}

							logEvent = true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if (groupId == MENU_CACHE_DOWNLOAD)
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackPosition);

					if ((audioItem != null) && audioItem.isCacheable() && (audioItem.trackType.isLiveStream() == false))
					{
						// Queues the download through the bound service, or otherwise starts the
						// cache service with a DOWNLOAD intent that does not play afterwards.
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.evvotia.md.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.evvotia.md.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.evvotia.md.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
			}
			else if (groupId == MENU_CACHE_CANCEL)
			{
				// A download can be cancelled only through a bound cache service.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(trackPosition);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			else if ((groupId == MENU_PLAY) || (groupId == MENU_RESUME))
			{
				// Play and Resume share one path, because playTrackAt restarts the service on this
				// row.
				playTrackAt(trackPosition);
				logEvent = true;
			}
			else if (groupId == MENU_PAUSE)
			{
				// Pause and Stop act only when the row is the service's current track on this very
				// playlist, so a stale menu does not stop other playback.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition))
				{
					audioService.resumePosition = 0;
					audioService.setStopAfterCurrent(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (groupId == MENU_STOP)
			{
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition))
				{
					audioService.resumePosition = 0;
					audioService.setStopAfterCurrent(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (groupId == MENU_RESTART)
			{
				// For the current track, Restart seeks to 0 and resets the stored progress. For
				// any other row it only resets the cache progress. The rows are redrawn whenever
				// something changed.
				if ((audioService != null) && (playlist != null))
				{
					boolean updated = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition))
					{
						audioService.resumePosition = 0;
						audioService.setStopAfterCurrent(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(trackPosition), 0);
						}

						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(trackPosition), 0);
						updated = true;
					}

					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if (groupId == MENU_CACHE_DELETE)
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackPosition);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							// Deletes through the bound service, or otherwise sends a DELETE
							// intent to the cache service.
							audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.evvotia.md.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.evvotia.md.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
			}
			else
			{
				consumed = false;
			}

			if (logEvent)
			{
				getEventName();
				getActivityTitleForAnalytics();
			}
		}

		if (consumed == false)
		{
			consumed = super.onContextItemSelected(item);
		}

		return consumed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set Toolbar title
		setToolbarTitle(R.string.Audio600070_activity_title);

		// Add controls if we need to
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			// With -1 (View.NO_ID) the inflated root keeps the id from its own layout. The
			// controls are inflated before the button lookups below, which need them.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View controls = stub.inflate();

			if (controls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// All rows have a fixed size, so content changes do not force the RecyclerView to measure
		// itself again.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = AppUtils.getAppNameResId(this);
		}

		boolean startProgressWhenActionReady = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML_KEY);

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

			// A pending lookup sets this flag, which later lowers the playlist age limit to 0.
			if (trackInfoItem != null)
			{
				startProgressWhenActionReady = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING);
			refreshPending = savedInstanceState.getBoolean(REFRESH_PENDING);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Set up the playlist
		boolean playlistLoadedOrExpanding = Audio600070_PlaylistManager.isLoadingOrExpanding(Audio600070.this);

		if (playlistLoadedOrExpanding == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio600070_track_types, R.array.Audio600070_track_files);

			if (playlistExpandable)
			{
				refreshPending = true;

				long maxAge = ONE_DAY_MILLIS;

				// The age limit is 0 instead of one day when a track info dialog or a pending
				// lookup was restored.
				if ((showingTrackInfo) || (startProgressWhenActionReady))
				{
					maxAge = 0;
				}

				loadPlaylistIfStale(maxAge);
			}
			else
			{
				// A playlist that cannot be expanded is built directly from resources, without a
				// service round trip, and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio600070.this);
				String playlistKey = "Audio600070/playlist_990885_869516_600070";
				builder.key = playlistKey;
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio600070_track_files, R.array.Audio600070_track_titles, R.array.Audio600070_track_descriptions, R.array.Audio600070_track_types);
				resourceBuilder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				resourceBuilder.shuffleMode = shuffleMode;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				resourceBuilder.repeatMode = repeatMode;
				String id = Audio600070.this.getClass().getName();
				resourceBuilder.id = id;
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio600070_track_types, R.array.Audio600070_track_files);
				refreshPending = playlistExpandable;
			}

			boolean expanding = Audio600070_PlaylistManager.isExpanding(Audio600070.this);

			if (expanding == true)
			{
				startRefreshAnimation();
			}
		}

		// Makes the volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad layout
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take its color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	/**
	 * Managed dialogs are cached after their first creation. removeDialog discards the progress
	 * dialog so the next showDialog builds a new one. Closing the info dialog with OK or back
	 * clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;

		if (id == DIALOG_TRACK_INFO)
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			int titleId = R.string.track_info_dialog_title;

			result = new AlertDialog.Builder(Audio600070.this).setTitle(titleId).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			}).create();
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			ProgressDialog progressDialog = new ProgressDialog(Audio600070.this);
			String msg = getString(R.string.getting_track_info);
			progressDialog.setMessage(msg);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancel the track info loader
					if (trackInfoTask != null)
					{
						// The dialog is removed only when a task was running. A lookup that
						// already finished has cleared trackInfoTask itself.
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			result = progressDialog;
		}
		else
		{
			result = super.onCreateDialog(id);
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// SHOW_AS_ACTION_ALWAYS keeps share on the toolbar, not in the overflow menu.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				// Make share an action item
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists, and a pending animation is
		// started on it as soon as it exists.
		if (refreshPending)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		blinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		int id = item.getItemId();

		// This entry shows a fixed message and does not move the list.
		if (id == R.id.goto_current_track)
		{
			Toast.makeText(Audio600070.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
		}
		else if (id == R.id.refresh)
		{
			// Save playlist state so we can reapply once loaded
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			consumed = true;
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
		}
		else if (id == R.id.share)
		{
			String description = "";

			// Prefers the service's now-playing text, ignoring the no_track text, plus the URI of
			// a shareable item. Otherwise it describes the screen's current item, and as a last
			// resort it names the app.
			if ((audioService != null) && (audioService.hasCurrentTrack()))
			{
				// Share current track
				String title = audioService.getNowPlayingText();

				if ((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false))
				{
					description = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if ((currentItem != null) && (currentItem.isShareable()))
				{
					if (description.length() > 0)
					{
						description += " ";
					}

					description += currentItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				description = describeItem(playlist.getCurrentItem());
			}

			if (description.length() == 0)
			{
				description = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
			consumed = true;
		}
		else if (id == R.id.shuffle_mode_off)
		{
			// The shuffle entries leave consumed false, so super.onOptionsItemSelected also
			// receives them.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, Audio600070.this, audioService.getClass());
				startService(intent);
			}

			consumed = true;
		}

		if (consumed == false)
		{
			consumed = super.onOptionsItemSelected(item);
		}

		if (consumed)
		{
			return true;
		}

		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and player state are saved on every pause, so they are already on disk
		// if the process ends.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Fills the track info dialog's rows from the trackInfo fields, once the dialog view exists.
	 */
	void bindTrackInfoViews()
	{
		if (trackInfoView != null)
		{
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (titleText != null)
			{
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
				{
					titleText.setText(trackInfoTitle);
				}
				else
				{
					int resourceId = R.string.track_has_no_title;
					titleText.setText(getString(resourceId));
				}
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}

				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}

				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}

				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}

				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}

				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}

				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}

				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}

				if (albumText != null)
				{
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}

				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}

				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}

				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}

				if (yearText != null)
				{
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}

				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}

				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}

				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}

				if (shoutcastText != null)
				{
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}

				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}

				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null)
					{
						// The scroll is posted so it runs after layout, when the description's
						// height is known and trackInfoScrollY can be reached.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}

					return;
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}

				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}

				if (descriptionText != null)
				{
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Clears the running lookup and its item, so a finished lookup is neither saved nor cancelled.
	 */
	void stopTrackInfoLookup()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * A new track info dialog starts scrolled to the top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog, so each time the progress dialog appears a new lookup starts.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				bindTrackInfoViews();
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = trackInfoItem;

			// Local items choose one of two readers: assets are opened through the AssetManager,
			// and everything else goes to LocalInfoTask by URI. Both report to a
			// TrackInfoResultListener.
			if (item != null)
			{
				// Live streams are looked up through stream metadata, unless their URI equals
				// lastBadUrl, which goes straight to an empty result. Assets and other local
				// items are read for tags instead.
				if (item.trackType.isLiveStream())
				{
					if (hasNewHtml(item.uri))
					{
						trackInfoItem = item;

						// Start a task to get the stream metadata
						MetadataTask.Callback metadataCallback = new TrackInfoCallback(this, item);

						MetadataTask metadataTask = new MetadataTask(metadataCallback);
						trackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
						return;
					}

					// Return the default details
					showTrackInfo(item, LookupResult.empty());
					return;
				}

				trackInfoItem = item;

				MetadataListener trackInfoCallback = new TrackInfoResultListener(this, item);

				if (item.isLocalAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
					trackInfoTask = assetInfoTask;

					try
					{
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = uri;

						// An asset inside a folder is opened by joined path; for example folder
						// "audio" and URI "a.mp3" give "audio/a.mp3". An empty folder leaves the
						// URI as it is.
						if ((folder != null) && (false == "".equals(folder)))
						{
							path = folder + "/" + uri;
						}

						AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);

						assetInfoTask.execute(assetFileDescriptor);
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// When the asset cannot be opened, the pending lookup is cleared and a
						// runnable is posted to show what the item itself provides.
						trackInfoTask = null;
						trackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Audio600070_ShowTrackInfoRunnable(this, item));
						}

						return;
					}
				}

				// Any item that is neither a live stream nor an asset is read by URI.
				LocalInfoTask localInfoTask = new LocalInfoTask(trackInfoCallback);
				trackInfoTask = localInfoTask;
				localInfoTask.execute(item.uri);
				return;
			}

			// There's no item to get the info for
			if (handler != null)
			{
				// Without an item the progress dialog is removed and an error is shown.
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Ticks the submenu entries that match the stored modes, so the menu agrees with the indicator
	 * buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update shuffle menu
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);

		if (shuffle != null)
		{
			SubMenu shuffleSubmenu = shuffle.getSubMenu();

			if (shuffleSubmenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				boolean useOffId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL);
				int itemId = (useOffId ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem item = shuffleSubmenu.findItem(itemId);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// Update repeat menu
		MenuItem repeat = menu.findItem(R.id.repeat_mode);

		if (repeat != null)
		{
			SubMenu repeatSubmenu = repeat.getSubMenu();

			if (repeatSubmenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int idToCheck = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ONE_TRACK:
						idToCheck = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						idToCheck = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem item = repeatSubmenu.findItem(idToCheck);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each permission case starts the ringtone service only when the first result is granted. An
	 * empty result, meaning a cancelled request, does nothing. The pending request is cleared in
	 * every case, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
			{
				// If the request was cancelled, the int[] will be empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case REQUEST_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case REQUEST_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Clear the pending request
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed here. EXPANDED rebuilds from resources, SAVED
		// reloads the file if it is older than a day, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Audio600070_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				// Restore the latest expanded version
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load the latest version of the playlist
				loadPlaylistIfStale(ONE_DAY_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag marks that the activity is being recreated for a configuration change, and
		// onPause clears it again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// A pending lookup is saved so that onCreate can lower the load age to 0.
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}

		savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadUrl);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// the saved bundle keeps no offset and onCreate restores 0.
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		savedInstanceState.putBoolean(PROGRESS_PENDING, progressPending);
		savedInstanceState.putBoolean(REFRESH_PENDING, refreshPending);

		savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		// Binds the player with a START intent, and starts the cache service before binding it.
		// Each receiver is created and registered only while its field is null, so another onStart
		// without an onStop never registers it twice. The UI is refreshed at the end.
		super.onStart();

		// Get the player type
		playerType = PodcastPreferences.getPlayerType(this);

		if ((serviceBound == false) && (serviceBinding == false))
		{
			serviceBinding = true;

			Intent intent = new Intent("com.evvotia.md.audio.action.START", null, Audio600070.this, AudioService.class);
			intent.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);

			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so downloads go on after onStop unbinds.
		if (cacheServiceBound == false)
		{
			Intent cacheIntent = new Intent("com.evvotia.md.AudioCache.action.START", null, Audio600070.this, AudioCacheService.class);
			startService(cacheIntent);
			cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evvotia.md.AudioCache.broadcast.LOADED");
			filter.addAction("com.evvotia.md.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.evvotia.md.AudioCache.broadcast.DELETED");
			filter.addAction("com.evvotia.md.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evvotia.md.broadcast.STATE_CHANGED");
			filter.addAction("com.evvotia.md.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evvotia.md.broadcast.POSITION_CHANGED");
			filter.addAction("com.evvotia.md.broadcast.TRACK_CHANGED");
			filter.addAction("com.evvotia.md.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evvotia.md.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evvotia.md.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evvotia.md.Audio600070.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evvotia.md.Audio600070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evvotia.md.Audio600070.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evvotia.md.Audio600070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evvotia.md.Audio600070.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlayerUi();
	}

	@Override
	protected void onStop()
	{
		// Saves an expandable playlist unless the manager is already saving or expanding it. The
		// sync task is cancelled, both services are unbound, and all four receivers are removed.
		super.onStop();

		// Save the playlist unless it's already being saved or expanded
		if (playlistExpandable)
		{
			boolean alreadyUpdating = Audio600070_PlaylistManager.isSavingOrExpanding(Audio600070.this);

			if (!alreadyUpdating)
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still waiting for its connection must be released as well, which is why
		// serviceBinding also leads to unbindService.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so that the next updatePlayerUi and setTrackTitle look them
		// up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
	{
		// A swatch of -1 leaves the controls' background unchanged. The parameter toolbarColor,
		// not the field, is what goes to applyToolbarTheme.
		if (swatchColor != -1)
		{
			this.toolbarColor = swatchColor;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);

			if (controlsView != null)
			{
				controlsView.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTheme(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Both ringtone outcomes are received but cause no change on this screen.
			if ("com.evvotia.md.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				//Nothing to do
			}
			else if ("com.evvotia.md.SetRingtoneService.ERROR".equals(action))
			{
				//Nothing to do
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// restart is decided before the field is replaced. It compares the service playlist
			// with the old playlist, and a service with none counts as a match. The stored modes
			// go onto the loaded playlist, which is then saved back, and a matching service is
			// handed it again with position 0.
			if ("com.evvotia.md.Audio600070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Clean up in case we're still playing this playlist
				boolean restart = false;

				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if ((servicePlaylist == null) || (servicePlaylist.isSamePlaylist(playlist)))
					{
						restart = true;
					}
				}

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio600070_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (restart)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlayerUi();

					if ((audioService != null) && isPlayingThisPlaylist())
					{
						AudioService.PlaybackState state = audioService.getPlaybackState();

						if (state == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.evvotia.md.Audio600070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist available, it is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.evvotia.md.Audio600070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Clean up in case we're still playing this playlist
				boolean restart = false;

				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if ((servicePlaylist == null) || (servicePlaylist.isSamePlaylist(playlist)))
					{
						restart = true;
					}
				}

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio600070_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (restart)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.evvotia.md.Audio600070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				//Nothing to do
			}
			else if ("com.evvotia.md.Audio600070.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorCode = intent.getStringExtra("com.evvotia.md.PlaylistManager.extra.STATUS");

				if (errorCode != null)
				{
					// The status string must name a PlaylistStatus constant, because valueOf
					// throws otherwise. Only ERROR_EXPANDING changes the screen, by stopping the
					// animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorCode);

					switch (playlistStatus)
					{
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A newly loaded cache file is synced again. Other changes only redraw the rows; they
			// never start the sync, whose own changes come back as STATUS_CHANGE.
			if ("com.evvotia.md.AudioCache.broadcast.LOADED".equals(intent.getAction()))
			{
				startCacheSync();
			}
			else if (recyclerView.getAdapter() != null)
			{
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this screen's playlist, so
			// another playlist's playback never changes these controls.
			if (isPlayingThisPlaylist() == false)
			{
				return;
			}

			if ("com.evvotia.md.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.evvotia.md.extra.STATE");
				intent.getIntExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);

				// valueOf requires the STATE extra to name a PlaybackState constant. Every handled
				// state ends by redrawing the rows so that row markers follow the player.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState)
				{
					case Preparing:
						if (audioService != null)
						{
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// A real title is cleared on stop, while the no_track text is left in
						// place.
						if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
						{
							setTrackTitle("");
						}

						break;

					case Playing:
						// A full refresh here also restarts the one-second position poller.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							blinker.start();
						}

						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.evvotia.md.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Progress and time come from the broadcast, and a missing position reads as
					// 0.
					int seekPosition = intent.getIntExtra("com.evvotia.md.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
				}
			}
			else if ("com.evvotia.md.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.evvotia.md.extra.NOW_PLAYING_TEXT");

				// An empty text shows "no track". While the service is stopped, a new non-empty
				// text is blanked instead, unless "no track" is what is shown now.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
				{
					if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.evvotia.md.broadcast.TRACK_CHANGED".equals(action))
			{
				//Nothing to do
			}
			else if ("com.evvotia.md.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.evvotia.md.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache state of each playlist item in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute. doInBackground runs on a worker thread and reads
		 * the playlist and both services through this field.
		 */
		Audio600070 activity;

		/**
		 * Walks every playlist item and repairs its cache entry. With a player bound it also
		 * matches PLAYING, STREAMING and PAUSED states to the player. The loop stops early once
		 * the task is cancelled, and the Boolean result reports whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if ((currentPlaylist != null) && (activity.audioCacheService != null))
			{
				boolean allowLocal = NetworkPolicy.isStorageAvailable();
				boolean allowDownloads = NetworkPolicy.canDownload();

				if (activity.audioService != null)
				{
					// Get the service playlist to see if it matches ours
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the player is on another playlist, an empty item stands in for the
					// current one, so isSameTrack() always gets a non-null argument.
					AudioItem currentServiceItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int playListSize = activity.playlist.size();

					for (int trackPosition = 0; (trackPosition < playListSize) && (isCancelled() == false); trackPosition++)
					{
						AudioItem item = activity.playlist.getItem(trackPosition);

						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentServiceItem);

							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// The downloaded flag is dropped when storage is unavailable or
								// the file is gone.
								if (cacheItem.downloaded)
								{
									if ((allowLocal && activity.isCachedFileAvailable(cacheItem.fileName)) == false)
									{
										activity.audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (allowLocal && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState oldState = cacheItem.state;

								// A queued entry is queued again only while downloads are allowed
								// and the item can still be cached.
								if ((allowDownloads) && (oldState == CacheItem.CacheState.QUEUED))
								{
									// Check it should still be queued
									if (item.isCacheable() && (item.trackType.isLiveStream() == false))
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if (((oldState == CacheItem.CacheState.PLAYING) || (oldState == CacheItem.CacheState.STREAMING)) && ((playingThisPlaylist == false) || (isCurrentItem == false)))
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Sync the cache status to the service
							if ((playingThisPlaylist) && (isCurrentItem))
							{
								CacheItem.CacheState newState;

								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused())
								{
									newState = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}

								activity.audioCacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the downloaded flags are repaired. The continue
					// statements skip entries that are already consistent, so changed is set only
					// for entries that were updated.
					int playListSize = activity.playlist.size();

					for (int trackPosition = 0; (trackPosition < playListSize) && (isCancelled() == false); trackPosition++)
					{
						AudioItem item = activity.playlist.getItem(trackPosition);

						if (item != null)
						{
							String uri = item.uri;

							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.downloaded)
								{
									if (allowLocal && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}

									activity.audioCacheService.setItemDownloaded(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (allowLocal && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// onPostExecute runs on the UI thread and redraws the rows only if the task was not
			// cancelled, something changed and the list still exists.
			boolean changed = ((Boolean) result).booleanValue();

			if ((isCancelled() == false) && (changed) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
