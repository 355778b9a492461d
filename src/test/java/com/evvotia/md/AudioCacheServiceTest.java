/*
 * Robolectric tests that drive AudioCacheService end to end: downloading, error handling,
 * cancelling, deleting, saving and reloading the cache, a screen's sync and download-then-play.
 * setUp starts a local HttpServer with fixed responses, registers a receiver that records every
 * cache broadcast, and binds a fresh service. until() is the engine every test relies on: it pumps
 * the main looper and hands each started-service intent to the bound cache, to one lazily built
 * helper service per class, or to the others list. Tests then assert on the items, the files on
 * disk and the recorded broadcasts.
 */
package com.evvotia.md;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as the screens use it (bound through its ServiceBinder, cache file
 * "audio_cache.dat"), with its helper services run from the intents it starts and downloads from
 * an in-process HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Broadcast actions the receiver listens for; LOADER is a prefix that gets LOADED or
     * FILE_NOT_FOUND appended.
     */
    private static final String DOWNLOADED = "com.evvotia.md.AudioCache.broadcast.DOWNLOADED";
    private static final String ERROR = "com.evvotia.md.AudioCache.broadcast.ERROR";
    private static final String ALREADY = "com.evvotia.md.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String DELETED = "com.evvotia.md.AudioCache.broadcast.DELETED";
    private static final String PROGRESS = "com.evvotia.md.FileDownloader.broadcast.PROGRESS";
    private static final String SAVED = "com.evvotia.md.AudioCacheSaver.broadcast.SAVED";
    private static final String LOADER = "com.evvotia.md.AudioCacheLoader.broadcast.";

    /**
     * Helper services are not started by Android here; until() builds and feeds them itself when
     * an intent names one of these classes.
     */
    private static final List<String> HELPERS = Arrays.asList(FileDownloader.class.getName(), AudioCacheLoader.class.getName(),
            AudioCacheSaver.class.getName(), AudioCacheUpdater.class.getName());

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Test body served by /ok.mp3 and /slow.mp3 and compared byte for byte after a download.
     */
    private final byte[] audio = new byte[200000];
    /**
     * Holds /slow.mp3 back until it is counted down, which tearDown always does so the server
     * thread can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * One helper instance per class name, reused for every intent to that class until bind()
     * clears the map.
     */
    private final Map<String, Service> helpers = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started intents with an action that target neither the cache nor a helper, such as the PLAY
     * intent fired after a download.
     */
    private final List<Intent> others = new ArrayList<>();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Shared counter, so every onStartCommand gets a start id higher than the one before it.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives a non-constant pattern, so a shifted or truncated copy fails the byte comparison:
        // i = 9 gives 279, stored as byte 23.
        for (int i = 0; i < audio.length; i++)
            audio[i] = (byte) (i * 31);
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok.mp3", ex -> send(ex, 200, "audio/mpeg", audio));
        server.createContext("/missing", ex -> send(ex, 404, "text/plain", "gone".getBytes()));
        server.createContext("/page", ex -> send(ex, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.sendResponseHeaders(200, audio.length);
            OutputStream out = ex.getResponseBody();
            try {
                // Sends 100 bytes every 20 ms. All 200000 bytes would take at least 40 s, more
                // than until()'s 10 s limit, so the download stays in progress until release is
                // counted down or the client cancels.
                for (int at = 0; at < audio.length && !release.await(20, TimeUnit.MILLISECONDS); at += 100) {
                    out.write(audio, at, 100);
                    out.flush();
                }
            } catch (InterruptedException ignored) {
            }
            ex.close();
        });
        // A thread pool keeps the stalled /slow.mp3 handler from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter(DOWNLOADED);
        for (String action : new String[]{ERROR, ALREADY, DELETED, PROGRESS, SAVED, LOADER + "LOADED", LOADER + "FILE_NOT_FOUND"})
            filter.addAction(action);
        // An intent that carries a category only matches a filter that lists it, so this lets
        // broadcasts sent with CATEGORY_DEFAULT reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        cache = bind();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a singleton that outlives the test
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroying the service runs its onDestroy; the release and server stop come after it so
        // a stalled download can end.
        controller.destroy();
        release.countDown();
        server.stop(0);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        // A positive length sets a fixed-length body, so the client sees exactly body.length bytes
        // before close.
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** A new process: no map in memory; binds and sets up the cache as cacheConnection does. */
    private AudioCacheService bind() {
        // Clearing the static map for the file forces loadCache to read it from disk, as a new
        // process would.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Obtains the instance through its binder, the same way a bound screen reaches it.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceReference.get();
        service.setCurrentFile("audio_cache.dat");
        service.loadCache("Audio548430_cache.dat");
        // Helpers built for the previous service instance must not receive the new one's intents.
        helpers.clear();
        // count skips broadcasts about Audio548430_cache.dat, so this waits for one more load
        // result for the current file, whether it was found or not.
        int loads = count(LOADER + "LOADED") + count(LOADER + "FILE_NOT_FOUND");
        until(() -> count(LOADER + "LOADED") + count(LOADER + "FILE_NOT_FOUND") > loads);
        return service;
    }

    /**
     * Runs the main looper and the cache's services started meanwhile until cond holds (the cache's
     * own intents go to the one running instance; intents only bound are not started).
     */
    private void until(BooleanSupplier cond) {
        // Ten-second limit for the whole wait; the assert below fails the test once it passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                // Copied because the loop variable is reassigned and so cannot be captured by the
                // lambda.
                Intent i = next;
                String name = i.getComponent().getClassName();
                // A plain start with no action is dropped; only action intents are commands the
                // running instance must handle.
                if (name.equals(AudioCacheService.class.getName()) && i.getAction() != null)
                    cache.onStartCommand(i, 0, ++startId);
                else if (HELPERS.contains(name))
                    helpers.computeIfAbsent(name, n -> start(n, i)).onStartCommand(i, 0, ++startId);
                else if (i.getAction() != null)
                    others.add(i);
                // Idling after each intent lets work it posted run before the next intent is
                // delivered.
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (cond.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Download and server threads run outside the looper, so the loop gives them time
                // before checking again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Service start(String name, Intent intent) {
        try {
            // Creates the helper with the intent that first named it; later intents reach the same
            // instance through onStartCommand.
            return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private int count(String action) {
        int n = 0;
        for (Intent i : broadcasts)
            if (i.getAction().equals(action) && !"Audio548430_cache.dat".equals(i.getStringExtra("com.evvotia.md.extra.FILENAME")))
                n++;
        return n;
    }

    /** The process ends (the service saves in onDestroy) and a new one binds. */
    private void restart() {
        // Counted before destroy, so only a save that destroy causes ends the wait.
        int saves = count(SAVED);
        controller.destroy();
        until(() -> count(SAVED) > saves);
        cache = bind();
    }

    /** Waits for the save that ends a download, then for the clock to move on: ACS compares ms times. */
    private void awaitSaved(int saves) throws InterruptedException {
        // Uses >= because the save may already have been recorded when this is called.
        until(() -> count(SAVED) >= saves);
        // Any later change then gets a strictly later millisecond time than the save.
        Thread.sleep(5);
    }

    /**
     * Searches from the end, so the newest matching broadcast is returned; null if none arrived.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().equals(action))
                return broadcasts.get(i);
        return null;
    }

    private String download(String path, CacheItem.CacheState end) {
        String url = base + path;
        // startDownload must accept the request; the wait then ends only when the item reaches the
        // given state.
        assertTrue(cache.startDownload(url, false, false, null));
        until(() -> cache.getItem(url).state == end);
        return url;
    }

    @Test
    public void downloadWritesTheFileAndEndsDownloaded() throws IOException {
        String url = download("/ok.mp3", CacheItem.CacheState.DOWNLOADED);

        CacheItem item = cache.getItem(url);
        assertTrue(item.downloaded);
        File file = new File(cache.getItemPath(url));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertFalse(new File(file + ".part").exists());
        // CacheSyncTask looks the file up by the item's bare file name
        assertEquals(file.getPath(), cache.getItemPath(item.fileName));
        Intent progress = last(PROGRESS);
        // The final progress broadcast reports the full 200000 bytes, matching the length the
        // server sent.
        assertEquals(audio.length, progress.getLongExtra("com.evvotia.md.extra.PROGRESS_BYTES", 0));
        assertEquals(audio.length, progress.getLongExtra("com.evvotia.md.extra.TOTAL_BYTES", 0));
        assertEquals(file.getPath(), last(DOWNLOADED).getStringExtra("com.evvotia.md.extra.TO_PATH"));

        // asked again, it is already there and the download notification goes away
        assertTrue(cache.startDownload(url, false, false, null));
        // The second request is answered with ALREADY_IN_CACHE rather than a new download.
        until(() -> last(ALREADY) != null);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void notFoundAndHtmlPageEndInErrorWithAMessage() {
        // A 404 and a 200 response with an HTML content type must both be refused.
        for (String path : new String[]{"/missing", "/page"}) {
            String url = download(path, CacheItem.CacheState.ERROR);
            Intent error = last(ERROR);
            assertEquals(url, error.getStringExtra("com.evvotia.md.extra.FILE"));
            // The ERROR broadcast carries the requested URL and a non-empty message, and no file
            // is left behind.
            assertTrue(error.getStringExtra("com.evvotia.md.extra.ERROR_MESSAGE").length() > 0);
            assertFalse(cache.getItem(url).downloaded);
            assertFalse(new File(cache.getItemPath(url)).exists());
        }
    }

    @Test
    public void cancelMidDownloadLeavesNoFile() {
        // /slow.mp3 never finishes on its own, so the item is still DOWNLOADING when the wait
        // ends.
        String url = download("/slow.mp3", CacheItem.CacheState.DOWNLOADING);
        // The first progress broadcast shows bytes have been written, so the .part file should
        // exist.
        until(() -> last(PROGRESS) != null);
        String path = cache.getItemPath(url);
        assertTrue(new File(path + ".part").exists());

        cache.cancelDownload(url);
        until(() -> cache.getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(cache.getItem(url).downloaded);
    }

    @Test
    public void deleteRemovesTheFileAndTheMark() {
        String url = download("/ok.mp3", CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.getItemPath(url));

        // The first delete reports true; the repeat on the same URL reports false.
        assertTrue(cache.deleteItem(url));
        until(() -> last(DELETED) != null);
        assertFalse(file.exists());
        assertFalse(cache.getItem(url).downloaded);
        assertFalse(cache.deleteItem(url));
    }

    @Test
    public void savedThenLoadedKeepsEveryItem() throws InterruptedException {
        String url = download("/ok.mp3", CacheItem.CacheState.DOWNLOADED);
        // Waits for the download's save, so the later edits carry newer times than that save.
        awaitSaved(1);
        CacheItem.CacheState[] states = CacheItem.CacheState.values();
        for (CacheItem.CacheState state : states) {
            // One key per state, with non-ASCII characters and a space, to check the save format
            // keeps such keys.
            String key = base + "/é ☃/" + state;
            cache.setItemStatus(key, state);
            // Alternates the flag and scales progress by ordinal: ordinal 3 stores downloaded
            // false and progress 3000.
            cache.setItemDownloaded(key, state.ordinal() % 2 == 0);
            cache.setItemProgress(key, state.ordinal() * 1000);
        }
        CacheItem downloaded = cache.getItem(url);
        // The reload must bring back the in-memory edits, so restart waits for the save that
        // destroy triggers.
        restart();
        // hasItem turns true once the reloaded map contains the downloaded item.
        until(() -> cache.hasItem(url));
        for (CacheItem.CacheState state : states) {
            CacheItem item = cache.getItem(base + "/é ☃/" + state);
            assertEquals(state, item.state);
            assertEquals(state.ordinal() % 2 == 0, item.downloaded);
            assertEquals(state.ordinal() * 1000, item.progress);
        }
        assertEquals(downloaded.fileName, cache.getItem(url).fileName);
        assertTrue(cache.isInCache(url));
        assertTrue(new File(cache.getItemPath(url)).exists());
    }

    /**
     * A screen (Audio548434) runs its CacheSyncTask each time it connects to the cache: a copy whose
     * file vanished loses its mark on the first run and is NONE after the next.
     */
    @Test
    public void screenSyncMarksAVanishedFileNone() {
        String uri = app.getResources().getStringArray(R.array.Audio548434_track_files)[0];
        // Points the item at a file that does not exist while marking it downloaded.
        AudioCacheService.getCacheMap("audio_cache.dat").setPath(uri, "gone.mp3");
        cache.setItemDownloaded(uri, true);
        cache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class);
        // Registers binders for the intents the screen binds with, so its connections reach these
        // instances.
        bindable(new Intent(app, AudioCacheService.class), cache);
        bindable(new Intent("com.evvotia.md.AudioCache.action.START", null, app, AudioCacheService.class), cache);
        bindable(new Intent("com.evvotia.md.audio.action.START", null, app, AudioService.class), player.create().get());

        ActivityController<Audio548434> screen = Robolectric.buildActivity(Audio548434.class).setup();
        // The first sync only clears the downloaded flag; the state stays DOWNLOADED.
        until(() -> !cache.getItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        // Going back to the foreground reconnects, which runs the sync a second time.
        screen.pause().stop().start().resume();
        until(() -> cache.getItem(uri).state == CacheItem.CacheState.NONE);
        screen.pause().stop().destroy();
        player.destroy();
    }

    /** Download and play: the PLAY comes when the file is saved, and AudioService plays the file from where it was left. */
    @Test
    public void downloadAndPlayPlaysTheFileFromWhereItWasLeft() {
        List<DataSource> opened = new ArrayList<>();
        // Records every source the player opens and reports a 2000 ms duration, so seeking to 1500
        // is in range.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        bindable(new Intent(app, AudioCacheService.class), cache);
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        AudioService service = player.get();
        String url = base + "/ok.mp3";
        Playlist playlist = new Playlist.PlaylistExpander("com.evvotia.md.Audio548432", "Audio548432/list")
                .expand(new String[]{url}, new String[]{"Tone"}, new String[]{""}, new String[]{"URL"}).build();
        service.setPlaylist(playlist);
        // Stored position that playback is expected to resume from.
        cache.setItemProgress(url, 1500);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.evvotia.md.extra.TRACK_INDEX", 0).putExtra("com.evvotia.md.extra.PLAYLIST_ID", playlist.id);

        // The PendingIntent is fired once the download finishes; until() captures the resulting
        // started intent in others.
        assertTrue(cache.startDownload(url, false, true, PendingIntent.getService(app, 1, play, 0)));
        until(() -> !others.isEmpty());
        assertTrue(cache.getItem(url).downloaded);
        // The captured intent is delivered by hand, because the player is not one of the services
        // until() dispatches.
        player.withIntent(others.get(0)).startCommand(0, 1);
        until(service::isPlaying);

        // the file is opened (by its descriptor), not the address it came from
        assertNotEquals(DataSource.toDataSource(url), opened.get(0));
        assertEquals(1500, service.getPosition());
        // Advances the looper clock by 600 ms before the stored progress is read again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals(0, cache.getItem(url).progress);
        player.destroy();
    }

    private void bindable(Intent intent, Service service) {
        // Makes bindService with an equal intent connect to this service's binder, in place of
        // Robolectric's default.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }
}
