/*
 * Shows a playlist of audio tracks with transport controls and drives two bound services:
 * AudioService for playback and AudioCacheService for downloads. A playlist is either built
 * directly from resource arrays or, when expandable, obtained from a playlist-manager service that
 * loads, expands and saves a JSON file and reports back by local broadcast. Four receivers
 * registered in onStart and removed in onStop keep the seek bar, status text, mode indicators and
 * list rows in step with those services. Shuffle and repeat modes persist in shared preferences
 * and are pushed into both the local playlist and the service's copy. Each row's context menu
 * offers a track info dialog, setting the track as a system sound after permission checks,
 * sharing, and cache actions.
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
 * Receives row taps and row context menus from PlaylistAdapter through the two listener
 * interfaces, and button taps through OnClickListener. Work goes to the services by Intent, or by
 * direct call once they are bound. Their answers return as local broadcasts handled by the inner
 * receivers, so most UI state is redrawn when a broadcast arrives rather than right after the call
 * that caused it.
 */
public class Audio548436 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean sEnabled = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable is its only
     * user.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most code reads it
     * behind a null check, because it stays null until the asynchronous bind started in onStart
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache connection's onServiceConnected until its disconnect or the unbind in
     * onStop; onStart binds again only while it is false.
     */
    private boolean audioCacheBound;
    /**
     * When this is null, the context menu is built from CacheItem.empty() and the download and
     * delete actions send Intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Created in onCreate. All four receivers are registered on it in onStart and removed in
     * onStop, so broadcasts are handled only while the activity is started.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs: startCacheSync cancels the previous task before creating a new one,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track-info dialog state. These fields outlive the dialog view: onSaveInstanceState writes
     * them to the bundle and onCreate reads them back, so bindTrackInfoViews can refill a reopened
     * dialog after rotation, scrolled to trackInfoScrollY.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; null when no lookup is
     * pending. It is saved in the bundle, and a non-null value on restore makes onCreate treat the
     * dialog state as restoring.
     */
    AudioItem gettingTrackInfo;
    /**
     * Kept so cancelling dialog 3, or onDestroy, can cancel the running lookup.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * URL that lookups skip (see shouldLookup). Declared volatile so a write made on another
     * thread is seen by the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist comes from the playlist-manager service rather than being built from
     * resource arrays in place. It decides whether onStop saves, whether onRestart reloads, and,
     * through needRefreshAction, whether the refresh item shows.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available. It is
     * consumed by updatePlaylistView or by onServiceConnected, whichever runs first with both
     * present.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh animation should run although the menu item did not exist yet;
     * onCreateOptionsMenu starts it once the item is found. Saved in the bundle.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. onPrepareDialog binds the views only then, and
     * OK or cancel on the dialog clears it.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. It may be the very instance the service holds, because
     * onServiceConnected adopts the service's copy when isSamePlaylist matches; then index and
     * mode changes made here are seen by the service directly.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it with AppUtils.getAppNameResId on first use. It
     * feeds the fallback share text.
     */
    int appNameResId = -1;
    /**
     * -1 when no sound-setting request is pending. Otherwise it holds request code 1, 2 or 3,
     * later mapped to sound type 1, 2 or 4, and is carried with pendingTrackIndex across the
     * permission dialogs and the settings screen.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * activeColor tints the transport buttons, the time labels and any enabled mode indicator;
     * inactiveColor tints a disabled shuffle or repeat indicator. applyIconColors replaces both
     * defaults with theme or toolbar colors.
     */
    private int activeColor = ThemeUtils.DEFAULT_COLOR;
    private int inactiveColor = ThemeUtils.DEFAULT_COLOR;
    /**
     * serviceBound turns true in onServiceConnected; bindingService turns true at the bindService
     * call and false only in onStop. onStart checks both so a bind still in progress is not
     * requested twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * These flags gate both the context menu entries and their handlers; the ringtone entry also
     * needs telephony.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed, so it runs posted work on the UI thread, as
     * showTrackInfo relies on when its caller is on another thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching Intent's AutoPlayTrack extra, -1 for none. It takes
     * precedence over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance, which is read here and cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            isVerbose();
            // When the service is paused on this activity's playlist, the current-time text starts
            // blinking again.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconcile the two playlists. If the service holds a non-empty playlist equal to the
            // local one, its instance is adopted so both share one object, and the adapter is
            // pointed at it. If the service has none or an empty one, the local playlist is
            // pushed. A different non-empty playlist is left alone, so reconnecting keeps playback
            // of another list as it is.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        // Reset so the next play starts from the beginning rather than from a
                        // stored offset.
                        audioService.resumePosition = 0;
                        audioService.setStopAfterCurrent(isTraceEnabled());
                        isTraceEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setStopAfterCurrent(isTraceEnabled());
                }
                isTraceEnabled();
                // autoPlayTrack wins over autoPlayPending, and both are cleared so a later
                // reconnect does not start playback again. Example: launched with AutoPlayTrack 2,
                // this calls playTrackAt(2) and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Runs even without a playlist, so the indicators reflect the saved preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // The service's current file is set before the named cache file is loaded.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Audio548436_cache.dat");
            isTraceEnabled();
            // The sync reads audioCacheService, so it starts only once this connection has
            // delivered it.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheApi = null;
            isTraceEnabled();
        }
    };
    /**
     * Each tick shows or hides the current-time text and then flips titleBlinkOn, so the time
     * flashes while playback is paused; stopBlinking leaves it visible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Polls the service once a second: it updates the seek bar and time text, then reposts itself
     * only while isPlaying is still true, so the loop ends on its own at pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means no known position, so the time text reads 0:00 instead of a
                    // formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio548436.this.progressRunnable, 1000L);
                    }
                    return;
                }
                isVerbose();
            }
        }
    };

    /**
     * Builds share text for one item. Non-empty album, artist and year are appended in that order
     * inside parentheses after the title. Example: title Song, album A, no artist, year 1999 gives
     * "Song (A, 1999)". A shareable item adds a space and its uri; with no title the uri alone is
     * used. The result is always formatted into R.string.listening_to, with an empty text for a
     * null item.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Further cases: only artist and year give "Song (B, 1999)"; only a year gives
                // "Song (1999)"; none of the three leaves the bare title.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = audioItem.isShareable() ? ((title.length() > 0) ? title + " " : title) + audioItem.uri : title;
            } else {
                // Without a title, the uri is used, or the text stays empty when the uri is null
                // or empty too.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of setting a sound, reached once write-settings access is confirmed. The
     * request code and row are parked in the pending fields so a later answer, from
     * onRequestPermissionsResult or the rationale dialog, knows what to set. When write access to
     * storage is already granted, setAsSound runs at once and the pending fields are cleared.
     */
    private void requestRingtonePermission(int requestCode, int index) {
        pendingRequestType = requestCode;
        pendingTrackIndex = index;
        // Without storage write access the permission request path runs instead of setting the
        // sound.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirmation dialog comes first:
            // OK asks for the permission, while Cancel, any other button or dismissal drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType still equals requestCode here, so
                                        // onRequestPermissionsResult receives 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio548436.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        return;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // No rationale needed: ask directly; onRequestPermissionsResult handles the answer and
            // clears the pending fields.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Request code 3 maps to sound type 4, which getSoundTypeName names the alarm sound; an
        // unknown code sets nothing but still clears the pending fields.
        switch (requestCode) {
            case 1:
                setAsSound(index, 1);
                break;
            case 2:
                setAsSound(index, 2);
                break;
            case 3:
                setAsSound(index, 4);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load Audio548436_playlist.json with a maximum age in
     * milliseconds; callers pass 86400000 (24 hours) or 0. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void refreshPlaylistService(long maxAgeMillis) {
        Intent intent = new Intent("com.evvotia.md.Audio548436.PlaylistManager.action.LOAD", null,
                this, Audio548436_PlaylistManager.class);
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.FILENAME", "Audio548436_playlist.json");
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void setTrackInfoText(AudioItem audioItem, LookupResult lookupResult) {
        String text;
        // Both a null result and LookupResult.empty() mean no stream data. The stream section then
        // stays empty.
        if (lookupResult != null && lookupResult != LookupResult.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty stream title is added under the item title after a blank line. Example:
            // item title Radio and stream title Song give Radio, two line separators, then Song.
            trackInfoTitle = lookupResult.getStreamTitle().length() > 0
                    ? audioItem.title + separator + separator + lookupResult.getStreamTitle() : audioItem.title;
            // Five lines: online or offline by serverStatus (any non-zero value is online),
            // current and unique listeners, peak listeners, maximum listeners, and bitrate.
            text = new StringBuilder()
                    .append(getString(lookupResult.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            lookupResult.currentListeners,
                            lookupResult.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            lookupResult.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            lookupResult.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, lookupResult.bitrate))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            text = "";
        }
        trackInfoShoutcast = text;
        // Artist, album and year are cleared so values from a previously shown item do not appear;
        // bindTrackInfoViews then hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Ends a lookup and shows its result. The task fields are cleared at once, so a later cancel
     * of dialog 3 finds nothing to cancel. The dialog swap is posted so it runs on the UI thread:
     * the progress dialog is removed, the fields are filled, and dialog 2 is shown, whose
     * onPrepareDialog then binds the views.
     */
    void showTrackInfo(final AudioItem audioItem, final LookupResult lookupResult) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfoText(audioItem, lookupResult);
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // binds the views only while it is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldLookup(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and uses the inactive color; SHUFFLE keeps the
     * current drawable and tints it with activeColor. Nothing happens if the layout lacks the
     * button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, redraws the
     * indicator, persists the mode under PLAYLIST_MODE, and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's copy is reshuffled only when there is no local playlist or its order
        // differs from the local one. When both fields hold the same instance, the shuffle above
        // already reordered it, the orders match, and it is not shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call already sees the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon, whose final tint is the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the service's repeat mode first and then the local playlist's, so playback follows even
     * when the two playlists are different objects; then redraws the indicator and persists the
     * mode under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When both views exist, exactly one of play and pause is visible. Pause shows only when
     * playing is true and the service is on this playlist, so playback of another list still shows
     * play. The views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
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

    private static boolean isProgressEnabled() {
        return true;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the service
     * resolves for it exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * A null URL never triggers a lookup. lastBadUrl holds a URL that is not looked up again.
     */
    private boolean shouldLookup(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Write-settings step of setting a sound, used when the app may not modify system settings.
     * After confirmation it opens the system screen for this package with request code 50;
     * onActivityResult then checks canWriteSettings and continues with requestRingtonePermission
     * using the parked code and row. Cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestType = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evvotia.md"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected when the service was playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // The service is on a different playlist, so it keeps its own list. Returning
                    // here also leaves playbackState and the service's playlist untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is on: its own current index when that slot still
                    // holds the service's current item; otherwise search the new list for that
                    // item, then for its uri. Example: service index 3 holds a different track
                    // than getCurrentItem, and the item sits at index 5 of the new list, so index
                    // becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a playlist, so the rows show the service's
                // playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached unless the early return above fired; the new list then replaces the
            // service's and the service restarts from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Reuses one Toast so quick successive messages replace the text shown instead of queueing
     * several toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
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

    private static boolean isVerbose() {
        return false;
    }

    /**
     * -1 means no color was supplied, so the icon color is taken from the toolbar theme. Without
     * that theme the previous activeColor is kept. Inactive icons use the theme's secondary shade of
     * the icon color.
     */
    private void applyIconColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.resolvePrimaryColor(ThemeUtils.resolveThemeContext(this, themeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.resolveContrastColor(ThemeUtils.resolveThemeContext(this, themeId),
                    this.activeColor);
        }
        // The transport buttons, the title and both time labels take the active color; the shuffle
        // and repeat icons start with the inactive color until updateModeIndicators tints
        // whichever mode is on.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    /**
     * Hands one playlist item to SetRingtoneService as ringtone (1), notification sound (2) or
     * alarm sound (4). The checks run in order: external storage mounted, playlist present, index
     * valid, item not a live stream, and for a ringtone a phone radio. Each failure shows its own
     * long toast and stops. The service answers with RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device reporting PHONE_TYPE_NONE can still set notification and alarm
                    // sounds; only type 1 is refused.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evvotia.md.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.evvotia.md.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evvotia.md.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String message) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Starts one track on the service. The local current index moves first, so the row is marked
     * even if nothing plays. Playback starts only when the adapter has an item at that index and
     * the service is bound: the playlist is pushed, stop-after-current is turned off, and the play
     * intent carries the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            // Manual selection clears stop-after-current before the play intent is sent.
            audioService.setStopAfterCurrent(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evvotia.md.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi, which treats a null view
            // like missing text, fetch the now-playing text from the service again.
            trackTitleView = null;
            // When not yet bound, the play intent doubles as the bind intent, and
            // onServiceConnected refreshes the UI instead of this method.
            if (!serviceBound) {
                bindingService = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    private static boolean isTraceEnabled() {
        return false;
    }

    /**
     * Lower-cases the type and adds a suffix, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, including request code 3 before it is mapped to 4, throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * statusText is stored even when the view is missing, because it is saved in the bundle and
     * compared with R.string.no_track by refreshPlaybackUi and the receivers.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A playlist carrying the
     * saved shuffle and repeat modes is put in the manager's static slot before the EXPAND intent
     * is sent. The manager is told to save after expanding, and the refresh animation runs until
     * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evvotia.md.Audio548436.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio548436_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio548436/playlist_990885_869516_548436";
        builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio548436_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio548436_track_files);
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio548436_track_titles);
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio548436_track_descriptions);
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio548436_track_types);
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.FILENAME", "Audio548436_playlist.json");
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: creates the adapter on the first call and swaps its playlist
     * afterwards, restores the list position saved by saveListState, then handles any pending
     * auto-play.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio548436));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex lives in this activity's own preferences, apart from the file holding the
        // modes; a missing value scrolls to the top.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts a track only if the service is stopped, or paused on a different
        // playlist; the test reads isStopped() || (isPaused() && !samePlaylist). A service that is
        // playing, or paused on this list, is left alone, yet the request is still consumed.
        // Example: autoPlayTrack 4 with the service stopped calls playTrackAt(4), then
        // autoPlayTrack becomes -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing pending: return without touching autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from getPreferences,
     * which stores the list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.evvotia.md.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved mode, defaulting to OFF when none is stored; valueOf throws
     * IllegalArgumentException when the stored text is not a RepeatMode name. The fallbacks to the
     * playlist, then the service, then OFF apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row as listIndex, plus the playlist's playback state name
     * and current index. NO_POSITION, for example with an empty list, is saved as 0. Nothing is
     * written before layoutManager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate for service feedback: true only when the service is bound, a local playlist exists,
     * and isSamePlaylist matches it with the service's. AudioServiceReceiver ignores broadcasts
     * while this is false.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23, modifying system settings needs separately granted write-settings access; below
     * that there is no such check, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE gives false,
     * which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view if the menu item exists and clears the flag; otherwise it
     * sets startProgressWhenReady so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears startProgressWhenReady so a menu created later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the player controls from the service. The seek bar is looked up each time because
     * onStop clears it. With the service on this playlist, the bar is enabled, sized to the
     * duration, moved to the position, and the one-second poll starts while playing. Otherwise
     * every control returns to idle with the no-track text and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when none is shown, when it is the
                    // no-track text, or when the cached title view was dropped.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    // An unknown duration of -1 shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out the poll's own setProgress calls so they do not
                        // seek. A drag seeks only when the service is on this playlist, but the
                        // time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot before sending SAVE; completion comes
     * back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evvotia.md.Audio548436.PlaylistManager.action.SAVE", null, this,
                Audio548436_PlaylistManager.class);
        intent.putExtra("com.evvotia.md.PlaylistManager.extra.FILENAME", "Audio548436_playlist.json");
        Audio548436_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * The blinker's last tick may have hidden the time, so it is made visible again. Skipped when
     * the time view has not been looked up yet.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. The group id encodes the action and the item id carries the row
     * position, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share, 11 to 19 cache and playback actions.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The download entries apply only to a cacheable item that is not live, by its cache
            // state and by whether it is the current track of the list the service plays.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                // Without a bound cache service, the entries are built from CacheItem.empty().
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(audioItem.uri)
                        : CacheItem.empty();
                // current means the service is on this playlist and this row is its current index.
                boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position);
                // A queued or downloading item offers cancel; an item not yet downloaded offers
                // download-and-play and plain download; a downloaded item offers neither.
                if (cacheItem.state == CacheItem.CacheState.QUEUED
                        || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, "Cancel download");
                } else if (!cacheItem.downloaded) {
                    menu.add(11, position, 0, "Download and play");
                    menu.add(12, position, 0, "Download");
                }
                // Worked cases: the current row while paused gets Resume; another row already
                // downloaded gets Play; another row not downloaded gets Stream; the current row
                // while playing gets none of these.
                if (current ? audioService.isPaused() : cacheItem.downloaded) {
                    menu.add(14, position, 0, current ? "Resume" : "Play");
                } else if (!current) {
                    menu.add(15, position, 0, "Stream");
                }
                if (current && audioService.isPlaying()) {
                    menu.add(16, position, 0, "Pause");
                }
                if (current && !audioService.isStopped()) {
                    menu.add(17, position, 0, "Stop");
                }
                // Restart appears for the current row or for any row whose cache progress is above
                // 0.
                if (current || cacheItem.progress > 0) {
                    menu.add(18, position, 0, "Restart");
                }
                if (cacheItem.downloaded) {
                    menu.add(19, position, 0, "Delete download");
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548436_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If access was granted and a request is still parked, the
     * flow continues with the storage permission step; without access the parked request is
     * dropped. Every result then goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play pushes the local playlist and starts at its current index, or
     * 0 without a playlist; pause and stop send the service's action intents. Prev and next drive
     * the service when it is on this playlist, else move only the local cursor and redraw the
     * rows. The two indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play, pause and stop do nothing while the service is unbound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evvotia.md.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass()));
                        return;
                    }
                    // The service is unbound or on another list: only the local selection moves,
                    // so nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingPlaylist()) {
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
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a
                    // toast naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Decodes the row menu built by onCreateItemContextMenu: the group picks the action and the
     * item id is the row. An item id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean cacheChanged = false;
                // All outer cases and all labelled breaks fall through to the final return true.
                // Only an unknown group in the inner switch reaches super.
                groups:
                switch (groupId) {
                    // Sound entries: without write-settings access the write-settings dialog comes
                    // first; with it, the storage permission step.
                    case 1:
                        if (showRingtoneMenu) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (showNotificationMenu) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (showAlarmMenu) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    // Share uses buildNowPlayingText, falling back to the listening-to string with
                    // the app name when that text is empty. A missing playlist or item shows a
                    // toast instead.
                    case 4:
                        if (showShareMenu) {
                            int messageId;
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = buildNowPlayingText(selected);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId))
                                            : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        Intent cacheIntent;
                        Intent controlIntent;
                        switch (groupId) {
                            // Download and play: the cache service gets a PendingIntent that
                            // starts AudioService on this row once the download is done. It
                            // carries the playlist id, the manager's action prefix, the title, and
                            // a second PendingIntent that reloads the playlist file.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable()
                                            && !selected.trackType.isLiveStream()) {
                                        // Fresh request codes keep the PendingIntents apart. With
                                        // flag 0, getService returns the existing PendingIntent
                                        // when an equal Intent and request code are already
                                        // registered, and extras are not part of that equality, so
                                        // another row's index would otherwise be reused.
                                        int requestCode = RequestCodeGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.evvotia.md.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.evvotia.md.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.evvotia.md.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.evvotia.md.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio548436_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.evvotia.md.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio548436_PlaylistManager.buildLoadIntent(this,
                                                "Audio548436_playlist.json");
                                        playIntent.putExtra("com.evvotia.md.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode,
                                                playIntent, 0);
                                        if (service != null) {
                                            // Bound: call the cache service directly. Unbound:
                                            // send a DOWNLOAD intent with AUTOPLAY set and the
                                            // play PendingIntent attached.
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(selected.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.evvotia.md.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.evvotia.md.extra.FROM_URI",
                                                    selected.uri);
                                            downloadIntent.putExtra("com.evvotia.md.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.evvotia.md.extra.AUTOPLAY_INTENT",
                                                    service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Plain download: queue it in the bound service, or send DOWNLOAD with
                            // AUTOPLAY false.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable()
                                            && !selected.trackType.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.queueDownload(selected.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("com.evvotia.md.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.evvotia.md.extra.FROM_URI", selected.uri);
                                        cacheIntent.putExtra("com.evvotia.md.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                if (this.playlist != null && audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Play, Resume and Stream share playTrackAt, then reach the analytics
                            // calls and return true.
                            case 14:
                            case 15:
                                playTrackAt(itemId);
                                break;
                            // Pause and stop act only on the row the service is currently playing
                            // from this playlist; for other rows the labelled break leads to
                            // return true.
                            case 16:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.resumePosition = 0;
                                    audioService.setStopAfterCurrent(false);
                                    controlIntent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(controlIntent);
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.resumePosition = 0;
                                    audioService.setStopAfterCurrent(false);
                                    controlIntent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(controlIntent);
                                    return true;
                                }
                                break groups;
                            // Restart: for the current row the service seeks to 0 and the cache
                            // progress is reset as well; for another row only the cache progress
                            // is reset, which needs the bound cache service. The rows are redrawn
                            // when something changed.
                            case 18:
                                if (audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.resumePosition = 0;
                                        audioService.setStopAfterCurrent(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                        }
                                        cacheChanged = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                        cacheChanged = true;
                                    }
                                    if (cacheChanged) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Delete the download through the bound service, or through a DELETE
                            // intent when it is unbound.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteItem(selected.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("com.evvotia.md.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.evvotia.md.extra.FROM_URI", selected.uri);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // The item is parked in gettingTrackInfo so onPrepareDialog(3) knows what to look
                // up and the lookup survives rotation through the bundle.
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.trackType.isLiveStream();
                    gettingTrackInfo = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and the list, restores dialog and refresh state from the bundle, reads
     * the auto-play request, and chooses the playlist source. The services are bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio548436_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id set in its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Many handlers use recyclerView without a null check, so the layout must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote, under the same keys.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = bundle.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A pending lookup also counts as restoring, so an expandable playlist is then loaded
            // with maximum age 0.
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is idle, an expandable playlist is loaded through it, and the result
        // arrives by broadcast once onStart has registered the receiver. A fixed playlist is built
        // from the four resource arrays right here and shown. While the manager is busy, only the
        // flags are set, and the refresh animation starts if it is expanding.
        if (!Audio548436_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548436_track_types,
                    R.array.Audio548436_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed while dialog state is being restored.
                refreshPlaylistService(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio548436/playlist_990885_869516_548436";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio548436_track_files,
                        R.array.Audio548436_track_titles,
                        R.array.Audio548436_track_descriptions,
                        R.array.Audio548436_track_types);
                resourceBuilder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            // After rotation these flags came from the bundle, so they are recomputed only on a
            // fresh start.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio548436_track_types, R.array.Audio548436_track_files);
            }
            if (Audio548436_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may replace them later.
        applyIconColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog, whose view is kept in trackInfoView so bindTrackInfoViews
     * and onSaveInstanceState can reach it. Dialog 3 is the indeterminate progress dialog shown
     * during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing clears showingTrackInfo, so the dialog is neither
                                // refilled nor reopened after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling dialog 3 cancels the running lookup and removes the dialog
                        // instance, so the next showDialog(3) creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned as an action when showShareAction is set, else removed. The refresh
     * item is kept only when needRefreshAction is set, and an animation requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup, clears the pending item and the service reference, and stops the
     * blinker before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first, then rebuilds the playlist through the manager.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat items apply only when a playlist exists; otherwise they go to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes from the service's current track when there is one: the
            // listening-to text around its now-playing text, unless empty or no-track, plus the
            // uri of a shareable item. Otherwise the local current item goes through
            // buildNowPlayingText, and an empty text falls back to the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainedForConfig = false;
    }

    /**
     * Runs before each show. For dialog 2 it refills the views; for dialog 3 it starts the lookup
     * that fits the item: a stream lookup for live streams, an asset-file read for bundled assets,
     * otherwise a lookup by uri. Each task reports to a listener built for this activity and the
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo) {
                bindTrackInfoViews();
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.gettingTrackInfo;
            if (audioItem != null) {
                // Live streams go to the stream-info lookup unless their URL matches lastBadUrl.
                // In that case the dialog opens at once with no stream details.
                if (audioItem.trackType.isLiveStream()) {
                    if (shouldLookup(audioItem.uri)) {
                        this.gettingTrackInfo = audioItem;
                        MetadataTask.Callback lookupListener = new Audio548436_TrackLookupCallback(this, audioItem);
                        MetadataTask shoutcastTask = new MetadataTask(lookupListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, LookupResult.empty());
                    return;
                }
                this.gettingTrackInfo = audioItem;
                MetadataListener metadataListener = new Audio548436_TrackInfoListener(this, audioItem);
                // Bundled assets are opened as file descriptors under the playlist's folder.
                // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty folder
                // gives a.mp3.
                if (audioItem.isLocalAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist.folder;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Audio548436_ShowTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                LocalInfoTask remoteTask = new LocalInfoTask(metadataListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(audioItem.uri);
                return;
            }
            // No item is pending, for example after the lookup was cancelled, so the progress
            // dialog is dismissed with a message.
            if (handler != null) {
                handler.post(new Audio548436_TrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * Fills the track info dialog from the trackInfo fields. Does nothing before the dialog view exists.
     */
    void bindTrackInfoViews() {
        // Each optional section has a heading, a divider line and a text view. All three are shown
        // when its field is non-empty and set to GONE otherwise, so empty fields leave no gap.
        if (trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or missing title shows the no-title string.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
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
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, when the description's height
                    // is known and trackInfoScrollY can be reached.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            return;
        }
    }

    /**
     * Drops the task and the pending item without cancelling the task, so onSaveInstanceState no
     * longer saves a pending lookup.
     */
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * A new result opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Checks the submenu item that matches each current mode: SEQUENTIAL selects shuffle off and
     * any other mode shuffle on; repeat selects off unless the mode is ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage request made in requestRingtonePermission. When granted, codes 1, 2 and
     * 3 set sound types 1, 2 and 4 for the parked row; other codes go to super. The pending fields
     * are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, which a cancelled request can deliver, is treated as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, returning to the screen reruns the manager: an EXPANDED status
     * triggers another expand and a SAVED status a load with a 24-hour maximum age; other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio548436_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                refreshPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is kept for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, status and refresh flags under the keys onCreate reads; the pending item
     * is stored only when non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is meant to show;
        // otherwise no offset is written, and onCreate then restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers, each only when not already bound or
     * registered, so a repeated onStart neither binds nor registers twice. It ends with
     * refreshPlaybackUi so the controls show the last known state before any broadcast arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // The audio service is bound here, not started, with player type 0.
        if (!serviceBound && !bindingService) {
            bindingService = true;
            Intent intent = new Intent("com.evvotia.md.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so downloads still land after the unbind.
        if (!audioCacheBound) {
            Intent cacheIntent = new Intent("com.evvotia.md.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter(
                    "com.evvotia.md.Audio548436.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evvotia.md.Audio548436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evvotia.md.Audio548436.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evvotia.md.Audio548436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evvotia.md.Audio548436.PlaylistManager.broadcast.ERROR");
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
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters every receiver, and
     * drops cached views and the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio548436_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindingService covers a bind still in progress, which is unbound as well.
        if (serviceBound || bindingService) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingService = false;
        }
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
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
        // Cleared so the next onStart and refresh look the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the control bar color unchanged; the title color, or -1 for the
     * theme color, recolors the icons.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyIconColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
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
     * Handles the manager's results. LOADED and EXPANDED replace the local playlist with the
     * manager's, reapply the saved modes, sync it into the service and redraw; LOADED also saves
     * it. NOT_LOADED falls back to expanding from resources, and an ERROR with status
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.evvotia.md.Audio548436.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean attachToService = true;
            // Decided before the playlist is replaced: the new list is attached only if the
            // service is bound and either has no playlist or one equal to the outgoing local
            // playlist, so a different list in progress keeps playing.
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio548436_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries over the service's current track; the
                    // setPlaylist below then attaches the list whenever attachToService allows.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isProgressEnabled();
                    refreshPlaybackUi();
                    isVerbose();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isTraceEnabled();
                }
                return;
            }
            if ("com.evvotia.md.Audio548436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.evvotia.md.Audio548436.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio548436_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isTraceEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.evvotia.md.Audio548436.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evvotia.md.Audio548436.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evvotia.md.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * LOADED starts a cache sync; DOWNLOADED, DELETED and STATUS_CHANGE redraw the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isTraceEnabled();
            // The sync's own changes come back as STATUS_CHANGE, so only LOADED starts it.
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

    /**
     * An AsyncTask instance can run only once, so each sync uses a new task. The previous one is
     * cancelled first, and the isCancelled check in onPostExecute skips its result.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio548436.this;
        cacheSyncTask.execute();
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            // Preparing shows the new title with pause and a reset bar; Stopped resets the bar,
            // shows play and blanks the title; Playing redraws everything; Paused shows play and
            // blinks the time. The rows are redrawn after any state.
            if ("com.evvotia.md.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evvotia.md.extra.STATE");
                intent.getIntExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The no-track text is kept; any other text is blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        isProgressEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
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
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.evvotia.md.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                    return;
                }
                isVerbose();
                return;
            }
            if ("com.evvotia.md.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlaying = intent.getStringExtra("com.evvotia.md.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no-track. Non-empty text is blanked while the
                // service is stopped and a title other than no-track is shown, matching the
                // Stopped case.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            // ERROR shows its message in the title; TRACK_CHANGED leads to no action here.
            if (!"com.evvotia.md.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evvotia.md.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evvotia.md.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache state of every playlist item in line with the files on storage
     * and with what the audio service is currently playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; every read of the playlist and the services goes
         * through it.
         */
        Audio548436 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // With no playlist or no bound cache service nothing is checked, and the result is
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkPolicy.isStorageAvailable();
                boolean canDownload = NetworkPolicy.canDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is the item each row
                    // is compared with.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameTrack(playingItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Downloaded flag set, but the file is gone or storage is
                                // unavailable: clear the flag.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status comes from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are queued again when downloading is allowed.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state the row is skipped.
                            if (samePlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service: only the file checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
            // Boxed for onPostExecute; true means at least one cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the rows only if something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
