/*
 * Drives the Audio 600070 screen under Robolectric; its list holds two bundled rows and a feed row
 * that a local HTTP server's RSS feed expands into episodes. setUp starts the server, points
 * Manager's resources at it, and binds live AudioCacheService and AudioService instances. It then
 * opens the screen and runs the LOAD and EXPAND intents that the screen starts, so every test
 * begins with four rows. User actions start service intents, which the test takes with next and
 * hands to a Manager or to AudioService before asserting. Context menus are built straight into a
 * ContextMenuBuilder and passed to the screen, with no dialog shown.
 */
package com.evvotia.md;

import static com.evvotia.md.AppLauncher.serve;
import static com.evvotia.md.AppLauncher.allowWriteSettings;
import static com.evvotia.md.AppLauncher.allowWriteSettingsOnItsPage;
import static com.evvotia.md.AppLauncher.confirm;
import static com.evvotia.md.AppLauncher.grantStorage;
import static com.evvotia.md.AppLauncher.text;
import static com.evvotia.md.AppLauncher.withStubsAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio 600070 as the home screen opens it; its feed row is served by a local server. */
@RunWith(RobolectricTestRunner.class)
public class Audio600070Test {
    /**
     * A template whose %1$s takes the server's base address, so each enclosure URL points back at
     * the test server.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Stub Podcast</title>"
            + "<item><title>First</title><description>One</description><enclosure url=\"%1$s/episodes/1.mp3\"/></item>"
            + "<item><title>Second</title><description>Two</description><enclosure url=\"%1$s/episodes/2.mp3\"/></item>"
            + "</channel></rss>";

    /** The screen's playlist manager, with the stubs host of the track arrays pointed at the test server. */
    public static class Manager extends Audio600070_PlaylistManager {
        /**
         * Static, because Robolectric builds each Manager itself; setUp sets it before any LOAD or
         * EXPAND runs.
         */
        static String base;

        @Override
        public Resources getResources() {
            // The base is read on every call, so resources fetched after a change to it see the
            // new address.
            return withStubsAt(super.getResources(), base);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioCacheService cache;
    private ServiceController<AudioService> player;
    private Activity home;
    private Activity screen;
    /**
     * The server's supplier reads this on each request, so a test that changes it before a refresh
     * gets the new feed.
     */
    private String feed = FEED;

    @Before
    public void setUp() throws Exception {
        // The supplier formats the feed per request and reads Manager.base at that time; the next
        // line sets the base before any request can arrive.
        server = serve("/podcast.xml", () -> String.format(feed, Manager.base));
        Manager.base = "http://127.0.0.1:" + server.getAddress().getPort();
        // AsyncTasks run on the calling thread, so their work is done by the time the call that
        // started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The host's part: every source the player opens lasts 2 s; binding reaches the running services.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Both the plain component intent and the START action intent are mapped to the same cache
        // binder.
        bind(new Intent(app, AudioCacheService.class), cache.onBind(null));
        bind(new Intent("com.evvotia.md.AudioCache.action.START", null, app, AudioCacheService.class), cache.onBind(null));
        player = Robolectric.buildService(AudioService.class).create();
        // The player is only created; each start command is run later on this same instance.
        bind(new Intent("com.evvotia.md.audio.action.START", null, app, AudioService.class), player.get().onBind(null));

        home = AppLauncher.launch();
        screen = AppLauncher.open(home, "Audio 600070");
        // No playlist is saved yet, so the manager's LOAD fails and the screen asks it to expand the track arrays.
        handle(next("PlaylistManager.action.LOAD"));
        // EXPAND fetches the feed, leaving the two asset rows and two episodes.
        handle(next("PlaylistManager.action.EXPAND"));
    }

    @After
    public void tearDown() {
        // setUp always starts a server, so it is stopped without a null check.
        server.stop(0);
    }

    private void bind(Intent intent, IBinder binder) {
        // The intent's own component is reported as the one connected.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private Intent next(String action) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Matched by suffix, so callers pass the action without its prefix; every earlier
            // intent in the queue is consumed and dropped.
            if (i.getAction() != null && i.getAction().endsWith(action)) {
                return i;
            }
        }
        throw new AssertionError("not started: " + action);
    }

    private void handle(Intent managerIntent) {
        // A new Manager handles each intent synchronously on the test thread, and idling then
        // delivers whatever it posts back to the screen.
        Robolectric.buildIntentService(Manager.class, managerIntent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list is measured and laid out at 480 by 2000 px so every row has a view holder;
        // without a layout pass, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a row and lets AudioService run the PLAY the screen started. */
    private void tapAndPlay(int position) {
        row(position).performClick();
        // Runs the PLAY intent on the player, and idling lets the screen see the new state.
        player.withIntent(next("audio.action.PLAY")).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ContextMenuBuilder contextMenu(int position) {
        // Filled by the row's own context-menu creation, so entries are read without any dialog.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private List<Integer> groups(int position) {
        ContextMenuBuilder menu = contextMenu(position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void choose(int position, String title) {
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                // Passed as a context-menu selection, the way the window reports a chosen entry.
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /** Selects an item of the options menu the screen built, as a tap on it does. */
    private void select(int id) {
        // The item is taken from the menu the screen built and passed straight to its handler.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertRingtoneRequest(String title, int type) {
        Intent set;
        // Skips started services until one for SetRingtoneService; once the queue is empty the
        // component read on null throws and fails the test.
        do {
            set = shadowOf(app).getNextStartedService();
        } while (!SetRingtoneService.class.getName().equals(set.getComponent().getClassName()));
        String extra = "com.evvotia.md.SetRingtoneService.";
        assertEquals(title, ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).title);
        assertEquals("Audio600070", set.getStringExtra(extra + "AUDIO_FOLDER"));
        assertEquals(type, set.getIntExtra(extra + "RINGTONE_TYPE", -1));
    }

    private static int tint(Activity screen, int id) {
        // The view's filter is cast to PorterDuffColorFilter, so its colour can be compared as an
        // int.
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
    }

    @Test
    public void listsItsAssetRowsAndTheEpisodesOfItsFeedRow() {
        // Rows 0 and 1 come from the bundled arrays, and rows 2 and 3 are the feed's two items, so
        // the count is four.
        String[] titles = {"Notify Up", "Notify Down", "First", "Second"};
        String[] descriptions = {"F up to A.", "A down to F.", "One", "Two"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.title_text));
            assertEquals(descriptions[i], text(row(i), R.id.description_text));
        }
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aRowTapPlaysItThroughAudioService() {
        tapAndPlay(1);
        assertTrue(player.get().isPlaying());
        assertEquals("Notify Down", player.get().getCurrentItem().title);
        assertEquals("Notify Down", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.playing_mark).getVisibility());
    }

    @Test
    public void shuffleAndRepeatTogglesLightTheirIndicatorAndAreRemembered() {
        // The play button's tint is the reference for an active indicator, and both indicators
        // start out with another tint.
        int active = tint(screen, R.id.play);
        assertNotEquals(active, tint(screen, R.id.indicator_shuffle));
        assertNotEquals(active, tint(screen, R.id.indicator_repeat));

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(active, tint(screen, R.id.indicator_shuffle));
        assertEquals(active, tint(screen, R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());

        // A new screen reads the remembered modes, so its indicators are lit too.
        Activity again = AppLauncher.open(home, "Audio 600070");
        assertEquals(active, tint(again, R.id.indicator_shuffle));
        assertEquals(active, tint(again, R.id.indicator_repeat));
    }

    @Test
    public void shareSendsWhatIsPlayingWithItsAddress() {
        // Row 2 is the first episode, and its share text adds its enclosure address.
        tapAndPlay(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to First " + Manager.base + "/episodes/1.mp3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuOffersTheGroupsThatApplyToTheItem() {
        // The groups every row offers, in menu order.
        List<Integer> common = Arrays.asList(6, 1, 2, 3, 4);
        assertEquals(common, groups(0));

        List<Integer> episode = new ArrayList<>(common);
        // An episode that is not downloaded adds three more groups.
        episode.addAll(Arrays.asList(11, 12, 14));
        assertEquals(episode, groups(2));

        // A downloaded episode while it plays: pause, stop, restart and delete, no download.
        cache.setItemDownloaded(Manager.base + "/episodes/1.mp3", true);
        tapAndPlay(2);
        episode = new ArrayList<>(common);
        episode.addAll(Arrays.asList(16, 17, 18, 19));
        assertEquals(episode, groups(2));
    }

    @Test
    public void trackInfoOpensItsDialogWithTheTracksTitleAndDescription() {
        // Selected directly instead of through choose, which also checks that Track info is the
        // first entry.
        MenuItem info = contextMenu(0).getItem(0);
        assertEquals("Track info", info.getTitle().toString());
        screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, info);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Notify Up", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("F up to A.", text(dialog.getWindow().getDecorView(), R.id.description_text));
        // A bundled row has no stream status, so that view is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aTrackNamedByTheLaunchIntentPlaysWhenThePlayerIsIdle() {
        // The extra names adapter position 3, the second episode. Only a LOAD is handled before
        // the PLAY is taken, and no tap is involved.
        screen = AppLauncher.start(new Intent(app, Audio600070.class).putExtra("AutoPlayTrack", 3));
        handle(next("PlaylistManager.action.LOAD"));
        player.withIntent(next("audio.action.PLAY")).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.get().isPlaying());
        assertEquals("Second", player.get().getCurrentItem().title);
    }

    /** The screen's part of Up: the arrow shows and leads to the home screen (Robolectric records no navigateUpTo). */
    @Test
    public void upLeadsHome() {
        AppCompatActivity activity = (AppCompatActivity) screen;
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(new ComponentName(app, HomeActivity.class), activity.getSupportParentActivityIntent().getComponent());
    }

    @Test
    public void nextAndPreviousChangeTheTrackAndTheSeekBarMovesIt() {
        tapAndPlay(0);
        View decor = screen.getWindow().getDecorView();
        screen.findViewById(R.id.next).performClick();
        // Each control's intent is run on the player before the track is checked.
        player.withIntent(next("audio.action.NEXT")).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Notify Down", player.get().getCurrentItem().title);
        assertEquals("Notify Down", text(decor, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        player.withIntent(next("audio.action.PREVIOUS")).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Notify Up", player.get().getCurrentItem().title);
        assertEquals("Notify Up", text(decor, R.id.track_title));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Allows 100 ms either way around 1500, since playback goes on after the seek.
        assertEquals(1500, player.get().getPosition(), 100);
        // 1500 ms shows as 0:01, since the display drops the part of a second.
        assertEquals("0:01", text(decor, R.id.time_current));
    }

    @Test
    public void refreshSpinsWhileTheFeedIsExpandedAgain() {
        // The new template adds a third episode, so after EXPAND the count goes from four to five,
        // with the new row at position 4.
        feed = FEED.replace("</channel>", "<item><title>Third</title><enclosure url=\"%1$s/episodes/3.mp3\"/></item></channel>");
        select(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item's action view stays expanded until the EXPAND has been handled.
        assertTrue(refresh.isActionViewExpanded());
        handle(next("PlaylistManager.action.EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Third", text(row(4), R.id.title_text));
    }

    @Test
    public void stopStopsPlaybackAndGoToCurrentTrackFindsNoneEitherWay() {
        select(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        tapAndPlay(1);
        // Cleared so the next assertion reads a toast shown after playback began, not the earlier
        // one.
        ShadowToast.reset();
        select(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        select(R.id.stop);
        // Stop only starts an intent, and the player stops once it has run.
        player.withIntent(next("audio.action.STOP")).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.get().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theModeSubmenusAreCheckedToMatchAndSetTheModes() {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called directly, because check marks are set when the menu is prepared.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // repeat_mode_single sets ONE_TRACK.
        select(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
    }

    @Test
    public void settingASoundAsksForItsPermissionsThenStartsSetRingtoneService() {
        // Every sound request in this test runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without leave to write settings the user is sent to the system page first.
        allowWriteSettings(false);
        choose(0, "Set as ringtone");
        confirm();
        allowWriteSettingsOnItsPage(screen);
        // Then storage is asked for, and the granted answer sets the sound.
        grantStorage(screen);
        assertRingtoneRequest("Notify Up", RingtoneManager.TYPE_RINGTONE);

        // Where Android wants a reason shown, the screen explains before it asks.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(1, "Set as notification sound");
        // The rationale dialog shows this message, and confirming it leads on to the permission
        // request.
        assertEquals("Permission to save files is needed to set this track as a sound.",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        confirm();
        grantStorage(screen);
        assertRingtoneRequest("Notify Down", RingtoneManager.TYPE_NOTIFICATION);

        // Granted already: the sound is set at once.
        choose(2, "Set as alarm sound");
        // Row 2 is an episode, and the alarm request goes out for it at once.
        assertRingtoneRequest("First", RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void shareOnARowSendsThatTrack() {
        choose(0, "Share");
        assertEquals("Listening to Notify Up", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Row 3 is the second episode, so its text adds that episode's address.
        choose(3, "Share");
        assertEquals("Listening to Second " + Manager.base + "/episodes/2.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Robolectric keeps managed dialogs to itself (no save or restore), so the track-info dialog is left out here. */
    @Test
    public void rotationKeepsTheListAndThePlayingTrack() {
        // Built through a controller so the same activity can be recreated.
        ActivityController<Audio600070> controller =
                Robolectric.buildActivity(Audio600070.class, new Intent(home, Audio600070.class)).setup();
        screen = controller.get();
        // The new screen starts its own LOAD, which must be handled before a row is tapped.
        handle(next("PlaylistManager.action.LOAD"));
        tapAndPlay(1);

        // recreate destroys the activity and creates it again with saved state, as a rotation
        // does.
        controller.recreate();
        screen = controller.get();
        // No EXPAND is handled after this LOAD, yet the list must still hold four rows.
        handle(next("PlaylistManager.action.LOAD"));
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Notify Down", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The player is a separate service, so it keeps playing across the rotation.
        assertTrue(player.get().isPlaying());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.playing_mark).getVisibility());
    }
}
