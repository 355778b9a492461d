/*
 * Drives the Audio 548436 screen under Robolectric the way a user reaches it from the home screen,
 * and checks its rows, playback, modes, sharing, context menu, track info, Up navigation, sound
 * setting and rotation. setUp registers real AudioCacheService and AudioService instances with the
 * shadow application, so the screen's binds reach those instances, and then opens the screen. A
 * user action only starts a service intent. The deliver helper takes that intent from the shadow's
 * started-service queue and runs it on AudioService, so each action needs its deliver call before
 * player state is asserted. Context menus are read from the latest shown dialog, so each one must
 * be dismissed or acted on before the next is opened.
 */
package com.evvotia.md;

import static com.evvotia.md.AppLauncher.allowWriteSettings;
import static com.evvotia.md.AppLauncher.allowWriteSettingsOnItsPage;
import static com.evvotia.md.AppLauncher.confirm;
import static com.evvotia.md.AppLauncher.grantStorage;
import static com.evvotia.md.AppLauncher.idle;
import static com.evvotia.md.AppLauncher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Audio 548436 as the home screen opens it: two bundled tones and a live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio548436Test {
    /**
     * The shadowed application; every helper reads its started-service queue and setUp writes its
     * bind mappings.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Held as a controller rather than the bare service, because deliver needs withIntent and
     * startCommand to run the intents the screen starts.
     */
    private ServiceController<AudioService> audio;
    /**
     * Held as the bare service so tests can set and read cache item states directly.
     */
    private AudioCacheService cache;
    /**
     * Kept so the screen can be opened a second time from the same home activity.
     */
    private Activity home;
    /**
     * Replaced by the rotation test with the activity its own controller builds, so the helpers
     * then act on that instance.
     */
    private Activity screen;
    /**
     * Only the status-page test creates a server, so the others leave this null.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // The host's part: every source the player opens lasts 2 s, and binding reaches the real services.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Created before the screen opens, so the stale mark set next is already stored when the
        // screen binds.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A mark left from an earlier run: the stream row was playing when the app was closed.
        cache.setItemStatus("http://localhost:8642/stream", CacheItem.CacheState.PLAYING);
        // Maps the cache's component to this instance's binder, so a bind from the screen gets
        // this instance and not a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(null));
        // Stays created but not started; each deliver call later runs a start command on this same
        // instance.
        audio = Robolectric.buildService(AudioService.class).create();
        // The player's binder is matched by the full START intent, meaning its action, the
        // component and no data, so a bind intent that differs from it does not reach this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.evvotia.md.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        // Opening goes through the home screen, and idle runs the posted work so the list and
        // bindings are in place before any test starts.
        home = AppLauncher.launch();
        screen = AppLauncher.open(home, "Audio 548436");
        idle();
    }

    @After
    public void stopServer() {
        // Null unless aStreamWithoutAStatusPageIsNotAskedAgain ran.
        if (server != null) {
            // A zero delay stops the server at once, freeing its port before the next test.
            server.stop(0);
        }
    }

    /** Idles the main thread until a background lookup has come back. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1000 times with a 10 ms sleep each, about 10 s in all. Each pass idles the
        // main looper so a result posted back to it gets handled, and the loop ends early once
        // done holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails the test if the condition still does not hold after the last try.
        assertTrue(done.getAsBoolean());
    }

    private View row(int position) {
        // getChildAt counts attached child views, so it matches the adapter position only while
        // every row is attached, as with the three rows here.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** Long-presses a row; the context menu shows as a list dialog. */
    private ListView contextMenu(int position) {
        // performLongClick reports false when nothing handled the press, so a row without a
        // context menu fails here.
        assertTrue(row(position).performLongClick());
        idle();
        // Takes the newest dialog shown, so whatever opened last is what gets read.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private String groups(int position) {
        ListView menu = contextMenu(position);
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.getCount(); i++) {
            // Ids are joined with single spaces; for example, items in groups 6 and 1 give " 6 1",
            // which the trim below turns into "6 1".
            groups.append(' ').append(((MenuItem) menu.getItemAtPosition(i)).getGroupId());
        }
        // Dismissed so that the next contextMenu call reads a dialog the long press has just
        // opened.
        ShadowDialog.getLatestDialog().dismiss();
        return groups.toString().trim();
    }

    private void choose(int position, String title) {
        ListView menu = contextMenu(position);
        for (int i = 0; i < menu.getCount(); i++) {
            // A menu item's string form is its title, so entries are matched by title.
            if (title.equals(String.valueOf(menu.getItemAtPosition(i)))) {
                // Clicking the list entry hands the chosen item to the screen's context-menu
                // handling, and idle then runs anything it posts.
                menu.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No menu entry " + title);
    }

    /** Passes the service intent the screen started on to the service, as the system would. */
    private void deliver(String action) {
        // Drains the queue in order and drops every intent before the match, so an earlier intent
        // of another kind is lost to later calls.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(started.getAction())) {
                // Runs onStartCommand with flags 0 and start id 1, as the system would on
                // delivery.
                audio.withIntent(started).startCommand(0, 1);
                idle();
                return;
            }
        }
        throw new AssertionError("Not started: " + action);
    }

    /** The next SetRingtoneService intent the screen started, or null. */
    private Intent ringtoneRequest() {
        // Like deliver, this consumes intents up to and including the match; null means the queue
        // ran dry without one.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // The request is an explicit intent, so it is matched by its component's class name.
            if (SetRingtoneService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    private void assertRingtoneRequest(String title, int type) {
        // A null request makes the extra reads below throw, which fails the test.
        Intent set = ringtoneRequest();
        String extra = "com.evvotia.md.SetRingtoneService.";
        assertEquals(title, ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).title);
        assertEquals("Audio548436", set.getStringExtra(extra + "AUDIO_FOLDER"));
        // The -1 default makes a missing type extra fail rather than match.
        assertEquals(type, set.getIntExtra(extra + "RINGTONE_TYPE", -1));
    }

    private String sharedText() {
        // The share is the screen's next started activity and must carry ACTION_SEND.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsItsTracks() {
        assertEquals("Audio 548436", screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Calm Drone", text(row(0), R.id.title_text));
        assertEquals("A very high E, then G.", text(row(1), R.id.description_text));
        assertEquals("Stub Radio", text(row(2), R.id.title_text));
        // Nothing has played yet, so the track bar shows its empty-state title.
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void openingBindsTheCacheAndClearsItsStalePlayingMark() throws Exception {
        // setUp marked this row PLAYING before the screen opened, and binding the cache must turn
        // it STOPPED. The check completes off the main thread, so it is polled.
        idleUntil(() -> cache.getItem("http://localhost:8642/stream").state == CacheItem.CacheState.STOPPED);
    }

    @Test
    public void aRowTapPlaysThroughAudioService() {
        // The tap only starts a PLAY intent, and nothing plays until deliver runs it.
        row(1).performClick();
        deliver("com.evvotia.md.audio.action.PLAY");
        assertTrue(audio.get().isPlaying());
        assertEquals("Quick Blip", audio.get().getCurrentItem().title);
        assertEquals("Quick Blip", text(screen.getWindow().getDecorView(), R.id.track_title));
        // The 2000 ms that the media info provider gives every source is shown as 0:02.
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.playing_mark).getVisibility());

        // Pause likewise only starts an intent, and the play button shows again once it has run.
        screen.findViewById(R.id.pause).performClick();
        deliver("com.evvotia.md.audio.action.PAUSE");
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatTogglesChangeTheIndicatorsAndAreRemembered() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // The filter before any toggle, kept to compare against after turning shuffle on and again
        // after turning it off.
        ColorFilter off = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        // A single click on repeat selects repeating one track, which swaps in the repeat-one
        // drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // A second screen reads the remembered modes, so its indicators must match those left by
        // the first screen.
        Activity again = AppLauncher.open(home, "Audio 548436");
        ImageView shuffleAgain = (ImageView) again.findViewById(R.id.indicator_shuffle);
        assertEquals(shuffle.getColorFilter(), shuffleAgain.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // Turning shuffle off from the second screen's options menu brings its filter back to the
        // starting state.
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(off, shuffleAgain.getColorFilter());
    }

    @Test
    public void shareSendsTheListeningToText() {
        // With nothing playing, the options-menu share text names the first row.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Calm Drone", sharedText());
        // A stream's share text carries its address.
        choose(2, "Share");
        assertEquals("Listening to Stub Radio http://localhost:8642/stream", sharedText());
    }

    @Test
    public void theContextMenuOffersTheGroupsThatApplyToALiveAndToAnAssetItem() {
        // Track info, ringtone, notification sound, alarm and share; no download groups for either.
        assertEquals("6 1 2 3 4", groups(0));
        assertEquals("6 1 2 3 4", groups(2));
    }

    @Test
    public void trackInfoOfABundledToneOpensItsDialog() throws Exception {
        choose(0, "Track info");
        // The info dialog fills its views after a lookup, so the test polls until the title view
        // exists.
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Calm Drone", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A low G, then a low A.", text(info.getWindow().getDecorView(), R.id.description_text));
        // A bundled tone has no stream status, so that view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        // Atomic, because the server thread reads the status and bumps the count while the test
        // thread sets and reads them.
        final AtomicInteger status = new AtomicInteger(200);
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request to the status page is counted and gets this same body; only the status
        // code changes between the two phases.
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            // The body supplies the listener counts and the stream title that the first lookup's
            // assertions expect.
            byte[] body = "<html><body>4,1,9,50,3,128,Evening News</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(status.get(), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The stream row points at this machine's server instead of the stand-in station.
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).uri =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";

        // The lookup reaches /7.html on the row's host and port, and on success the stream title
        // is added to the dialog title after a blank line.
        choose(2, "Track info");
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Stub Radio\n\nEvening News", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nCurrent listeners: 4 (3 unique)"));

        // Now the server has no status page: the failure is remembered, and the stream is not asked again.
        status.set(404);
        // Both passes run with the server answering 404. The first lookup fails and the second
        // must not reach the server, so the count ends at 2 and not 3.
        for (int i = 0; i < 2; i++) {
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Robolectric prepares a managed dialog only when it creates it; a device prepares it on every show.
            screen.removeDialog(2);
            choose(2, "Track info");
            // After the failure the dialog fills without the status text, so polling waits only
            // for the title view.
            idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals("Stub Radio", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        }
        assertEquals(2, requests.get());
    }

    @Test
    public void upLeadsHome() {
        AppCompatActivity compat = (AppCompatActivity) screen;
        // Only the home-as-up bit of the display options is compared.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP,
                compat.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // The system navigates up to this intent (Robolectric does not carry navigateUpTo out).
        Intent up = compat.getSupportParentActivityIntent();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP makes Up return to the existing home activity instead of stacking a new one on
        // top.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The screen must report the Up item as handled.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
    }

    @Test
    public void nextAndPreviousChangeTheTrackAndADragSeeks() {
        View decor = screen.getWindow().getDecorView();
        row(0).performClick();
        deliver("com.evvotia.md.audio.action.PLAY");
        // Each control only starts an intent, so a deliver call follows every click before the
        // current item is checked.
        screen.findViewById(R.id.next).performClick();
        deliver("com.evvotia.md.audio.action.NEXT");
        assertEquals("Quick Blip", audio.get().getCurrentItem().title);
        assertEquals("Quick Blip", text(decor, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        deliver("com.evvotia.md.audio.action.PREVIOUS");
        assertEquals("Calm Drone", audio.get().getCurrentItem().title);
        assertEquals("Calm Drone", text(decor, R.id.track_title));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag does, asking for 1500 ms into
        // the 2000 ms track.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        idle();
        // The player runs on from where the drag left it.
        int position = audio.get().getPosition();
        // Playback goes on after the seek, so the position may drift a little past 1500, and the
        // bound of 1600 limits that drift.
        assertTrue(position >= 1500 && position < 1600);
        // 1500 ms shows as 0:01, since the display drops the part of a second.
        assertEquals("0:01", text(decor, R.id.time_current));
    }

    @Test
    public void theOptionsMenuStopsPlaybackAndChecksTheModesItSets() {
        // The shadow's copy of the options menu; later checks read its items after the screen has
        // updated them.
        Menu menu = shadowOf(screen).getOptionsMenu();
        // A fixed list of tones and a stream: there is nothing to refresh.
        assertNull(menu.findItem(R.id.refresh));
        row(1).performClick();
        deliver("com.evvotia.md.audio.action.PLAY");
        // The screen does not look for the playing row, with or without one.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Even with Quick Blip playing, the toast reports no current track.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver("com.evvotia.md.audio.action.STOP");
        assertTrue(audio.get().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Both modes start off.
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        // Check marks are set when the menu is prepared, so the menu is invalidated and the looper
        // idled before the items are read.
        screen.invalidateOptionsMenu();
        idle();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void settingASoundAsksForItsPermissionsThenStartsSetRingtoneService() {
        // Every sound request in this test runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String storage = "android.permission.WRITE_EXTERNAL_STORAGE";
        // Without leave to write settings the user is sent to the system page first.
        allowWriteSettings(false);
        choose(0, "Set as ringtone");
        // confirm answers the dialog that the choice opens.
        confirm();
        allowWriteSettingsOnItsPage(screen);
        // Then storage is asked for, and the granted answer sets the sound.
        assertNull(ringtoneRequest());
        grantStorage(screen);
        assertRingtoneRequest("Calm Drone", 1);

        // Where Android wants a reason shown, the screen explains before it asks.
        shadowOf(app).denyPermissions(storage);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        choose(1, "Set as notification sound");
        confirm();
        // With a rationale wanted, confirming the explanation ends in a permission request
        // carrying request code 2.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

        // Granted already: the sound is set at once, but never from a live stream.
        shadowOf(app).grantPermissions(storage);
        choose(1, "Set as alarm sound");
        // Storage is granted already, so the request goes out without any dialog.
        assertRingtoneRequest("Quick Blip", 4);
        choose(2, "Set as alarm sound");
        assertEquals("A live stream cannot be used as your alarm sound", ShadowToast.getTextOfLatestToast());
        // Refusing the stream row sends no request at all.
        assertNull(ringtoneRequest());
    }

    @Test
    public void rotationKeepsTheCurrentTrackAndAnOpenTrackInfoDialog() throws Exception {
        // Built through a controller rather than AppLauncher, so the same activity can be
        // recreated.
        ActivityController<Audio548436> controller =
                Robolectric.buildActivity(Audio548436.class, new Intent(home, Audio548436.class)).setup();
        screen = controller.get();
        row(1).performClick();
        deliver("com.evvotia.md.audio.action.PLAY");
        choose(0, "Track info");
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

        // recreate destroys the activity and creates it again with its saved state, as a rotation
        // does.
        controller.recreate();
        idle();
        screen = controller.get();
        // The dialog opened before rotation must show again with the same tone.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Calm Drone", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Quick Blip", text(screen.getWindow().getDecorView(), R.id.track_title));
        // The player is a separate service, so it keeps playing across the rotation, and the new
        // screen marks its row.
        assertTrue(audio.get().isPlaying());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.playing_mark).getVisibility());
    }
}
