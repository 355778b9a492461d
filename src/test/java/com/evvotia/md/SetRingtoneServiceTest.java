/*
 * Drives SetRingtoneService as the ringtone menu does. Each set call builds the intent, runs the
 * IntentService handler on the test thread, then idles the main looper so the toast and the local
 * broadcast arrive. A fake provider under the "media" authority records every inserted row.
 * assertSet follows the system default URI back to that row and checks the copied file, the row's
 * path, type and alarm flag, the last broadcast and the last toast.
 */
package com.evvotia.md;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

/** Starts SetRingtoneService as the screens' ringtone menu does and reads its broadcast, toast and result. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The test runner builds a new instance per test, so results and the provider start empty in
     * each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds broadcast actions in arrival order, each stripped to its last part.
     */
    private final List<String> results = new ArrayList<>();

    /** The device's MediaStore as a target-28 app sees it: rows keep their file path (DATA) and type. */
    public static class MediaStore28 extends ContentProvider {
        /**
         * Rows are keyed by 1-based id in insertion order; tests read them directly to check what
         * the service inserted.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();

        @Override
        public Uri insert(Uri table, ContentValues values) {
            // After the put, the size equals the new key, so the returned URI ends in that same
            // id: the first insert gets id 1.
            rows.put((long) rows.size() + 1, values);
            return ContentUris.withAppendedId(table, rows.size());
        }

        @Override
        public int delete(Uri table, String selection, String[] args) {
            // The service must delete by exact file path; any other selection fails the test here.
            // The return value is the number of rows whose DATA equals args[0].
            assertEquals(MediaStore.MediaColumns.DATA + "=?", selection);
            int before = rows.size();
            rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public String getType(Uri row) {
            // Resolves a row URI to the MIME type stored with it; an id with no row throws a
            // NullPointerException.
            return rows.get(ContentUris.parseId(row)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MediaStore28 mediaStore;

    @Before
    public void listen() {
        mediaStore = Robolectric.buildContentProvider(MediaStore28.class).create("media").get();
        // The shadow MIME map starts empty, so without this mapping a .wav file gets no type,
        // while assertSet expects exactly audio/x-wav.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        IntentFilter filter = new IntentFilter("com.evvotia.md.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.evvotia.md.SetRingtoneService.ERROR");
        // Every category an intent carries must be in the filter, so this lets broadcasts that
        // carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops the 34-character "com.evvotia.md.SetRingtoneService." prefix, leaving
                // "RINGTONE_SET" or "ERROR".
                results.add(intent.getAction().substring(34));
            }
        }, filter);
    }

    private void set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.evvotia.md.SetRingtoneService.AUDIO_ITEM", item);
        // The folder matches the asset paths read in the tests, such as
        // Audio548430/morning_chime.wav.
        intent.putExtra("com.evvotia.md.SetRingtoneService.AUDIO_FOLDER", "Audio548430");
        intent.putExtra("com.evvotia.md.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the work synchronously, so the copy and the inserts are done when it
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // The toast and the local broadcast are posted to the main looper; without idling, results
        // and the latest toast would be stale.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] asset(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            // available() is taken as the whole length, and the read must fill it, so a short read
            // fails instead of truncating the expected bytes.
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    private void assertSet(int type, String directory, String name, byte[] content, String toast) throws Exception {
        // The copy must keep the given name inside the public directory that belongs to the
        // ringtone type.
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        // The system setting written by the service gives a URI whose id must name a row in the
        // fake provider.
        ContentValues row = mediaStore.rows.get(ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, type)));
        assertEquals(copy.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // getAsBoolean returns null for a missing column, which never equals true or false, so
        // every type must write IS_ALARM: true only for alarms.
        assertEquals(type == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // results keeps growing across the three calls in one test, so only the newest entry
        // belongs to this call.
        assertEquals("RINGTONE_SET", results.get(results.size() - 1));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAssetAFileAndADownloadBecomeRingtoneNotificationAndAlarm() throws Exception {
        byte[] chime = asset("Audio548430/morning_chime.wav");
        set(new AudioItem("Morning Chime", "", "morning_chime.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "morning_chime.wav", chime, "Your ringtone is set");

        File local = File.createTempFile("bell", ".wav");
        byte[] bell = asset("Audio548430/evening_bell.wav");
        Files.write(local.toPath(), bell);
        set(new AudioItem("Bell", "", local.getPath(), AudioItem.TrackType.URL), RingtoneManager.TYPE_NOTIFICATION);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, local.getName(), bell,
                "Your notification sound is set");

        // Port 0 picks a free port. The server can be stopped right after set because the download
        // finished inside handleIntent.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/episode.wav", exchange -> {
            exchange.sendResponseHeaders(200, chime.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(chime);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode.wav";
            set(new AudioItem("Episode", "", url, AudioItem.TrackType.URL), RingtoneManager.TYPE_ALARM);
        } finally {
            server.stop(0);
        }
        // The saved name comes from the last path segment of the URL, "episode.wav".
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "episode.wav", chime, "Your alarm sound is set");
    }

    @Test
    public void aLiveStreamIsRefused() {
        set(new AudioItem("Radio", "", "http://localhost:8642/stream", AudioItem.TrackType.STREAM), RingtoneManager.TYPE_RINGTONE);
        // Exactly one broadcast arrives, ERROR, and the default ringtone stays unset, so no copy
        // or insert is reported.
        assertEquals("[ERROR]", results.toString());
        assertEquals("A live stream cannot be used as your ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
