/*
 * Owns one MediaPlayer and plays the tracks of the Playlist it holds, moving through Stopped,
 * Preparing, Playing and Paused. Each change is mirrored into the playlist and sent as a local
 * broadcast. A PLAY for a playlist the service does not hold is parked in the pending fields. It
 * starts only when onPlaylistLoaded or setPlaylist delivers a list with that id, or it is dropped
 * when the manager reports a failure. A bound AudioCacheService supplies downloaded copies and
 * per-track resume positions. Until that binding connects, both are skipped.
 */
package com.evvotia.md;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays the tracks of one playlist through MediaPlayer. Screens bind it to read its state and start
 * it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports every change as a local
 * broadcast and stays in the foreground, with a notification back to the owning screen, while
 * playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * The state is broadcast by its name, so receivers can turn it back into a value with valueOf.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.evvotia.md.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.evvotia.md.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.evvotia.md.audio.action.STOP";
    private static final String ACTION_NEXT = "com.evvotia.md.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.evvotia.md.audio.action.PREVIOUS";

    private static final String EXTRA_PREFIX = "com.evvotia.md.extra.";
    private static final String BROADCAST_PREFIX = "com.evvotia.md.broadcast.";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist managers' static calls. Main thread only. */
    private static AudioService instance;

    /** A position to apply when the next track has prepared (set by seekTo while preparing); used once. */
    public int resumePosition;

    private MediaPlayer player;
    private LocalBroadcastManager broadcaster;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    private boolean stopAfterCurrent;
    private Playlist.RepeatMode repeatMode;
    /**
     * Taken from each start intent that carries PLAYER_TYPE and kept otherwise. It is echoed on
     * every STATE_CHANGED so receivers can tell which player is meant.
     */
    private int playerType;

    /** A PLAY for a playlist the service does not hold waits here until its manager has loaded it. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private BroadcastReceiver pendingReceiver;

    private AudioCacheService cacheService;
    /**
     * Until this connects, and after it disconnects, cacheService is null. Cache lookups and
     * progress storage are then skipped silently.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Called by a playlist manager on its worker thread when a saved playlist was read fresh. */
    public static void onPlaylistLoaded(final Playlist p) {
        // Posting to the main looper keeps instance and the pending fields on one thread. If the
        // service is gone by the time this runs, the playlist is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.startPending(p);
                }
            }
        });
    }

    /** Called by a playlist manager on its worker thread with the playlist it has just expanded. */
    public static void onPlaylistExpanded(Playlist expanded) {
        // An expanded list is handled like a loaded one. It starts only if its id matches a
        // waiting PLAY.
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Notification channels exist only from Android O, and the foreground notification needs
        // this one there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            getNotificationManager().createNotificationChannel(channel);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing action does nothing. START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                // The position must be read while the player is still prepared. setState runs
                // before buildNotification because the icon and the ongoing flag depend on state.
                // stopForeground(false) keeps the notification so it can be updated in place.
                storePosition();
                player.pause();
                setState(PlaybackState.Paused);
                stopForeground(false);
                getNotificationManager().notify(NOTIFICATION_ID, buildNotification());
            } else if (state == PlaybackState.Preparing) {
                // A track that is still preparing has nothing to pause, so it is stopped instead,
                // without storing a position.
                halt(false);
            }
        } else if (ACTION_STOP.equals(action)) {
            halt(true);
            stopSelf();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // advance returning false means there is no next track, and the current one keeps
            // playing.
            if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // Previous always restarts playback, even when the index stays the same.
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // Progress is stored before release, because storePosition reads the player's position.
        storePosition();
        player.release();
        stopForeground(true);
        getNotificationManager().cancel(NOTIFICATION_ID);
        clearPending();
        unbindService(cacheConnection);
        // Another instance may already have replaced this one, so instance is cleared only if it
        // still points here.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the list (null allowed) without touching the current track; a waiting PLAY for it starts. */
    public void setPlaylist(Playlist p) {
        playlist = p;
        if (p != null && repeatMode != null) {
            p.repeatMode = repeatMode;
        }
        startPending(p);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** True while a track is prepared (Playing or Paused), so position and duration are valid. */
    public boolean hasCurrentTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getPosition() {
        // Returns -1 unless a track is prepared.
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Live streams have no meaningful duration and also report -1.
        return hasCurrentTrack() && !currentItem.trackType.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // While Preparing, the target is kept in resumePosition and applied in onPrepared. While
        // Stopped, the seek is ignored.
        if (hasCurrentTrack()) {
            player.seekTo(ms);
        } else if (state == PlaybackState.Preparing) {
            resumePosition = ms;
        }
    }

    /** False clears the one-shot "stop when the current track ends" mode. */
    public void setStopAfterCurrent(boolean stop) {
        stopAfterCurrent = stop;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** Repeat is global: it is set on the current list and kept for the lists handed over later. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * When the PLAY names another playlist, it is deferred. Without an id, the held playlist is
     * used, and an invalid index falls back to 0. For example, paused on track 3, PLAY index 3
     * resumes the player, while PLAY index 4 prepares track 4. A PLAY for the track that is
     * already playing or preparing only re-sends its state.
     */
    private void play(Intent intent) {
        stopAfterCurrent = false;
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
        String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            defer(intent, id, index);
            return;
        }
        clearPending();
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (state != PlaybackState.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                setState(state);
            }
        } else {
            playTrack(index);
        }
    }

    /**
     * The playlist of this PLAY is not here (e.g. the process was restarted before a download
     * ended): ask its manager to load it and play once it reports it.
     */
    private void defer(Intent intent, String id, int index) {
        // halt(true) saves the old track's position before the wait begins. The manager is asked
        // to load the list through the supplied PendingIntent. If that intent is missing or
        // cancelled, the wait is given up at once.
        clearPending();
        halt(true);
        pendingPlaylistId = id;
        pendingIndex = index;
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        nowPlayingText = title != null ? title : "";
        String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        if (prefix != null) {
            // Listens for the manager's "not loaded" and error broadcasts, which are built from
            // the prefix in the intent. Either one ends the wait with an ERROR broadcast.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    givePendingUp();
                }
            };
            broadcaster.registerReceiver(pendingReceiver, filter);
        }
        PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        try {
            if (load == null) {
                throw new PendingIntent.CanceledException();
            }
            load.send();
        } catch (PendingIntent.CanceledException e) {
            givePendingUp();
        }
    }

    private void startPending(Playlist p) {
        // Nothing happens unless a PLAY is waiting for exactly this id and the list has tracks, so
        // lists that arrive late or for another id are ignored.
        if (pendingPlaylistId != null && p != null && p.size() > 0 && pendingPlaylistId.equals(p.id)) {
            int index = pendingIndex;
            clearPending();
            playlist = p;
            if (repeatMode != null) {
                p.repeatMode = repeatMode;
            }
            playTrack(p.isValidIndex(index) ? index : 0);
        }
    }

    private void givePendingUp() {
        clearPending();
        nowPlayingText = "";
        sendError();
    }

    /**
     * The receiver is nulled after unregistering, so repeated calls never unregister it twice.
     */
    private void clearPending() {
        pendingPlaylistId = null;
        if (pendingReceiver != null) {
            broadcaster.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    /**
     * A missing playlist or item leaves everything as it was. The previous track's position is
     * stored while it is still prepared. Then the index and item change, and TRACK_CHANGED,
     * Preparing and the new text are broadcast in that order. Any failure while setting the source
     * goes to fail, which stops playback and sends ERROR.
     */
    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        storePosition();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // If the title is empty, the uri is shown instead.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Reset here, because setSource sets it again only for http(s) sources.
        streaming = false;
        Intent changed = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
        changed.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
        send(changed);
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
        try {
            player.reset();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            setSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** A downloaded copy first, then an asset, an http(s) URL or a local file. */
    private void setSource(AudioItem item) throws IOException {
        String uri = item.uri;
        // A cache entry is used only if its file still exists. Otherwise the track plays from its
        // original source.
        String cached = cacheService != null && cacheService.isInCache(uri) ? cacheService.getItemPath(uri) : "";
        if (cached.length() > 0 && new File(cached).exists()) {
            setFileSource(cached);
        } else if (item.isLocalAsset()) {
            String folder = playlist.folder;
            // Asset paths are relative to the playlist's folder. For example, folder "intro" and
            // uri "a.mp3" open "intro/a.mp3".
            String path = folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else if (uri.startsWith("http:") || uri.startsWith("https:")) {
            player.setDataSource(uri);
            streaming = true;
        } else {
            // A "file:" uri is turned into its path, and any other string is opened as a file
            // path.
            setFileSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
        }
    }

    private void setFileSource(String path) throws IOException {
        FileInputStream in = new FileInputStream(path);
        try {
            player.setDataSource(in.getFD());
        } finally {
            in.close();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A pending seek target is used once and then cleared. Without one, a cacheable track
        // resumes from its stored progress only if that is before the end. For example, progress
        // 120000 with a duration of 300000 seeks to 120000, but progress 300000 starts at 0.
        int start = resumePosition;
        resumePosition = 0;
        if (start <= 0 && cacheService != null && currentItem.isCacheable()) {
            int progress = cacheService.getItem(currentItem.uri).progress;
            start = progress < mp.getDuration() ? progress : 0;
        }
        if (start > 0) {
            mp.seekTo(start);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        AudioItem done = currentItem;
        // The finished item is captured first, because playTrack replaces currentItem.
        // Stop-after-current or the end of the list halts without storing a position. The finished
        // track's progress is then reset to 0, so it plays from the start next time.
        if (!stopAfterCurrent && playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            halt(false);
        }
        if (cacheService != null && done.isCacheable()) {
            cacheService.setItemProgress(done.uri, 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Position changes are reported only while a track is prepared.
        if (hasCurrentTrack()) {
            send(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition()));
        }
    }

    private void fail() {
        halt(false);
        sendError();
    }

    private void sendError() {
        send(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_access_item)));
    }

    /** Stops the player; the playlist and the current item stay. */
    private void halt(boolean keepPosition) {
        // Resetting the player drops the prepared track, so any position must be stored before
        // this.
        if (keepPosition) {
            storePosition();
        }
        player.reset();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        getNotificationManager().cancel(NOTIFICATION_ID);
    }

    /** Remembers where a cacheable track was left, so it resumes there. */
    private void storePosition() {
        if (cacheService != null && hasCurrentTrack() && currentItem.isCacheable()) {
            cacheService.setItemProgress(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist's copy of the state lets screens read it from the list as well.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        send(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
        // Every move to Playing re-enters the foreground with a fresh notification, which also
        // updates its text and icon.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void send(Intent intent) {
        // Every broadcast gets the default category, so receiver filters must include it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Opens the screen that owns the playlist (its id is the screen's class name). */
    private Notification buildNotification() {
        Intent open;
        if (playlist != null && playlist.id != null) {
            // The playlist id is used as the name of the activity class to open.
            open = new Intent().setClassName(this, playlist.id);
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        open.putExtra("fromNotification", true);
        // These flags bring an existing instance of the screen to the front instead of stacking a
        // new one.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setOngoing(state == PlaybackState.Playing)
                .build();
    }
}
