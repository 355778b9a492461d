/*
 * Opens the Player screen from the home list, with binding answered by real AudioCacheService and
 * AudioService instances, then checks its rows and its Track info dialog. trackInfo() opens a
 * row's context menu, chooses the first item and polls until an AlertDialog shows; text() reads
 * one view of that dialog. For the live row, serveStatusPage() starts a local HTTP server with
 * AppLauncher.serve, points the row's uri at it and counts requests. tearDown stops that server
 * when one was started.
 */
package com.evvotia.md;

import static com.evvotia.md.AppLauncher.serve;
import static com.evvotia.md.AppLauncher.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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

import java.util.concurrent.atomic.AtomicInteger;

/** The Player screen as the home screen opens it; its track info runs through its own helper files. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private PlayerActivity screen;
    /**
     * Null unless a test called serveStatusPage.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // The host's part: binding a service hands back that service's binder (kept in fields: binders hold services weakly).
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Any bind to AudioCacheService receives the cache service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(new Intent()));
        audio = Robolectric.buildService(AudioService.class).create();
        // Only a bind with this START-action intent is answered with the audio service's binder,
        // so the screen must bind with that exact action and component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.evvotia.md.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
        // AppLauncher.open taps the "Player" row of the launched home screen.
        screen = (PlayerActivity) AppLauncher.open(AppLauncher.launch(), "Player");
        // Lets the bind callbacks and the first layout run before any test reads rows.
        idle();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(Dialog dialog, int id) {
        // Looks the view up in the dialog's decor view; a missing id fails with a
        // NullPointerException.
        return ((TextView) dialog.getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    /** Chooses Track info in the row's context menu and waits for the lookup to end in the info dialog. */
    private Dialog trackInfo(int row) throws InterruptedException {
        // The context menu is built by hand: the row fills it, and its first item is handed
        // straight to the screen.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows().getChildAt(row).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        // Waits at most 100 rounds of 20 ms, about 2 s; sleeping lets work off the main looper
        // finish, and idle() runs what it posted. A dialog that exists but is dismissed does not
        // end the wait. On timeout the latest dialog is returned anyway, so the assertions fail on
        // it.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(20);
            idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensFromHomeAndListsItsTracks() {
        String[] titles = screen.getResources().getStringArray(R.array.Audio592266_track_titles);
        assertEquals("Player", screen.getTitle().toString());
        // getChildCount counts only laid-out rows, so it equals the array length only while every
        // row fits on screen.
        assertEquals(titles.length, rows().getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) rows().getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
    }

    @Test
    public void trackInfoOfAnAssetShowsTitleAndDescriptionEvenWhenItCannotBeOpened() throws Exception {
        Dialog dialog = trackInfo(0);
        assertEquals("Player Intro", text(dialog, R.id.title_text));
        assertEquals("B up to D.", text(dialog, R.id.description_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ((PlaylistAdapter) rows().getAdapter()).getItem(1).uri = "missing.wav";
        dialog = trackInfo(1);
        assertTrue(dialog.isShowing());
        assertEquals("Player Outro", text(dialog, R.id.title_text));
        assertEquals("D down to B.", text(dialog, R.id.description_text));
    }

    /** Points the live row at a status page served here; counts the requests for it. */
    private AtomicInteger serveStatusPage(String page) throws Exception {
        AtomicInteger hits = new AtomicInteger();
        server = serve("/7.html", () -> {
            hits.incrementAndGet();
            return page;
        });
        ((PlaylistAdapter) rows().getAdapter()).getItem(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
        return hits;
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServerStatus() throws Exception {
        // The asserted dialog reads this body as 4 current listeners, 9 peak, 50 max, 3 unique and
        // 128 kbps. Everything after the sixth comma is the song, so "Song, Part 2" keeps its own
        // comma.
        serveStatusPage("<html><body>4,1,9,50,3,128,Song, Part 2</body></html>");
        Dialog dialog = trackInfo(2);
        assertEquals("Stub Radio\n\nSong, Part 2", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nCurrent listeners: 4 (3 unique)\nPeak listeners: 9\nMax listeners: 50\n"
                + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("Live stream of the stand-in radio station.", text(dialog, R.id.description_text));
    }

    @Test
    public void aStreamWithoutAStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        // A page without the comma-separated values leaves the title as the station name alone and
        // stores the uri in lastBadUrl.
        AtomicInteger hits = serveStatusPage("<html><body>Welcome</body></html>");
        AlertDialog dialog = (AlertDialog) trackInfo(2);
        assertEquals("Stub Radio", text(dialog, R.id.title_text));
        assertEquals(((PlaylistAdapter) rows().getAdapter()).getItem(2).uri, screen.lastBadUrl);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second lookup shows its dialog without another request, so hits stays at 1.
        assertTrue(trackInfo(2).isShowing());
        assertEquals(1, hits.get());
    }
}
