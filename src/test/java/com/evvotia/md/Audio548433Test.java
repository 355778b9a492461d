/*
 * Runs the Audio548433 screen under Robolectric. setUp makes AsyncTask work run inline and gives
 * bindService calls for the cache and audio services real service instances to bind to. open()
 * launches the screen from the home screen and drains the main looper. row() forces a layout of
 * the RecyclerView so its child views exist. The tests read row text through AppLauncher.text, and
 * for track info they go through the long-press menu and then the info dialog, so open() must run
 * before row() or trackInfo().
 */
package com.evvotia.md;

import static com.evvotia.md.AppLauncher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Audio548433 as the home screen opens it, with AudioService and AudioCacheService bound behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio548433Test {
    /**
     * Key under which the tags for the third row are seeded. It must equal the data source the
     * screen hands the metadata retriever, or the seeded album and year are not found.
     */
    private static final String DOWNLOAD = "http://localhost:8642/files/Download_Tone_B.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio548433 screen;

    @Before
    public void setUp() {
        // The host's part: lookups run at once, and binding reaches the running services.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The plain intent and the START action intent are both registered to the same cache
        // instance, so a bind with either one reaches it.
        bind(new Intent(app, AudioCacheService.class), cache);
        bind(new Intent("com.evvotia.md.AudioCache.action.START", null, app, AudioCacheService.class), cache);
        bind(new Intent("com.evvotia.md.audio.action.START", null, app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get());
    }

    /**
     * Makes bindService with an equal intent connect to this service instance, wrapped in
     * ServiceBinder, rather than getting no connection.
     */
    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), new ServiceBinder<>(service));
    }

    private void open() {
        // AppLauncher.open picks the home entry titled Audio 548433, and the cast fails if that
        // entry opens another activity class.
        screen = (Audio548433) AppLauncher.open(AppLauncher.launch(), "Audio 548433");
        // Idling delivers the pending main-thread work, such as service connection callbacks,
        // before any row is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Robolectric does not lay out views on its own, so a manual measure and layout at 480x800
        // makes the RecyclerView create its visible children.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        // Null past the last child that was laid out, which is how listsItsTracks knows where to
        // stop.
        return rows.getChildAt(position);
    }

    /** Long-presses a row, chooses "Track info" and returns the dialog that follows. */
    private View trackInfo(int position) {
        assertTrue(row(position).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 0 is clicked first and checked to be Track info right after, so a reordered
        // menu fails here instead of going on with the wrong dialog.
        menu.performItemClick(null, 0, 0);
        assertEquals("Track info", String.valueOf(menu.getItemAtPosition(0)));
        // The idle lets the info dialog show, so getLatestDialog returns it rather than the menu.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void listsItsTracks() {
        open();
        List<String> titles = new ArrayList<>();
        // row(i) lays the list out again on each call, and the loop stops at the first missing
        // child, so only rows that fit in 800 pixels are counted.
        for (int i = 0; row(i) != null; i++) {
            titles.add(text(row(i), R.id.title_text) + ": " + text(row(i), R.id.description_text));
        }
        // Each entry is the title and description joined with a colon, in adapter order.
        assertEquals("[Soft Pulse: E, then F., High Whistle: A high C, then a high D., "
                + "Download Tone B: A file to download and keep.]", titles.toString());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheDownloadAndTheDescriptionOfAnAsset() {
        // Only album and year are seeded, so the artist tag is missing and its line is expected to
        // be hidden.
        ShadowMediaMetadataRetriever.addMetadata(DOWNLOAD, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(DOWNLOAD, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();
        // Row 2 is the downloadable file, whose tags come from the retriever. Row 1 is an asset
        // that shows its description but has no album.
        View info = trackInfo(2);
        assertEquals("Download Tone B", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A file to download and keep.", text(info, R.id.description_text));

        info = trackInfo(1);
        assertEquals("High Whistle", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A high C, then a high D.", text(info, R.id.description_text));
    }
}
