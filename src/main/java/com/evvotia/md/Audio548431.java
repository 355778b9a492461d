/*
 * Shows one audio playlist in a RecyclerView with play, pause, seek, shuffle and repeat controls,
 * and drives playback by sending action intents to a bound AudioService while reading its state
 * through the bound reference. A second bound service, AudioCacheService, keeps a download state
 * for each item, and a background CacheSyncTask brings those states in line with the files on
 * storage and with what the player is doing. The playlist is built directly from resource arrays
 * or, when it is expandable, loaded, expanded and saved by Audio548431_PlaylistManager, whose
 * results come back as local broadcasts. Services are bound and receivers registered in onStart
 * and released in onStop, so code that touches a service checks the reference for null first.
 * Shuffle and repeat modes persist in shared preferences, and track-info lookups run as tasks
 * behind a managed progress dialog whose state survives recreation.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the listener for both the playlist rows and the control buttons; a row reports only its
 * position, and that position is used as the track index and as the context menu item id.
 */
public class Audio548431 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener {

    //
    //Constants
    //


    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Key for the AudioItem parcelable of a lookup in progress, not for a flag; its presence on
     * restore means the progress dialog should resume the lookup.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Key for showingTrackInfo; a true value on restore counts as track info being pending, which
     * changes the playlist load age in onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Written only while the info dialog is showing and its view exists; when absent, onCreate
     * reads the default 0.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Stores refreshSpinning, which is true when a refresh was requested before the refresh menu
     * item existed.
     */
    private static final String REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs passed to showDialog; the framework rebuilds a shown managed
     * dialog by id after recreation, calling onCreateDialog and onPrepareDialog again.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;


    //
    //Members
    //

    private static boolean enabled = true;

    /**
     * Static, so one helper serves every instance; it is used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper parentChecker =
            new AndromoActivity.NavigationHelper();

    /**
     * -1 means not looked up yet; onCreate fills it from AppUtils, and the share actions use the
     * app name as their last fallback text.
     */
    int appNameResId = -1;

    /**
     * Changes only when onToolbarSwatchReady receives a color other than -1; it then also colors
     * the music controls background.
     */
    private int toolbarColor;

    /**
     * The last text given to setTrackTitleText, kept even when the title view is missing; it is
     * saved across recreation and compared with the no_track string to decide whether a title is
     * showing.
     */
    private String statusText;

    /**
     * A ringtone, notification or alarm request parked while permissions are sought;
     * pendingPermissionType holds the playlist position, not a type. Both -1 means nothing is
     * pending, and every grant, denial and cancel path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;

    /**
     * Filled by playerConnection when the bind completes and cleared only in onDestroy; it is null
     * until the first connection, so every use checks it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;

    /**
     * serviceBound turns true once the connection arrives; serviceBindRequested turns true when
     * bindService is called, so onStart does not bind twice while the first bind is still pending.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * True only between the cache connection arriving and onStop unbinding it.
     */
    private boolean cacheBound;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Reused for short status messages.
    private Toast toast = null;

    /**
     * The playlist the list shows; it may be replaced by the manager's loaded or expanded list, or
     * by the service's own instance so that both refer to one object.
     */
    private Playlist playlist;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is reset to -1
     * once it has been acted on, so the autoplay happens at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * When set and no autoPlayTrack is waiting, asks for track 0 to be played once the service and
     * playlist are both available.
     */
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Its first fully visible position is saved as listIndex on pause and scrolled back to in
     * refreshPlaylistAdapter.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // Colors used for the play/pause and other indicator icons in
    // the current item view.
    private int activeColor = ThemeUtils.DEFAULT_COLOR;
    /**
     * Tint for shuffle and repeat when off; applyColorTheme derives it from activeColor as a
     * contrast color.
     */
    private int inactiveColor = ThemeUtils.DEFAULT_COLOR;

    /**
     * Looked up lazily because they live in the inflated music controls; updatePlayPauseButtons
     * keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cached lookup of the track title view; onStop and playTrackAt set it to null so the next
     * setTrackTitleText finds it again.
     */
    private TextView titleView;

    /**
     * Both time views are looked up on first use by setCurrentTimeText and setTotalTimeText.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Looked up again on every refreshPlaybackUi call and set to null in onStop, so code that runs
     * later re-finds it or skips the update.
     */
    private SeekBar seekBar;

    /**
     * Every receiver here goes through it, so only broadcasts sent inside this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is non-null exactly while it is registered, from onStart to onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Switches for the context menu entries; an entry that is off is neither added to the menu nor
     * acted on when selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Non-null only while the options menu keeps the refresh item; showRefreshItem and
     * hideRefreshItem act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress should be shown once the menu exists; saved across
     * recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist the manager must expand; controls loading
     * in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * At most one sync runs at a time; startCacheSync cancels the previous task and onStop cancels
     * the current one.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the track info dialog; bindTrackInfoViews does nothing until onCreateDialog
     * has inflated it.
     */
    private View trackInfoView;

    /**
     * Saved under LAST_BAD_7_HTML; a live stream whose URL equals it skips the network lookup and
     * shows its info with an empty result.
     */
    volatile String lastBadUrl;
    /**
     * The item whose info is being fetched; it is saved as a parcelable so the lookup starts again
     * after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoLoader currentTask;
    /**
     * True while the info dialog is meant to be showing; both of its buttons clear it, and
     * onPrepareDialog binds views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * These strings are what bindTrackInfoViews displays; fillTrackInfo sets them all, always
     * leaving artist, album and year empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;


    //
    //Overridden
    //


    @Override
    public void onItemClick(int position) {
        // A negative position is dropped here; playTrackAt would otherwise pass it straight to
        // setCurrentIndex.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id is the action, which is how
     * onContextItemSelected knows both what to do and to which track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position produces a menu with no entries.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row's item exists, since the lookup needs
                // the item.
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones also require telephony; hasPhoneService reports true when no
            // TelephonyManager is available.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // The cache entries apply only to a downloadable item that is not live, by its state
            // in the cache.
            if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                // Until the cache service connects, CacheItem.empty() supplies the state and
                // downloaded flag used below.
                CacheItem cacheItem = (audioCacheService != null) ?
                        audioCacheService.getItem(item.uri) : CacheItem.empty();
                CacheItem.CacheState state = cacheItem.state;

                // An item not yet on the device gets three choices: fetch then play, fetch only,
                // or play over the network.
                if (!cacheItem.downloaded) {
                    menu.add(MENU_GROUP_PODCAST_PLAY, position, 0, "Download and play");
                    menu.add(MENU_GROUP_PODCAST_DOWNLOAD, position, 0, "Download");
                    menu.add(MENU_GROUP_PODCAST_STREAM, position, 0, "Stream");
                }

                // Cancel is offered only while the download is waiting or running.
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_GROUP_PODCAST_CANCEL_DOWNLOAD, position, 0, "Cancel download");
                }

                if (state == CacheItem.CacheState.PAUSED) {
                    menu.add(MENU_GROUP_PODCAST_RESUME, position, 0, "Resume");
                }

                // Pause is offered while playing or streaming, Stop also while paused; for example
                // a PAUSED entry shows Resume and Stop but not Pause.
                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                    menu.add(MENU_GROUP_PODCAST_PAUSE, position, 0, "Pause");
                }

                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ||
                        state == CacheItem.CacheState.PAUSED) {
                    menu.add(MENU_GROUP_PODCAST_STOP, position, 0, "Stop");
                }

                // Restart is offered for every cacheable, non-live item whatever its state; Delete
                // only once the file is downloaded.
                menu.add(MENU_GROUP_PODCAST_RESTART, position, 0, "Restart");

                if (cacheItem.downloaded) {
                    menu.add(MENU_GROUP_PODCAST_DELETE, position, 0, "Delete");
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548431_activity_title);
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
        // Parent activities come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the static helper with the "material" argument.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // Returning from the system write-settings screen: if access was granted, the request
            // parked by requestWriteSettingsPermission continues to the storage permission check;
            // otherwise it is dropped.
            case REQUEST_WRITE_SETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    // Both fields at -1 means the request was cleared while the settings screen
                    // was open, so there is nothing to resume.
                    if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                        checkStoragePermission(pendingRequestCode, pendingPermissionType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
                break;
            }
        }

        // The base class receives every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands this playlist to the service before sending PLAY, so the service plays this
        // list rather than whatever it held; resumePosition is cleared first.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent intent =
                        new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());

                // The index sent is the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.evvotia.md.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);

                // The intent targets the bound instance's class, so it reaches the same service
                // the activity is bound to.
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.next) {
            // When the service holds this playlist it is told to skip; otherwise only the local
            // current index moves and the rows are redrawn, with no playback started.
            if (isPlaylistPlaying()) {
                Intent intent =
                        new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());

                startService(intent);

            } else if (playlist != null) {
                // MANUAL marks the step as user-driven for the playlist's advance rules.
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                // Manually refresh the adapter.

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.prev) {
            // Mirrors Next: service-side previous when this playlist is loaded there, otherwise a
            // local index change and redraw.
            if (isPlaylistPlaying()) {
                Intent intent =
                        new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());

                startService(intent);

            } else if (playlist != null) {
                playlist.previous();

                // Manually refresh the adapter.

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Just switch from one shuffle mode to the other.

            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            String msg;

            // The saved preference, not the playlist's field, is the source of the current mode;
            // the button toggles between the two modes and toasts the result.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                msg = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                msg = getString(R.string.audio_shuffle_is_off);
            }

            applyShuffleMode(shuffleMode, msg);

        } else if (id == R.id.indicator_repeat) {
            // Cycle through the repeat options.

            Playlist.RepeatMode mode = getSavedRepeatMode();
            String msg;

            // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, applying
            // and announcing the new mode.
            switch (mode) {

                case OFF: {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    msg = getString(R.string.repeating_current_song);
                    applyRepeatMode(mode, msg);
                    break;
                }

                case ONE_TRACK: {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    msg = getString(R.string.repeating_all_songs);
                    applyRepeatMode(mode, msg);
                    break;
                }

                case ALL_TRACKS: {
                    mode = Playlist.RepeatMode.OFF;
                    msg = getString(R.string.repeat_is_off);
                    applyRepeatMode(mode, msg);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id was set to the row position when the menu was built.
        int position = item.getItemId();

        // -1 is not a position this activity set, so the selection belongs to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Only the item is recorded here; showDialog triggers onPrepareDialog for the progress
            // dialog, and that is where the lookup actually starts.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();

                        pendingItem = audioItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Ringtone, notification and alarm follow the same path: write-settings access first,
            // then storage permission, with the position carried along as pendingPermissionType.
            case MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {

                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION: {
                if (notificationEnabled) {

                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_SET_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_SOUND, position);
                    }
                }
                break;
            }

            case MENU_GROUP_ALARM: {
                if (alarmEnabled) {

                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                    }
                }
                break;
            }

            // Sharing builds a plain-text send intent from describeNowPlaying, with the app name
            // as fallback text; a missing playlist or item gets an error toast instead.
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {

                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String msg = describeNowPlaying(audioItem);

                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }

                break;
            }

            // Download-and-play prepares a PLAY intent for this row and gives it to the cache
            // service as a PendingIntent to fire once the file is ready.
            case MENU_GROUP_PODCAST_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct; PendingIntents
                        // with equal intents and equal request codes are matched, and extras do
                        // not count in that match.
                        int operationId = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play request is handed to the cache service, which sends it
                        // once the download is ready.

                        Intent playIntent =
                                new Intent("com.evvotia.md.audio.action.PLAY", null, this,
                                        AudioService.class);

                        playIntent.putExtra("com.evvotia.md.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evvotia.md.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        // The manager prefix travels with the play request so the receiving
                        // service knows which playlist manager the list belongs to.
                        playIntent.putExtra("com.evvotia.md.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio548431_PlaylistManager.getPackagePrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evvotia.md.extra.TITLE", title);
                        }

                        // Lets the AudioService reload the playlist if it needs to.

                        Intent loadIntent =
                                Audio548431_PlaylistManager.createLoadIntent(this,
                                        "Audio548431_playlist.json");

                        // The load PendingIntent needs its own request code for the same matching
                        // reason as the play intent.
                        int loadOpId = RequestCodeGenerator.next();

                        // Lets the player service reload Audio548431_playlist.json if it no longer
                        // holds this playlist when the download finishes.
                        playIntent.putExtra("com.evvotia.md.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, loadOpId, loadIntent, 0));

                        PendingIntent pendingPlayIntent =
                                PendingIntent.getService(this, operationId,
                                        playIntent, 0);

                        // Without a PendingIntent there is nothing for the cache service to fire,
                        // so the user is told the audio service could not start.
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the same PendingIntent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.evvotia.md.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.evvotia.md.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.evvotia.md.extra.AUTOPLAY",
                                        true);

                                downloadIntent.putExtra("com.evvotia.md.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }

            // Fetch only, with no playback: the bound service queues it, or a DOWNLOAD intent with
            // AUTOPLAY false starts the cache service.
            case MENU_GROUP_PODCAST_DOWNLOAD: {
                // Download the podcast.

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.evvotia.md.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.evvotia.md.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.evvotia.md.extra.AUTOPLAY",
                                    false);

                            startService(downloadIntent);
                        }
                    }
                }

                break;
            }

            // Cancelling needs the bound cache service; there is no intent fallback for it.
            case MENU_GROUP_PODCAST_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    // Cancel the download.

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            // Resume and Stream both go through playTrackAt, the same path a row tap takes.
            case MENU_GROUP_PODCAST_RESUME:
            case MENU_GROUP_PODCAST_STREAM: {
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case MENU_GROUP_PODCAST_PAUSE: {
                // Pause and stop act only when this playlist is the one in the service and the
                // position can be played. resumePosition and stop-after-current are reset first.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setStopAfterCurrent(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                break;
            }

            case MENU_GROUP_PODCAST_STOP: {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setStopAfterCurrent(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                break;
            }

            // Restart rewinds in two places: for the track the service is on, the player seeks to
            // 0 and the cache progress is cleared; for any other track only the cache progress is
            // cleared, which needs the cache service.
            case MENU_GROUP_PODCAST_RESTART: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    boolean reset = false;

                    if (isCurrent) {
                        audioService.resumePosition = 0;
                        audioService.setStopAfterCurrent(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }

                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);

                        reset = true;
                    }

                    // The rows are redrawn only when one of the two resets happened.
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deleting uses the bound cache service when present, otherwise a DELETE intent naming
            // the item's URI.
            case MENU_GROUP_PODCAST_DELETE: {
                if (playlist != null) {
                    // Delete the podcast.

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent("com.evvotia.md.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.evvotia.md.extra.FROM_URI",
                                    audioItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group reports the selection consumed, even when a missing playlist or
        // service meant nothing was done.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548431_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The music controls are inflated from the stub; NO_ID keeps the id of the inflated
        // layout's root instead of assigning one.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Click listeners for the playback controls.

        if (playButton == null) {
            // Buttons are looked up after the stub is inflated because they live in the music
            // controls layout.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The adapter is not set here; refreshPlaylistAdapter creates it once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set the default accent color.

        if (appNameResId == -1) {
            // -1 marks no accent color chosen yet. The app's name is also the last fallback in
            // share messages.
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Whether track info was showing or being fetched before the restart.
        boolean trackInfoPending;

        // On recreation a lookup counts as pending if the info dialog was showing or an
        // in-progress item was saved.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_7_HTML);
            // Restoring the item lets the rebuilt progress dialog's onPrepareDialog start the
            // lookup again.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);

            // A restored status text is written back to the title view; null leaves the view as
            // inflated.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(REFRESH_IN_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // If there's an intent to auto-play a track, use it.

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the playlist manager is already loading or expanding this playlist, its broadcast
        // will deliver the list, so nothing is built here.
        if (!Audio548431_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track types and track files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548431_track_types,
                    R.array.Audio548431_track_files);

            if (playlistExpandable) {
                // Let the PlaylistManager try to load it.

                needRefreshAction = true;

                // Normally a saved playlist up to DateUtils.DAY_IN_MILLIS old (86,400,000 ms) is
                // accepted; when track info was showing or pending the limit is 0.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ?
                        DateUtils.DAY_IN_MILLIS : 0L;

                loadPlaylist(maxAgeMillis);
            } else {
                // Build the playlist directly from the resource arrays.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key, modes and id are used by expandPlaylist, so both ways of building
                // describe the same playlist.
                expander.key = "Audio548431/playlist_990885_869516_548431";

                expander = expander.withResources(this, R.array.Audio548431_track_files,
                        R.array.Audio548431_track_titles,
                        R.array.Audio548431_track_descriptions,
                        R.array.Audio548431_track_types);

                expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                // Modes come from preferences so the list starts in the user's last chosen mode.
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                // The id is this class's fully qualified name.
                expander.id = getClass().getName();

                playlist = expander.build();

                // A directly built playlist is available at once, so the adapter is set up
                // immediately.
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation they were restored from
            // the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio548431_track_types,
                                R.array.Audio548431_track_files);
            }

            // A running expansion shows refresh progress now; if the menu does not exist yet,
            // refreshSpinning defers it.
            if (Audio548431_PlaylistManager.isExpanding(this)) {
                // Since the playlist is being expanded, show the progress.

                showRefreshItem();
            }
        }

        // Adjust the music stream controls.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation.

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // Kept in rotation, which starts at -1 until this point.
            rotation = display.getRotation();
        }

        // -1 means no swatch color yet, so colors come from the toolbar theme;
        // onToolbarSwatchReady may apply a swatch later.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            // The dialog's content view is kept in trackInfoView so bindTrackInfoViews and
            // onSaveInstanceState can reach it; OK and cancel both clear showingTrackInfo.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            // An indeterminate progress dialog; cancelling it cancels a running lookup and removes
            // the managed dialog so it is built anew next time.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only dismisses the dialog and leaves
                        // pendingItem as it is.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            }

            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // A visible share item is always shown as an action with the share icon.
        if (shareMenuVisible) {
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

        // The refresh item stays only for expandable playlists; if a refresh began before the menu
        // existed, its progress starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Show the progress if a refresh is already running.

            if (refreshSpinning) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // Cancelling stops a running lookup from posting its result into a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        audioService = null;

        // Stops the blink timer so it no longer toggles the time view.
        progressBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            // Stop is sent only when the service is bound, but the item always counts as handled.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            }

            // Both shuffle items apply the mode with no toast and leave handled false, so the base
            // class also receives them.
            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat items apply only when a playlist exists; without one they are not handled
            // here and go to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
            }

            // This item only shows a toast; it never scrolls the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The share text is the service's title, with the placeholder no_track title excluded,
            // followed by a space and the URL. Failing that, the playlist's current item. Failing
            // that, the app name.
            case R.id.share: {
                String msg = "";

                // For example, service text "Song A" and a shareable item give the listening_to
                // text for "Song A", then a space, then the item URI; text equal to no_track is
                // skipped, leaving only the URI.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isShareable()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }

                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // No audio service track, but there is a playlist, so use the current item.

                    msg = describeNowPlaying(playlist.getCurrentItem());
                }

                // With neither service nor playlist text, the message names the app instead.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            // The list position and playback state are saved before expanding so
            // refreshPlaylistAdapter can scroll back after the new list arrives.
            case R.id.refresh: {
                // Save playback settings and the list state.

                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

        }

        if (!handled) {
            return (super.onOptionsItemSelected(item));
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the list position and current track even if the activity is
        // never resumed.
        savePlaybackState();

        // Cleared here so the flag only spans the time around a configuration change.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {

            case DIALOG_TRACK_INFO: {
                // Views are bound only while the dialog is meant to show; after it was dismissed,
                // the stale fields are not rebound.
                if (showingTrackInfo) {
                    bindTrackInfoViews();
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Start the track info lookup.

                final AudioItem item = pendingItem;

                // Runs every time the progress dialog is shown, including when the framework
                // restores it after recreation, which restarts the lookup.
                if (item != null) {
                    String url = item.uri;

                    // A live stream's info comes from a network MetadataTask, unless its URL
                    // equals lastBadUrl, in which case it is shown at once with an empty result.
                    if (item.trackType.isLiveStream()) {
                        if (isDifferentUrl(url)) {
                            // pendingItem is set again so the item stays saved while the task
                            // runs.
                            pendingItem = item;

                            MetadataTask.Callback onLineCallback =
                                    new TrackLookupListener(this, item);

                            MetadataTask task = new MetadataTask(onLineCallback);
                            currentTask = task;
                            task.execute(url);
                        } else {
                            showTrackInfo(item, LookupResult.empty());
                        }
                    } else {
                        pendingItem = item;

                        MetadataListener onDeviceCallback =
                                new TrackInfoListener(this, item);

                        // A bundled asset is read through an asset file descriptor; for example
                        // folder "music" and URI "a.mp3" open "music/a.mp3".
                        if (item.isLocalAsset()) {
                            AssetInfoTask task =
                                    new AssetInfoTask(onDeviceCallback);

                            currentTask = task;

                            try {
                                // The playlist folder is relative to the assets folder.

                                String path = url;
                                // An empty or null folder leaves the path as the bare URI.
                                String folder = playlist.folder;

                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(path);

                                task.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();

                                currentTask = null;
                                pendingItem = null;

                                // Posted rather than called, because this runs inside
                                // onPrepareDialog while the dialog is still being shown. It shows
                                // the title and description.
                                if (handler != null) {
                                    // The fallback still shows the info dialog, with whatever the
                                    // item itself holds.
                                    handler.post(new TrackInfoRunnable(this, item));
                                }
                            }
                        } else {

                            // Get local data for a local file.

                            LocalInfoTask task = new LocalInfoTask(onDeviceCallback);
                            currentTask = task;
                            task.execute(url);
                        }
                    }
                } else {
                    // Somehow the track went away. Hide the dialog and say so.

                    if (handler != null) {
                        // Posted so the progress dialog is dismissed only after onPrepareDialog
                        // has finished.
                        handler.post(new LookupFailureRunnable(this));
                    }
                }

                break;
            }

        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu check marks follow the saved preferences, so they match the indicators even
        // after a mode changed elsewhere.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = submenu.findItem(R.id.shuffle_mode_on);
                }

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }

                menuItem = submenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code picks the sound type, while pendingPermissionType supplies the playlist
     * position saved by checkStoragePermission; only the first result is read because a single
     * permission is requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_SOUND: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                // Unknown request codes go to the base class, but the pending fields below are
                // still cleared.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Clearing after every result, granted or not, means a request is acted on at most once.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists can go stale while the activity is stopped, so only they are
        // refreshed on restart.
        if (playlistExpandable) {
            AdManager.reset();

            // Check the status of the PlaylistManager.

            PlaylistStatus status = Audio548431_PlaylistManager.getStatus(this);

            // An EXPANDED status triggers a fresh expansion; SAVED reloads the saved file if under
            // a day old; any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                // Let the PlaylistManager load the saved playlist.

                if (status == PlaylistStatus.SAVED) {
                    // 1000 × 60 × 60 × 24 = 86,400,000 ms, the same limit onCreate uses.
                    final long dayInMillis = 1000L * 60L * 60L * 24L; // One (1) day.

                    loadPlaylist(dayInMillis);
                }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only when a lookup is running; on restore getParcelable then returns null.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadUrl);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The dialog's scroll offset is captured live so the restored dialog opens where the user
        // left it.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(REFRESH_IN_PROGRESS, refreshSpinning);
        savedInstanceState.putBoolean(REFRESH_ACTION_NEEDED, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read fresh on each start.
        playerType = PodcastPreferences.getPlayerType(Audio548431.this);

        // Binding once per start; the requested flag stops a second bind while the first
        // connection is still on its way.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent =
                    new Intent("com.evvotia.md.audio.action.START", null,
                    this, AudioService.class);

            // Player type 0 is the same value the play requests carry.
            intent.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running; playerConnection then
            // fills audioService.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so running downloads outlive the unbind.
        Intent cacheIntent = new Intent("com.evvotia.md.AudioCache.action.START", null,
                this, AudioCacheService.class);

        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop nulls them, so each
        // start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evvotia.md.broadcast.STATE_CHANGED");

            filter.addAction("com.evvotia.md.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evvotia.md.broadcast.POSITION_CHANGED");
            filter.addAction("com.evvotia.md.broadcast.TRACK_CHANGED");
            filter.addAction("com.evvotia.md.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evvotia.md.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.evvotia.md.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evvotia.md.Audio548431.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.evvotia.md.Audio548431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evvotia.md.Audio548431.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evvotia.md.Audio548431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evvotia.md.Audio548431.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evvotia.md.AudioCache.broadcast.LOADED");

            filter.addAction("com.evvotia.md.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.evvotia.md.AudioCache.broadcast.DELETED");
            filter.addAction("com.evvotia.md.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            // Cache broadcasts drive the sync and the row redraws handled by
            // AudioCacheServiceReceiver.
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Refreshes with whatever audioService currently holds; onServiceConnected refreshes again
        // when the binding completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio548431_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync is cancelled because its result would redraw a list that is no longer visible.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds once a bind was requested, connected or not, and clears both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        // The cache binding is released only if its connection arrived.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // All four receivers are unregistered so no broadcast reaches a stopped activity.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cached views are dropped and looked up again when next needed.
        titleView = null;

        seekBar = null;

        // Any refresh progress is hidden; refreshSpinning is cleared with it.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int contentColor) {
        // -1 means the swatch gave no primary color, so the controls keep their background; the
        // content color still reaches applyColorTheme, where -1 falls back to the theme.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;

            // Update the controls background to match.

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to the AudioService, cast the IBinder and get its instance.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceReference.get();

            // Set before refreshPlaybackUi so that code sees a completed binding.
            serviceBound = true;

            // Update the play/pause buttons.

            refreshPlaybackUi();

            // A service paused on this playlist starts the time blink at once, as the Paused
            // broadcast would.
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Make sure the audio service and the playlist are references to
            // the same object, and not unique objects which are identical.

            if (playlist != null && audioService != null) {

                // A non-empty service playlist that matches this one replaces the local instance,
                // so index changes made by the service show in the list; a different list is left
                // alone.
                Playlist atPlaylist = audioService.getPlaylist();

                // When the service has no playlist or an empty one, it is given the local playlist
                // instead.
                if (atPlaylist != null && atPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(atPlaylist)) {
                        // The current playlist and the AudioService's playlist are the
                        // same, but not necessarily the very same object.

                        playlist = atPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setStopAfterCurrent(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(atPlaylist);
                        }
                    }
                } else {
                    // The AudioService had no playlist, so give it the current one.

                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setStopAfterCurrent(false);
                }

                // An autoplay request that arrived before the service was bound runs now;
                // resetting autoPlayTrack keeps it from running twice.
                if (autoPlayTrack >= 0) {
                    // An intent to autostart a track was received before
                    // the AudioService was bound.

                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);

                    autoPlayPending = false;
                }
            }

            // Indicators follow the saved preferences, not the service's modes.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to the AudioCacheService, cast the IBinder and get its instance.
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            // The current file is named before the cache is loaded from this screen's cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Audio548431_cache.dat");

            // Bring the cache states of the playlist items in line with the files and the player.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Only the bound flag and cacheApi are reset. audioCacheService keeps its last
            // value.
            cacheApi = null;
        }
    };


    //
    //Added
    //


    // Blinks the current time text while playback is paused.

    private BlinkController progressBlinker =
            new BlinkController(new Runnable() {
        // Each tick flips visibility; starting with blinkVisible false, the first tick hides the
        // time and the second shows it.
        @Override
        public void run() {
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
     * These codes serve both as permission request codes and as the sound type selector in
     * checkStoragePermission and onRequestPermissionsResult.
     */
    private final static int REQUEST_SET_RINGTONE = 1;
    private final static int REQUEST_SET_SOUND = 2;
    private final static int REQUEST_SET_ALARM = 3;

    private boolean blinkVisible;
    /**
     * A distinct code so onActivityResult can tell the write-settings screen's result apart.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Created with the activity, so it posts to the main thread; lookup results use it to change
     * dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * While the service is playing, copies its position into the seek bar and time text once a
     * second; it reschedules itself only while playing, so pausing ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int playerPosition = audioService.getPosition();

                if (playerPosition != -1) {
                    seekBar.setProgress(playerPosition);
                    setCurrentTimeText(TimeFormat.format(playerPosition));
                } else {
                    seekBar.setProgress(playerPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    /**
     * Group ids select the context menu action, since item ids are positions; the values differ so
     * each switch case is unique.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PODCAST_PLAY = 11;
    private static final int MENU_GROUP_PODCAST_DOWNLOAD = 12;
    private static final int MENU_GROUP_PODCAST_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PODCAST_RESUME = 14;
    private static final int MENU_GROUP_PODCAST_STREAM = 15;
    private static final int MENU_GROUP_PODCAST_PAUSE = 16;
    private static final int MENU_GROUP_PODCAST_STOP = 17;
    private static final int MENU_GROUP_PODCAST_RESTART = 18;
    private static final int MENU_GROUP_PODCAST_DELETE = 19;

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts from the player service arrive on the main thread through the local
            // broadcast manager.
            String action = intent.getAction();

            // Ignore broadcasts while another playlist is playing.

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.evvotia.md.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.evvotia.md.extra.STATE");

                intent.getIntExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);

                // The extra must hold an exact PlaybackState constant name; Enum.valueOf throws
                // for null or any other text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00 before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    // Playing refreshes the full playback UI, which also restarts the
                    // once-a-second progress updates.
                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;
                    }

                    // Paused shows the play button and blinks the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }

                        break;
                    }

                    // Stopped resets progress and buttons; the title is cleared unless it already
                    // reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // Clear the title.

                            setTrackTitleText("");
                        }

                        break;
                    }

                }

                // Manually refresh the adapter.

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Rows are redrawn on every state change so each row's indicator follows the
                // player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.evvotia.md.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position from the broadcast moves the bar and the time text together.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.evvotia.md.extra.SEEK_POSITION", 0);

                    // Adjust the seekbar position.

                    seekBar.setProgress(currentPosition);

                    // Adjust the current time.

                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
            } else if ("com.evvotia.md.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.evvotia.md.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; text arriving while stopped and while some other
                // title shows is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Ignore text that arrives while playback is stopped.
                    nowPlayingText = "";
                }

                setTrackTitleText(nowPlayingText);

            } else if ("com.evvotia.md.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing.
            } else if ("com.evvotia.md.broadcast.ERROR".equals(action)) {
                // Get the error message.

                String message = intent.getStringExtra("com.evvotia.md.extra.ERROR_MESSAGE");

                // A broadcast error message replaces the track title; a missing message changes
                // nothing.
                if (message != null) {
                    setTrackTitleText(message);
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
                // DOWNLOADED, DELETED and STATUS_CHANGE only need the rows redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancels any running sync before starting a new one, so at most one task updates cache
     * states.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }

        cacheTask = new CacheSyncTask();
        // The task reads everything through this field, so it must be set before execute.
        cacheTask.activity = Audio548431.this;
        cacheTask.execute();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // autoSet is computed before the local playlist is replaced, so it compares the
            // service's list with the list shown until now; a service with no playlist also
            // counts.
            if ("com.evvotia.md.Audio548431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Determine whether the service should be given the new playlist.

                boolean autoSet =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().
                                                isSamePlaylist(playlist));

                // The saved modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio548431_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Ensure that the Playlist's own shuffle and repeat modes
                    // match the application's settings.

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is carried into the new list before the adapter
                    // is refreshed.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylist();

                    // The service is handed the new list again if it had none or held the previous
                    // version of this one.
                    if (autoSet) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();

                    // A service paused on this playlist starts the time blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.evvotia.md.Audio548431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist.

                expandPlaylist();
            } else if ("com.evvotia.md.Audio548431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that nothing is saved here and the refresh progress
                // is hidden afterwards.
                boolean autoSet =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().
                                                isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist expandedPlaylist = Audio548431_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Ensure that the Playlist's own shuffle and repeat modes
                    // match the application's settings.

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (autoSet) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Progress is hidden even when the manager had no playlist to hand over.
                hideRefreshItem();
            } else if ("com.evvotia.md.Audio548431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.evvotia.md.Audio548431.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant exactly, since Enum.valueOf
                // throws otherwise.
                String status = intent.getStringExtra("com.evvotia.md.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);

                    switch (statusEnum) {

                        // Only a failed expansion changes the screen, by hiding the refresh
                        // progress; load and save failures are ignored.
                        case ERROR_EXPANDING: {
                            // Hide the refresh progress.

                            hideRefreshItem();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives both outcomes from SetRingtoneService; neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evvotia.md.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.evvotia.md.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute.
         */
        Audio548431 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread and returns whether any cache entry changed, so
            // onPostExecute knows whether to redraw.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Without both a playlist and a bound cache service there is nothing to reconcile.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and download policy are read once per run and used for every item.
                boolean storageReady = NetworkPolicy.isStorageAvailable();
                boolean downloadAllowed = NetworkPolicy.canDownload();

                // With the player bound, play states are reconciled as well as download flags.
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, each item is compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = isCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A flag saying downloaded whose file is gone, or whose storage is
                                // unavailable, is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag sets the flag if the
                                    // file exists, otherwise falls back to NONE; for example a
                                    // missing file makes the state NONE.
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the entry as it was fetched above.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are re-queued when policy allows downloads, and
                                // only if the item can still be cached and is not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrent || !isCurrentItem)) {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of this playlist in the service becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and any other state is
                            // left as it is.
                            if (isCurrent && isCurrentItem) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player bound, only the download flags are reconciled.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // Entries that already agree with storage are skipped, so changed
                                // turns true only after an update.
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23 the write-settings permission is a special access the user grants in
        // Settings; below it, holding it in the manifest is enough, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Builds "title (artist, album, year)" using only the parts present, appends the URI for
     * shareable items, and wraps the result in listening_to; for example title "Song", artist
     * "Band", year "1999" gives "Song (Band, 1999)".
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String msg = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // A null or empty value counts as absent for each of the three parts.
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);


                // With none of artist, album or year, no parentheses are added at all.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;

                        if (haveAlbum) {
                            title += ", " + album;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;

                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else if (haveYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                // Only shareable items expose their URI; the title is non-empty here, so a
                // separating space is always added.
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                msg = title;
            } else {
                // With no title the URI alone is used; without a URI either, listening_to is
                // formatted with an empty string.
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    msg = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * Turns a lookup result into the strings the info dialog shows.
     */
    private void fillTrackInfo(AudioItem audioItem, LookupResult result) {
        String shoutcast;

        // The comparison is by identity, so only the shared empty instance counts as having no
        // result.
        if (result != null && result != LookupResult.empty()) {
            String separator = System.getProperty("line.separator");

            // A non-empty stream title goes below the item title after two line separators;
            // otherwise the item title stands alone.
            trackInfoTitle = result.getStreamTitle().length() > 0 ?
                    audioItem.title + separator + separator + result.getStreamTitle() :
                    audioItem.title;

            // Builds five lines: online or offline (offline when serverStatus is 0), current and
            // unique listeners, peak, maximum and bitrate.
            shoutcast = getString(result.serverStatus != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners,
                            result.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners,
                            result.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always emptied, so bindTrackInfoViews hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the lookup state at once, then posts the dialog changes to the handler so they run on
     * the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final LookupResult result) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never overlap.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog binds the new fields.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * The lookup is over: nothing is left to cancel, save or run again after recreation.
     */
    void stopTrackInfoLookup() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * Copies the track info fields into the dialog views, if the dialog has been created.
     */
    void bindTrackInfoViews() {
        // Each of the five sections shows its heading, divider line and text only when its field
        // is non-empty; the title always shows, using track_has_no_title when empty.
        if (trackInfoView != null) {
            TextView titleTextView = (TextView)
                    trackInfoView.findViewById(R.id.title_text);

            if (titleTextView != null) {
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                } else {
                    titleTextView.setText(trackInfoTitle);
                }
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }

                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }

                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }

                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }

                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }

                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }

                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }

                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }

                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }

                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }

                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }

                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }

                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }

                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }

                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)
                    trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }

                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }

                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // Scroll is repositioned in post().

                    final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text has been laid out;
                        // scrolling immediately would apply to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }

                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }

                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A new result opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * For example, with lastBadUrl null any non-null URL counts as different; a null URL never
     * does, so it skips the network lookup.
     */
    private boolean isDifferentUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * The cache service turns the stored file name into a full path; a null or empty name counts
     * as missing.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getItemPath(path)).exists();
    }

    // Carries the service's current track over into the new playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // With no service playlist, the new list is handed over as it stands.
            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                // Index mapping is needed only when the service holds a different instance from
                // the local playlist.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service playing some other playlist is left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only if it still points at the service's current
                    // item; otherwise that item is looked up in the new list, first by object,
                    // then by URI.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // First try to match by object, then by URL.

                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A lookup that found nothing (-1) leaves the new list's own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state so it shows what the player
                // is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Whatever path led here, the service ends up holding the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Parks the request, then explains it in a dialog whose OK button opens the system
     * write-settings screen; the outcome arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int pendingType) {
        pendingRequestCode = requestCode;
        pendingPermissionType = pendingType;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen directly on this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.evvotia.md"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog drops the parked request, as the negative button does.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickHandler,
            DialogInterface.OnCancelListener cancelHandler) {
        // One click handler serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so a new message replaces the showing text instead
            // of queuing another toast.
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
     * The pause button shows only when the caller says playing and the service holds this
     * playlist; for example, with another list playing the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean overrideIsPlaying) {
        boolean isPlaying = overrideIsPlaying;

        isPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Parks the request, then either asks for storage permission, possibly after an explanation
     * dialog, or, if already granted, sets the sound at once; a permission answer returns through
     * onRequestPermissionsResult with the same request code.
     */
    private void checkStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPermissionType = position;

        // Check whether this app has write external storage permission or not.

        int permissionCheck =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // If the permission is not granted...

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation asynchronously.

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read when OK is tapped, so it must
                                        // still be the one parked above.
                                        ActivityCompat.requestPermissions(Audio548431.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    }
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );

            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Storage permission is already granted, so the request is carried out right away and
            // the parked values are cleared.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE: {
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_SET_SOUND: {
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_SET_ALARM: {
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

            }

            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * SHUFFLE keeps the drawable already set and only tints it active; other modes reset the
     * drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Update the shuffle button.

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    // Treat like Sequential;

                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local and service playlists, updates the icon, saves it as
     * PLAYLIST_MODE and toasts any message.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Update the current playlist.

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Switching on shuffles the local list at once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // A local copy keeps the reference fixed for the rest of the method.
        AudioService audioService = this.audioService;
        Playlist servicePlaylist =
                (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the local one, or
                // when there is no local list; sharing one object therefore avoids a second
                // shuffle.
                boolean needsShuffle =
                        (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;

                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the setting.

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Update the repeat mode icon in the controls.

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {

                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // ONE_TRACK is the only mode with its own drawable; ALL_TRACKS shares the plain
                // repeat icon and differs only by its active tint.
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    // Treat as Off.

                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The mode goes to the service and the local playlist, then the icon, then preferences under
     * REPEAT_MODE.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        AudioService audioService = this.audioService;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the settings.

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * -1 takes the active color from the toolbar theme's primary color; any other value is used as
     * is.
     */
    private void applyColorTheme(int backgroundColor) {
        if (backgroundColor == -1) {
            // Get the theme's toolbar theme, and then its primary text color.

            int attrId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

            // Without a toolbar theme, activeColor keeps its previous value, initially
            // ThemeUtils.DEFAULT_COLOR.
            if (attrId != 0) {
                backgroundColor = ThemeUtils.resolvePrimaryColor(ThemeUtils.resolveThemeContext(this, attrId));

                activeColor = backgroundColor;
            }
        } else {
            activeColor = backgroundColor;
        }

        // Inactive starts equal to active and becomes a contrast color only when a toolbar theme
        // exists.
        inactiveColor = activeColor;

        int attrId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

        if (attrId != 0) {
            inactiveColor = ThemeUtils.resolveContrastColor(ThemeUtils.resolveThemeContext(this, attrId), activeColor);
        }

        // Set icon colors.

        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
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
            // Shuffle and repeat start inactive; updateShuffleIcon and updateRepeatIcon re-tint
            // them by mode.
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid item, not a live
     * stream, telephony for ringtones; only then is SetRingtoneService started with the item,
     * folder and type.
     */
    private void setItemAsSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Out-of-range positions become a null item and an error toast.
                AudioItem audioItem =
                        playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null) {
                    // Prevent the ringtone type from being set for a live stream.

                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Ringtones need a device with telephony.

                    if (!hasPhoneService()) {
                        // Without telephony only ringtones are refused; notification and alarm
                        // sounds still go ahead.
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();

                            return;
                        }
                    }

                    // SetRingtoneService reports back through broadcasts that SetRingtoneReceiver
                    // receives.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evvotia.md.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.evvotia.md.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evvotia.md.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the view on first use and skips silently if the layout has none.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The local index moves first, then the item is read from the adapter; without an item or a
     * service the method stops, but the index has already changed.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem == null || audioService == null) {
            return;
        }

        // The service is given this playlist before PLAY so the index refers to this list.
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setStopAfterCurrent(false);

        Intent intent =
                new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

        intent.putExtra("com.evvotia.md.extra.TRACK_INDEX", index);

        startService(intent);

        // Clear the cached title view.

        titleView = null;

        // If the binding is not up yet, the play intent itself is used to bind and the connection
        // refreshes the UI; otherwise the UI refreshes now.
        if (!serviceBound) {
            serviceBindRequested = true;

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Update the play/pause buttons.

            refreshPlaybackUi();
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

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeLabel(int ringtoneType) {
        String type;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                type = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                type = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                type = getString(R.string.alarm_sound);
                break;
            }

            default: {
                // Callers pass only the three RingtoneManager types above; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return type;
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is missing, so the text survives until the view
        // exists.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Sets up a fresh expander as the manager's current playlist, then asks the manager to expand
     * the resource arrays into it and save the result; PLAYLIST_EXPANDED reports completion.
     */
    private void expandPlaylist() {
        // Start the playlist manager to expand the resource arrays.

        Intent intent = new Intent("com.evvotia.md.Audio548431.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio548431_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio548431/playlist_990885_869516_548431";
        expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();

        // The manager reads this static playlist when it handles the EXPAND intent, so it must be
        // set before startService.
        Audio548431_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.evvotia.md.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio548431_track_files);

        intent.putExtra("com.evvotia.md.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio548431_track_titles);

        intent.putExtra("com.evvotia.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio548431_track_descriptions);

        intent.putExtra("com.evvotia.md.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio548431_track_types);

        intent.putExtra("com.evvotia.md.PlaylistManager.extra.FILENAME", "Audio548431_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED broadcast handler does not
        // save.
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Request UI feedback.

        showRefreshItem();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then restores the
     * saved scroll position and handles a waiting autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio548431));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position.

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Reads the activity's own preferences, where savePlaybackState stored listIndex; 0
            // when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean isCurrent;

            // Autoplay happens only if the service is stopped, or paused on another
            // playlist. Otherwise the request is dropped so it can't interrupt playback.
            if (autoPlayTrack >= 0) {
                // An intent to autostart a track was received.

                isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay runs only if the service is stopped, or paused on another playlist; for
                // example a service paused on this list skips it, and autoPlayTrack is still
                // reset.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
            } else {
                // With no autoplay waiting there is nothing more to do.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from the activity's own preferences used for the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evvotia.md.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // OFF is the default when nothing is saved; stored text that is not a RepeatMode name
            // makes Enum.valueOf throw.
            repeatMode =
                    Playlist.RepeatMode.valueOf(prefs.getString(
                        "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        // The fallback through the playlist and the service is reached only when no preferences
        // object was returned.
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

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // SEQUENTIAL is the default when nothing is saved; the same valueOf rule applies to
            // the stored text.
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(prefs.getString(
                        "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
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

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved so the list reopens at the same place.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, when no row is fully visible, is saved as 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        // Playback state and current track are stored only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evvotia.md.Audio548431.PlaylistManager.action.LOAD", null,
                this, Audio548431_PlaylistManager.class);

        intent.putExtra("com.evvotia.md.PlaylistManager.extra.FILENAME", "Audio548431_playlist.json");
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The time view is made visible when blinking stops, so a blink never leaves it hidden.
     */
    private void stopBlinking() {
        // Stop blinking.

        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showRefreshItem() {
       // With the menu item present, its progress view expands now; otherwise refreshSpinning
       // makes onCreateOptionsMenu start it later.
       if (refreshMenuItem != null) {
           // Start the refresh progress.

           android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
           refreshSpinning = false;
       } else {
           refreshSpinning = true;
       }
    }

    private void hideRefreshItem() {
        // Remove the refresh progress.

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared either way, so a deferred progress request is cancelled too.
        refreshSpinning = false;
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service when it holds this
     * playlist; otherwise shows the stopped state with no_track.
     */
    private void refreshPlaybackUi() {
        // Set up the seekbar functionality.

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    // The bar's maximum is the track duration, so progress values share the unit
                    // of getPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is showing yet or it reads no_track, so
                    // an error or stream title is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int playerPosition = audioService.getPosition();
                    String timeText;

                    if (playerPosition != -1) {
                        seekBar.setProgress(playerPosition);
                        timeText = TimeFormat.format(playerPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    String totalTime;

                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    } else {
                        totalTime = "0:00";
                    }

                    setTotalTimeText(totalTime);

                    // Starts the once-a-second progressRunnable only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek the player, and only when the service holds this playlist;
                // the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update the play/pause buttons.

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // The stopped state also resets the title to no_track and redraws the rows below.
                setTrackTitleText(getString(R.string.no_track));

                // Stop blinking.

                stopBlinking();

                // Manually refresh the adapter.

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to save to
     * Audio548431_playlist.json; the SAVED broadcast is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evvotia.md.Audio548431.PlaylistManager.action.SAVE", null,
                this, Audio548431_PlaylistManager.class);

        intent.putExtra("com.evvotia.md.PlaylistManager.extra.FILENAME", "Audio548431_playlist.json");

        // Hand the playlist to the manager to be saved.

        Audio548431_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
}
