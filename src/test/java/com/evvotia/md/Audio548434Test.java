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
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Opens Audio 548434 from the home screen and runs each of its jobs through the services it starts and binds. */
@RunWith(RobolectricTestRunner.class)
public class Audio548434Test {
    private static final String TITLE = "Audio 548434";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> player;
    private Activity home;
    private Activity screen;

    @Before
    public void openScreen() {
        // The host's part: every source plays for 2 s, and the bound services answer with their binders.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        player = Robolectric.buildService(AudioService.class);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                cacheName, cache.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.evvotia.md.AudioCache.action.START",
                null, app, AudioCacheService.class), cacheName, cache.onBind(null));
        AudioService service = player.create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.evvotia.md.audio.action.START",
                null, app, AudioService.class), new ComponentName(app, AudioService.class), service.onBind(null));
        home = AppLauncher.launch();
        screen = AppLauncher.open(home, TITLE);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intents the screen started for AudioService to it, as the system would. */
    private void runPlayerIntents() {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, 1);
                idle();
            }
        }
    }

    private View row(int position) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows.getChildAt(position);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and returns the context menu dialog it opens. */
    private ListView contextMenu(int position) {
        assertTrue(row(position).performLongClick());
        idle();
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private List<String> entries(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            titles.add(String.valueOf(menu.getItemAtPosition(i)));
        }
        return titles;
    }

    private int color(int id) {
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
    }

    @Test
    public void listsItsTracks() {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone C", text(row(0), R.id.title_text));
        assertEquals("Middle C.", text(row(0), R.id.description_text));
        assertEquals("Tone G", text(row(2), R.id.title_text));
    }

    @Test
    public void aRowTapPlaysItThroughAudioService() {
        row(1).performClick();
        runPlayerIntents();
        AudioService service = player.get();
        assertTrue(service.isPlaying());
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals("Tone E", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatToggleTheirIndicatorsAndAreRemembered() {
        int active = color(R.id.play);
        assertNotEquals(active, color(R.id.indicator_shuffle));
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(active, color(R.id.indicator_shuffle));

        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        screen = AppLauncher.open(home, TITLE);
        idle();
        assertEquals(active, color(R.id.indicator_shuffle));
        assertEquals(active, color(R.id.indicator_repeat));
        repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        row(0).performClick();
        runPlayerIntents();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone C", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theContextMenuOffersWhatAppliesToEachKindOfTrack() throws Exception {
        List<String> common = new ArrayList<>();
        for (int id : new int[]{R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
                R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
                R.string.audio_context_menu_share}) {
            common.add(app.getString(id));
        }
        assertEquals(common, entries(contextMenu(0)));

        // A list with a live stream and a remote file, as the playlist manager hands it over after LOAD.
        Playlist other = new Playlist.PlaylistExpander(Audio548434.class.getName(), "Audio548434/playlist_990885_869516_548434")
                .expand(new String[]{"http://127.0.0.1:1/stream", "http://127.0.0.1:1/files/one.mp3"},
                        new String[]{"Live", "Episode"}, new String[]{"", ""}, new String[]{"STREAM", "URL"}).build();
        new Playlist.PlaylistStorage(other).save(app, "Audio548434_playlist.json");
        Robolectric.buildIntentService(Audio548434_PlaylistManager.class,
                Audio548434_PlaylistManager.createLoadIntent(app, "Audio548434_playlist.json")).create().handleIntent();
        idle();
        assertEquals(common, entries(contextMenu(0)));
        List<String> cacheable = new ArrayList<>(common);
        cacheable.add("Download and play");
        cacheable.add("Download");
        cacheable.add("Stream");
        assertEquals(cacheable, entries(contextMenu(1)));
    }

    @Test
    public void trackInfoShowsTheTitleAndDescription() throws Exception {
        ListView menu = contextMenu(0);
        menu.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 100 && dialog.findViewById(R.id.title_text) == null; i++) {
            Thread.sleep(50);
            idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog.isShowing());
        assertEquals("Tone C", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Middle C.", text(dialog.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }


    @Test
    public void upReturnsHome() {
        AndromoActivity activity = (AndromoActivity) screen;
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        Intent up = activity.getSupportParentActivityIntent();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
    }
}
