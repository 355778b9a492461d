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

/**
 * One instance serves the buttons, the adapter's row clicks and its row context menus; refreshList
 * passes this activity three times into the PlaylistAdapter so all of them route back here.
 */
public class Audio548435 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener {
    /**
     * Managed-dialog id of the result dialog; it is created once by onCreateDialog and filled on
     * every show by onPrepareDialog through bindTrackInfoViews.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog id of the indeterminate progress dialog; showing it is what starts a lookup,
     * because onPrepareDialog launches the task for pendingTrackInfoItem.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it is kept
     * apart from the codes 1 to 3 that requestPermissions uses for the storage permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day; it is the maximum age passed to loadPlaylist
     * in onCreate and onRestart, and onCreate replaces it with 0 while track info state is being
     * restored.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares it; here it only answers isParentReachable.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    /**
     * Each receiver field doubles as a registration flag: onStart creates and registers a receiver
     * only while its field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The one sync that may run; startCacheSync cancels it before starting another and onStop
     * cancels and drops it, so two syncs never write cache marks at the same time from this
     * screen.
     */
    private CacheSyncTask cacheTask;

    private boolean configChanging;
    private int displayRotation = -1;
    /**
     * Decides whether the refresh item survives onCreateOptionsMenu; it is true for manager-backed
     * playlists and is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set when an expand starts before the options menu exists; onCreateOptionsMenu replays
     * startRefreshAnimation once it has found the refresh item.
     */
    private boolean refreshPending;
    /**
     * When true, track 0 is played as soon as both the service connection and the playlist are
     * present; onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean playFirstPending;
    /**
     * Track index taken from the "AutoPlayTrack" launch extra, -1 for none; it is consumed once by
     * whichever of onServiceConnected or refreshList first runs with both a playlist and a
     * service, and it wins over playFirstPending.
     */
    private int autoPlayTrackIndex = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /**
     * Resolved once in onCreate; used to build the fallback share text when a track yields no
     * now-playing text.
     */
    int appNameResId = -1;

    /**
     * Pending ringtone request: the code (1 ringtone, 2 notification, 3 alarm, the same numbers as
     * the context menu groups and permission request codes) and the track index. Both are -1 when
     * nothing is pending, and every exit of the flow resets them together.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * True when the playlist comes from the manager service rather than being built locally; it
     * makes onRestart reload or re-expand and onStop save the playlist.
     */
    private boolean playlistExpandable;

    // Track info dialog state
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; captured in onSaveInstanceState while the dialog is
     * open, restored in onCreate, and reapplied after layout by bindTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * The info dialog's row texts; bindTrackInfoViews hides every row whose text is null or empty,
     * and all of them survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; when non-null it is saved as a parcel so the recreated
     * screen can show the progress dialog again, and onCreate then loads the playlist with a
     * maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, cancelled by the progress dialog's cancel listener and by onDestroy;
     * showTrackInfo and stopTrackInfoLookup drop it when a result arrives.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared against a live stream's uri in isNewUrl. While the two are equal, the metadata
     * lookup is skipped. The value is saved and restored across recreation.
     */
    volatile String lastBadUrl;
    /**
     * True while the result dialog should be shown; onPrepareDialog binds views only when it is
     * set, and the dialog's OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;

    /**
     * Turns the audio service's local broadcasts into updates of the control bar and the list
     * rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Broadcasts about another screen's playlist are ignored, so a track playing elsewhere
            // never changes this bar.
            if (!isPlayingCurrent())
                return;

            if ("com.evvotia.md.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.evvotia.md.extra.STATE");
                intent.getIntExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a name that is not a PlaybackState constant and on a null
                // extra, so the service must always send a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateName);

                switch (state) {
                    // Stopped resets progress and time and shows the play button; the title is
                    // blanked only when it is not already the "no track" text, so that placeholder
                    // stays visible.
                    case Stopped:
                        // seekBar is nulled in onStop, so it may need to be looked up again here
                        // before it can be reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // updatePlayerUi refreshes the seek range, the position and the times and
                    // restarts progressUpdater, which reschedules itself only while the service is
                    // playing.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position but blinks the current time text until a later
                    // state change calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    // Preparing shows the service's now-playing text at once and a zero position,
                    // before the track's duration is known.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so they reflect the new playback state;
                // recyclerView is set in onCreate, before any receiver is registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            // Positions share units with the seek bar maximum, which updatePlayerUi sets from
            // getDuration, and TimeFormat renders them as the current time text.
            if ("com.evvotia.md.broadcast.POSITION_CHANGED"
                    .equals(intentAction)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.evvotia.md.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                return;
            }

            String trackText;
            if ("com.evvotia.md.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(intentAction)) {
                // Empty text becomes the "no track" string. When the service is stopped, non-empty
                // text is blanked unless the title shows that placeholder: stopped with the title
                // "Song A" gives "", and the title is cleared.
                trackText = intent
                        .getStringExtra("com.evvotia.md.extra.NOW_PLAYING_TEXT");
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText
                            .equals(getString(R.string.no_track)))
                        trackText = "";
                }

                setTrackTitle(trackText);
                return;
            }

            // Track changes need no work here; the STATE_CHANGED broadcast that follows updates
            // the bar.
            if ("com.evvotia.md.broadcast.TRACK_CHANGED"
                    .equals(intentAction)) {
                return;
            }

            // An error message replaces the title; a null message leaves the current title in
            // place.
            if ("com.evvotia.md.broadcast.ERROR".equals(intentAction)) {
                trackText = intent
                        .getStringExtra("com.evvotia.md.extra.ERROR_MESSAGE");
                if (trackText != null)
                    setTrackTitle(trackText);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!"com.evvotia.md.SetRingtoneService.RINGTONE_SET"
                    .equals(intentAction)) {
                "com.evvotia.md.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Reacts to the manager service's results: a loaded or expanded playlist replaces this
     * screen's, a missing one starts an expand, and an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            if ("com.evvotia.md.Audio548435.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                Playlist newPlaylist;
                // Decided before the playlist is replaced: it is false with no service or when the
                // service holds a playlist with other tracks, and true when the service holds none
                // or the same tracks. For example, a service with a null playlist gives true, and
                // it then receives the new playlist below.
                boolean isPlaying = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService
                        .getPlaylist().isSamePlaylist(playlist)))
                    isPlaying = false;
                // The user's stored modes are read first and then stamped onto the new playlist,
                // so modes saved inside the playlist file never override the current preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The playlist itself is handed over through a static holder on the manager class,
                // not through the broadcast intent.
                newPlaylist = Audio548435_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current index and playback state are carried into the new
                    // playlist before refreshList shows it, so the highlighted row matches what is
                    // playing.
                    syncServicePlaylist(playlist);

                    refreshList();
                    startCacheSync();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the freshly loaded playlist back through the manager, which stores it
                    // again under the same file name.
                    savePlaylist();

                    // Only a service that was idle or on the same tracks receives the new
                    // playlist, with resumePosition cleared so it does not resume an old offset.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Refreshes the bar for the new playlist; the paused check that follows
                    // restarts blinking, because updatePlayerUi can stop it.
                    updatePlayerUi();

                    // Start the blinking screen for the current time counter
                    if (audioService != null && isPlayingCurrent()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
                return;
            }

            // No usable saved playlist, so it is rebuilt from the resource arrays; expandPlaylist
            // also starts the refresh animation.
            if ("com.evvotia.md.Audio548435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                expandPlaylist();
                return;
            }

            // Same handover as a load but without savePlaylist, since the expand request already
            // asks the manager to save afterwards; the animation stops even when no playlist
            // arrived.
            if ("com.evvotia.md.Audio548435.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                Playlist newPlaylist;
                boolean isPlaying = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService
                        .getPlaylist().isSamePlaylist(playlist)))
                    isPlaying = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio548435_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    startCacheSync();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Stops the animation started by expandPlaylist or replayed from refreshPending.
                stopRefreshAnimation();
                return;
            }

            if ("com.evvotia.md.Audio548435.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)) {
                return;
            }

            // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING changes the
            // screen here, and an unknown name makes valueOf throw.
            if ("com.evvotia.md.Audio548435.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                String playlistStatusString = intent
                        .getStringExtra("com.evvotia.md.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        case ERROR_SAVING:
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Redraws the rows when the cache service reports downloads, deletions or status changes, and
     * runs a full sync once the cache has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sync's own changes come back as STATUS_CHANGE, so only LOADED starts it.
            if ("com.evvotia.md.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
                return;
            }
            // DOWNLOADED, DELETED and STATUS_CHANGE only need the rows redrawn so their download
            // marks are current.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    // Also run when the playlist arrives, which is usually after the cache has connected.
    private void startCacheSync() {
        // cancel(true) can interrupt the old sync; a cancelled task gets onCancelled instead of
        // onPostExecute, so its result is never applied.
        if (cacheTask != null)
            cacheTask.cancel(true);
        // The task reads playlist, audioService and audioCacheService through activity, so that
        // field must be set before execute.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = Audio548435.this;
        cacheTask.execute();
    }

    /**
     * Taken from the binder in onServiceConnected; null until then and again after onDestroy,
     * which is why nearly every use checks it.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; it is not cleared on disconnect, so code that needs a live
     * connection also checks cacheBound or falls back to startService intents.
     */
    private AudioCacheService audioCacheService;

    // Play control widgets
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * serviceBound is set on connection; serviceStarting marks a bindService call still in flight,
     * so onStart and playTrackAt do not bind twice and onStop still unbinds a pending bind.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * Set by onStart and playTrackAt just before they call bindService.
     */
    private boolean serviceStarting;
    /**
     * These flags gate the context-menu entries and the options-menu share action;
     * onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    private AudioCacheApi cacheApi;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode changes replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    private int activeColor = ThemeUtils.DEFAULT_COLOR;
    private int inactiveColor = ThemeUtils.DEFAULT_COLOR;
    /**
     * Last text given to setTrackTitle; several checks compare it with the "no track" string, and
     * it is saved so the title survives recreation.
     */
    private String statusText;

    private boolean blinkVisible = false;

    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity; the track info code uses it to move dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * This screen's playlist; after onServiceConnected adopts the service's copy both may be the
     * same object, so index and order changes are then shared.
     */
    private Playlist playlist;

    /**
     * Connection to the playback service; on connect it reconciles the two playlists and then runs
     * any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands out a reference that get() may return as null, which is why the
            // later steps test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The bar is refreshed first from the service alone, before the playlists are
            // reconciled below.
            updatePlayerUi();
            if (audioService != null && isPlayingCurrent()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            // Reconciliation: a non-empty service playlist with the same tracks replaces this
            // screen's, so both share one object; a missing or empty one is replaced by this
            // screen's; a service playlist with other tracks is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's playlist when it holds the same tracks
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setStopAfterCurrent(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service was idle, so it takes this playlist with no resume offset and
                    // with stop-after-current turned off.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setStopAfterCurrent(false);
                }
                // A launch-time track index wins over playFirstPending; both are cleared once a
                // track has been started.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // One name is set as the shared cache file, and this screen's own older cache file is
            // merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Audio548435_cache.dat");

            // The cache marks of the list are brought up to date once the cache is reachable.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheApi is dropped on disconnect.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Polls the service once a second for the position while playing; it stops by itself once
     * isPlaying is false and is started again by updatePlayerUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            // A position of -1 means the service has none, and the time text then shows 0:00.
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            // postDelayed on the seek bar runs on its thread; the loop continues only while the
            // service reports playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * Builds share text: with a title it gives title plus artist, album and year in parentheses,
     * skipping empty parts; without a title it gives the uri; with a null item it gives "". The
     * result is always formatted through listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title "Song", artist "Ann", no album, year "1999" gives "Song (Ann,
                // 1999)"; with only an album "Live" it gives "Song (Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = itemTitle + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum)
                            nowPlaying += ", " + album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying += itemTitle;
                }

                // Shareable items get their uri appended after one space, so "Song (Ann, 1999)"
                // becomes that text, a space and the uri.
                if (item.isShareable()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Fills the info dialog fields from the item and an optional stream lookup; artist, album and
     * year are always cleared here, so those rows are hidden for every lookup shown through this
     * method.
     */
    private void setTrackInfo(AudioItem item, LookupResult result) {
        String shoutcastText;
        // The result is compared by reference with LookupResult.empty(), so only that value and
        // null count as no lookup data.
        if (result != null && result != LookupResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream title appears below the item title after two line separators;
            // otherwise the item title stands alone.
            trackInfoTitle = result.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getStreamTitle()
                    : item.title;
            // Five status lines: online or offline by serverStatus (non-zero means online),
            // current and unique listeners, peak, maximum and bitrate, each followed by a line
            // separator except the last.
            shoutcastText = new StringBuilder()
                    .append(getString(result.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // Without lookup data this text is "", which hides the status row in bindTrackInfoViews.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup finishes; the task and pending item are dropped first so
     * onSaveInstanceState will not save a finished lookup.
     */
    void showTrackInfo(final AudioItem item, final LookupResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to handler so it runs on that looper however the callback
            // arrived.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // binds the views only when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * A null url is never new; a url equal to lastBadUrl is not new; with lastBadUrl null every
     * non-null url is new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Forgets the running lookup and its item, so onSaveInstanceState does not save a finished one.
     */
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * A new result opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The pause button shows only when playing is asked for and the service is on this playlist;
     * otherwise the play button shows. Exactly one of the two is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Another screen's playback therefore still shows the play button here.
        boolean show = playing;
        if (playing)
            show = isPlayingCurrent();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF and any unmatched mode use the plain icon in the inactive color, ONE_TRACK the
     * repeat-one icon in the active color, and ALL_TRACKS the plain icon in the active color, so
     * color separates OFF from ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The repeat-one icon is the only visual mark that tells ONE_TRACK apart from
                // ALL_TRACKS.
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL sets the icon and the inactive color; SHUFFLE only changes the color of whatever
     * icon is already there.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // No icon is set here, so this relies on the SEQUENTIAL case or the layout having
                // set the shuffle icon.
                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A swatchColor of -1 means there is no toolbar swatch. The active color then comes from the
     * toolbar theme's text color, or keeps its default 0xdfffffff when there is no toolbar theme.
     * That default is white at alpha 0xdf, which is 223/255, about 87% opaque. inactiveColor is
     * derived from activeColor, so it must be set after it.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                swatchColor = ThemeUtils.resolvePrimaryColor(ThemeUtils.resolveThemeContext(this, toolbarThemeId));
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }

        // The inactive color starts equal to the active one and is replaced by a contrast color
        // only when a toolbar theme exists, so without one both indicators look alike in either
        // mode.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.resolveContrastColor(ThemeUtils.resolveThemeContext(this, toolbarTheme),
                    activeColor);
        }

        // Play, pause, prev, next, the times and the title take the active color; shuffle and
        // repeat start inactive until updateShuffleIndicator or updateRepeatIndicator recolors
        // them.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(activeColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    /**
     * statusText is updated even when the view is not found, so later placeholder checks and the
     * saved state still see the text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(trackTitle);
    }

    /**
     * The view is cached after the first lookup; onStop does not clear this one.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Maps the three RingtoneManager types to labels for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * phone support for ringtones; each failure shows a long toast and returns. On success
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Storage is checked before the playlist, so without mounted storage no other error is
        // reported.
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index leaves item null and ends in the "could not get selected item"
        // toast.
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                // Live streams cannot become sounds, for any of the three types.
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs a phone; notification and alarm sounds are allowed
                // on devices without telephony.
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The service does the actual work; its RINGTONE_SET and ERROR broadcasts come
                // back to SetRingtoneReceiver.
                Intent setRingtoneIntent = new Intent(
                        this,
                        SetRingtoneService.class);
                setRingtoneIntent.putExtra(
                        "com.evvotia.md.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra(
                        "com.evvotia.md.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                setRingtoneIntent.putExtra(
                        "com.evvotia.md.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast is updated and shown again.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0)
            return;
        // Created lazily with empty text, then reused for every later message.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Rebuilds the whole bar from the service: when the service is missing or on another playlist
     * the bar is disabled and reset to "no track"; otherwise range, title, position and times come
     * from the service.
     */
    private void updatePlayerUi() {
        // Always looked up again, since onStop nulls seekBar and the layout may have been
        // replaced.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The idle state also stops blinking and redraws the rows, then returns before any
            // listener is attached.
            if (audioService == null || !isPlayingCurrent()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            seekBar.setEnabled(true);
            // Without a current track only the progress is zeroed; the seek listener is still
            // installed below.
            if (audioService.hasCurrentTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The title is taken from the service only when none is known or it is the
                // placeholder, so an error or other text already shown is kept.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    String trackText = audioService.getNowPlayingText();
                    setTrackTitle(trackText);
                }
                // -1 means the service has no position, shown as 0:00 with the bar at 0.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // The duration is read again for the total time; -1 is shown as 0:00.
                duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the once-a-second progress loop only while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                seekBar.setProgress(0);
            }

            // Replaced on every call; SeekBar keeps a single change listener.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    // Programmatic setProgress calls also fire this, so only user drags are acted
                    // on.
                    if (!fromUser)
                        return;
                    if (audioService == null)
                        return;

                    // A seek is sent only when the service is on this playlist; otherwise just the
                    // time text follows the drag.
                    if (isPlayingCurrent())
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The buttons are set last, from the service's own playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Each time the controller runs this, the current time text flips between visible and
     * invisible; blinkVisible holds the state for the next flip.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Nothing happens before the time view has been looked up.
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blinking and leaves the time visible; if the view was never looked up, the
     * controller is not stopped here.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A fixed file name not tied to this class, unlike getPreferences, which onPause and
     * refreshList use for list position and playback state.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences preferences = getSharedPreferences(
                "com.evvotia.md.AudioActivity",
                Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * The central gate: true only with a service and a playlist whose tracks match the service's
     * playlist.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 writing system settings needs the user's grant; earlier versions grant it at
     * install, so they return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * No TelephonyManager counts as having phone service; otherwise PHONE_TYPE_NONE means none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // On a tablet without telephony this returns false, which hides the ringtone menu entry
        // and blocks the ringtone type in setAsSound.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the manager to read the saved JSON playlist; the answer comes back as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeAllowed) {
        Intent playlistIntent = new Intent(
                "com.evvotia.md.Audio548435.PlaylistManager.action.LOAD",
                null, this, Audio548435_PlaylistManager.class);
        playlistIntent.putExtra(
                "com.evvotia.md.PlaylistManager.extra.FILENAME",
                "Audio548435_playlist.json");
        // The maximum age in milliseconds; onCreate passes 0 while restoring track info and
        // otherwise one day.
        playlistIntent.putExtra(
                "com.evvotia.md.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeAllowed);
        startService(playlistIntent);
    }

    /**
     * Builds an empty expander playlist, places it in the manager's static holder, then asks the
     * manager to fill it from the four resource arrays and save the result.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.evvotia.md.Audio548435.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio548435_PlaylistManager.class);

        // The key, modes and class-name id are set here; the tracks come from the resource ids in
        // the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);
        expander.key = "Audio548435/playlist_990885_869516_548435";
        expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The holder must be set before startService, because the manager works on the playlist
        // found there.
        Audio548435_PlaylistManager.setCurrentPlaylist(expander.build());

        // Files, titles, descriptions and track types are parallel arrays, one entry per track.
        playlistIntent.putExtra(
                "com.evvotia.md.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio548435_track_files);
        playlistIntent
                .putExtra(
                        "com.evvotia.md.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio548435_track_titles);
        playlistIntent
                .putExtra(
                        "com.evvotia.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio548435_track_descriptions);
        playlistIntent
                .putExtra(
                        "com.evvotia.md.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio548435_track_types);
        playlistIntent
                .putExtra(
                        "com.evvotia.md.PlaylistManager.extra.FILENAME",
                        "Audio548435_playlist.json");
        // With this flag the manager saves after expanding, which is why the EXPANDED handler
        // skips savePlaylist.
        playlistIntent
                .putExtra(
                        "com.evvotia.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(playlistIntent);

        // Stopped by the EXPANDED broadcast or by an ERROR with ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Saves this screen's playlist as the JSON file through the manager.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
                "com.evvotia.md.Audio548435.PlaylistManager.action.SAVE",
                null, this, Audio548435_PlaylistManager.class);
        playlistIntent
                .putExtra(
                        "com.evvotia.md.PlaylistManager.extra.FILENAME",
                        "Audio548435_playlist.json");
        // The playlist goes through the static holder, so it must be set before the SAVE intent is
        // started.
        Audio548435_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Stores the first fully visible row and, with a playlist, its playback state and current
     * index in this activity's preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", pos);
                    if (playlist != null) {
                        prefsEditor.putString("playerState",
                                playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values exist before refreshList reads
                    // listIndex.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Shows the playlist, scrolls back to the saved row, then plays any pending autoplay track.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls only swap its playlist, so row views are
        // reused.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio548435));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex is written by savePlaybackState in onPause and before a refresh; 0 when never
        // saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int pos = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }

        // Restore the player state
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on other tracks, so a
            // track already playing is not interrupted. For example, a service paused on this
            // playlist with autoPlayTrackIndex 2 plays nothing and the index is still cleared.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                // A service playing anything, or paused on this playlist, keeps its track.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending request there is nothing to start.
                if (!playFirstPending)
                    return;
                boolean isSamePlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            playFirstPending = false;
        }
    }

    // Hands the playlist to the service, carrying over the current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the service while keeping its current track and playback state;
        // with no service or no playlist nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service already holds this screen's playlist object, only the playback
                // state is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service on other tracks is left untouched and does not receive this
                    // playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service playlist's index is trusted only while its item there is still
                    // the service's current item; otherwise the current item is searched in the
                    // new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the index is -1 or points to another track, so the current item is
                    // found by indexOf, and failing that by its uri.
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index not found leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // Carry over state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Pass playlist back to service
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; a back-press
     * cancel goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of the sound flow, after write-settings: without the storage permission it shows
     * a rationale or requests it with the sound code as request code, and
     * onRequestPermissionsResult finishes; with it the sound is set at once.
     */
    private void applyRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // Stored first so the asynchronous permission answer knows which track and type to apply.
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;

        // ContextCompat and ActivityCompat keep this working on versions that grant permissions at
        // install.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog is shown when the user has denied before; OK then requests, and
            // Cancel or back clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio548435.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            } else {
                // The request code is the sound code 1, 2 or 3, matched by
                // onRequestPermissionsResult.
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                ringtoneType);
                return;
            }
        }

        // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does nothing
        // but still clears the pending pair.
        switch (ringtoneType) {
            case 1:
                setAsSound(trackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * First step when settings are not writable: OK opens the system write-settings screen for
     * this package, and onActivityResult continues the flow; Cancel or back clears the pending
     * pair.
     */
    private void showWriteSettingsDialog(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the settings page for this app rather than the generic
                                // list.
                                settingsIntent.setData(Uri.parse("package:com.evvotia.md"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Row taps play the tapped track; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0)
            return;

        playTrackAt(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group id encodes the action and item id the track index: 1 to 3 sounds, 4 share, 6 track
     * info, 11 to 19 download and playback actions, all decoded in onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    // Rows whose item is null get a generic title and no track info entry.
                    menu.setHeaderTitle(item.title);
                    menu.add(6, itemIndex, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneMenu) {
                    // Ringtone is offered only on devices with phone service, matching the check
                    // in setAsSound.
                    if (hasPhoneService()) {
                        menu.add(1, itemIndex, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (showNotificationMenu) {
                    menu.add(2, itemIndex, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    menu.add(3, itemIndex, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    menu.add(4, itemIndex, 0,
                            R.string.audio_context_menu_share);
                }
                // The download entries apply to cacheable tracks that are not live, by their cache
                // state; pause and stop only to the track the service holds from this list.
                if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                    // Without a connected cache service, CacheItem.empty() is used for the
                    // download state.
                    CacheItem cacheItem = audioCacheService != null
                            ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                    // isCurrent needs the service on this playlist, this row current and the
                    // service not stopped; isPlaying needs it playing too. For example, a paused
                    // current row offers Play or Stream and Stop, but not Pause.
                    boolean isCurrent = isPlayingCurrent() && playlist.isCurrentIndex(itemIndex)
                            && !audioService.isStopped();
                    boolean isPlaying = isCurrent && audioService.isPlaying();
                    // Downloaded rows offer Play and Delete; the others offer Cancel while queued
                    // or downloading, or Download and play plus Download, and Stream.
                    if (cacheItem.downloaded) {
                        if (!isPlaying)
                            menu.add(14, itemIndex, 0, "Play");
                        menu.add(19, itemIndex, 0, "Delete download");
                    } else {
                        // A queued or downloading track cannot be requested again, only cancelled.
                        if (cacheItem.state == CacheItem.CacheState.QUEUED
                                || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                            menu.add(13, itemIndex, 0, "Cancel download");
                        } else {
                            menu.add(11, itemIndex, 0, "Download and play");
                            menu.add(12, itemIndex, 0, "Download");
                        }
                        if (!isPlaying)
                            menu.add(15, itemIndex, 0, "Stream");
                    }
                    if (isPlaying)
                        menu.add(16, itemIndex, 0, "Pause");
                    if (isCurrent)
                        menu.add(17, itemIndex, 0, "Stop");
                    // Offered for every cacheable, non-live track; it resets the stored progress,
                    // and seeks too when the row is current.
                    menu.add(18, itemIndex, 0, "Play from the start");
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view; if the menu does not exist yet, the request is kept
     * in refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending as well, so a collapse also cancels a start still waiting for the
     * menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshPending = false;
    }

    /**
     * Only the write-settings screen is handled here; other codes go straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Once settings are writable, a pending sound request moves on to the storage
                // permission step with the same code and track.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    applyRingtoneWithPermission(permissionRequestCode,
                            permissionTrackIndex);
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the bar buttons; prev and next either command the service or, when it is not on this
     * playlist, only move the local cursor without playing.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        // With the service on this playlist, prev is sent as the service's own action intent.
        if (id == R.id.prev) {
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, Audio548435.this, audioService.getClass()));
                return;
            }
            // Otherwise the local cursor moves and the rows are redrawn to show it; nothing starts
            // playing.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getNextAction(),
                        null, Audio548435.this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, toasting each new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
            return;
        }

        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService == null)
                return;

            // The service always receives this playlist, even if another screen's was playing,
            // with no resume offset.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            Intent proxyIntent = new Intent(audioService.getPlayAction(),
                    null, Audio548435.this, audioService.getClass());
            // With a playlist, its current index is sent as it stands.
            int trackIndex = 0;
            if (playlist != null)
                trackIndex = playlist.getCurrentIndex();
            proxyIntent.putExtra("com.evvotia.md.extra.TRACK_INDEX", trackIndex);
            proxyIntent.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);
            startService(proxyIntent);

            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null)
                return;

            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, Audio548435.this, audioService.getClass());
            startService(pauseIntent);
        } else if (id == R.id.stop) {
            if (audioService == null)
                return;

            Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, Audio548435.this, audioService.getClass());
            startService(stopIntent);
        }

    }

    /**
     * Reconciles the cache record of each playlist track with files on storage and with what the
     * service is playing, off the main thread, and reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio548435 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Reads activity fields from the background thread; there is no other synchronization
         * here.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without both a playlist and a cache service the task returns false and nothing is
            // redrawn.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            } else {
                // With storage unavailable, no file can be found, so downloaded marks are cleared
                // and DOWNLOADED states reset to NONE.
                boolean reachable = NetworkPolicy.isStorageAvailable();
                boolean canDownload = NetworkPolicy.canDownload();

                int count = activity.playlist.size();
                // With a service, playback marks are reconciled too; without one only the file
                // checks run.
                if (activity.audioService != null) {
                    boolean currentIsPlaying = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, every track is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = currentIsPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // The loop stops as soon as the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A downloaded flag whose file name is empty or whose file does not
                            // exist is cleared.
                            if (cacheItem.downloaded) {
                                boolean available = false;
                                if (reachable && activity.audioCacheService != null) {
                                    if (cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(
                                                activity.audioCacheService
                                                        .getItemPath(cacheItem.fileName));
                                        if (cacheFile.exists())
                                            available = true;
                                    }
                                }
                                if (!available) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean available = false;
                                if (reachable && activity.audioCacheService != null) {
                                    if (cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(
                                                activity.audioCacheService
                                                        .getItemPath(cacheItem.fileName));
                                        if (cacheFile.exists())
                                            available = true;
                                    }
                                }
                                if (!available) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;

                            // Queued tracks are queued again when downloading is allowed, but only
                            // cacheable, non-live ones.
                            if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable()
                                        && !item.trackType.isLiveStream())
                                    activity.audioCacheService
                                            .queueDownload(item.uri);
                            } else if (status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on any track that is not the
                                // service's current track on this playlist becomes STOPPED.
                                boolean stopped = false;
                                if (!currentIsPlaying || !isCurrent)
                                    stopped = true;
                                if (stopped) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING, PLAYING or PAUSED even
                        // without a cache record, and changed is set, so every sync during
                        // playback or pause redraws the list.
                        if (currentIsPlaying && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean available = false;
                                if (reachable && activity.audioCacheService != null) {
                                    if (cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(
                                                activity.audioCacheService
                                                        .getItemPath(cacheItem.fileName));
                                        if (cacheFile.exists())
                                            available = true;
                                    }
                                }
                                if (!available) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean available = false;
                                if (reachable && activity.audioCacheService != null) {
                                    if (cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(
                                                activity.audioCacheService
                                                        .getItemPath(cacheItem.fileName));
                                        if (cacheFile.exists())
                                            available = true;
                                    }
                                }
                                if (!available) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // AsyncTask is used untyped here, so the result is boxed as an Object.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        @Override
        protected final void onPostExecute(Object changed) {
            Boolean modified = (Boolean) changed;
            // A cancelled task gets onCancelled rather than this; the check guards the redraw
            // anyway.
            if (!isCancelled()) {
                if (modified.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView
                                .getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Starts the given track on the service and refreshes the bar, or binds first when the service
     * is not yet bound.
     */
    private void playTrackAt(int trackIndex) {
        // The index is set before the adapter lookup, so the highlighted row follows at once.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // The item comes from the adapter, so with no adapter or an invalid index nothing is
        // played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);
        // The service gets this playlist with no resume offset and stop-after-current off, then
        // the index travels in the play intent.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setStopAfterCurrent(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, Audio548435.this, audioService.getClass());
            playIntent
                    .putExtra("com.evvotia.md.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Forces updatePlayerUi to look the title view up again.
            titleView = null;

            // Without a binding the play intent also serves as the bind intent, and
            // onServiceConnected refreshes the bar later.
            if (serviceBound)
                updatePlayerUi();
            else {
                serviceStarting = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548435_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Decodes the group id set in onCreateItemContextMenu as the action and the item id as the
     * track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 means the item was not created by this screen's context menu.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        // Group 5 and groups 7 to 10 are never created here and would fall to default.
        switch (item.getGroupId()) {
            case 1:
                if (showRingtoneMenu) {
                    // Sound groups take the write-settings step first when settings are not
                    // writable; otherwise they go straight to the storage permission step.
                    if (canWriteSettings())
                        applyRingtoneWithPermission(1, itemId);
                    else
                        showWriteSettingsDialog(1, itemId);
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings())
                        applyRingtoneWithPermission(2, itemId);
                    else
                        showWriteSettingsDialog(2, itemId);
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings())
                        applyRingtoneWithPermission(3, itemId);
                    else
                        showWriteSettingsDialog(3, itemId);
                }
                break;
            case 4:
                if (showShareMenu) {
                    // The share text comes from buildNowPlayingText; an empty text is replaced by
                    // the app name in the listening_to format.
                    Intent shareIntent = null;
                    int toastId = 0;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            String nowPlayingText = buildNowPlayingText(shareItem);
                            // An empty result falls back to the app's name.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }

                            String text = nowPlayingText;

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            toastId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        toastId = R.string.error_no_playlist;
                    }
                    if (shareIntent == null) {
                        Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                    } else {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Track info only records the item and shows the progress dialog; onPrepareDialog then
            // starts the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(itemId);
                    if (trackInfoItem != null) {
                        trackInfoItem.trackType.isLiveStream();
                        // Must be set before showDialog, because onPrepareDialog reads it while
                        // preparing the dialog.
                        pendingTrackInfoItem = trackInfoItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Download and play builds a play intent for the service with the index, playlist id,
            // manager prefix, title and a pending load of the saved playlist, wraps it in a
            // PendingIntent, and passes it with the download.
            case 11:
                if (playlist != null) {
                    AudioItem forwardItem = playlist.getItem(itemId);
                    if (forwardItem != null
                            && forwardItem.isCacheable()
                            && !forwardItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, so different downloads do
                        // not collapse into one pending intent.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist identifyList = playlist;
                        String identifyTitle = forwardItem.title;
                        Intent forwardIntent = new Intent("com.evvotia.md.audio.action.PLAY",
                                null, this, AudioService.class);
                        forwardIntent.putExtra("com.evvotia.md.extra.TRACK_INDEX", itemId);
                        forwardIntent.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);
                        if (identifyList != null)
                            forwardIntent.putExtra("com.evvotia.md.extra.PLAYLIST_ID", identifyList.id);
                        forwardIntent.putExtra("com.evvotia.md.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio548435_PlaylistManager.getPrefix());
                        if (identifyTitle != null && !identifyTitle.isEmpty())
                            forwardIntent.putExtra("com.evvotia.md.extra.TITLE", identifyTitle);

                        // The nested pending intent loads the saved playlist file from the manager
                        // service.
                        Intent playlistFinder = Audio548435_PlaylistManager.createLoadIntent(this,
                                "Audio548435_playlist.json");
                        forwardIntent.putExtra("com.evvotia.md.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), playlistFinder, 0));

                        // Flags 0 create the PendingIntent or reuse a matching one.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, forwardIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // The bound cache service is called directly; otherwise the same request
                        // is sent as a DOWNLOAD intent with AUTOPLAY set.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(forwardItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.evvotia.md.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evvotia.md.extra.FROM_URI", forwardItem.uri);
                            cacheIntent.putExtra("com.evvotia.md.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.evvotia.md.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Download only queues the file, without playing it afterwards.
            case 12:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null
                            && cacheItem.isCacheable()
                            && !cacheItem.trackType.isLiveStream()) {
                        // Falls back to a DOWNLOAD intent with AUTOPLAY false when the cache
                        // service is not connected.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(cacheItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.evvotia.md.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evvotia.md.extra.FROM_URI", cacheItem.uri);
                            cacheIntent.putExtra("com.evvotia.md.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancel needs a connected cache service; without one the menu item does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                        return true;
                    }
                }
                break;
            // Play and Stream take the same path; whether the cached file or the stream is used is
            // decided outside this screen.
            case 14:
            case 15: {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // The menu can be stale, so Pause and Stop check again that the row is still current
            // on the service's playlist.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setStopAfterCurrent(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Audio548435.this,
                            audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setStopAfterCurrent(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audio548435.this,
                            audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Play from the start seeks the current track to 0 and resets its stored progress; for
            // other tracks only the stored progress is reset, and that needs a cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;

                    // The seek is used only on the current track of this playlist.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setStopAfterCurrent(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Delete goes to the connected cache service or is sent as a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.evvotia.md.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evvotia.md.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            // Groups not handled here go to super.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Managed dialogs are created once per id until removeDialog, while onPrepareDialog runs on
     * every show; the progress dialog is removed after each lookup so the next one starts fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back on the progress dialog cancels a running lookup and drops its item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
            case DIALOG_TRACK_INFO:
                // Kept in a field so bindTrackInfoViews can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The stored preference wins; the chain below applies only when preferences or the parsed
     * value are null. A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // When no value is stored the default name is OFF.
            repeatMode = Playlist.RepeatMode
                    .valueOf(prefs
                            .getString(
                                    "REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()));
        }
        // Falls back to the playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, stored under the key PLAYLIST_MODE with default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode
                    .valueOf(prefs
                            .getString(
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and playlist, redraws the indicator, persists it and toasts;
     * getRepeatMode then returns it on later reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The preference is written last but before the toast; commit writes it
                // synchronously.
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * SHUFFLE reshuffles the local playlist; SEQUENTIAL only records the mode, with no reordering
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        // The service's playlist also takes the mode, even when it holds another screen's tracks.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when there is no local playlist or
                // hasSameOrder is false, so a copy already matching the freshly shuffled local
                // playlist is not shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE, the key getShuffleMode reads.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Copies the track info fields into the dialog's rows; a row with no text is hidden.
     */
    void bindTrackInfoViews() {
        if (trackInfoView != null) {
            TextView text;
            View summaryLine;

            // An empty or null title shows the "no title" text instead of an empty row.
            text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                String title;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    title = trackInfoTitle;
                else
                    title = getString(R.string.track_has_no_title);
                text.setText(title);
            }

            {
                // Each row hides or shows its heading, its divider line and its text together.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                summaryLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (summaryLine != null)
                        summaryLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (summaryLine != null)
                        summaryLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
            }

            {
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                summaryLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (summaryLine != null)
                        summaryLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (summaryLine != null)
                        summaryLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
            }

            {
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                summaryLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (summaryLine != null)
                        summaryLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (summaryLine != null)
                        summaryLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
            }

            {
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                summaryLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (summaryLine != null)
                        summaryLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (summaryLine != null)
                        summaryLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            summaryLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (summaryLine != null)
                    summaryLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The saved scroll offset is reapplied only when a description is shown, and
                    // posted so it runs after layout.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (summaryLine != null)
                    summaryLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on every show: the result dialog binds its views, and the progress dialog starts a
     * lookup chosen by the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Without the flag or the view the dialog is shown without new data.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            bindTrackInfoViews();
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // A live stream is queried by its uri, a local asset through an asset file descriptor,
            // and any other track by its uri.
            final AudioItem trackInfoItem = pendingTrackInfoItem;
            if (trackInfoItem != null) {
                // Live streams skip the lookup when isNewUrl is false and show the dialog with an
                // empty result.
                if (trackInfoItem.trackType.isLiveStream()) {
                    // The stream is queried only when its uri differs from lastBadUrl. Otherwise the
                    // dialog opens at once with an empty result.
                    if (isNewUrl(trackInfoItem.uri)) {
                        pendingTrackInfoItem = trackInfoItem;
                        MetadataTask.Callback listener = new Audio548435_TrackLookupCallback(this, trackInfoItem);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(trackInfoItem.uri);
                    } else {
                        showTrackInfo(trackInfoItem, LookupResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = trackInfoItem;
                    MetadataListener listener = new Audio548435_TrackInfoListener(this, trackInfoItem);

                    // Local assets are opened through the AssetManager with the playlist folder
                    // prefixed to the file name.
                    if (trackInfoItem.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filePath = trackInfoItem.uri;
                            // For folder "music" and uri "a.mp3" the asset path is "music/a.mp3";
                            // a null or empty folder leaves the uri unchanged.
                            String parentPath = playlist != null ? playlist.folder : null;
                            if (parentPath != null && !"".equals(parentPath))
                                filePath = parentPath + "/" + filePath;
                            // AssetManager.openFd throws for compressed assets. The catch closes
                            // the progress dialog and shows the title and description instead.
                            assetTask.execute(getAssets().openFd(
                                    filePath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        new AlertDialog.Builder(Audio548435.this)
                                                .setTitle(R.string.track_info_dialog_title)
                                                .setMessage(R.string.unable_to_access_item)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .create().show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are neither live nor local assets are read by uri.
                        LocalInfoTask localTask = new LocalInfoTask(listener);
                        trackInfoTask = localTask;
                        localTask.execute(trackInfoItem.uri);
                    }
                }
            } else {
                // With no pending item the progress dialog is removed and an error dialog shown,
                // posted so it runs after this prepare step.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            new AlertDialog.Builder(Audio548435.this)
                                    .setTitle(R.string.track_info_dialog_title)
                                    .setMessage(R.string.unable_to_access_item)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .create().show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows share as an always-visible action when showShareAction is set, and keeps refresh only
     * when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the flag off, the share item is removed entirely.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A start requested before the menu existed is replayed now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);

        return handled;
    }

    /**
     * Handles the options menu; items not marked handled are offered to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Always answers with the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat items change the mode only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Refresh saves the list position first, so refreshList can scroll back to it after
            // the expand.
            case R.id.refresh:
                handled = true;

                // Saves the first visible row before the expand rebuilds the list.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            // The share text prefers the service's now-playing text (not the placeholder), plus
            // the uri of a shareable item, then the local current item, then the app name.
            case R.id.share: {
                String sharedItemText = "";
                // The service's current track is used even when it belongs to another screen's
                // playlist.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            sharedItemText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isShareable()) {
                            if (sharedItemText.length() > 0)
                                sharedItemText += ' ';
                            sharedItemText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the local playlist's current item is formatted like
                    // a context-menu share.
                    AudioItem currentItem = playlist.getCurrentItem();
                    sharedItemText = buildNowPlayingText(currentItem);
                }

                // Empty text becomes the app name in the listening_to format.
                if (sharedItemText.length() == 0) {
                    sharedItemText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedItemText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
        }

        return handled;
    }

    /**
     * Checks the radio items of the shuffle and repeat submenus from the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // SEQUENTIAL checks "off"; any other mode checks "on".
                int currentModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem currentModeItem = subMenu.findItem(currentModeId);
                if (currentModeItem != null)
                    currentModeItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF and any unmatched mode check the "off" item.
                int currentModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                    case OFF:
                        break;
                    case ONE_TRACK:
                        currentModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem currentModeItem = subMenu.findItem(currentModeId);
                if (currentModeItem != null)
                    currentModeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission step for codes 1 to 3 with the stored track; a denial does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Codes outside 1 to 3 go to super; the pending pair is still cleared below.
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        // Cleared for every code, so one permission answer ends one sound request.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Saves list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Runs after super.onPause; refreshList reads these values on the next display.
        savePlaybackState();

        configChanging = false;
    }

    /**
     * Cancels a running lookup and drops the service reference and blinking; the service
     * connection itself was released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Later callbacks after destruction see no service.
        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    /**
     * On return from stopped, a manager-backed playlist is expanded again when its status is
     * EXPANDED or reloaded with a one-day age when SAVED; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Locally built playlists need no reload.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio548435_PlaylistManager
                    .getStatus(this);
            // Statuses other than EXPANDED and SAVED leave the playlist as it is.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a retained configuration change until the next onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the refresh flags and the title; onCreate reads back the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a lookup still running is saved, so onCreate can tell a pending lookup from a
        // finished one.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only while the dialog is open; otherwise the key is absent
        // and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Lets a recreated screen resume the refresh animation once its menu exists.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service if no bind is in flight, starts and binds the cache service,
     * registers the four receivers, then refreshes the bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting is cleared only by onStop, so a bind still in flight is not repeated
        // here.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.evvotia.md.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so downloads still land after onStop.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.evvotia.md.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The local broadcast manager delivers only broadcasts sent inside this process; it is
        // created in onCreate, before onStart runs.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evvotia.md.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.evvotia.md.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                    .addAction("com.evvotia.md.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evvotia.md.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evvotia.md.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evvotia.md.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evvotia.md.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evvotia.md.Audio548435.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evvotia.md.Audio548435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evvotia.md.Audio548435.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evvotia.md.Audio548435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evvotia.md.Audio548435.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evvotia.md.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.evvotia.md.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.evvotia.md.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.evvotia.md.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver,
                    intentFilter);
        }

        // Until the service connects, this shows the idle, disabled bar.
        updatePlayerUi();
    }

    /**
     * Saves a manager-backed playlist, cancels the sync, releases both services and all receivers,
     * and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a save does not overlap one already
        // running.
        if (playlistExpandable && !Audio548435_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync is cancelled before the cache service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarting counts too, so a bind still connecting is released.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Forces fresh lookups of the title and seek bar on the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private int toolbarColor;

    /**
     * Applies a toolbar swatch to the control bar background, then recolors the controls from the
     * theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // A swatch of -1 means none, and the bar keeps its background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout playlistBar = (LinearLayout) findViewById(R.id.music_controls);
            if (playlistBar != null) {
                playlistBar.setBackgroundColor(toolbarColor);
            }
        }
        // themeColor may be -1, and applyThemeColors then derives the color from the toolbar
        // theme.
        applyThemeColors(themeColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Wires the control bar and list, restores saved state, reads the autoplay extra, then either
     * loads the playlist from the manager or builds it directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onStart, which registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);

        setToolbarTitle(R.string.Audio548435_activity_title);

        // Music control stub
        {
            // The control bar is a stub inflated here; if inflation returns null the stub is
            // hidden.
            ViewStub playlistBarStub = (ViewStub) findViewById(R.id.music_controls);
            if (playlistBarStub != null) {
                playlistBarStub.setLayoutResource(R.layout.music_controls);
                // NO_ID keeps the inflated bar's own id rather than replacing it.
                playlistBarStub.setInflatedId(View.NO_ID);
                View playlistBar = playlistBarStub.inflate();
                if (playlistBar == null)
                    playlistBarStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recyclerView is assumed present after this; the receivers and refreshList rely on it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        // True when a lookup was running before recreation; it forces a fresh playlist load below.
        boolean trackInfoPending = false;
        // Restores the keys written in onSaveInstanceState, including the title, which is shown at
        // once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = (savedInstanceState.getBoolean("PlaylistIsExpandable"));
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay; refreshList or onServiceConnected consumes the value.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file;
        // otherwise the playlist is built here from the four resource arrays and shown at once.
        if (!Audio548435_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio548435_track_types, R.array.Audio548435_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxPlaylistAge = PLAYLIST_MAX_AGE;
                // Restoring track info asks for a maximum age of 0 instead of one day.
                if (showingTrackInfo || trackInfoPending) {
                    maxPlaylistAge = 0;
                }
                loadPlaylist(maxPlaylistAge);
            } else {
                // The same key, modes and id as expandPlaylist, but with the resources set here,
                // since no manager is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio548435/playlist_990885_869516_548435";
                expander = expander.withResources(this,
                        R.array.Audio548435_track_files,
                        R.array.Audio548435_track_titles,
                        R.array.Audio548435_track_descriptions,
                        R.array.Audio548435_track_types);
                expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                // Populate the playlist
                refreshList();
            }
        } else {
            // With the manager already busy, the flags are computed only on a fresh start; the
            // result arrives through the receiver registered in onStart.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(
                        this, R.array.Audio548435_track_types,
                        R.array.Audio548435_track_files);
                playlistExpandable = needRefreshAction;
            }

            // An expand still running gets its refresh animation back.
            if (Audio548435_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys then adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Records the rotation at creation time in displayRotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Initial colors come from the toolbar theme; onToolbarSwatchReady may recolor them later.
        applyThemeColors(-1);
    }

}
