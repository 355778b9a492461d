/*
 * Plays tracks through AudioService's start-command intents under Robolectric and checks the local
 * broadcasts it sends, each recorded in events as one short string. setUp gives every media source
 * a 2000 ms length, makes binding to AudioCacheService fail, registers one receiver for the four
 * broadcast actions, creates the service and builds a two-row asset playlist. send() delivers a
 * command and then idles the main looper, so every broadcast has arrived before a test asserts.
 * play() hands the playlist to the service before each PLAY, and finishTrack() moves the clock
 * just past one track's end so that completion handling runs once.
 */
package com.evvotia.md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives AudioService with the intents the screens send and reads the broadcasts their receivers read. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every extra name, used both on the intents sent to the service and on the
     * broadcasts read back, e.g. X + "STATE".
     */
    private static final String X = "com.evvotia.md.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per broadcast in arrival order; tests clear it right before the step whose
     * broadcasts they compare.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Read by play(), so a test may replace it before its first play() to use other rows.
     */
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source the player opens lasts 2 s; prepared at once, as a device would after buffering.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Makes bindService to AudioCacheService fail, so these tests run without a cache service
        // behind the player.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.evvotia.md.broadcast." + action);
        }
        // The filter needs this category to match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The string is chosen by the first extra present: a state, then now-playing text,
                // then an error message, else "track" for a broadcast with none of them. STATE
                // "Preparing" while "Morning Chime" is current gives "Preparing:Morning Chime";
                // other states are recorded bare, such as "Playing".
                String state = intent.getStringExtra(X + "STATE");
                String text = intent.getStringExtra(X + "NOW_PLAYING_TEXT");
                String error = intent.getStringExtra(X + "ERROR_MESSAGE");
                // The Preparing case of the screens' receivers shows getNowPlayingText().
                events.add(state != null ? state + ("Preparing".equals(state) ? ":" + service.getNowPlayingText() : "")
                        : text != null ? "text:" + text : error != null ? "error:" + error : "track");
            }
        }, filter);
        // Only create() runs here; no command has been started yet, so each test's first send() is
        // the service's first command.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        playlist = list("Morning Chime", "morning_chime.wav", "ASSET", "Evening Bell", "evening_bell.wav", "ASSET");
    }

    /**
     * Takes flat triples of title, file and type: six strings give n = 2 items, and strings past
     * the last full triple are ignored. Descriptions are all null. The id and key belong to the
     * Audio548430 screen, which is why the notification test expects that activity.
     */
    private static Playlist list(String... rows) {
        int n = rows.length / 3;
        String[] titles = new String[n], files = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            titles[i] = rows[3 * i];
            files[i] = rows[3 * i + 1];
            types[i] = rows[3 * i + 2];
        }
        return new Playlist.PlaylistExpander("com.evvotia.md.Audio548430", "Audio548430/playlist_990885_869516_548430")
                .expand(files, titles, new String[n], types).build();
    }

    private void send(String action, Intent extras) {
        // Every call uses startId 1. The looper is idled afterwards because broadcasts and work
        // the command posts run on the main looper, not inside startCommand.
        controller.withIntent(new Intent(action, null, app, AudioService.class).putExtras(extras)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        // The PLAY command picks TRACK_INDEX from the service's playlist, so the list is set first
        // each time.
        service.setPlaylist(playlist);
        send(service.getPlayAction(), new Intent().putExtra(X + "TRACK_INDEX", index).putExtra(X + "PLAYER_TYPE", 0));
    }

    /** Lets the current track play to its end. */
    private void finishTrack() {
        events.clear();
        // 2100 ms is 100 ms past the 2000 ms source length. That is enough for the current track
        // to complete, while a track started by that completion needs another 2000 ms, so each
        // call sees only one end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    @Test
    public void playSendsPreparingWithTheTitleThenPlayingInTheForeground() {
        play(0);
        // A new track gives TRACK_CHANGED, then Preparing with the title already set as the
        // now-playing text, then the text broadcast, then Playing.
        assertEquals("[track, Preparing:Morning Chime, text:Morning Chime, Playing]", events.toString());
        assertTrue(service.isPlaying() && service.hasCurrentTrack() && !service.isStreaming());
        assertEquals(2000, service.getDuration());
        assertSame(AudioService.PlaybackState.Playing, playlist.playbackState);

        // The content intent of the foreground notification reopens the screen named by the
        // playlist id and marks itself with fromNotification.
        PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent screen = shadowOf(open).getSavedIntent();
        assertEquals("com.evvotia.md.Audio548430", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumeAndStopKeepThePlaylist() {
        play(1);
        events.clear();
        send(service.getPauseAction(), new Intent());
        assertTrue(service.isPaused());
        // The play button after a pause resumes the same track without preparing it again.
        play(playlist.getCurrentIndex());
        send(service.getStopAction(), new Intent());
        // No track or Preparing events appear between Paused and Playing: replaying the current
        // index after a pause resumes instead of preparing again.
        assertEquals("[Paused, Playing, Stopped]", events.toString());
        assertTrue(service.isStopped());
        // A stopped service reports position -1 but keeps its playlist and current item.
        assertEquals(-1, service.getPosition());
        assertSame(playlist, service.getPlaylist());
        assertEquals("Evening Bell", service.getCurrentItem().title);
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(0);
        // With repeat OFF, the end of track 0 moves to track 1 and prepares it; the end of track
        // 1, the last, only stops and leaves the index at 1.
        finishTrack();
        assertEquals("[track, Preparing:Evening Bell, text:Evening Bell, Playing]", events.toString());
        finishTrack();
        assertEquals("[Stopped]", events.toString());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        // ALL_TRACKS wraps from the last index, 1, to 0.
        finishTrack();
        assertEquals("Morning Chime", service.getNowPlayingText());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // The repeat mode is changed while track 0 plays and takes effect at its end: ONE_TRACK
        // prepares the same index again.
        finishTrack();
        assertEquals("[track, Preparing:Morning Chime, text:Morning Chime, Playing]", events.toString());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aSourceThatCannotBeOpenedStopsAndSendsTheError() {
        // A single URL row whose path cannot be opened.
        playlist = list("Gone", "/sdcard/Music/gone.mp3", "URL");
        play(0);
        // After the usual preparing sequence the service stops, then sends the app's
        // unable_to_access_item text as the error.
        assertEquals("[track, Preparing:Gone, text:Gone, Stopped, error:" + app.getString(R.string.unable_to_access_item) + "]",
                events.toString());
        assertTrue(service.isStopped());
    }

    @Test
    public void aDeferredPlayLoadsItsPlaylistAndStartsWhenTheManagerHasReadIt() throws Exception {
        // The list is saved to the file the load intent names; the service itself has no playlist
        // set in this test.
        new Playlist.PlaylistStorage(playlist).save(app, "Audio548430_playlist.json");
        Intent load = Audio548430_PlaylistManager.createLoadIntent(app, "Audio548430_playlist.json");
        // The PLAY a download sends once its file is saved, after the process has lost the playlist.
        send("com.evvotia.md.audio.action.PLAY", new Intent().putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", playlist.id)
                .putExtra(X + "PLAYLIST_MANAGER_PREFIX", "com.evvotia.md.Audio548430.PlaylistManager.")
                .putExtra(X + "TITLE", "Evening Bell")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0)));
        // With no matching playlist, the PLAY only shows the given title and stays stopped until
        // the list is loaded.
        assertEquals("Evening Bell", service.getNowPlayingText());
        assertTrue(service.isStopped());

        // The service started the load PendingIntent; the shadow records that start instead of
        // running the manager.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        events.clear();
        // handleIntent runs the manager's work on the test thread, using the intent the service
        // started.
        Robolectric.buildIntentService(Audio548430_PlaylistManager.class, started).create().handleIntent();
        // Idling delivers the manager's broadcast, and the service reacts to it by playing.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[track, Preparing:Evening Bell, text:Evening Bell, Playing]", events.toString());
        // The service now holds the loaded list under the same id, with index 1 current.
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
