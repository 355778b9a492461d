/*
 * Robolectric tests for the Audio 548430 screen, covering list loading, playback, modes,
 * permissions, sharing, downloads, track info and rotation. Each test launches home, opens the
 * screen from it, and then pumps started services by hand. Playlist-manager intents run in the
 * Manager subclass so the feed comes from a local HTTP server, and AudioService intents go to the
 * one controller whose binder the screen bound. Anything else is returned for the test to inspect.
 * Static process state is cleared before and after every test.
 */
package com.evvotia.md;

import static com.evvotia.md.AppLauncher.serve;
import static com.evvotia.md.AppLauncher.allowWriteSettings;
import static com.evvotia.md.AppLauncher.allowWriteSettingsOnItsPage;
import static com.evvotia.md.AppLauncher.confirm;
import static com.evvotia.md.AppLauncher.grantStorage;
import static com.evvotia.md.AppLauncher.optionsMenu;
import static com.evvotia.md.AppLauncher.text;
import static com.evvotia.md.AppLauncher.withStubsAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Opens Audio 548430 from the home screen and runs its jobs through the services it starts and binds. */
@RunWith(RobolectricTestRunner.class)
public class Audio548430Test {
    /**
     * %1$s is filled with the server base on every request, so the enclosure points back at the
     * same server.
     */
    private static final String FEED = "<rss version=\"2.0\"><channel><title>Stub Podcast</title>"
            + "<item><title>Episode One</title><description>The first episode.</description>"
            + "<enclosure url=\"%1$s/files/one.mp3\" type=\"audio/mpeg\" length=\"8\"/></item></channel></rss>";
    /**
     * Left without its closing bracket so a test can append the entries a row adds and then close
     * the list.
     */
    private static final String MENU = "[Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share";

    /** The screen's playlist manager, with the stubs host of the track arrays pointed at the test's server. */
    public static class Manager extends Audio548430_PlaylistManager {
        /**
         * Static because Robolectric builds the IntentService from the class; setUp sets it before
         * any service runs.
         */
        static String base;

        @Override
        public Resources getResources() {
            return withStubsAt(super.getResources(), base);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String episode;
    /**
     * Volatile because the server thread reads it while a test may have just replaced it.
     */
    private volatile String feed = FEED;
    private ServiceController<AudioService> player;
    private AudioService service;
    private AudioCacheService cache;
    private Activity home;
    private Audio548430 screen;

    /** Static state outlives a test: this one's screens, lists and cache map must not reach the next test. */
    private static void forgetProcessState() throws ReflectiveOperationException {
        // Clearing the support library's private singleton makes the next getInstance build a
        // fresh manager, dropping receivers that earlier screens registered.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Audio548430_PlaylistManager.setCurrentPlaylist(null);
    }

    @Before
    public void setUp() throws Exception {
        // Run before as well as after, so each test starts from empty statics whatever ran before
        // it.
        forgetProcessState();
        // The supplier reads Manager.base when it answers, not now, so setting base on the next
        // line is early enough.
        server = serve("/podcast.xml", () -> String.format(feed, Manager.base));
        Manager.base = "http://127.0.0.1:" + server.getAddress().getPort();
        episode = Manager.base + "/files/one.mp3";
        // The host's part: every source plays for 2 s, storage is mounted, background tasks run at once,
        // and the services the app binds answer with their binders.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background tasks run inline on the calling thread, so a lookup has finished once the
        // call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cache answers both a plain component intent and its START action, because binds
        // match on the whole intent.
        answerBind(new Intent(app, AudioCacheService.class), cache.onBind(null));
        answerBind(new Intent("com.evvotia.md.AudioCache.action.START", null, app, AudioCacheService.class), cache.onBind(null));
        // Kept as a controller so that started intents later reach this same instance through
        // startCommand.
        player = Robolectric.buildService(AudioService.class).create();
        service = player.get();
        answerBind(new Intent("com.evvotia.md.audio.action.START", null, app, AudioService.class), service.onBind(null));
        // Launched last, so the screens find every bind answer already in place.
        home = AppLauncher.launch();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        player.destroy();
        forgetProcessState();
    }

    private void answerBind(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private void open() {
        screen = (Audio548430) AppLauncher.open(home, "Audio 548430");
        // Opening starts the playlist manager, and the list arrives only once the started services
        // have run.
        runStartedServices();
    }

    /** Runs what the app started for its playlist manager and AudioService; returns the other intents. */
    private List<Intent> runStartedServices() {
        List<Intent> others = new ArrayList<>();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio548430_PlaylistManager.class.getName())) {
                // Built as Manager rather than the screen's own manager, so the track arrays name
                // this test's server.
                Robolectric.buildIntentService(Manager.class, intent).create().handleIntent();
            } else if (name.equals(AudioService.class.getName())) {
                // Start commands reach the instance whose binder the screen holds.
                player.withIntent(intent).startCommand(0, 1);
            } else {
                others.add(intent);
            }
            // Idling runs what each start posted before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }

    private View row(int position) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list draws no children until it is measured and laid out; 480 by 800 is large enough
        // for the rows these tests read.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows.getChildAt(position);
    }

    /** Long-presses a row; returns the context menu it opens. */
    private ListView contextMenu(int position) {
        assertTrue(row(position).performLongClick());
        // The context menu shows as an AlertDialog, whose list holds the entry titles.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<String> titles(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            titles.add(String.valueOf(menu.getItemAtPosition(i)));
        }
        return titles;
    }

    private void choose(ListView menu, String title) {
        int position = titles(menu).indexOf(title);
        menu.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String rowTitles() {
        List<String> titles = new ArrayList<>();
        // Stops at the first missing child, so only rows laid out within the 800-pixel height
        // count.
        for (int i = 0; row(i) != null; i++) {
            titles.add(text(row(i), R.id.title_text));
        }
        return titles.toString();
    }

    private void play(int position) {
        row(position).performClick();
        runStartedServices();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        runStartedServices();
    }

    private void assertRingtoneJob(String title, int type) {
        // The job is the first started intent that belongs neither to the manager nor to
        // AudioService.
        Intent job = runStartedServices().get(0);
        assertEquals(SetRingtoneService.class.getName(), job.getComponent().getClassName());
        assertEquals(title, ((AudioItem) job.getParcelableExtra("com.evvotia.md.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio548430", job.getStringExtra("com.evvotia.md.SetRingtoneService.AUDIO_FOLDER"));
        // Types 1, 2 and 4 are RingtoneManager's ringtone, notification and alarm types.
        assertEquals(type, job.getIntExtra("com.evvotia.md.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void listsItsTracksWithTheEpisodesOfItsFeed() {
        open();
        // Two rows come from the track arrays, then the feed's single item.
        assertEquals("[Morning Chime, Evening Bell, Episode One]", rowTitles());
    }

    @Test
    public void aTappedRowPlaysThroughAudioService() {
        open();
        row(1).performClick();
        // The tap starts AudioService with an intent; only running that intent makes the service
        // play.
        runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals("Evening Bell", service.getCurrentItem().title);
        assertEquals("Evening Bell", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.playing_mark).getVisibility());
    }

    @Test
    public void nextPreviousAndTheSeekBarMoveThroughThePlayingTrack() {
        open();
        play(0);
        tap(R.id.next);
        assertEquals("Evening Bell", service.getCurrentItem().title);
        assertEquals("Evening Bell", text(screen.getWindow().getDecorView(), R.id.track_title));
        tap(R.id.prev);
        assertEquals("Morning Chime", service.getCurrentItem().title);

        SeekBar seek = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        int at = service.getPosition(); // the shadow player's clock runs on a little
        assertTrue(at + " ms", at >= 1500 && at < 2000);
        // 1500 ms truncates to 1 s, shown as 0:01.
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void theTrackALaunchIntentNamesStartsWhenThePlayerIsIdle() {
        // AutoPlayTrack 1 names the second row, which then plays without any tap.
        screen = (Audio548430) AppLauncher.start(new Intent(app, Audio548430.class).putExtra("AutoPlayTrack", 1));
        runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals("Evening Bell", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatToggleTheirIndicatorsAndAreRemembered() {
        open();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        ColorFilter off = shuffle.getColorFilter();
        // Both indicators start with the same off filter.
        assertEquals(off, repeat.getColorFilter());

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        repeat.performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        // Repeat on shows the same filter as shuffle on.
        assertEquals(on, repeat.getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // A second screen opened from home reads the modes back, so they outlive the first screen.
        open();
        assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void refreshFetchesTheFeedAgainBehindTheSpinner() {
        open();
        feed = FEED.replace("Episode One", "Episode Two");
        MenuItem refresh = optionsMenu(screen).findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner shows while the manager's refresh intent is waiting to run.
        assertTrue(refresh.isActionViewExpanded());
        // Running the manager fetches the changed feed and collapses the spinner.
        runStartedServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("[Morning Chime, Evening Bell, Episode Two]", rowTitles());
    }

    @Test
    public void theOptionsMenuShowsAndSetsTheModesAndStops() {
        open();
        play(0);
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        // Menu clicks change the modes on the service with no started intent to run.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // The screen has no jump to the playing row: Go to current track only says so, even while one plays.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.stop);
        // Stop goes through a started intent, so the service stops only once that intent is run.
        runStartedServices();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void setAsSoundAsksForItsPermissionsThenHandsTheTrackToSetRingtoneService() {
        // Refused before opening, so the first set-as attempt takes the write-settings path.
        allowWriteSettings(false);
        open();
        // Writing settings is not allowed yet: the screen explains and opens the system page for it.
        choose(contextMenu(0), "Set as ringtone");
        // OK on the explanation dialog opens the system page.
        confirm();
        allowWriteSettingsOnItsPage(screen);
        // Request code 1 follows the ringtone entry; the alarm request below uses 3.
        assertEquals(1, grantStorage(screen));
        assertRingtoneJob("Morning Chime", 1);

        // Both permissions are held by now, so the job starts without any dialog.
        choose(contextMenu(1), "Set as notification sound");
        assertRingtoneJob("Evening Bell", 2);

        // Storage taken back after the user was asked once: the screen gives its reason before asking again.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the rationale flag true, the screen shows its reason dialog before asking again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(contextMenu(2), "Set as alarm sound");
        confirm();
        assertEquals(3, grantStorage(screen));
        assertRingtoneJob("Episode One", 4);
    }

    @Test
    public void shareOnARowSendsThatTrack() {
        open();
        choose(contextMenu(0), "Share");
        assertEquals("Listening to Morning Chime", sharedText());
        choose(contextMenu(2), "Share");
        // The feed episode's text ends with its enclosure address; the first row's text has no
        // address.
        assertEquals("Listening to Episode One " + episode, sharedText());
    }

    @Test
    public void rotationKeepsTheListThePlayingTrackAndAnOpenTrackInfo() {
        // Built directly rather than from home, because recreate needs the controller.
        ActivityController<Audio548430> controller = Robolectric.buildActivity(Audio548430.class, new Intent(app, Audio548430.class)).setup();
        screen = controller.get();
        runStartedServices();
        play(1);
        choose(contextMenu(2), "Track info");

        // recreate destroys the screen and builds a new one from its saved state, as a rotation
        // does.
        controller.recreate();
        screen = controller.get();
        // The new screen binds and starts again, and those intents run before the checks.
        runStartedServices();
        assertEquals("[Morning Chime, Evening Bell, Episode One]", rowTitles());
        assertEquals("Evening Bell", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.playing_mark).getVisibility());
        // After recreation, the latest dialog must be showing with the episode's details.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Episode One", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The first episode.", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        open();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Chime", sharedText());

        row(2).performClick();
        runStartedServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode One " + episode, sharedText());
    }

    @Test
    public void theContextMenuOffersWhatAppliesToTheItemAndDownloadsThroughTheCache() {
        // A download mark whose file is gone: the cache sync clears it when the list arrives.
        cache.setCurrentFile("audio_cache.dat");
        // The episode is marked downloaded in the cache before the screen opens, although no file
        // exists for it.
        cache.setItemDownloaded(episode, true);
        open();
        assertEquals(MENU + "]", titles(contextMenu(0)).toString());
        ListView menu = contextMenu(2);
        // The feed episode gets the stream, restart and download entries, and the first row gets
        // none of them.
        assertEquals(MENU + ", Stream, Restart, Download and play, Download]", titles(menu).toString());

        choose(menu, "Download");
        // Choosing Download starts FileDownloader with the episode address; the intent is picked
        // from the non-player intents.
        Intent download = runStartedServices().get(0);
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(episode, download.getStringExtra("com.evvotia.md.extra.FROM_URI"));
        // With the download pending, Cancel download takes the place of the two download entries.
        assertEquals(MENU + ", Stream, Restart, Cancel download]", titles(contextMenu(2)).toString());
    }

    @Test
    public void trackInfoShowsTheTagsAndDescriptionOfTheTrack() {
        // The shadow retriever answers these tags for the episode address; no album is set.
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();
        choose(contextMenu(2), "Track info");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        assertEquals("Episode One", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        // A missing album tag hides its line instead of showing it empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("The first episode.", text(info, R.id.description_text));
    }

    @Test
    public void upReturnsHome() {
        open();
        // The Up arrow shows, and Up goes to the home screen (the platform's navigateUpTo finishes back to it).
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        Intent up = screen.getSupportParentActivityIntent();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP on the parent intent lets Up finish the screens above home.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
