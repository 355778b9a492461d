/*
 * Player screen for one audio playlist. It builds the Playlist from resource arrays or, when the
 * list is expandable, has Audio548433_PlaylistManager load, expand and save it; it shows the list
 * in the RecyclerView and drives the bound AudioService through start intents. A bound
 * AudioCacheService holds per-track download and play marks, which CacheSyncTask keeps in line
 * with files on disk and with the service. Services are bound and local receivers registered in
 * onStart and released in onStop. Track info runs through dialog 3 (progress) into dialog 2
 * (result).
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvotia.md.Playlist.RepeatMode;
import com.evvotia.md.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio548433 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Static, so all instances of this screen share one helper and the reachability answer it
     * caches on the first isParentReachable call.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * needRefresh decides whether onCreateOptionsMenu keeps the refresh item and is set for an
     * expandable list. playlistExpandable says the list must be expanded by the manager service,
     * which also makes onStop save it and onRestart reload it. Both are written in
     * onSaveInstanceState and restored in onCreate, so they survive a rebuild.
     */
    private boolean needRefresh;
    /**
     * Last toolbar colour from onToolbarSwatchReady, used as the music controls' background; -1 is
     * never stored here.
     */
    private int toolbarColor;
    private boolean playlistExpandable;

    /**
     * -1 means not looked up yet, and onCreate then fills it from the manifest label. A value of
     * zero or below makes AppUtils.getAppName load the label through the package manager instead.
     */
    int appNameResId = -1;
    /**
     * The pending sound request. The code is the context-menu group (1 ringtone, 2 notification, 3
     * alarm), and the type holds the track position despite its name. Both must survive the
     * write-settings screen and the permission dialogs, and are reset to -1 once the request is
     * handled, declined or cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item while the menu shows it, else null; the spinner methods expand and
     * collapse its action view.
     */
    private MenuItem refreshItem;

    /**
     * The last text given to setTrackTitleText. Compared with the no_track string to tell whether
     * a real title is showing, and saved across rebuilds.
     */
    private String statusText;

    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;

    /**
     * Filled in by applyThemeColors. The active colour tints the transport controls and an enabled
     * shuffle or repeat indicator; the inactive colour tints a disabled indicator.
     */
    private int activeColor = ThemeUtils.DEFAULT_COLOR;
    private int inactiveColor = ThemeUtils.DEFAULT_COLOR;

    /**
     * serviceBinding marks a bindService call that has not connected yet, so onStart does not bind
     * a second time. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context and options menu entries. All start true and nothing in this class
     * changes them.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Track index from the AutoPlayTrack extra, -1 for none. It is played once both the service
     * and the playlist are present, whichever comes last, and then reset to -1 so it plays only
     * once.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstOnConnect;
    /**
     * Flipped by every blinker tick, so the current-time text alternates between shown and hidden
     * while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * there and can touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it finds this set.
     */
    private boolean refreshSpinning;

    /**
     * State of the track info dialog. The lookup callbacks and runnables write these fields,
     * onSaveInstanceState keeps them across a rebuild, and bindTrackInfoViews copies them into the
     * views. trackInfoScrollY is the description's scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be open; its OK button and cancelling it clear the flag.
     */
    boolean showingTrackInfo;
    /**
     * pendingItem is the track dialog 3 is fetching info for, and pendingTask is the running
     * loader. Both are null when no lookup runs; cancelling dialog 3 and onDestroy cancel the
     * task.
     */
    AudioItem pendingItem;
    TrackInfoLoader pendingTask;
    /**
     * URL of the last live stream whose lookup ended with code -3 or -1. onPrepareDialog shows
     * empty stream info for that URL at once instead of asking again, and the value survives a
     * rebuild under the key LastBad7Html.
     */
    volatile String lastBadUrl;

    /**
     * Null until onServiceConnected and again after onDestroy, so nearly every use checks it
     * first.
     */
    private AudioService audioService;

    /**
     * On connect this adopts the service's instance when it holds the same list, or hands this
     * list over when the service has none, then plays any requested track and syncs the
     * indicators. When the service holds a different list, its playlist is left alone.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshControls();

            // A service paused on this same list makes the current time blink again, as a Paused
            // broadcast would.
            if (audioService != null &&
                    isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist from the start, with resume position 0 and
                // stop-after-current off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setStopAfterCurrent(false);
                } else {
                    // When both sides describe the same list, the service's instance replaces this
                    // one, so the current index and play state shown are those of what is playing,
                    // and the adapter is pointed at it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setStopAfterCurrent(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrack takes precedence over playFirstOnConnect. Both are cleared
                // afterwards, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // The indicators follow the saved preferences, not the service, so they show what the
            // user last chose.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * cacheService is used directly when bound; when it is null, several context actions fall back
     * to start intents for AudioCacheService. cacheTask is the running sync pass, which onStop
     * cancels and each new pass replaces.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Once connected, the cache service is given its file names and a sync pass starts, so the
     * rows show the current download state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCache("Audio548433_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
        }
    };

    /**
     * The list this screen shows. It can be replaced by the service's instance on connect, or by
     * the manager's on a playlist broadcast, so a reference kept across those calls can go stale.
     */
    private Playlist playlist;

    /**
     * Each tick shows or hides the current-time view in turn; until that view has been looked up,
     * the ticks do nothing.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Views looked up on first use and cached. onStop nulls titleView and seekBar, so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Updates the seek bar and time once a second while the service reports playing, and stops
     * rescheduling as soon as it does not. A position of -1 is passed to the bar unchanged and the
     * time reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Maps the request code back to a sound type: 1 to 1, 2 to 2 and 3 to 4, which
     * getRingtoneTypeName reads as ringtone, notification and alarm. The track position comes from
     * permissionRequestType, and a denial or an empty result does nothing. The pending request is
     * cleared afterwards on every path, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(permissionRequestType, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(permissionRequestType, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(permissionRequestType, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        permissionRequestType = -1;

    }

    /**
     * Handles the transport and indicator buttons. Play, pause and stop go to the service as start
     * intents and do nothing while it is unbound. Previous and next drive the service only when it
     * plays this list; otherwise they only move this list's cursor and redraw, without touching
     * playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts at its current index, or
                    // at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackStart = playlist != null ? playlist.getCurrentIndex()
                            : 0;
                    i.putExtra("com.evvotia.md.extra.TRACK_INDEX", trackStart);
                    i.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);
                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When isPlayingCurrentPlaylist is true, audioService is non-null, so it can be
                // used here without a further check.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE; any saved value other than
                // SEQUENTIAL is treated as on and becomes SEQUENTIAL.
                ShuffleMode shuffleMode = getSavedShuffleMode();

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getSavedRepeatMode();
                // Repeat steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at
                // each step.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Order matters here. super sets the layout and toolbar, the control stub is inflated before
     * its buttons are looked up, and the recycler and layout manager exist before any playlist
     * adapter is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548433_activity_title);

        // The stub gets its layout here, and NO_ID leaves the inflated root with the id from its
        // own layout. A null inflate result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Later code calls recyclerView.getAdapter() without null checks, so the layout has to
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label resource is looked up only while the id is still -1.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;

        // Restores the dialog state and flags after a rebuild. A saved pending item also sets
        // restoringTrackInfo, even when dialog 2 was not showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // These keys must match those written in onSaveInstanceState, including LastBad7Html
            // for lastBadUrl.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown at once, so the control bar is not blank until the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The extra defaults to -1, which means nothing is played when the service connects.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstOnConnect = false;

        // If the manager is already loading or expanding, no new request goes out; the playlist
        // arrives later through PlaylistManagerReceiver.
        if (!Audio548433_PlaylistManager.isLoadingOrExpanding(this)) {

            // check if original playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548433_track_types, R.array.Audio548433_track_files);
            // An expandable list is loaded from the manager's saved file. The max age is 86400000
            // ms (24 hours) on a normal start, and 0 while track info is shown or being restored.
            if (playlistExpandable) {
                needRefresh = true;

                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L
                        : 0L);
            } else {
                // A fixed list is built in place from the four resource arrays, with the saved
                // shuffle and repeat modes and the class name as its id, and is shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio548433/playlist_990885_869516_548433";

                Playlist.PlaylistExpander resources = builder
                        .withResources(this, R.array.Audio548433_track_files, R.array.Audio548433_track_titles, R.array.Audio548433_track_descriptions, R.array.Audio548433_track_types);
                resources.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                resources.shuffleMode = getSavedShuffleMode();
                resources.repeatMode = getSavedRepeatMode();
                resources.id = getClass().getName();
                playlist = resources.build();

                refreshPlaylistAdapter();
            }
        } else {
            // Expandability is checked again only on a fresh start; after a rebuild the saved
            // flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio548433_track_types, R.array.Audio548433_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion already in progress shows the spinner. If the menu does not exist yet,
            // startRefreshSpinner only records the request.
            if (Audio548433_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // -1 tells applyThemeColors to take the active colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 comes back from the write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed, the stored request moves on
        // to the storage permission step; if not, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1
                        && permissionRequestType != -1) {
                    setAsSoundWithPermission(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Dialog 2 shows track info in a freshly inflated view kept in trackInfoView; dialog 3 is an
     * indeterminate progress dialog shown while a lookup runs. Each is built once per showDialog
     * and removeDialog cycle, and onPrepareDialog fills it or starts its work.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result = null;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the next prepare of dialog
                                // 2 does not rebind and saved state no longer marks it open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling stops the loader with interruption and forgets the item. With
                        // no task running the dialog only closes and is not removed.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                result = dialog;
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, Share is pinned to the toolbar with its icon; when disabled, it is removed
        // from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set, and stored so the spinner can
        // expand it; a spin requested earlier starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base overload calls the framework onCreateOptionsMenu directly, so this does not
        // recurse into the override above.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds the long-press menu for one row. The group id selects the action in
     * onContextItemSelected and the item id carries the row position, so both must stay in step
     * with that switch.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with a phone radio.
        if (contextRingtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (contextNotificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (contextAlarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (contextShareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // Playback and download entries exist only for cacheable items that are not live streams.
        // Without a bound cache service, CacheItem.empty() is read in place of the item's entry.
        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
            CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
            // current is true only for this row's track in the list the service is playing, and it
            // picks between Pause, Resume, and Play or Stream; Stop appears only for the current
            // track while the service is not stopped.
            boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);

            if (current && audioService.isPlaying()) {
                menu.add(16, position, 0, "Pause");
            } else if (current && audioService.isPaused()) {
                menu.add(14, position, 0, "Resume");
            } else {
                menu.add(15, position, 0, cacheItem.downloaded ? "Play" : "Stream");
            }
            if (current && !audioService.isStopped()) {
                menu.add(17, position, 0, "Stop");
            }
            menu.add(18, position, 0, "Restart");

            // A queued or downloading entry offers Cancel, a downloaded one offers Delete, and any
            // other state offers the two download choices.
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, "Cancel download");
            } else if (cacheItem.downloaded) {
                menu.add(19, position, 0, "Delete download");
            } else {
                menu.add(11, position, 0, "Download and play");
                menu.add(12, position, 0, "Download");
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;

        int itemId = menuItem.getItemId();
        // An item id of -1 goes straight to the base class; every other id is a row position.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        switch (groupId) {
            // Groups 1 to 3 set the track as ringtone, notification sound or alarm sound. Without
            // write-settings access, the user is sent to the settings screen first and the request
            // resumes in onActivityResult.
            case 1: {
                if (contextRingtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (contextNotificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (contextAlarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Showing dialog 3 starts the lookup in onPrepareDialog, which reads pendingItem, so
            // it must be set before showDialog.
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            }
            // Shares text describing the row's track through ACTION_SEND. A missing item or a
            // missing playlist shows a long toast and nothing is sent.
            case 4: {
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    String shareText = "";

                    if (playlist != null) {
                        boolean shared = false;

                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            shared = true;
                            shareText = describeItem(item);
                        }
                        if (shared) {
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one the tap does nothing.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Download only: the item is queued with the bound cache service or, while that
            // service is unbound, sent as a DOWNLOAD start intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.evvotia.md.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evvotia.md.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.evvotia.md.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Download and play: a play intent for this track, carrying the playlist id, the
            // manager's action prefix and a pending load of the saved playlist file, is wrapped in
            // a PendingIntent and handed to the cache service with the download request.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator,
                        // so the play and load intents neither match nor replace each other or
                        // earlier ones.
                        int pendingId = RequestCodeGenerator.next();

                        Playlist p = playlist;
                        String title = item.title;

                        Intent i = new Intent("com.evvotia.md.audio.action.PLAY", null, this, AudioService.class);
                        i.putExtra("com.evvotia.md.extra.TRACK_INDEX", itemId);
                        i.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            i.putExtra("com.evvotia.md.extra.PLAYLIST_ID", p.id);
                        }

                        i.putExtra("com.evvotia.md.extra.PLAYLIST_MANAGER_PREFIX", Audio548433_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            i.putExtra("com.evvotia.md.extra.TITLE", title);
                        }

                        Intent playlistIntent = Audio548433_PlaylistManager.createLoadIntent(this, "Audio548433_playlist.json");

                        int loadId = RequestCodeGenerator.next();
                        i.putExtra("com.evvotia.md.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadId, playlistIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, pendingId, i, 0);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, playIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.evvotia.md.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evvotia.md.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.evvotia.md.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.evvotia.md.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            // A null PendingIntent means no download is requested, and a toast
                            // reports the failure.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Delete goes to the bound cache service, or to a DELETE start intent when it is not
            // bound.
            case 19: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);

                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.evvotia.md.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evvotia.md.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Restart rewinds to 0 when this row is the service's current track in this list. In
            // either case, a bound cache service has the item's stored progress set to 0, and the
            // rows are redrawn when something changed.
            case 18: {
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setStopAfterCurrent(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String url = playlist.getItemUri(itemId);
                            cacheService.setItemProgress(url, 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        String url = playlist.getItemUri(itemId);
                        cacheService.setItemProgress(url, 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Resume and Play or Stream both go through playTrack, which hands the list to the
            // service and starts that index.
            case 14:
            case 15: {
                playTrack(itemId);
                break;
            }
            // Pause and Stop act only when the row is the service's current track in this same
            // list; otherwise the tap does nothing.
            case 16: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setStopAfterCurrent(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setStopAfterCurrent(false);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            }
            default: {
                result = super.onContextItemSelected(menuItem);
                break;
            }
        }

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and the blinker stopped. The service reference is dropped
        // here, while the unbind already happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    /**
     * Items handled here return true. The shuffle entries, and the repeat entries when there is no
     * playlist, return false so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, then asks the manager service to expand
                // the list again.
                savePlaylistState();
                expandPlaylist();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            // Share text starts from the service's now-playing title, with the item URI added when
            // it is shareable. Without a current track in the service, it describes this list's
            // current item. The app name is used when nothing else gave text.
            case R.id.share: {
                String shareText = "";

                if (audioService != null
                        && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track text is never shared as though it were a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeItem(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                result = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, play state and current index are saved on every pause, so
        // refreshPlaylistAdapter can scroll back later.
        savePlaylistState();
    }

    /**
     * Runs on each showDialog. For dialog 3 it starts the lookup that suits pendingItem:
     * MetadataTask for live streams, AssetInfoTask for bundled assets and LocalInfoTask otherwise.
     * The task is stored in pendingTask so that cancelling and onDestroy can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Dialog 2 is rebound only while it is meant to be open, so a rebuild shows the
                // restored fields.
                if (showingTrackInfo) {
                    bindTrackInfoViews();
                }
                break;
            }
            case 3: {
                if (pendingItem != null) {
                    if (pendingItem.trackType.isLiveStream()) {
                        // A stream whose URL failed last time is not asked again;
                        // LookupResult.empty() makes showTrackInfo show only the title and
                        // description.
                        if (isDifferentFromLastBad(pendingItem.uri)) {
                            final AudioItem track = pendingItem;

                            MetadataTask task = new MetadataTask(new Audio548433_TrackLookupCallback(this, track));
                            pendingTask = task;
                            task.execute(track.uri);
                        } else {
                            showTrackInfo(pendingItem, LookupResult.empty());
                        }
                    } else {
                        final AudioItem track = pendingItem;

                        MetadataListener progress = new TrackInfoDialogListener(this, track);

                        if (pendingItem.isLocalAsset()) {
                            AssetInfoTask task = new AssetInfoTask(progress);

                            pendingTask = task;

                            try {
                                String path = pendingItem.uri;

                                // Asset paths are relative to the playlist folder when one is set,
                                // e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                // If openFd fails, the lookup state is cleared before the runnable
                                // is posted, so a later save does not record a lookup that never
                                // started.
                                pendingTask = null;
                                pendingItem = null;

                                uiHandler.post(new ShowTrackInfoRunnable(this, track));
                            }
                        } else {
                            LocalInfoTask task = new LocalInfoTask(progress);

                            pendingTask = task;
                            task.execute(pendingItem.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, and a runnable built from
                    // this activity is posted instead.
                    uiHandler.post(new UnableToGetTrackInfoRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Copies the stored fields into dialog 2's views. Each section (artist, album, year,
     * trackInfoShoutcast, description) shows its heading, line and text only when its value is
     * non-empty, and hides all three otherwise. An empty title shows track_has_no_title. Before
     * dialog 2 has been created this does nothing.
     */
    void bindTrackInfoViews() {
        if (trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String header = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title);
                titleText.setText(header);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoDescriptionText != null) {
                    trackInfoDescriptionText.setText(trackInfoDescription);
                    trackInfoDescriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout has measured the new text;
                        // trackInfoScrollY brings back the offset saved across a rebuild.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (trackInfoDescriptionText != null) {
                    trackInfoDescriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Called when a lookup ends, so that cancelling dialog 3 and onDestroy no longer reach the
     * finished task and saved state no longer records it.
     */
    void stopTrackInfoLookup() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Resets the stored scroll offset, so a newly shown track starts at the top of its
     * description.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entry matching the saved shuffle mode is checked,
        // and below, the one matching the saved repeat mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffleMode = getSavedShuffleMode();
                int id = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // check to see if the original playlist was expandable
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio548433_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        if (pendingItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        outBundle.putString("LastBad7Html", lastBadUrl);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outBundle.putBoolean("NeedRefreshAction", needRefresh);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds the playback service only when it is neither bound nor binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.evvotia.md.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);
            bindService(i, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // startService before bindService keeps the cache service running after onStop unbinds it.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.evvotia.md.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once and cleared in onStop, so a second onStart without a
        // stop does not register it twice.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.evvotia.md.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.evvotia.md.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.evvotia.md.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.evvotia.md.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.evvotia.md.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.evvotia.md.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.evvotia.md.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.evvotia.md.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.evvotia.md.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.evvotia.md.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evvotia.md.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.evvotia.md.Audio548433.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.evvotia.md.Audio548433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evvotia.md.Audio548433.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evvotia.md.Audio548433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evvotia.md.Audio548433.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio548433_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Everything set up in onStart is released here. Cached views are dropped so the next
        // refreshControls looks them up again, and the spinner is collapsed.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A known toolbar colour becomes the music controls' background; the controls are then
        // retinted with the title colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ignores every broadcast while the service plays another list. State changes update the seek
     * bar, time, play and pause buttons and blinking, then redraw the rows; position, now-playing
     * text and error broadcasts each update a single view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.evvotia.md.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.evvotia.md.extra.STATE");

                // valueOf throws for a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

                switch (state) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        // On stop, a real title is blanked and the no_track text is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;
                    }
                    case Playing: {
                        refreshControls();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evvotia.md.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evvotia.md.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.evvotia.md.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.evvotia.md.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A new title that arrives while the service is stopped
                // is blanked when a real title is already showing.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            value = "";
                        }
                    }
                }
                setTrackTitleText(value);
            } else if ("com.evvotia.md.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evvotia.md.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evvotia.md.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.evvotia.md.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evvotia.md.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * On LOADED and EXPANDED it takes the manager's current playlist, applies the saved modes,
     * syncs it with the service and redraws. NOT_LOADED starts an expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evvotia.md.Audio548433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // synced is computed before playlist is replaced: it is true when the service has
                // no playlist or holds the old one, and then the new list is handed over below.
                boolean synced = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist p = Audio548433_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    startCacheSync();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Only a loaded list is saved again here; an expanded one was requested with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (synced) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshControls();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.evvotia.md.Audio548433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evvotia.md.Audio548433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean synced = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist p = Audio548433_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    startCacheSync();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (synced) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.evvotia.md.Audio548433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evvotia.md.Audio548433.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.evvotia.md.PlaylistManager.extra.STATUS");

                if (value != null) {
                    // valueOf throws if STATUS carries an unknown name.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED starts a new sync pass; every other cache broadcast only redraws the rows.
            if ("com.evvotia.md.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Brings the playlist's cache marks up to date: when the cache connects or has loaded, and when the playlist arrives
    private void startCacheSync() {
        // Any running pass is cancelled first, and a cancelled pass never redraws, so only the
        // newest pass updates the rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Walks the playlist on a background thread and corrects each cached entry: downloaded marks
     * whose file is missing are cleared, play marks of tracks no longer playing become STOPPED,
     * and the current track gets PLAYING, STREAMING or PAUSED. The result tells whether anything
     * changed, which decides the redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio548433 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            if (activity.playlist == null || activity.cacheService == null) {
                return new Boolean(result);
            }

            // Files are checked on disk only when storage is available. Otherwise delete stays
            // true, so every downloaded mark is cleared.
            boolean deleteLocalFiles = NetworkPolicy.isStorageAvailable();
            boolean startDownloads = NetworkPolicy.canDownload();

            AudioItem item;
            String url;

            if (activity.audioService != null) {
                boolean currentAudio = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                // When the service plays another list, AudioItem.empty() is compared in place of
                // its current item.
                AudioItem current = currentAudio ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int size = activity.playlist.size();
                for (int index = 0; index < size && !isCancelled(); index++) {
                    item = activity.playlist.getItem(index);
                    if (item != null) {
                        url = item.uri;

                        boolean same = item.isSameTrack(current);

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cached = activity.cacheService.getItem(url);

                            // Example: a downloaded entry whose file exists is left as it is,
                            // while one whose file is gone loses its downloaded flag and sets
                            // result.
                            if (cached.downloaded) {
                                boolean delete = true;
                                if (deleteLocalFiles) {
                                    if (activity.cacheService != null && cached != null && cached.fileName != null && cached.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getItemPath(cached.fileName);
                                        File file = new File(filePath);
                                        delete = !file.exists();
                                    }
                                }
                                if (delete) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    result = true;
                                }
                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean delete = true;
                                if (deleteLocalFiles) {
                                    if (activity.cacheService != null && cached != null && cached.fileName != null && cached.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getItemPath(cached.fileName);
                                        File file = new File(filePath);
                                        delete = !file.exists();
                                    }
                                }
                                if (!delete) {
                                    activity.cacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState state = cached.state;

                            // Queued entries are queued again when downloads are allowed, unless
                            // the track is not cacheable or is a live stream.
                            if (startDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // A track marked PLAYING or STREAMING that is not the service's
                                // current track in this list is set to STOPPED.
                                if (!currentAudio || !same) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The current track's mark follows the service: playing gives STREAMING or
                        // PLAYING, paused gives PAUSED, and a stopped service leaves the mark
                        // unchanged.
                        if (currentAudio && same) {
                            // is playing the same playlist so sync play/pause state
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                // Without a bound playback service only the file checks run, and play marks are
                // left as they are.
                int size = activity.playlist.size();
                for (int index = 0; index < size && !isCancelled(); index++) {
                    item = activity.playlist.getItem(index);
                    if (item != null) {
                        url = item.uri;
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cached = activity.cacheService.getItem(url);

                            if (cached.downloaded) {
                                boolean delete = true;
                                if (deleteLocalFiles) {
                                    if (activity.cacheService != null && cached != null && cached.fileName != null && cached.fileName.length() > 0) {
                                        String fileName = activity.cacheService.getItemPath(cached.fileName);
                                        File file = new File(fileName);
                                        delete = !file.exists();
                                    }
                                }
                                if (!delete) {
                                    continue;
                                }
                                activity.cacheService.setItemDownloaded(url, false);
                                result = true;
                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean delete = true;
                                if (deleteLocalFiles) {
                                    if (activity.cacheService != null && cached != null && cached.fileName != null && cached.fileName.length() > 0) {
                                        String fileName = activity.cacheService.getItemPath(cached.fileName);
                                        File file = new File(fileName);
                                        delete = !file.exists();
                                    }
                                }
                                if (!delete) {
                                    activity.cacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled pass never redraws, even when it found changes.
            if (!isCancelled() && result.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null URL returns false, so no lookup is started for it.
        return url != null && !url.equals(lastBadUrl);
    }

    // Hands the loaded playlist to the audio service, keeping the current track and playback state
    private void syncWithServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service holds another instance of the same list, the loaded list takes
                // over its position: the service's index if it still points at the playing item,
                // otherwise the playing item found by identity, then by URI.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own current index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The play state is copied even when the service holds this very instance, and the
                // service then always receives loaded with resume position 0.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Looks up the seek bar again and sets every control from the service. While the service plays
     * this list, the bar range is the duration, the title and both times are filled in, and the
     * one-second updater starts. Otherwise everything resets to 0:00 and no_track and the blinking
     * stops.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when none is showing, so an error
                    // message already in the title stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    String pos = "";
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        pos = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        pos = "0:00";
                    }
                    setCurrentTimeText(pos);

                    String dur = "";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        dur = TimeFormat.format(duration);
                    } else {
                        // A duration of -1 shows 0:00, e.g. for a stream with no known length.
                        dur = "0:00";
                    }
                    setTotalTimeText(dur);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks only while the service plays this list, and the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String pos = TimeFormat.format(progress);
                            setCurrentTimeText(pos);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so it always counts as
        // allowed there.
        if (Build.VERSION.SDK_INT >= 23) {
            // returns false if permission not granted
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Applies the mode to the service and to this list, updates the indicator and stores the mode
     * under REPEAT_MODE, which getSavedRepeatMode reads back; commit writes synchronously.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available; only a device reporting
        // PHONE_TYPE_NONE counts as having no telephony.
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Second step of setting a sound, after write-settings. It checks external storage write
     * access and requests it, showing a rationale dialog first when the platform asks for one.
     * When access is already granted, group code 1, 2 or 3 becomes type 1, 2 or 4, and
     * setItemAsRingtone runs with the stored track position.
     */
    private void setAsSoundWithPermission(int requestCode, int itemId) {
        permissionRequestCode = requestCode;
        permissionRequestType = itemId;

        // Verify that the required permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user before requesting the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE: {
                                        // The request code is the group number, so
                                        // onRequestPermissionsResult can turn it into the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio548433.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    case Dialog.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
            } else {
                // Permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            int type = -1;
            switch (permissionRequestCode) {
                case 1: {
                    type = 1;
                    break;
                }
                case 2: {
                    type = 2;
                    break;
                }
                case 3: {
                    type = 4;
                    break;
                }
                default: {
                    break;
                }
            }

            if (type != -1) {
                setItemAsRingtone(permissionRequestType, type);
            }

            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service plays this list; in every other case play
        // shows, so exactly one of the two is visible.
        boolean show = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With textColor -1, the active colour is the toolbar theme's primary colour, or stays as it
     * was when no toolbar theme is set. The inactive colour is the theme's contrast for the active
     * one, or equal to it without a theme. Transport controls and times take the active colour,
     * and shuffle and repeat start with the inactive one.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeContext = ThemeUtils.resolveThemeContext(this, toolbarTheme);
                int primaryColor = ThemeUtils.resolvePrimaryColor(themeContext);
                textColor = primaryColor;
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themeContext = ThemeUtils.resolveThemeContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.resolveContrastColor(themeContext, activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Sets the mode on both playlists. Turning shuffle on shuffles this list, and also the
     * service's list unless it already has the same order. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            boolean equivalent = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
            if (mode == ShuffleMode.SHUFFLE && !equivalent) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            // Shuffle on keeps the current drawable and tints it active; off resets the drawable
            // and tints it inactive.
            switch (mode) {
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            // ONE_TRACK uses the repeat-one icon, while OFF and ALL_TRACKS share the plain icon
            // and differ only by inactive or active tint.
            switch (mode) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds share text: the title, with any of album, artist and year in parentheses, plus the
     * URI when the item is shareable; with no title, just the URI. Example: title "T", artist "A",
     * year "Y", no album and shareable uri "U" give "T (A, Y) U", which is then put into
     * listening_to.
     */
    private String describeItem(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String label = title + " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += ", " + artist;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasArtist) {
                        label += artist;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                    title = label;
                }

                shareText = title;

                if (item.isShareable()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                }
            }

        }

        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }

    private void startPlaylistLoad(long maxAge) {
        // Asks the manager to load the saved playlist file; maxAge goes along as
        // MAX_AGE_MILLISECS, and the answer arrives as a playlist broadcast.
        Intent intent = new Intent("com.evvotia.md.Audio548433.PlaylistManager.action.LOAD", null, this,
                Audio548433_PlaylistManager.class);
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.FILENAME", "Audio548433_playlist.json");
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * First step when writing settings is not allowed: it stores the request, explains it and, on
     * OK, opens the system write-settings screen for this package with code 50, which
     * onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        permissionRequestCode = requestCode;
        permissionRequestType = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evvotia.md"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    private void stopBlink() {
        // Stops blinking and makes the time visible again; before the time view has been looked up
        // this does nothing.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Tapping a row plays it, and negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548433_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen names for Up navigation come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Answered by the shared static helper, so the result from the first instance is reused by
        // later ones.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Seeds the manager with a freshly built playlist, then asks it to expand the four resource
     * arrays and save the result to the playlist file. The answer arrives as PLAYLIST_EXPANDED or
     * an ERROR broadcast, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evvotia.md.Audio548433.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio548433_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio548433/playlist_990885_869516_548433";
        builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio548433_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.evvotia.md.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548433_track_files);
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548433_track_titles);
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548433_track_descriptions);
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548433_track_types);
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.FILENAME", "Audio548433_playlist.json");
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Creates the adapter on first use or swaps in the current playlist, then scrolls back to
        // the saved listIndex.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548433);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // A requested track, or track 0 when playFirstOnConnect is set, plays only once the
        // service is bound; otherwise the request waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean indexIsValid = false;

            if (autoPlayTrack >= 0) {
                indexIsValid = playlist.isSamePlaylist(audioService.getPlaylist());
                // A track starts only when the service is stopped, or paused on another list; &&
                // binds tighter than ||, so a service paused on this list keeps its state.
                if (audioService.isStopped() || audioService.isPaused() && !indexIsValid) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstOnConnect) {
                    return;
                }

                indexIsValid = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !indexIsValid) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences holding PLAYLIST_MODE and REPEAT_MODE; unlike getPreferences, this
        // file name is not tied to the activity class.
        return getSharedPreferences("com.evvotia.md.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when there is none, plus this list's play
            // state and current index, in this activity's own preferences.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        // True only with a bound service whose playlist is the same list as this one.
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Moves this list's cursor to index, then hands the list to the service and starts that track,
     * provided the adapter has an item there. If the service is not bound, the same intent is used
     * to bind, and refreshControls runs on connect instead of here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter
                .getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setStopAfterCurrent(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.evvotia.md.extra.TRACK_INDEX", index);
            startService(i);

            // Dropping the cached title view makes refreshControls look it up again and take the
            // new title from the service.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    private void savePlaylist() {
        // The manager's current playlist is set before SAVE is sent with the playlist file name.
        Audio548433_PlaylistManager.setCurrentPlaylist(playlist);

        Intent intent = new Intent("com.evvotia.md.Audio548433.PlaylistManager.action.SAVE", null, this,
                Audio548433_PlaylistManager.class);
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.FILENAME", "Audio548433_playlist.json");
        startService(intent);
    }

    /**
     * Ends the lookup at once, then on the main thread replaces dialog 3 with dialog 2. A real
     * result adds the stream title under the item title and fills trackInfoShoutcast with status,
     * listener, peak, maximum and bitrate lines; an empty result shows only the title and
     * description.
     */
    void showTrackInfo(final AudioItem item, final LookupResult result) {
        pendingTask = null;
        pendingItem = null;

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);

                // result is compared by reference with LookupResult.empty().
                if (result != null
                        && result != LookupResult.empty()) {
                    String line = System.getProperty("line.separator");
                    trackInfoTitle = item.title;
                    if (result.getStreamTitle().length() > 0) {
                        trackInfoTitle += line + line + result.getStreamTitle();
                    }
                    // A serverStatus of 0 reads offline, and any other value online.
                    trackInfoShoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                    trackInfoShoutcast += line + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                    trackInfoShoutcast += line + getString(R.string.metadata_peak_listeners, result.peakListeners);
                    trackInfoShoutcast += line + getString(R.string.metadata_max_listeners, result.maxListeners);
                    trackInfoShoutcast += line + getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the one showing instead of queueing
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Reads PLAYLIST_MODE with SEQUENTIAL as the default. The fallbacks below run only if
            // getPrefs returned null, and valueOf throws on an unknown stored name.
            String value = settings.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(value);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Same pattern for REPEAT_MODE, with OFF as the default.
            String value = settings.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(value);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void startRefreshSpinner() {
        // Expands the refresh item's action view when the menu exists; otherwise refreshSpinning
        // records the request for onCreateOptionsMenu.
        refreshSpinning = false;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void setTrackTitleText(String s) {
        // statusText is updated even when the view cannot be found, so later checks and saved
        // state still see the text.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Sends the track to SetRingtoneService with the playlist folder and the type, after checking
     * for mounted external storage, a valid index, a track that is not a live stream, and
     * telephony for type 1. Each failed check shows a long toast.
     */
    private void setItemAsRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != 1) {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.evvotia.md.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.evvotia.md.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.evvotia.md.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(service);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps types 1, 2 and 4 to names; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int value) {
        int resId = 0;
        switch (value) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + value);
            }
        }

        return getString(resId);
    }

}
