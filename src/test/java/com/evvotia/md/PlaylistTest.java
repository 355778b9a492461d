/*
 * Runs the screens' playlist managers, which are IntentServices, together with the Playlist and
 * PlaylistAdapter classes they feed. A manager expands a screen's track arrays into a list,
 * fetching the podcast feed row from a local HTTP server. It saves the list as JSON, loads it back
 * subject to a maximum age, and reports each result as a local broadcast whose name and STATUS
 * extra the tests check. run() calls a manager's onHandleIntent directly and returns the names of
 * the broadcasts that followed. Each manager class keeps a static current playlist, which tests
 * set before expanding and clear before loading.
 */
package com.evvotia.md;

import static com.evvotia.md.AppLauncher.withStubsAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Action prefix of the Audio548430 manager, followed by "action.EXPAND", "action.LOAD" and so
     * on.
     */
    private static final String ACTION = "com.evvotia.md.Audio548430.PlaylistManager.";
    /**
     * Extras share this prefix for every manager; only actions carry the screen name.
     */
    private static final String EXTRA = "com.evvotia.md.PlaylistManager.extra.";
    private static final String FILE = "Audio548430_playlist.json";
    private static final String KEY = "Audio548430/playlist_990885_869516_548430";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    /**
     * Each name prefixes its manager class, "<name>_PlaylistManager", as well as its action and
     * broadcast names.
     */
    private static final String[] SCREENS = {"Audio548430", "Audio548431", "Audio548432", "Audio548433", "Audio548434",
            "Audio548435", "Audio548436", "Audio592266", "Audio600070"};

    /**
     * RSS served at /podcast.xml; %1$s becomes the server base, so the cover and episode urls
     * point back at this server. The first item has both title and itunes:title, and
     * assertExpanded expects "First", the plain title. Its CDATA description keeps the markup as
     * text.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Test Cast</title><description>All about tones</description>"
            + "<itunes:author>Tone Maker</itunes:author>"
            + "<image><url>%1$s/cover.png</url><title>Test Cast</title></image>"
            + "<category>Music</category>"
            + "<item><title>First</title><itunes:title>Other</itunes:title><description><![CDATA[One <b>low</b>]]></description>"
            + "<enclosure url=\"%1$s/episodes/1.wav\" type=\"audio/wav\" length=\"8\"/></item>"
            + "<item><title>Second</title><description>Two</description>"
            + "<enclosure url=\"%1$s/episodes/2.wav\" type=\"audio/wav\" length=\"8\"/></item>"
            + "</channel></rss>";

    /** The screen's manager, reading the screen's own track arrays with the stubs host pointed at the test server. */
    public static class Manager extends Audio548430_PlaylistManager {
        /**
         * Static because Robolectric creates the manager instance; setUp sets it before any run.
         */
        static String base;

        @Override
        public Resources getResources() {
            return withStubsAt(super.getResources(), base);
        }
    }

    private HttpServer server;
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back on the next line.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Manager.base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/podcast.xml", ex -> {
            // Formatted per request, with the content length set to the exact byte count.
            byte[] body = String.format(FEED, Manager.base).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // One filter covers all five broadcasts of every screen, so one receiver serves every
        // test.
        for (String screen : SCREENS) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.evvotia.md." + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Whole intents are kept so tests can read the STATUS and PLAYLIST_ID extras.
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs one manager intent as the screen sends it; returns the broadcasts it sent. */
    private List<String> run(Intent intent) {
        return run(Manager.class, intent);
    }

    private List<String> run(Class<? extends IntentService> manager, Intent intent) {
        // Builds a fresh instance per call, so nothing set on one manager instance carries over;
        // the static playlists still do.
        return run(Robolectric.buildIntentService(manager).create().get(), intent);
    }

    /**
     * Called directly when a test must act on the instance first, as the cancel test does.
     */
    private List<String> run(IntentService manager, Intent intent) {
        // Cleared first so the result and status() see only this intent's broadcasts.
        broadcasts.clear();
        try {
            // onHandleIntent is protected, so it is called by reflection, synchronously on the
            // test thread rather than on the service's worker. An exception it throws arrives
            // wrapped and surfaces as an AssertionError.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(manager, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Local broadcasts are delivered through the main looper, so the looper must be idled
        // before they can be read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            // The greedy match strips everything through "broadcast.":
            // "com.evvotia.md.Audio548430.PlaylistManager.broadcast.PLAYLIST_LOADED" becomes
            // "PLAYLIST_LOADED".
            names.add(b.getAction().replaceFirst(".*broadcast\\.", ""));
        }
        return names;
    }

    /** What Audio548430.expandPlaylist() does. */
    private List<String> expand() {
        // An empty list carrying the key, modes and id is made current first. EXPAND then fills it
        // from the four resource arrays and, with SAVE_AFTER_EXPANDING, writes FILE.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.key = KEY;
        builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = "com.evvotia.md.Audio548430";
        Audio548430_PlaylistManager.setCurrentPlaylist(builder.build());
        return run(new Intent(ACTION + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio548430_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio548430_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio548430_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio548430_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private List<String> load(long maxAge) {
        // Ages are in milliseconds; a file older than maxAge is reported as not loaded.
        return run(new Intent(ACTION + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private String status(int broadcast) {
        // STATUS of the broadcast at that index in the last run's list.
        return broadcasts.get(broadcast).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void refreshExpandsTheFeedRowIntoItsEpisodesSavesThemAndTheNextStartLoadsThem() {
        // The Audio548430 arrays contain a row that expansion turns into episodes.
        assertTrue(Playlist.isExpandable(context, R.array.Audio548430_track_types, R.array.Audio548430_track_files));
        // Expanding with save sends PLAYLIST_EXPANDED, then PLAYLIST_SAVED; the first carries the
        // playlist id.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), expand());
        assertEquals("com.evvotia.md.Audio548430", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio548430_PlaylistManager.getCurrentPlaylist();
        assertExpanded(expanded);

        // Cleared so the list checked next can only come from FILE.
        Audio548430_PlaylistManager.setCurrentPlaylist(null);
        // Loading within a day of saving gives PLAYLIST_LOADED and FRESH. The loaded list matches
        // the expanded one in items and order, and starts Stopped.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), load(DAY));
        assertEquals(PlaylistStatus.FRESH, Audio548430_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        Playlist loaded = Audio548430_PlaylistManager.getCurrentPlaylist();
        assertExpanded(loaded);
        assertTrue(loaded.isSamePlaylist(expanded));
        assertTrue(loaded.hasSameOrder(expanded));
        assertEquals(AudioService.PlaybackState.Stopped, loaded.playbackState);
    }

    /**
     * The two asset rows come first, then the feed's two episodes in feed order, with urls on the
     * test server; only the episodes are cacheable and only the assets are local. The folder
     * matches the part of KEY before the slash. The channel's author, image url, description and
     * category become the list's fields.
     */
    private void assertExpanded(Playlist p) {
        assertEquals(4, p.size());
        assertEquals("Audio548430", p.folder);
        assertEquals(KEY, p.name);
        String[] titles = {"Morning Chime", "Evening Bell", "First", "Second"};
        String[] uris = {"morning_chime.wav", "evening_bell.wav", Manager.base + "/episodes/1.wav", Manager.base + "/episodes/2.wav"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], p.getItem(i).title);
            assertEquals(uris[i], p.getItem(i).uri);
            assertEquals(i >= 2, p.getItem(i).isCacheable());
            assertEquals(i < 2, p.getItem(i).isLocalAsset());
        }
        assertEquals("One <b>low</b>", p.getItem(2).description);
        assertEquals("Two", p.getItem(3).description);
        assertEquals("Tone Maker", p.author);
        assertEquals(Manager.base + "/cover.png", p.artwork);
        assertEquals("All about tones", p.description);
        assertEquals("Music", p.category);
    }

    @Test
    public void staleMissingOrBadFilesAreNotLoadedAndResavingKeepsTheFetchTime() throws Exception {
        // With no file yet, LOAD reports NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), load(DAY));
        assertEquals("NOT_FOUND", status(0));

        expand();
        Playlist expanded = Audio548430_PlaylistManager.getCurrentPlaylist();
        // Two hours back: 2 × 3600000 ms = 7200000 ms.
        expanded.timestamp -= 2 * 3600000L;
        new Playlist.PlaylistStorage(expanded).save(context, FILE);
        // Two hours old is still within DAY, so it loads.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), load(DAY));
        // the screen saves the loaded list again: the fetch time stays two hours back
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(new Intent(ACTION + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE)));
        // A one-hour limit against the kept two-hour age gives STALE, both in the broadcast and in
        // getStatus.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), load(3600000L));
        assertEquals("STALE", status(0));
        assertEquals(PlaylistStatus.STALE, Audio548430_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // A truncated JSON array cannot be parsed, so it is not loaded, even with max age 0.
        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), load(0L));
    }

    @Test
    public void aFeedThatFailsGivesErrorExpandingAndNoList() {
        // The feed now answers 500 with no body (length -1).
        server.removeContext("/podcast.xml");
        server.createContext("/podcast.xml", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        // A failed feed ends the expansion with one ERROR broadcast carrying ERROR_EXPANDING and
        // the playlist id. The current list stays the empty one expand() set, and no file is
        // written although saving was asked for.
        assertEquals(Arrays.asList("ERROR"), expand());
        assertEquals("ERROR_EXPANDING", status(0));
        assertEquals("com.evvotia.md.Audio548430", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(0, Audio548430_PlaylistManager.getCurrentPlaylist().size());
        assertFalse(context.getFileStreamPath(FILE).exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyManagerExpandsSavesAndReloadsAList() throws Exception {
        // Same player setup as the audio service tests: 2000 ms sources and no cache binding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(context, AudioCacheService.class));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        for (String screen : SCREENS) {
            // Each manager class is found by name. Its playlist accessors are made accessible and
            // invoked statically with a null target.
            Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName("com.evvotia.md." + screen + "_PlaylistManager");
            Method set = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            Method get = manager.getDeclaredMethod("getCurrentPlaylist");
            set.setAccessible(true);
            get.setAccessible(true);
            // An empty list with the screen's id and a "<screen>/key" key.
            set.invoke(null, new Playlist.PlaylistExpander("com.evvotia.md." + screen, screen + "/key").build());
            String action = "com.evvotia.md." + screen + ".PlaylistManager.action.";
            String file = screen + "_playlist.json";
            // a PLAY of the third row that waits for this list is served the expanded rows
            audio.withIntent(new Intent("com.evvotia.md.audio.action.PLAY").putExtra("com.evvotia.md.extra.TRACK_INDEX", 2)
                    .putExtra("com.evvotia.md.extra.PLAYLIST_ID", "com.evvotia.md." + screen)
                    .putExtra("com.evvotia.md.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, new Intent(context, manager), 0)))
                    .startCommand(0, 1);
            // Audio548434's rows are all assets: no network
            assertEquals(screen, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(manager, new Intent(action + "EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio548434_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio548434_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio548434_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio548434_track_types)
                    .putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
            // The PLAY sent before the expansion now has the third Audio548434 row as its current
            // item, so the manager's result reached the waiting service.
            assertEquals(screen, "tone_g.wav", audio.get().getCurrentItem().uri);
            // Cleared so the LOAD must read the saved file.
            set.invoke(null, (Playlist) null);
            assertEquals(screen, Arrays.asList("PLAYLIST_LOADED"), run(manager, new Intent(action + "LOAD")
                    .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY)));
            Playlist loaded = (Playlist) get.invoke(null);
            assertEquals(screen, "com.evvotia.md." + screen, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // Three rows come back with the third uri intact. The folder equals the screen name,
            // the part of the key before the slash.
            assertEquals(screen, 3, loaded.size());
            assertEquals(screen, "tone_g.wav", loaded.getItem(2).uri);
            assertEquals(screen, loaded.folder);

            // Truncating the file makes the next LOAD report NOT_LOADED with ERROR_LOADING.
            try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(screen, Arrays.asList("PLAYLIST_NOT_LOADED"), run(manager, new Intent(action + "LOAD")
                    .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY)));
            assertEquals(screen, "ERROR_LOADING", status(0));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aCancelBeforeTheExpansionStartsIsReportedOnceAsCancelled() throws Exception {
        for (String screen : SCREENS) {
            Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName("com.evvotia.md." + screen + "_PlaylistManager");
            Method set = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            set.setAccessible(true);
            set.invoke(null, new Playlist.PlaylistExpander("com.evvotia.md." + screen, screen + "/key").build());
            String action = "com.evvotia.md." + screen + ".PlaylistManager.action.";
            // Each manager gets its own fresh instance. CANCEL goes through onStartCommand before
            // EXPAND runs on that same instance.
            IntentService service = Robolectric.buildIntentService(manager).create().get();
            service.onStartCommand(new Intent(action + "CANCEL"), 0, 1);
            // The EXPAND carries no resource extras; the earlier cancel ends it in a single ERROR
            // broadcast with CANCELLED_EXPANDING.
            assertEquals(screen, Arrays.asList("ERROR"), run(service, new Intent(action + "EXPAND")));
            assertEquals(screen, "CANCELLED_EXPANDING", status(0));
        }
    }

    /**
     * Builds an all-asset list whose names serve as files, titles and descriptions alike, so
     * list(3) has uris t0.wav to t2.wav.
     */
    private static Playlist list(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "ASSET";
        }
        return new Playlist.PlaylistExpander("id", "Folder/key").expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist p = list(3);
        p.setCurrentIndex(2);
        // At the last index with the default repeat mode, a completed track does not advance
        // (false), and a manual next also stays put.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK repeats only on completion: advance returns true at the same index, while
        // previous and a manual next still move.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        Playlist s = list(6);
        s.setCurrentIndex(3);
        s.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps the current item at its index: t3.wav stays at 3.
        s.shuffle();
        assertEquals(3, s.getCurrentIndex());
        assertEquals("t3.wav", s.getItem(3).uri);
        boolean[] seen = new boolean[6];
        seen[3] = true;
        // Five completions after shuffling visit each of the other five indexes once. A sixth
        // reports false and stays on the last index, and previous then moves away from it.
        for (int i = 0; i < 5; i++) {
            assertTrue(s.advance(Playlist.AdvanceReason.COMPLETED));
            assertFalse(seen[s.getCurrentIndex()]);
            seen[s.getCurrentIndex()] = true;
        }
        int last = s.getCurrentIndex();
        assertFalse(s.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(last, s.getCurrentIndex());
        s.previous();
        assertTrue(s.getCurrentIndex() != last);
    }

    @Test
    public void adapterBindsRowsAndHandsOnTapsAndTheContextMenu() {
        // setup() gives an activity to inflate rows in. Row 1 of the list has an empty description
        // and is current while paused.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        Playlist p = list(3);
        p.getItem(1).description = "";
        p.setCurrentIndex(1);
        p.playbackState = AudioService.PlaybackState.Paused;
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter hands taps and context-menu requests to the two callbacks with the row
        // position; the third argument is null, and the last is the row layout.
        PlaylistAdapter adapter = new PlaylistAdapter(activity,
                position -> calls.add("click " + position),
                (menu, position) -> calls.add("menu " + position),
                null, R.layout.audio_list_row_audio548430);
        view.setAdapter(adapter);
        activity.setContentView(view);
        adapter.setPlaylist(p);
        // Measured and laid out by hand at 480 × 800, so all three rows exist as children without
        // a running frame.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);

        assertEquals(3, view.getChildCount());
        View row = view.getChildAt(1);
        assertEquals("t1.wav", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        // An empty description hides its view (GONE). The playing mark shows on the current row
        // even while paused, and other rows keep it INVISIBLE, still taking space.
        assertEquals(View.GONE, row.findViewById(R.id.description_text).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.playing_mark).getVisibility());
        assertEquals(View.INVISIBLE, view.getChildAt(0).findViewById(R.id.playing_mark).getVisibility());
        assertEquals(View.VISIBLE, view.getChildAt(0).findViewById(R.id.description_text).getVisibility());
        // getItem returns the playlist's own item object, and null past the end.
        assertSame(p.getItem(2), adapter.getItem(2));
        assertNull(adapter.getItem(3));

        // Click, then long click, reach the callbacks in that order with position 1.
        row.performClick();
        row.performLongClick();
        assertEquals(Arrays.asList("click 1", "menu 1"), calls);
    }
}
