package com.evvotia.md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuffColorFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio 600070 as the home screen opens it; its feed row is served by a local server. */
@RunWith(RobolectricTestRunner.class)
public class Audio600070Test {
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Stub Podcast</title>"
            + "<item><title>First</title><description>One</description><enclosure url=\"%1$s/episodes/1.mp3\"/></item>"
            + "<item><title>Second</title><description>Two</description><enclosure url=\"%1$s/episodes/2.mp3\"/></item>"
            + "</channel></rss>";

    /** The screen's playlist manager, with the stubs host of the track arrays pointed at the test server. */
    public static class Manager extends Audio600070_PlaylistManager {
        static String base;

        @Override
        public Resources getResources() {
            final Resources res = super.getResources();
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] rows = res.getStringArray(id);
                    for (int i = 0; i < rows.length; i++) {
                        rows[i] = rows[i].replace("http://localhost:8642", base);
                    }
                    return rows;
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioCacheService cache;
    private ServiceController<AudioService> player;
    private Activity home;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Manager.base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/podcast.xml", ex -> {
            byte[] body = String.format(FEED, Manager.base).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The host's part: every source the player opens lasts 2 s; binding reaches the running services.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(new Intent(app, AudioCacheService.class), cache.onBind(null));
        bind(new Intent("com.evvotia.md.AudioCache.action.START", null, app, AudioCacheService.class), cache.onBind(null));
        player = Robolectric.buildService(AudioService.class).create();
        bind(new Intent("com.evvotia.md.audio.action.START", null, app, AudioService.class), player.get().onBind(null));

        home = AppLauncher.launch();
        screen = AppLauncher.open(home, "Audio 600070");
        // No playlist is saved yet, so the manager's LOAD fails and the screen asks it to expand the track arrays.
        handle(next("PlaylistManager.action.LOAD"));
        handle(next("PlaylistManager.action.EXPAND"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void bind(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private Intent next(String action) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getAction() != null && i.getAction().endsWith(action)) {
                return i;
            }
        }
        throw new AssertionError("not started: " + action);
    }

    private void handle(Intent managerIntent) {
        Robolectric.buildIntentService(Manager.class, managerIntent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps a row and lets AudioService run the PLAY the screen started. */
    private void tapAndPlay(int position) {
        row(position).performClick();
        player.withIntent(next("audio.action.PLAY")).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ContextMenuBuilder contextMenu(int position) {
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

    private static int tint(Activity screen, int id) {
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
    }

    @Test
    public void listsItsAssetRowsAndTheEpisodesOfItsFeedRow() {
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

        Activity again = AppLauncher.open(home, "Audio 600070");
        assertEquals(active, tint(again, R.id.indicator_shuffle));
        assertEquals(active, tint(again, R.id.indicator_repeat));
    }

    @Test
    public void shareSendsWhatIsPlayingWithItsAddress() {
        tapAndPlay(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to First " + Manager.base + "/episodes/1.mp3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuOffersTheGroupsThatApplyToTheItem() {
        List<Integer> common = Arrays.asList(6, 1, 2, 3, 4);
        assertEquals(common, groups(0));

        List<Integer> episode = new ArrayList<>(common);
        episode.addAll(Arrays.asList(11, 12, 14));
        assertEquals(episode, groups(2));

        // A downloaded episode while it plays: pause, stop, restart and delete, no download.
        cache.setItemFlag(Manager.base + "/episodes/1.mp3", true);
        tapAndPlay(2);
        episode = new ArrayList<>(common);
        episode.addAll(Arrays.asList(16, 17, 18, 19));
        assertEquals(episode, groups(2));
    }

    @Test
    public void trackInfoOpensItsDialogWithTheTracksTitleAndDescription() {
        MenuItem info = contextMenu(0).getItem(0);
        assertEquals("Track info", info.getTitle().toString());
        screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, info);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Notify Up", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("F up to A.", text(dialog.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aTrackNamedByTheLaunchIntentPlaysWhenThePlayerIsIdle() {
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
}
