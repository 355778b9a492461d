/*
 * Robolectric tests for the Audio 548431 screen, whose third row is a live stream, covering
 * playback, modes, permissions, sharing, context menus, track info and rotation. setUp answers the
 * screen's binds with real service binders and opens the screen from home, so every test starts on
 * a visible, bound screen. Started intents are delivered by hand: AudioService starts run on the
 * bound instance, and the rest are returned for assertions. Track info for the live row fetches a
 * status page from a local HTTP server that the test starts and tearDown stops.
 */
package com.evvotia.md;

import static com.evvotia.md.AppLauncher.serve;
import static com.evvotia.md.AppLauncher.allowWriteSettings;
import static com.evvotia.md.AppLauncher.allowWriteSettingsOnItsPage;
import static com.evvotia.md.AppLauncher.confirm;
import static com.evvotia.md.AppLauncher.grantStorage;
import static com.evvotia.md.AppLauncher.idle;
import static com.evvotia.md.AppLauncher.optionsMenu;
import static com.evvotia.md.AppLauncher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio548431 as the home screen opens it, with AudioService and AudioCacheService bound through its connections. */
@RunWith(RobolectricTestRunner.class)
public class Audio548431Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers rather than instances, so started intents reach the instance whose binder the
     * screen holds.
     */
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private Activity home;
    private Activity screen;
    /**
     * Null unless a test served a status page.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // The host's part: every source the player opens lasts 2 s and prepares at once, and binding a service
        // hands back that service's binder (kept in fields: the binders hold their services weakly).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Registered by component alone, so any intent naming AudioCacheService gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(new Intent()));
        audio = Robolectric.buildService(AudioService.class).create();
        // AudioService answers only this START intent, action included.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.evvotia.md.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
        home = AppLauncher.launch();
        // Every test works on this screen, already bound.
        screen = open();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private Activity open() {
        Activity activity = AppLauncher.open(home, "Audio 548431");
        // Idling lets the bind connections and posted list work finish before the test reads the
        // screen.
        idle();
        return activity;
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Hands every intent the screen started on to the service it names, as the system does; returns the others. */
    private List<Intent> deliverStartedServices() {
        List<Intent> others = new ArrayList<>();
        Intent started;
        // Loops until no started intent is left, so starts made while one is being handled are
        // delivered too.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.withIntent(started).startCommand(0, 1);
            } else {
                others.add(started);
            }
            idle();
        }
        return others;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        deliverStartedServices();
    }

    /** Long-presses the row and picks the entry of its context menu, as the user does. */
    private void choose(int row, String title) {
        assertTrue(rows().getChildAt(row).performLongClick());
        // The long press must be handled; the menu it shows is a platform AlertDialog, not the
        // support one imported above.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(String.valueOf(menu.getItemAtPosition(i)))) {
                menu.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // A missing entry fails the test instead of silently clicking nothing.
        throw new AssertionError("No entry " + title);
    }

    /** The row's context menu as the framework builds it on a long press. */
    private List<Integer> contextGroups(int row, ContextMenuBuilder menu) {
        // Builds the menu the way a long press does, but shows no dialog, so the menu's items and
        // groups can be read.
        rows().getChildAt(row).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void listsItsTracks() {
        // Expected rows come from the same resource arrays the screen uses, so the test follows
        // their content.
        String[] titles = screen.getResources().getStringArray(R.array.Audio548431_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio548431_track_descriptions);
        assertEquals("Audio 548431", screen.getTitle().toString());
        assertEquals(titles.length, rows().getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(rows().getChildAt(i), R.id.title_text));
            assertEquals(descriptions[i], text(rows().getChildAt(i), R.id.description_text));
        }
    }

    @Test
    public void rowTapPlaysThroughAudioService() {
        rows().getChildAt(1).performClick();
        deliverStartedServices();
        assertTrue(audio.get().isPlaying());
        assertEquals("Bright Ping", audio.get().getCurrentItem().title);
        assertEquals("Bright Ping", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextPreviousAndTheSeekBarMoveThePlayback() {
        rows().getChildAt(0).performClick();
        deliverStartedServices();
        tap(R.id.next);
        assertEquals("Bright Ping", audio.get().getCurrentItem().title);
        assertEquals("Bright Ping", text(screen.getWindow().getDecorView(), R.id.track_title));
        tap(R.id.prev);
        assertEquals("Low Hum", audio.get().getCurrentItem().title);

        SeekBar seek = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1500, true);
        idle();
        assertEquals(1500, audio.get().getPosition(), 100); // the track plays on while the screen redraws
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void theOptionsMenuShowsAndSetsTheModesAndStops() {
        rows().getChildAt(0).performClick();
        deliverStartedServices();
        Menu menu = optionsMenu(screen);
        assertNull(menu.findItem(R.id.refresh)); // no feed in this list, so nothing to refresh
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // The screen has no jump to the playing row: Go to current track only says so, even while one plays.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.stop);
        deliverStartedServices();
        assertTrue(audio.get().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    private void assertRingtoneJob(String title, int type) {
        Intent job = deliverStartedServices().get(0);
        assertEquals(SetRingtoneService.class.getName(), job.getComponent().getClassName());
        assertEquals(title, ((AudioItem) job.getParcelableExtra("com.evvotia.md.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio548431", job.getStringExtra("com.evvotia.md.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(type, job.getIntExtra("com.evvotia.md.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void setAsSoundAsksForItsPermissionsThenHandsTheTrackToSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        deliverStartedServices();
        // Writing settings is not allowed yet: the screen explains and opens the system page for it.
        allowWriteSettings(false);
        choose(0, "Set as ringtone");
        confirm();
        allowWriteSettingsOnItsPage(screen);
        // Request code 1 follows the ringtone entry, and the notification request below uses 2.
        assertEquals(1, grantStorage(screen));
        assertRingtoneJob("Low Hum", 1);

        // Storage taken back after the user was asked once: the screen gives its reason before asking again.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(1, "Set as notification sound");
        confirm();
        // Code 2 for the notification entry.
        assertEquals(2, grantStorage(screen));
        assertRingtoneJob("Bright Ping", 2);

        choose(2, "Set as alarm sound");
        // On the live row, the alarm entry ends in a toast and starts no job, even with both
        // permissions held.
        assertEquals("A live stream cannot be used as your alarm sound", ShadowToast.getTextOfLatestToast());
        // Empty means no SetRingtoneService job was started.
        assertTrue(deliverStartedServices().isEmpty());
    }

    @Test
    public void shareOnARowSendsThatTrack() {
        choose(1, "Share");
        assertEquals("Listening to Bright Ping", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(2, "Share");
        // The live row's text adds its stream address after the title, which the second row's text
        // does not.
        assertEquals("Listening to Stub Radio http://localhost:8642/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheListTheModesThePlayingTrackAndAnOpenTrackInfo() throws Exception {
        ActivityController<Audio548431> controller =
                Robolectric.buildActivity(Audio548431.class, new Intent(app, Audio548431.class)).setup();
        screen = controller.get();
        idle();
        rows().getChildAt(1).performClick();
        deliverStartedServices();
        // Repeat is turned on, so the indicator has an on colour to carry over.
        tap(R.id.indicator_repeat);
        int on = ((PorterDuffColorFilter) ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter()).getColor();
        // Track info for the first row stays open across the recreation.
        trackInfo(0);

        controller.recreate();
        screen = controller.get();
        // The recreated screen's starts are delivered before its views are checked.
        deliverStartedServices();
        // Reuses the list test's checks on the recreated screen.
        listsItsTracks();
        assertEquals(on, ((PorterDuffColorFilter) ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter()).getColor());
        assertEquals("Bright Ping", text(screen.getWindow().getDecorView(), R.id.track_title));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Low Hum", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A low A, then a low B.", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void shuffleAndRepeatToggleTheIndicatorsAndAreRemembered() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // Compared by colour, so that filters built by a later screen can still match.
        int off = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        int on = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();
        assertNotEquals(off, on);

        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());

        // A screen opened later shows the same modes.
        screen = open();
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(on, ((PorterDuffColorFilter) ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter()).getColor());
        // Repeat-one shows its own drawable, checked by the resource it was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(on, ((PorterDuffColorFilter) repeat.getColorFilter()).getColor());
    }

    @Test
    public void shareSendsListeningTo() {
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Nothing has played yet, so share names the first track.
        assertEquals("Listening to Low Hum", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuOffersNoCacheEntriesForLiveOrAssetItems() {
        // Track info, ringtone, notification, alarm and share; the download entries (11-19) are for downloadable items.
        assertEquals("[6, 1, 2, 3, 4]", contextGroups(2, new ContextMenuBuilder(screen)).toString());
        assertEquals("[6, 1, 2, 3, 4]", contextGroups(0, new ContextMenuBuilder(screen)).toString());
    }

    /** Chooses Track info on the row and waits for the lookup to end in dialog 2. */
    private Dialog trackInfo(int row) throws InterruptedException {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        contextGroups(row, menu);
        // Item 0 is Track info, the first group in the list above.
        MenuItem info = menu.getItem(0);
        // Selecting the item on the screen directly skips the long-press dialog.
        screen.onContextItemSelected(info);
        // Polls up to 100 times at 20 ms, about 2 s, because the lookup runs in the background
        // here; each idle lets its result reach the main thread.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(20);
            idle();
        }
        // If polling runs out, the latest dialog is returned anyway and the caller's assertions
        // decide.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTheDialog() throws Exception {
        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals("Low Hum", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A low A, then a low B.", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void trackInfoForAnAssetThatCannotBeOpenedStillShowsTitleAndDescription() throws Exception {
        ((PlaylistAdapter) rows().getAdapter()).getItem(1).uri = "missing.wav";
        // The row's uri now names an asset that cannot be opened, so reading its tags fails.
        Dialog dialog = trackInfo(1);
        assertTrue(dialog.isShowing());
        assertEquals("Bright Ping", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A high A, then a high B.", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    /** Points the live row at a status page served here, and counts the requests for it. */
    private AtomicInteger serveStatusPage(String page) throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // The live row's status lookup asks its host for /7.html; each request is counted.
        server = serve("/7.html", () -> {
            hits.incrementAndGet();
            return page;
        });
        ((PlaylistAdapter) rows().getAdapter()).getItem(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
        return hits;
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServerStatus() throws Exception {
        // Fields as the assertion reads them: 4 current, 9 peak, 50 max, 3 unique listeners, 128
        // kbps, then the song; commas after the sixth field stay in the song title.
        serveStatusPage("<html><body>4,1,9,50,3,128,Song, Part 2</body></html>");
        View dialog = trackInfo(2).getWindow().getDecorView();
        // The song title follows the station title after a blank line.
        assertEquals("Stub Radio\n\nSong, Part 2", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nCurrent listeners: 4 (3 unique)\nPeak listeners: 9\nMax listeners: 50\n"
                + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        // A page without the comma fields counts as no status page.
        AtomicInteger hits = serveStatusPage("<html><body>Welcome</body></html>");
        AlertDialog dialog = (AlertDialog) trackInfo(2);
        assertEquals("Stub Radio", text(dialog.getWindow().getDecorView(), R.id.title_text));
        // Closes the dialog with its positive button before asking for track info again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(trackInfo(2).isShowing());
        // One request over two lookups: the second lookup relies on what the first learned and
        // does not fetch again.
        assertEquals(1, hits.get());
    }


    @Test
    public void upReturnsHome() {
        // Cast to the screen's base activity to reach its action bar.
        AndromoActivity activity = (AndromoActivity) screen;
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        Intent up = activity.getSupportParentActivityIntent();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
    }
}
