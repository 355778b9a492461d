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
 * Audio activity: shows the track list with play/pause, previous/next,
 * shuffle and repeat controls, track info and ringtone/share context menu items.
 */
public class Audio548434 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean enabled = true;
    /**
     * Parent navigation logic
     */
    private static AndromoActivity.NavigationHelper parentChecker =
            new AndromoActivity.NavigationHelper();

    /**
     * Background color from the toolbar swatch, kept only when onToolbarSwatchReady receives
     * something other than -1 and then painted onto the music controls layout.
     */
    private int toolbarColor;
    /**
     * Current title text
     */
    private String statusText;
    /**
     * The Audio service
     */
    private AudioService audioService;
    /**
     * Broadcast receiver used to receive updates from AudioService
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Whether the Audio cache connection has been bound
     */
    private boolean cacheBound;
    /**
     * The Audio cache service
     */
    private AudioCacheService cacheService;
    /**
     * Broadcast receiver used to receive status updates from SetRingtoneService
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Broadcast receiver used to receive status updates from PlaylistManager
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Broadcast receiver used to receive updates from AudioCacheService
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Broadcast manager
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache sync task
     */
    private CacheSyncTask syncTask;
    /**
     * The track info view
     */
    private View trackInfoView;
    /**
     * The Y scroll position of {@link #trackInfoView}
     */
    int trackInfoScrollY;
    /**
     * Track title
     */
    String trackTitle;

    /**
     * Track album
     */
    String trackAlbum;


    /**
     * Track artist
     */
    String trackArtist;
    /**
     * Track year
     */
    String trackYear;
    /**
     * Shoutcast information
     */
    String trackShoutcast;
    /**
     * Track description
     */
    String trackDescription;
    /**
     * The item (if any) that we are waiting for
     * track information on.
     */
    AudioItem pendingItem;
    /**
     * The track info task (if any) that we are waiting for
     * track information from.
     */
    TrackInfoLoader pendingTask;
    /**
     * The last Html where this failed.
     */
    volatile String lastBadUrl;
    /**
     * Whether the current playlist can be refreshed
     */
    private boolean playlistExpandable;
    /**
     * Whether to start playing the first track once the playlist is ready
     */
    private boolean autoPlayPending;
    /**
     * Flag which is {@code true} if the current Activity
     * is being re-instantiated after a configuration change
     */
    private boolean resumingFromRetain;
    /**
     * The playlist RecyclerView.
     */
    protected RecyclerView recyclerView;
    /**
     * The layout manager used for the RecyclerView
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The Refresh menu item
     *
     * @see #playlistExpandable
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether we should start animation of {@link #refreshMenuItem} when created.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is shown
     */
    private boolean needRefresh;
    /**
     * Whether the track info dialog is showing
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows and plays from. PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts
     * replace it, onServiceConnected swaps in the service's own instance when both hold the same
     * list, and CacheSyncTask reads it on a worker thread, so code must not assume it stays the
     * same object across callbacks.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * Looked up afresh by refreshControls and resetProgress and set to null in onStop; while it is
     * null, progressUpdater and the POSITION_CHANGED broadcast leave the bar alone.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText; it is also the view that blinks while paused, and
     * stopBlink does nothing until it has been found.
     */
    private TextView currentTimeView;
    /**
     * Found lazily by setTotalTimeText on first use.
     */
    private TextView totalTimeView;
    /**
     * Cached by setTrackTitle. onStop and playTrackAt set it to null, which makes the next
     * refreshControls replace the title with the service's now-playing text.
     */
    private TextView titleView;
    /**
     * Play and pause share one slot: updatePlayPauseButtons shows one of them, pause only while
     * this screen's list is playing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource of the app name, -1 until onCreate resolves it; used in the fallback share
     * text.
     */
    int appNameResId = -1;
    /**
     * Which context menu group is waiting for a permission.
     *
     * @see #pendingSetting
     */
    private int pendingRequestCode = -1;
    /**
     * Which playlist position is waiting for a permission.
     *
     * @see #pendingRequestCode
     */
    private int pendingSetting = -1;
    /**
     * Read from PodcastPreferences in onStart; the intents built in this class put the literal 0
     * in their player type extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick repeated mode changes update one toast's text
     * instead of stacking new toasts.
     */
    private Toast toast = null;
    /**
     * Color of the transport controls and times, and of an active shuffle or repeat indicator; set
     * by applyThemeColor.
     */
    private int activeColor = ThemeUtils.DEFAULT_COLOR;
    /**
     * Color of an inactive shuffle or repeat indicator; applyThemeColor sets it to activeColor or
     * to the contrast color the toolbar theme gives for it.
     */
    private int inactiveColor = ThemeUtils.DEFAULT_COLOR;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, so onStart doesn't bind a second time while the
     * first connection is still pending, and onStop unbinds even if the connection never arrived.
     */
    private boolean serviceBindRequested = false;
    /**
     * Whether to show the ringtone set option for a given
     * track.
     */
    private boolean ringtoneEnabled = true;
    /**
     * Whether to show the notification set option for a given
     * track.
     */
    private boolean notificationEnabled = true;
    /**
     * Whether to show the alarm set option for a given
     * track.
     */
    private boolean alarmEnabled = true;
    /**
     * Whether to show the share option for a given track.
     */
    private boolean shareEnabled = true;
    /**
     * Whether the share menu item is enabled.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Which visibility the next blink tick applies; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; used to post dialog work so that it runs after
     * the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, or -1 if no default display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. onServiceConnected or
     * refreshAdapter consumes it and resets it to -1, so the track is started at most once per
     * launch.
     */
    private int autoPlayTrack = -1;
    /**
     * Our connection to the Audio service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread once bindService connects. The service is taken out of the
        // binder's reference, so audioService can still be null here, and then the playlist merge
        // and autoplay below are skipped.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist merge below, so the controls first reflect whatever list
            // the service was already playing.
            refreshControls();

            /*
             * Turn on the blink while paused
             */
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // When the service already plays a non-empty copy of the same list, the
                    // activity adopts the service's instance so index, state and modes are shared,
                    // and the adapter is pointed at it too.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setStopAfterCurrent(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // A missing or empty service playlist is replaced by ours, with the resume
                    // position and the stop-after-current flag reset.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setStopAfterCurrent(false);
                }

                // A track named by the launching intent takes precedence over autoPlayPending;
                // both are cleared so a reconnect after a later onStart does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the stored modes even when no playlist exists yet.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so
            // callers that only check audioService for null can still reach the old object.
            serviceBound = false;
        }
    };
    /**
     * Our connection to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The records loaded here are keyed by track uri and read by the context menu and by
            // CacheSyncTask.
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;

            // The current file name is set before loadCache reads this screen's own cache file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCache("Audio548434_cache.dat");

            // The list's cache records are then brought in line with the files and the player.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart start and bind the cache service again.
            cacheBound = false;
            cacheApi = null;
        }
    };
    /**
     * Blinks the current time while paused
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        // Each tick flips currentTimeView between visible and invisible, so stopping the helper
        // can leave it in either state; stopBlink forces it back to VISIBLE.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and current time once a second while playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every 1000 ms only while the service reports that it is playing, so
            // after a pause the loop ends at its next tick. A position of -1 is shown as 0:00; the
            // bar receives -1, which SeekBar clamps to zero.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Plays the clicked track
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets what to display for a context menu item
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selectedPosition) {
        // Each entry's group id is the action and its item id is the playlist row, both read back
        // by onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share,
        // and 11 to 19 for cache and playback actions. An invalid row or a missing playlist gives
        // an empty menu.
        if (playlist != null && playlist.isValidIndex(selectedPosition)) {
            AudioItem item = playlist.getItem(selectedPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item; a null item still gets the
                // sound and share entries under a generic header.
                menu.add(6, selectedPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio, and isCellularNetwork also reports true when
            // no TelephonyManager is available.
            if (ringtoneEnabled && isCellularNetwork()) {
                menu.add(1, selectedPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, selectedPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, selectedPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, selectedPosition, 0, R.string.audio_context_menu_share);
            }
            // Cacheable tracks also get the cache entries handled in onContextItemSelected, chosen
            // by their cache record and by whether the service is on that row.
            if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                // Without a bound cache service the entries below are chosen from
                // CacheItem.empty(). current holds only for the row the service is on in this same
                // list while it isn't stopped; isPlayingCurrentPlaylist checks audioService for
                // null, so the audioService calls after it are only reached when it is bound.
                CacheItem cacheRecord = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
                boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(selectedPosition)
                        && !audioService.isStopped();

                // Download entries: a queued or downloading record offers only cancel, a record
                // not yet downloaded offers download-and-play and plain download, and a downloaded
                // one offers neither.
                if (cacheRecord.state == CacheItem.CacheState.QUEUED || cacheRecord.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, selectedPosition, 0, "Cancel download");
                } else if (!cacheRecord.downloaded) {
                    menu.add(11, selectedPosition, 0, "Download and play");
                    menu.add(12, selectedPosition, 0, "Download");
                }
                // Playback entries, for example: the current row while playing gets Pause, Stop
                // and Restart; another row with saved progress gets Resume and Restart; a row with
                // no progress that isn't downloaded gets Stream only; a downloaded row with no
                // progress gets neither Stream nor Resume.
                if (current) {
                    if (audioService.isPlaying()) {
                        menu.add(16, selectedPosition, 0, "Pause");
                    }
                    menu.add(17, selectedPosition, 0, "Stop");
                } else if (cacheRecord.progress > 0) {
                    menu.add(14, selectedPosition, 0, "Resume");
                } else if (!cacheRecord.downloaded) {
                    menu.add(15, selectedPosition, 0, "Stream");
                }
                if (current || cacheRecord.progress > 0) {
                    menu.add(18, selectedPosition, 0, "Restart");
                }
                // Delete is offered for a downloaded record whatever its play state.
                if (cacheRecord.downloaded) {
                    menu.add(19, selectedPosition, 0, "Delete download");
                }
            }
        }
    }

    /**
     * How to handle when the user clicks on each context menu item.
     *
     * @param menuItem the {@link MenuItem} that was selected
     * @return true if we handled it, false otherwise
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist row set by onCreateItemContextMenu, and the group id picks
        // the action. Items of other menus normally carry group 0, which the default branch hands
        // to the superclass; every handled branch that breaks still reports true.
        int selectedPosition = menuItem.getItemId();

        if (selectedPosition != RecyclerView.NO_POSITION) {
            Intent intent = null;

            switch (menuItem.getGroupId()) {
                case 6:
                    // Remembers the item and shows progress dialog 3; onPrepareDialog then starts
                    // the lookup for pendingItem.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedPosition);

                        if (item != null) {
                            item.trackType.isLiveStream();
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // The three sound entries share one path: with system settings writable the
                // storage permission step runs at once, otherwise the group and row are stored and
                // the user is asked to open the write-settings screen, which continues in
                // onActivityResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setMediaWithPermission(1, selectedPosition);
                            return true;
                        }
                        requestWriteSettingsPermission(1, selectedPosition);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setMediaWithPermission(2, selectedPosition);
                            return true;
                        }
                        requestWriteSettingsPermission(2, selectedPosition);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setMediaWithPermission(3, selectedPosition);
                            return true;
                        }
                        requestWriteSettingsPermission(3, selectedPosition);
                        return true;
                    }
                    break;
                case 4:
                    // Sends the item's now-playing text with ACTION_SEND; a missing playlist or
                    // item only shows a toast, and the branch still returns true through the final
                    // return.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(selectedPosition);

                            if (item != null) {
                                String shareText = buildNowPlayingText(item);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Download then play: the play request is wrapped in a PendingIntent and handed to
                // the cache service as its autoplay intent, carrying the track index, playlist id,
                // manager prefix, title and a pending load intent for this screen's playlist file.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedPosition);

                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            /*
                             * Download the track, then play it
                             */
                            int cacheRequestId = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.evvotia.md.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            playIntent.putExtra("com.evvotia.md.extra.TRACK_INDEX", selectedPosition);
                            playIntent.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.evvotia.md.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.evvotia.md.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio548434_PlaylistManager.getPrefix());
                            // The title extra is added only when it is non-empty.
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.evvotia.md.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio548434_PlaylistManager.createLoadIntent(this,
                                    "Audio548434_playlist.json");
                            playIntent.putExtra("com.evvotia.md.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                            // Each PendingIntent gets its own request code from
                            // RequestCodeGenerator because, with flags 0, a PendingIntent that
                            // differs only in extras would match an existing one and reuse that
                            // one's old extras.
                            PendingIntent then = PendingIntent.getService(this, cacheRequestId, playIntent, 0);

                            // A null PendingIntent is reported with a toast and the item still
                            // counts as handled.
                            if (then != null) {
                                // A bound service gets the request directly; without one the same
                                // request goes out as a DOWNLOAD intent, which also starts the
                                // service if needed.
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false, true, then);
                                } else {
                                    Intent downloadIntent = new Intent("com.evvotia.md.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra("com.evvotia.md.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.evvotia.md.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.evvotia.md.extra.AUTOPLAY_INTENT", then);

                                    startService(downloadIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                case 12:
                    // Plain download takes the same two routes as above, with autoplay off and no
                    // play intent.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedPosition);

                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.evvotia.md.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.evvotia.md.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.evvotia.md.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancel needs the bound service; without it the case breaks and the menu
                    // still reports it handled.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(selectedPosition);

                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;
                // Resume and Stream take the same path here: playTrackAt on the row, then
                // buildEventName and getActivityTitleForAnalytics.
                case 14:
                case 15:
                    playTrackAt(selectedPosition);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause acts only when the service holds this list and the row is its current
                    // one; resumePosition and stop-after-current are reset before the pause intent
                    // is sent.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
                            audioService.resumePosition = 0;
                            audioService.setStopAfterCurrent(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    // Stop makes the same checks as Pause and sends the service's stop action
                    // instead.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
                            audioService.resumePosition = 0;
                            audioService.setStopAfterCurrent(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    // Restart: on the service's current row it seeks to 0 and zeroes the stored
                    // progress; on any other row only the stored progress is zeroed, and only with
                    // a bound cache service. The rows are redrawn when something changed.
                    if (audioService != null && playlist != null) {
                        boolean refreshData = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
                            audioService.resumePosition = 0;
                            audioService.setStopAfterCurrent(false);

                            /*
                             * Set playback from the beginning of the track
                             */
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(selectedPosition), 0);
                            }

                            refreshData = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(selectedPosition), 0);
                                refreshData = true;
                            }
                        }
                        if (refreshData) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete goes to the bound cache service when there is one, otherwise out as a
                    // DELETE intent that starts it.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedPosition);

                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.evvotia.md.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            deleteIntent.putExtra("com.evvotia.md.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Callback when the activity first starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // showingInfo starts as the saved info-dialog flag and also turns true when a lookup was
        // in progress; either one makes the playlist load below pass 0 instead of the one-day
        // limit.
        boolean showingInfo;

        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers every receiver through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548434_activity_title);

        // Inflates the controls layout in place of the stub; with NO_ID the inflated root keeps
        // the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached; every control on the bar reports to
        // this activity's onClick.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Later code calls recyclerView without a null check, so audio_main must contain this
        // view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Declares that adapter changes don't alter the RecyclerView's own size, which lets it
        // skip remeasuring itself on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        // Restores the values written by onSaveInstanceState; the keys must stay in step with that
        // method.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            // 0 when no scroll position was saved, which is the case whenever the info dialog was
            // not showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setTrackTitle writes statusText back and shows it in the title view if one is found.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            /*
             * Start the progress on the refresh icon if were expanding when the screen rotated.
             */
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // needRefresh decides in onCreateOptionsMenu whether the refresh item is kept.
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack picks a row to start once the service and the playlist are both ready;
            // -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        /*
         * If the PlaylistManager is loading or expanding the playlist,
         * don't reset the list.
         */
        if (!Audio548434_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list is expandable is decided from the track types and files arrays; an
            // expandable list goes through the manager, otherwise the list is built here at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548434_track_types, R.array.Audio548434_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                /*
                 * Reload if the save file is more than a day old,
                 * unless track info is being shown.
                 */
                loadPlaylist((!showingTrackInfo) &&
                        (!showingInfo)
                        ? 86400000L : 0L);
            } else {
                // The non-expandable list is built synchronously from the four resource arrays
                // with the stored shuffle and repeat modes; its id is this class's name, and
                // refreshAdapter shows it straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio548434/playlist_990885_869516_548434";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio548434_track_files,
                        R.array.Audio548434_track_titles,
                        R.array.Audio548434_track_descriptions,
                        R.array.Audio548434_track_types);

                resourceExpander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // After recreation the saved flags stand; only a fresh start while the manager is busy
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio548434_track_types, R.array.Audio548434_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running starts the refresh animation now, or defers it until
            // the menu exists.
            if (Audio548434_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the colors from the toolbar theme; onToolbarSwatchReady
        // may repaint them later.
        applyThemeColor(-1);
    }

    /**
     * Creates the track info dialog (2) and the "getting track info" progress dialog (3).
     *
     * @see #onPrepareDialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and reused until removeDialog, and onPrepareDialog
        // refreshes them every time they are shown.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so bindTrackInfoViews and
                // onSaveInstanceState can reach its text and scroll views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear showingTrackInfo, so a later
                                // onPrepareDialog or save doesn't treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running lookup is cancelled; clearing pendingItem keeps
                        // onSaveInstanceState from saving it, and removeDialog discards the dialog
                        // so the next request builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Loads the options menu for the main activity
     *
     * @param menu Menu object
     * @return {@code true}  if the menu was created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is forced into the toolbar with its icon; otherwise it
        // is removed.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        /*
         * Set up the refresh menu item
         */
        if (needRefresh) {
            // The refresh item exists only when needRefresh is set; progressWhenReady means an
            // expansion began before the menu existed, so its animation starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Method that gets called when a delayed ad load
     * occurs.
     */
    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout once the delayed load fires.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops a running lookup and the blink ticks so neither touches views of a destroyed
        // activity; the service binding itself was already released in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkHelper.stop();
        super.onDestroy();
    }

    /**
     * Set up how the menu responds to selections.
     *
     * @param item item selected by user
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle entries, so their return value comes from the
        // superclass after the mode has been set.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                // The list position is saved before expanding so refreshAdapter can scroll back to
                // it when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // With a current service track the text is listening_to with the now-playing text,
                // skipped when that text is the no_track placeholder, followed by the uri for
                // shareable items. Example: now playing Song with uri u gives the listening_to
                // text for Song, a space, then u.
                String shareText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        /*
                         * For web links, share the link too
                         */
                        if (currentItem.isShareable()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track the list's current item is described instead; with
                    // neither, the app name fills listening_to.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                return true;
            case R.id.stop:
                // Stop is sent only with a bound service, but the item counts as handled either
                // way.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                return true;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The list position and playback state are saved on every pause, and resumingFromRetain is
        // cleared; onRetainCustomNonConfigurationInstance sets it again on a configuration change.
        super.onPause();
        savePlaybackState();
        resumingFromRetain = false;
    }

    /**
     * Fills in the track info dialog (2), or starts retrieving
     * the track info while the progress dialog (3) is shown.
     *
     * @see #onCreateDialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called each time dialog 2 or 3 is shown, including when managed dialogs are restored
        // after recreation.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Views are bound only while the info dialog is meant to be showing, which covers
                // restoring it after rotation.
                if (showingTrackInfo) {
                    bindTrackInfoViews();
                }
                break;
            case 3: {
                /*
                 * Start the track info retrieval
                 */
                final AudioItem selectedItem = pendingItem;

                // Live streams are looked up with MetadataTask on their uri, local assets with
                // AssetInfoTask on an opened file descriptor, and other tracks with LocalInfoTask
                // on their uri; pendingTask and pendingItem hold the running lookup so it can be
                // cancelled or saved.
                if (selectedItem != null) {
                    if (selectedItem.trackType.isLiveStream()) {
                        /*
                         * Don't retry a stream whose last lookup failed
                         */
                        if (isNewUrl(selectedItem.uri)) {
                            pendingItem = selectedItem;
                            MetadataTask.Callback onCompleteListener = new Audio548434_TrackLookupCallback(this, selectedItem);
                            MetadataTask metadataTask = new MetadataTask(onCompleteListener);
                            pendingTask = metadataTask;
                            metadataTask.execute(selectedItem.uri);
                        } else {
                            // A stream whose uri matches lastBadUrl gets the dialog at once with
                            // an empty result: the item's title and description, with no stream
                            // status.
                            showTrackInfoDialog(selectedItem, LookupResult.empty());
                        }
                    } else {
                        pendingItem = selectedItem;
                        MetadataListener onCompleteListener = new Audio548434_TrackInfoListener(this, selectedItem);
                        if (selectedItem.isLocalAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(onCompleteListener);
                            pendingTask = assetTask;
                            try {
                                String uriString = selectedItem.uri;
                                // Assets under a playlist folder are opened as folder/uri, e.g.
                                // folder music and uri a.mp3 open music/a.mp3; a null or empty
                                // folder opens the uri as it is.
                                String folderString = playlist.folder;

                                if (folderString != null && !"".equals(folderString)) {
                                    uriString = folderString + "/" + uriString;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uriString);
                                assetTask.execute(afd);
                            } catch (IOException ioe) {
                                // When the asset can't be opened the pending state is cleared and
                                // a runnable built for this item is posted, so it runs after
                                // onPrepareDialog returns.
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio548434_ShowTrackInfoRunnable(this, selectedItem));
                                }
                            }
                        } else {
                            LocalInfoTask localTask = new LocalInfoTask(onCompleteListener);
                            pendingTask = localTask;
                            localTask.execute(selectedItem.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch. Dialog 3 is removed on a
                    // later loop pass, after showDialog has finished with it; a toast says so.
                    if (handler != null) {
                        handler.post(new Audio548434_TrackInfoFailedRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Stops waiting for a track info lookup, so it is no longer saved or resumed.
     */
    void stopTrackInfoLookup() {
        // Clearing both lets onSaveInstanceState skip GettingTrackInfo and makes dialog 3's cancel
        // handler do nothing.
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Fills the track info dialog's views from the track info fields.
     */
    void bindTrackInfoViews() {
        if (trackInfoView != null) {
            // Each optional block (artist, album, year, trackShoutcast, description) shows its
            // heading, line and text only for a non-empty value and hides all three otherwise; the
            // title always shows, falling back to track_has_no_title.
            TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
                String defaultTitle = trackTitle;
                if (defaultTitle == null || defaultTitle.length() <= 0) {
                    defaultTitle = getString(R.string.track_has_no_title);
                }
                view.setText(defaultTitle);
            }
            View label = trackInfoView.findViewById(R.id.artist_heading);
            View sublabel = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackArtist != null && trackArtist.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (sublabel != null) {
                    sublabel.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackArtist);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (sublabel != null) {
                    sublabel.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            label = trackInfoView.findViewById(R.id.album_heading);
            sublabel = trackInfoView.findViewById(R.id.album_line);
            view = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (sublabel != null) {
                    sublabel.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (sublabel != null) {
                    sublabel.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            label = trackInfoView.findViewById(R.id.year_heading);
            sublabel = trackInfoView.findViewById(R.id.year_line);
            view = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackYear != null && trackYear.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (sublabel != null) {
                    sublabel.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackYear);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (sublabel != null) {
                    sublabel.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            label = trackInfoView.findViewById(R.id.shoutcast_heading);
            sublabel = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (sublabel != null) {
                    sublabel.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (sublabel != null) {
                    sublabel.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            label = trackInfoView.findViewById(R.id.description_heading);
            sublabel = trackInfoView.findViewById(R.id.description_line);
            view = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackDescription != null && trackDescription.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (sublabel != null) {
                    sublabel.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackDescription);
                    view.setVisibility(View.VISIBLE);

                    // The saved offset is applied in a post so it runs after the new text has been
                    // laid out, when there is content to scroll.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (sublabel != null) {
                    sublabel.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A new track info dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Checks the current shuffle and repeat modes in the menu.
     *
     * @param menu Menu object
     * @return {@code true} if it displayed the menu, {@code false} if not
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        // Checks the entry for the stored shuffle mode: SEQUENTIAL maps to shuffle_mode_off, any
        // other mode to shuffle_mode_on.
        item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                MenuItem menuItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat entries default to off; ONE_TRACK and ALL_TRACKS pick their own entries.
                int nextId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        nextId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        nextId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(nextId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // requestCode is the context menu group passed to requestPermissions (1 ringtone, 2
        // notification, 3 alarm) and pendingSetting holds the row; only a first result of
        // PERMISSION_GRANTED sets the sound.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingSetting, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingSetting, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingSetting, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, so a stale pair can't be applied later.
        pendingRequestCode = -1;
        pendingSetting = -1;
    }

    /**
     * Reloads or re-expands the playlist when the user comes back.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed on return: an EXPANDED status expands again, a
        // SAVED one reloads the file with the one-day limit, and any other status leaves the list
        // as it is.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus state = Audio548434_PlaylistManager.getStatus(this);

            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Flags the activity as being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        resumingFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and refresh state.
     **/
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved only while a lookup runs; on recreation onCreate restores it and
        // the restored dialog 3 starts the lookup again through onPrepareDialog.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // lastBadUrl is saved even when null, so a failed stream stays skipped across recreation.
        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is showing; otherwise no value is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        /*
         * Start the progress on the refresh icon if were expanding when the screen rotated.
         */
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the receivers
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every start in case the preference changed while stopped.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start: serviceBindRequested blocks a second bind while the first
        // connection is pending, and BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.evvotia.md.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so downloads it runs outlive the binding.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.evvotia.md.AudioCache.action.START", null, this, AudioCacheService.class);

            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so each start registers at most one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvotia.md.broadcast.STATE_CHANGED");

            filter.addAction("com.evvotia.md.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evvotia.md.broadcast.POSITION_CHANGED");
            filter.addAction("com.evvotia.md.broadcast.TRACK_CHANGED");
            filter.addAction("com.evvotia.md.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvotia.md.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.evvotia.md.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvotia.md.Audio548434.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.evvotia.md.Audio548434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evvotia.md.Audio548434.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evvotia.md.Audio548434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evvotia.md.Audio548434.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvotia.md.AudioCache.broadcast.LOADED");

            filter.addAction("com.evvotia.md.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.evvotia.md.AudioCache.broadcast.DELETED");
            filter.addAction("com.evvotia.md.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Before the services connect this shows the disabled state; onServiceConnected refreshes
        // again.
        refreshControls();
    }

    @Override
    protected void onStop() {
        // onStop undoes onStart: it saves an expandable list unless the manager is already saving
        // or expanding, cancels the sync task, unbinds both services and unregisters all four
        // receivers.
        super.onStop();

        /*
         * Save the playlist
         */
        if (playlistExpandable && !Audio548434_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds also when the bind was only requested, covering a connection that had not
        // arrived yet.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropping the cached title view and seek bar makes the next refreshControls look them up
        // again and reset the title from the service.
        titleView = null;
        seekBar = null;

        // Collapses the refresh animation and clears progressWhenReady.
        stopRefreshAnimation();
    }

    /**
     * Colors the music controls with the toolbar swatch colors.
     *
     * @param backgroundColor the background color, or -1 if none
     * @param titleColor      the title color
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // -1 means no background color; the title color is applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must hold the recycler, the music_controls stub and the ad layout that this
        // class looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*
         * Returning from the write settings screen
         */
        if (requestCode == 50) {
            // Back from the screen opened by requestWriteSettingsPermission with code 50: if
            // settings are now writable the stored group and row continue to the storage
            // permission step, otherwise the pending pair is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSetting != -1) {
                    setMediaWithPermission(pendingRequestCode, pendingSetting);
                }
            } else {
                pendingRequestCode = -1;
                pendingSetting = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this list to the service and plays its current index, or index 0 without
            // a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evvotia.md.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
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
                // While the service plays this list, previous and next go to the service;
                // otherwise only the list's own current index moves and the rows are redrawn,
                // without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast for the
                // new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (getRepeatMode()) {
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
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the static NavigationHelper shared by every instance of this screen.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Applies the icon and text color of the music controls.
     *
     * @param titleColor the color to use, or -1 to take it from the toolbar theme
     */
    private void applyThemeColor(int titleColor) {
        // -1 takes the contrast color of the toolbar theme background. Without that theme
        // attribute the previous activeColor stays.
        if (titleColor == -1) {
            int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themed = ThemeUtils.resolveThemeContext(this, theme);
                activeColor = ThemeUtils.resolvePrimaryColor(themed);
            }
        } else {
            activeColor = titleColor;
        }
        // inactiveColor is the inactive color of the shuffle and repeat indicators.
        // updateShuffleIndicator and updateRepeatIndicator switch an active one to
        // activeColor.
        inactiveColor = activeColor;
        // With a toolbar theme, inactiveColor becomes whatever resolveContrastColor returns for
        // activeColor; without one it stays equal to activeColor.
        int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themed = ThemeUtils.resolveThemeContext(this, theme);
            inactiveColor = ThemeUtils.resolveContrastColor(themed, activeColor);
        }

        // Transport buttons, title and both times take activeColor; the two indicators get
        // inactiveColor until updateModeIndicators repaints them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Builds the "listening to" text for an item: title, then artist, album
     * and year in parentheses, then the link for web items.
     */
    private String buildNowPlayingText(AudioItem item) {
        // A null item gives listening_to with an empty string.
        String text = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Examples: title T with artist A and year Y gives T (A, Y); title T with album B
                // only gives T (B); year Y only gives T (Y); no artist, album or year leaves T
                // alone.
                if (hasArtist || hasAlbum || hasYear) {
                    String label = trackTitle + " (";
                    if (hasArtist) {
                        label += artist;

                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            label += year;
                        }
                    } else {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    }
                    label += ")";
                    trackTitle = label;
                }
                // Shareable items get a space and their uri appended, e.g. T (A) u.
                if (item.isShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                text = trackTitle;
            } else {
                // Without a title the uri alone is used, or an empty string if the uri is empty
                // too.
                String webLink = item.uri;

                if (webLink != null && webLink.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format, even when text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets the ringtone, notification or alarm sound,
     * asking for the storage permission first if needed.
     *
     * @param requestCode      the context menu group (1 ringtone, 2 notification, 3 alarm)
     * @param selectedPosition the selected item
     */
    private void setMediaWithPermission(final int requestCode, int selectedPosition) {
        // The pair is stored first so the rationale dialog and onRequestPermissionsResult can find
        // it after the asynchronous request.
        this.pendingRequestCode = requestCode;
        this.pendingSetting = selectedPosition;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission: if a rationale should be shown, a confirm dialog asks first
        // and only OK sends the request; otherwise it is requested directly. Either way the group
        // is the request code and the result arrives in onRequestPermissionsResult.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio548434.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSetting = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSetting = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Permission already granted: the sound is set now and the pair is cleared.
        switch (requestCode) {
            case 1:
                setRingtoneOrSound(selectedPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(selectedPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(selectedPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingSetting = -1;
    }

    /**
     * Loads the saved playlist.
     *
     * @param maxCacheAge the maximum age in milliseconds of the saved file
     */
    private void loadPlaylist(long maxCacheAge) {
        // Asks the manager to load this screen's JSON file with the given maximum age;
        // PlaylistManagerReceiver handles the manager's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
        // broadcasts.
        Intent loadIntent = new Intent("com.evvotia.md.Audio548434.PlaylistManager.action.LOAD",
                null,
                this,
                Audio548434_PlaylistManager.class);

        loadIntent.putExtra("com.evvotia.md.PlaylistManager.extra.FILENAME", "Audio548434_playlist.json");
        loadIntent.putExtra("com.evvotia.md.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(loadIntent);
    }

    /**
     * Fills in the track info fields and shows the track info dialog.
     *
     * @param item   The item on which metadata has just been retrieved.
     * @param result The {@link LookupResult}
     */
    void showTrackInfoDialog(final AudioItem item, final LookupResult result) {
        // Pending state is cleared at once, so a cancel of dialog 3 arriving before the post runs
        // finds no task.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog work is posted to the main-thread handler, so this method can be called
            // from a task callback; dialog 3 is removed before info dialog 2 is shown.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String status;

                    if (result == null || result == LookupResult.empty()) {
                        trackTitle = item.title;
                        status = "";
                    } else {
                        String lineEnding = System.getProperty("line.separator");

                        // With stream metadata the title gains two line breaks and the stream
                        // title, e.g. Radio and Song give Radio, a blank line, then Song.
                        if (result.getStreamTitle().length() > 0) {
                            trackTitle = item.title + lineEnding + lineEnding + result.getStreamTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        /*
                         * Shoutcast/Icecast stream status
                         */
                        status = getString(result.serverStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        // Four more lines follow the online or offline line (serverStatus 0 means
                        // offline): current and unique listeners, peak, maximum and bitrate, each
                        // after the platform line separator.
                        status += lineEnding;
                        status += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        status += lineEnding;
                        status += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        status += lineEnding;
                        status += getString(R.string.metadata_max_listeners, result.maxListeners);
                        status += lineEnding;
                        status += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackShoutcast = status;

                    // Artist, album and year are blanked so bindTrackInfoViews hides those rows;
                    // only the description comes from the item.
                    trackArtist = "";

                    trackAlbum = "";

                    trackYear = "";

                    trackDescription = item.description;
                    // A new dialog starts at the top, and showingTrackInfo makes onPrepareDialog
                    // bind the views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton borderImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        int selectedColor;

        if (borderImageView != null) {
            // SEQUENTIAL restores the plain icon in inactiveColor; SHUFFLE keeps the current icon
            // and tints it activeColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    borderImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    selectedColor = inactiveColor;
                    break;
                case SHUFFLE:
                    selectedColor = activeColor;
                    break;
                default:
                    borderImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    borderImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            borderImageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode for the current playlist and the AudioService
     *
     * @param shuffleMode {@link Playlist.ShuffleMode}
     * @param toastString the Toast the user will see for that mode
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        // The activity's list is shuffled first; the service's list is shuffled only if
        // hasSameOrder says it differs from ours, so a list that already matches keeps that order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist;

        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE, where getShuffleMode and every later expander read it.
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Updates the repeat button.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        int selectedColor;

        if (repeatImageView != null) {
            // OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon;
            // ONE_TRACK and ALL_TRACKS end tinted activeColor, OFF inactiveColor.
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    selectedColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    selectedColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    selectedColor = activeColor;
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatImageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode for the current playlist and the AudioService
     *
     * @param repeatMode  {@link Playlist.RepeatMode}
     * @param toastString the toast they see for that mode
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        // The service gets the mode through its setter and the activity's list by field; unlike
        // shuffle, nothing is reordered.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Stored under REPEAT_MODE for getRepeatMode.
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    private SharedPreferences getPrefs() {
        // Modes live in this named file, apart from getPreferences, which holds the list position
        // and playback state.
        return getSharedPreferences("com.evvotia.md.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // valueOf throws IllegalArgumentException for an unknown name, so PLAYLIST_MODE must only
        // hold names written by setShuffleMode. A missing key yields the SEQUENTIAL name, so the
        // list and service fallbacks below apply only if getPrefs returns null.
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode value = null;

        if (preferences != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String key = preferences.getString("PLAYLIST_MODE", defaultValue);

            value = Playlist.ShuffleMode.valueOf(key);
        }
        if (value == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return value;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same scheme as getShuffleMode, with REPEAT_MODE defaulting to OFF.
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode value = null;

        if (preferences != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String modeName = preferences.getString("REPEAT_MODE", defaultValue);

            value = Playlist.RepeatMode.valueOf(modeName);
        }
        if (value == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return value;
    }

    /**
     * Saves the list position and playback state to the preferences
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 (no fully visible row, e.g. an empty list) is stored as 0; refreshAdapter scrolls
            // back to listIndex.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        // playerState and currentTrack are written only when a list exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Change the adapter when we receive a new playlist
     */
    private void refreshAdapter() {
        // Creates the adapter on first use and afterwards swaps the list into it, then scrolls to
        // the saved listIndex and handles any pending autoplay.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548434));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        /*
         * Restore the scroll position of the playlist
         */
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int topViewIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topViewIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay starts only if the service is stopped, or paused on another list; a
                // service that is playing, or paused on this same list, is left alone.
                // autoPlayTrack is cleared whether or not it played.
                if (audioService.isStopped() || (audioService.isPaused() && (!isCurrentPlaylist))) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (!isCurrentPlaylist))) {
                    playTrackAt(0);
                }
            } else {
                // Without any autoplay request the method ends here, leaving autoPlayPending as it
                // is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * @param url the given stream URL
     * @return {@code true} if the given URL is not the last one that failed
     */
    private boolean isNewUrl(String url) {
        // null never counts as new. While lastBadUrl is null, any non-null value does.
        return url != null && (!url.equals(lastBadUrl));
    }

    /**
     * Starts playing the track at the given position.
     *
     * @param index the position of the track
     */
    private void playTrackAt(int index) {
        // The list's index is set first, then the row is read from the adapter; nothing is sent to
        // the service unless the adapter has an item at index and the service is bound.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setStopAfterCurrent(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.evvotia.md.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing titleView lets refreshControls take the title from the service for the new
            // track.
            titleView = null;

            // If the connection dropped, the service is bound again with the play intent;
            // otherwise the controls refresh now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * @return the analytics event name
     */
    private static String buildEventName() {
        // Returns audio_event: the lowercased type plus _event.
        String caps = "Audio";

        return caps.toLowerCase() + "_event";
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener that tells them apart by which; back or a touch outside
        // goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button while playing this playlist, the play button otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and while the service holds this list; otherwise play
        // shows, so playback of another screen's list leaves the play button visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * @return {@code true} if the cached file exists
     */
    private boolean isCachedFilePresent(String fileName) {
        // False without a bound cache service or a file name; otherwise checks the file at the
        // path the service gives for that name. Called from CacheSyncTask's worker thread.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Asks the user to allow this app to modify the system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int selectedPosition) {
        // Stores the pair, then offers the system screen for this app's write settings; its result
        // returns to onActivityResult under code 50, and declining or cancelling clears the pair.
        this.pendingRequestCode = requestCode;
        this.pendingSetting = selectedPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evvotia.md"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSetting = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSetting = -1;
                    }
                });
    }

    /**
     * Points the audio service at the new playlist, keeping the current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different object for the same list, the new list takes over the
        // service's position. Example: the service list is at index 3 and row 3 matches the
        // playing item, so the new list is set to 3; if it doesn't match, the playing item is
        // searched in the new list by item, then by uri, e.g. found at 5. A different list leaves
        // the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkConsistency();
                if (!currentPlaylist.isSameInstance(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached for the same instance or the same list; the new list copies the
                // service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no playlist at all gets the new one here directly, with its resume
            // position reset.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Starts SetRingtoneService for the item at the given position.
     *
     * @param position the playlist position
     * @param type     RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     */
    private void setRingtoneOrSound(int position, int type) {
        // Checks in order: external storage mounted, a list, a valid row, not a live stream, and a
        // phone radio for ringtones; the first failure shows its toast and stops. Otherwise
        // SetRingtoneService gets the item, the list's folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularNetwork() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evvotia.md.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evvotia.md.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evvotia.md.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Maps the three RingtoneManager types to their names for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so the title survives recreation
        // through onSaveInstanceState.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the PlaylistManager to expand the playlist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evvotia.md.Audio548434.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio548434_PlaylistManager.class);
        // The manager's current list is set to one built with this screen's key, id and stored
        // modes but no resources; the resource array ids go in the intent instead.
        // SAVE_AFTER_EXPANDING asks for the file to be written afterwards, and the refresh
        // animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio548434/playlist_990885_869516_548434";
        expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio548434_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio548434_track_files);
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio548434_track_titles);
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio548434_track_descriptions);
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio548434_track_types);
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.FILENAME", "Audio548434_playlist.json");
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * @return {@code true} if the audio service is using this activity's playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs the user's grant, checked with
        // Settings.System.canWrite; earlier versions allow it.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * @return {@code true} if the device has a phone radio (or it can't be told)
     */
    private boolean isCellularNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh animation, or remembers to start it once the menu item exists.
     */
    private void updateRefreshMenu() {
        boolean startLater;
        // Expanding the refresh item's action view starts its animation; before the menu exists
        // the request is kept in progressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        progressWhenReady = startLater;
    }

    private void resetProgress() {
        // Also used on the Stopped broadcast, after onStop may have dropped the cached seek bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        // Clears progressWhenReady too, so a later menu creation won't restart the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Updates the seek bar, times, title and buttons from the audio service.
     */
    private void refreshControls() {
        // Enabled branch: the service is bound and holds this list. The seek bar's max is the
        // service duration and its progress the position, in the same units; -1 for either shows
        // 0:00. The title is replaced from the service only without a cached title view, without
        // status text, or when the status is the no_track placeholder.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user move playback, and only while the service still holds
                // this list; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Disabled branch for no service or another list: controls show 0:00 and no_track,
            // blinking stops and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the PlaylistManager to save the playlist.
     */
    private void savePlaylist() {
        // The manager is given this list object before the SAVE request for this screen's JSON
        // file.
        Intent intent = new Intent("com.evvotia.md.Audio548434.PlaylistManager.action.SAVE", null, this,
                Audio548434_PlaylistManager.class);
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.FILENAME", "Audio548434_playlist.json");
        Audio548434_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlink() {
        // Does nothing until currentTimeView has been looked up; otherwise stops the ticks and
        // leaves the time visible.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        // Both indicators follow the stored modes, not the list's own fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * @return the activity title used for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548434_activity_title);
    }

    /**
     * @return the activity type used for analytics
     * @see #getActivityTitleForAnalytics()
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds this activity's list, so
            // playback started from another screen leaves these controls alone.
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.evvotia.md.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.evvotia.md.extra.STATE");
                intent.getIntExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name. Preparing shows the pause
                // button with time 0:00; Stopped resets progress and clears the title; Playing
                // refreshes all controls; Paused shows play and blinks the time. The rows are
                // redrawn after any state.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // A Stopped state blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.evvotia.md.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Seek positions are shown only while a seek bar is cached; a missing extra
                    // counts as 0.
                    int progress = intent.getIntExtra("com.evvotia.md.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
                return;
            } else if ("com.evvotia.md.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evvotia.md.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Text arriving while the service is stopped is blanked
                // instead, unless the current title is no_track itself.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.evvotia.md.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.evvotia.md.broadcast.ERROR".equals(action)) {
                // Player errors replace the title; a null message leaves it.
                String errorMessage = intent.getStringExtra("com.evvotia.md.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sync's own changes come back as STATUS_CHANGE, so only LOADED starts it.
            if ("com.evvotia.md.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            } else {
                // DOWNLOADED, DELETED and STATUS_CHANGE only redraw the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void startCacheSync() {
        // A running sync is cancelled with interruption before a new one starts, so the latest run
        // is the one that reports; the task reaches the activity through its field.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        syncTask.activity = Audio548434.this;
        syncTask.execute();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean syncService;
            String action = intent.getAction();

            // syncService is computed from the old playlist before it is replaced: true when the
            // service is bound and either has no list or holds the same list as the old field.
            // Example: a service bound on another screen's list gives false, so it keeps playing
            // that list.
            if ("com.evvotia.md.Audio548434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                syncService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The stored modes override those carried by the loaded list.
                Playlist loadedPlaylist = Audio548434_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded list is handed back to the manager for saving right away.
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshControls();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            } else if ("com.evvotia.md.Audio548434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built by expanding the resources.
                expandPlaylist();
                return;
            } else if ("com.evvotia.md.Audio548434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                syncService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio548434_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            } else if ("com.evvotia.md.Audio548434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if (!"com.evvotia.md.Audio548434.PlaylistManager.broadcast.ERROR".equals(action)) {
                return;
            }
            // Errors carry a PlaylistStatus name; only ERROR_EXPANDING has an effect, stopping the
            // refresh animation. valueOf throws for an unknown name.
            String statusString = intent.getStringExtra("com.evvotia.md.PlaylistManager.extra.STATUS");

            if (statusString == null) {
                return;
            }

            switch (PlaylistStatus.valueOf(statusString)) {
                case ERROR_SAVING:
                case ERROR_LOADING:
                    break;
                case ERROR_EXPANDING:
                    /*
                     * Stop animation because expanding failed.
                     */
                    stopRefreshAnimation();
                    break;
                default:
                    break;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.evvotia.md.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evvotia.md.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Brings the cache records of the playlist's tracks in line with
     * the cached files and the audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's fields from a
         * worker thread.
         */
        Audio548434 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // Storage and network policy are checked once per run, not per track.
                boolean storageReady = NetworkPolicy.isStorageAvailable();
                boolean downloadAllowed = NetworkPolicy.canDownload();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With the service on another list no track counts as current, so PLAYING or
                    // STREAMING records on this list are set to STOPPED.
                    AudioItem currentTrackInfo = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uriString = item.uri;
                            // Each item is compared with the service's current track through
                            // isSameTrack.
                            boolean currentItem = item.isSameTrack(currentTrackInfo);

                            if (activity.cacheService.hasItem(uriString)) {
                                CacheItem cacheRecord = activity.cacheService.getItem(uriString);

                                // Record fixes, for example: flagged downloaded but the file is
                                // gone or storage unavailable, so the flag is cleared; state
                                // DOWNLOADED without the flag becomes downloaded if the file
                                // exists, else NONE.
                                if (cacheRecord.downloaded) {
                                    if (!(storageReady && activity.isCachedFilePresent(cacheRecord.fileName))) {
                                        activity.cacheService.setItemDownloaded(uriString, false);
                                        changed = true;
                                    }
                                } else if (cacheRecord.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFilePresent(cacheRecord.fileName)) {
                                        activity.cacheService.setItemDownloaded(uriString, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // cacheState comes from the record read before the fixes above.
                                CacheItem.CacheState cacheState = cacheRecord.state;

                                // Queued records are handed to the download queue again when
                                // downloads are allowed and the track is cacheable and not a live
                                // stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && (!item.trackType.isLiveStream())) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !currentItem)) {
                                    activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track takes its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // change when stopped.
                            if (isCurrentPlaylist && currentItem) {
                                CacheItem.CacheState playState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uriString, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the download flags are reconciled, by the
                    // same rules as above.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uriString = item.uri;
                            if (activity.cacheService.hasItem(uriString)) {
                                CacheItem cacheRecord = activity.cacheService.getItem(uriString);

                                if (cacheRecord.downloaded) {
                                    if (storageReady && activity.isCachedFilePresent(cacheRecord.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uriString, false);
                                } else {
                                    if (cacheRecord.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(cacheRecord.fileName)) {
                                        activity.cacheService.setItemDownloaded(uriString, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The changed flag is boxed as the task's result for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Refreshes the list if any cache state changed
         */
        @Override
        protected final void onPostExecute(Object changedObject) {
            // Redraws the rows only when the run finished uncancelled and changed a record.
            Boolean changed = (Boolean) changedObject;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
