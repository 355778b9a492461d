/*
 * Runs the Audio 548435 screen, whose list mixes asset tracks with episodes of a feed served by a
 * local HttpServer. setUp starts the server, points Manager's resources at it, registers binders
 * for one cache and one audio service, opens the screen and runs the playlist manager twice: the
 * first run reports nothing saved and the second expands the tracks. Started intents are never
 * delivered automatically, so nextStarted pulls them from the queue, runManager feeds them to
 * Manager, and press feeds AudioService commands to the controller whose binder the screen holds.
 * Context menu entries are found by their group ids.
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
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Audio548435 as the home screen opens it, with its playlist manager, AudioService and the cache. */
@RunWith(RobolectricTestRunner.class)
public class Audio548435Test {
    private static final String TITLE = "Audio 548435";
    /**
     * A format string where %1$s becomes the server base and %2$s any extra item elements. Episode
     * One has a description and an audio enclosure.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Stub</title>"
            + "<item><title>Episode One</title><description>The first one.</description>"
            + "<enclosure url=\"%1$s/episodes/1.mp3\" type=\"audio/mpeg\"/></item>%2$s</channel></rss>";

    /** The screen's manager with the stubs host of the feed row pointed at the test server (the host's part). */
    public static class Manager extends Audio548435_PlaylistManager {
        /**
         * Static because Robolectric builds the manager itself. It must be set before the first
         * runManager.
         */
        static String base;

        @Override
        public Resources getResources() {
            // Every resource lookup the manager makes goes through withStubsAt, so the feed row's
            // stub host resolves to the test server.
            return withStubsAt(super.getResources(), base);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ServiceController<AudioService> audio;
    private AudioCacheService cache;
    private Activity screen;
    private RecyclerView list;
    /**
     * Extra feed items added on every request. It stays empty until the refresh test sets it.
     */
    private String moreEpisodes = "";

    @Before
    public void setUp() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The supplier runs for each request and reads Manager.base and moreEpisodes at that
        // moment, so base may be set on the next line, and later changes show up on the next
        // fetch.
        server = serve("/podcast.xml", () -> String.format(FEED, Manager.base, moreEpisodes));
        // The port is taken from the started server.
        Manager.base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The services the screen binds, as the system would hand them over.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class), cacheName, cache.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.evvotia.md.AudioCache.action.START", null, app, AudioCacheService.class), cacheName, cache.onBind(null));
        // The controller is kept, not just the service, so later startCommand calls reach the same
        // instance whose binder is registered.
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.evvotia.md.audio.action.START",
                null, app, AudioService.class), new ComponentName(app, AudioService.class), audio.get().onBind(null));

        // No idle here; the runManager calls below do the idling.
        screen = AppLauncher.open(AppLauncher.launch(), TITLE);
        // Nothing is saved yet: the manager reports that, and then expands the track arrays the screen sends.
        runManager();
        runManager();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent nextStarted(Class<?> service) {
        // Drains queued started intents until one targets the given class, dropping the ones
        // before it. An empty queue throws, so a start the screen never made fails with a clear
        // message.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (service.getName().equals(i.getComponent().getClassName()))
                return i;
        throw new AssertionError("the screen started no " + service.getSimpleName());
    }

    private void runManager() {
        // The intent the screen started for Audio548435_PlaylistManager is run by the Manager
        // subclass so its resource override applies. The idle then delivers the result to the
        // screen.
        Robolectric.buildIntentService(Manager.class, nextStarted(Audio548435_PlaylistManager.class)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        // Uses the ViewHolder bound at that position. An unbound position gives null and a
        // NullPointerException, which is why the refresh test scrolls and idles before reading row
        // 3.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a row and hands the PLAY the screen sent to the service. */
    private void play(int position) {
        press(row(position));
    }

    /** Taps a control and hands the action it sent to the service. */
    private void press(View control) {
        control.performClick();
        // Takes the first AudioService start after the click, with startId 1 every time.
        audio.withIntent(nextStarted(AudioService.class)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<MenuItem> contextMenu(int position) {
        // Builds the row's context menu directly instead of through a long press, so no dialog
        // opens and its items can go straight to onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            items.add(menu.getItem(i));
        return items;
    }

    private static List<Integer> groups(List<MenuItem> items) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : items)
            groups.add(item.getGroupId());
        return groups;
    }

    private static MenuItem inGroup(List<MenuItem> items, int group) {
        // indexOf gives -1 when the group is missing, so get throws and the test fails.
        return items.get(groups(items).indexOf(group));
    }

    /** Asks for a row's track info and waits for its dialog. */
    private Dialog trackInfo(int position) throws InterruptedException {
        // Group 6 is Track info. The lookup runs off the main thread here, so the loop polls up to
        // 250 times at 20 ms, about 5 s. It accepts only a showing dialog with an artist view,
        // which skips any progress dialog shown in the meantime.
        screen.onContextItemSelected(inGroup(contextMenu(position), 6));
        Dialog info = null;
        for (int i = 0; i < 250 && info == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.artist_text) != null)
                info = latest;
        }
        // Null if the info dialog never appeared in time.
        return info;
    }

    @Test
    public void listsItsAssetTracksAndTheEpisodesOfItsFeed() {
        // The two asset tracks come first, then the feed's one episode.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Doorbell", text(row(0), R.id.title_text));
        assertEquals("Alarm Beep", text(row(1), R.id.title_text));
        assertEquals("Episode One", text(row(2), R.id.title_text));
        assertEquals("The first one.", text(row(2), R.id.description_text));
    }

    @Test
    public void aRowTapPlaysItThroughAudioService() {
        play(1);
        assertTrue(audio.get().isPlaying());
        assertEquals("Alarm Beep", audio.get().getCurrentItem().title);
        assertEquals("Alarm Beep", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The playing row shows its playing mark as well.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.playing_mark).getVisibility());
    }

    @Test
    public void nextPreviousAndTheSeekBarMoveThePlayback() {
        View decor = screen.getWindow().getDecorView();
        play(0);
        press(screen.findViewById(R.id.next));
        assertEquals("Alarm Beep", audio.get().getCurrentItem().title);
        assertEquals("Alarm Beep", text(decor, R.id.track_title));
        press(screen.findViewById(R.id.prev));
        assertEquals("Doorbell", audio.get().getCurrentItem().title);
        assertEquals("Doorbell", text(decor, R.id.track_title));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Only a user change to 1500 is sent, with no start or stop of the drag, and the position
        // still reaches the service.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Within 100 ms of 1500 in the 2000 ms track. The label shows whole seconds, 0:01.
        assertEquals(1500, audio.get().getPosition(), 100);
        assertEquals("0:01", text(decor, R.id.time_current));
    }

    @Test
    public void refreshReExpandsTheFeedUnderASpinner() {
        MenuItem refresh = optionsMenu(screen).findItem(R.id.refresh);
        // The next fetch of the feed will carry a second item without a description.
        moreEpisodes = "<item><title>Episode Two</title><enclosure url=\"" + Manager.base + "/episodes/2.mp3\"/></item>";
        // Refresh expands the item's action view as a spinner and starts the manager. The spinner
        // stays until runManager delivers the new list, then collapses.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        runManager();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, list.getAdapter().getItemCount());
        // Scrolling and idling bind a ViewHolder at position 3 before row(3) reads it.
        list.scrollToPosition(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Episode Two", text(row(3), R.id.title_text));
    }

    @Test
    public void theMenuStopsPlaybackAndItsSubmenusShowAndSetTheModes() {
        play(1);
        // The screen has no jump to the current track: it says so even while one plays.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // Stop, like play, is a started intent and is delivered by hand.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        audio.withIntent(nextStarted(AudioService.class)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.get().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // The menu is fetched again after each change, because checked states are set when it is
        // prepared.
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shuffleAndRepeatChangeTheIndicatorsAndAreRemembered() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // Filters are compared with equals, so turning shuffle on must produce a filter that
        // differs from the starting one.
        ColorFilter sequential = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(sequential, shuffle.getColorFilter());
        repeat.performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // One tap sets the service to ONE_TRACK, and the repeat-one drawable reflects it.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());

        // A second launch gives a new activity. An equal filter and the same drawable there show
        // both modes were stored.
        Activity again = AppLauncher.open(AppLauncher.launch(), TITLE);
        assertEquals(shuffle.getColorFilter(), ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        ImageView repeatAgain = (ImageView) again.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeatAgain.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsWhatIsPlayingWithTheAddressOfARemoteTrack() {
        play(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // For a remote track the shared text adds its address after the title.
        assertEquals("Listening to Episode One " + Manager.base + "/episodes/1.mp3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsSoundAsksForBothPermissionsThenHandsTheTrackToSetRingtoneService() {
        // extra is the shared prefix of SetRingtoneService's intent extra keys.
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE, extra = "com.evvotia.md.SetRingtoneService.";
        allowWriteSettings(false);
        // Group 2 is notification sound. With write settings refused, the screen confirms and
        // sends the user to the system page first, and only then requests storage alone, as the
        // asserted permission list shows.
        screen.onContextItemSelected(inGroup(contextMenu(0), 2));
        confirm();
        allowWriteSettingsOnItsPage(screen);
        assertEquals(Arrays.asList(storage), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        // Granting storage is what lets the screen start SetRingtoneService with the track, folder
        // and type.
        grantStorage(screen);
        Intent set = nextStarted(SetRingtoneService.class);
        assertEquals("Doorbell", ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).title);
        assertEquals("Audio548435", set.getStringExtra(extra + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(extra + "RINGTONE_TYPE", -1));

        // Once granted, an alarm sound goes straight through.
        screen.onContextItemSelected(inGroup(contextMenu(1), 3));
        // Group 3 is alarm sound, and with both permissions held there is no dialog or request
        // step.
        set = nextStarted(SetRingtoneService.class);
        assertEquals("Alarm Beep", ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(extra + "RINGTONE_TYPE", -1));
    }

    @Test
    public void afterADenialTheStorageRequestWaitsForTheRationale() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // With a rationale due, group 1 (ringtone) shows the explanation dialog and requests
        // nothing yet.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        screen.onContextItemSelected(inGroup(contextMenu(0), 1));
        assertNull(shadowOf(screen).getLastRequestedPermission());
        AlertDialog why = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request),
                ((TextView) why.findViewById(android.R.id.message)).getText().toString());
        // Accepting the dialog makes the request, with request code 1.
        why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    @Test
    public void shareOnARowSendsThatRowsTrackNotTheOnePlaying() {
        play(0);
        // Group 4 is share. It sends row 2's episode even though row 0 is playing.
        screen.onContextItemSelected(inGroup(contextMenu(2), 4));
        assertEquals("Listening to Episode One " + Manager.base + "/episodes/1.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theContextMenuOffersDownloadsOnlyForEpisodesByTheirCacheState() {
        // An asset row gets groups 6, 1, 2, 3 and 4. The episode adds 11, 12, 15 and 18 while
        // nothing about it is cached.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4), groups(contextMenu(0)));
        List<MenuItem> episode = contextMenu(2);
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 15, 18), groups(episode));

        // Group 12 queues the episode in the cache under its address, and its menu then shows 13
        // in place of 11 and 12.
        screen.onContextItemSelected(inGroup(episode, 12));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(Manager.base + "/episodes/1.mp3").state);
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 13, 15, 18), groups(contextMenu(2)));

        play(2);
        // While the episode plays, 15 gives way to 16 and 17.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 13, 16, 17, 18), groups(contextMenu(2)));
    }

    @Test
    public void aCacheLoadedAfterTheListIsCheckedAgainstTheFiles() throws IOException {
        // The saved cache arrives after the cache connected and the list synced: it marks the episode
        // downloaded, but the file is gone, so the LOADED sync must clear the mark.
        String episode = Manager.base + "/episodes/1.mp3";
        // A cache map that marks the episode downloaded at a file that was never written is saved
        // under the cache file name.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setDownloaded(episode, true);
        saved.setPath(episode, new File(saved.getDirectory(), "gone.mp3").getPath());
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("audio_cache.dat", 0))) {
            saved.writeTo(out);
        }
        // Inline AsyncTask execution lets the loader's follow-up work finish within handleIntent
        // and one idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The loader reads the file named in the FILENAME extra and hands the map to the cache.
        Robolectric.buildIntentService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra("com.evvotia.md.extra.FILENAME", "audio_cache.dat")).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu matches an uncached episode again, so the downloaded mark was dropped.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 15, 18), groups(contextMenu(2)));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnEpisode() throws InterruptedException {
        // The retriever shadow keys metadata by DataSource, so the stub is built from the episode
        // address with an empty header map, the form the lookup is expected to use.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(Manager.base + "/episodes/1.mp3",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        Dialog info = trackInfo(2);
        assertEquals("Episode One", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone Maker", text(info.getWindow().getDecorView(), R.id.artist_text));
        // No album tag was given, so the album line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("The first one.", text(info.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void rotationKeepsTheListThePlayingTrackAndAnOpenTrackInfoDialog() throws InterruptedException {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(Manager.base + "/episodes/1.mp3",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        play(1);
        // The episode's info dialog is left open across the recreate.
        trackInfo(2);
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
        // The new screen starts the manager again and needs the same two runs as setUp before its
        // list is back.
        controller.recreate();
        screen = (Activity) controller.get();
        runManager();
        runManager();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.playing_mark).getVisibility());
        assertEquals("Alarm Beep", text(screen.getWindow().getDecorView(), R.id.track_title));
        // The latest dialog after recreate must still be showing the episode's title and artist.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Episode One", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone Maker", text(info.getWindow().getDecorView(), R.id.artist_text));
    }

    @Test
    public void rotationWhileAnAssetsTrackInfoIsReadComesBackToTheList() {
        // An executor that drops every task keeps the asset's info lookup from finishing, so its
        // progress dialog is still open when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        screen.onContextItemSelected(inGroup(contextMenu(0), 6));
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
        controller.recreate();
        screen = (Activity) controller.get();
        // The system restores the open progress dialog before the manager has handed the list back
        // (Robolectric keeps shown dialogs itself and restores none).
        screen.showDialog(3);
        // The list must still come back, even though a dialog was restored before the manager
        // answered.
        runManager();
        runManager();
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void upReturnsHome() {
        AppCompatActivity compat = (AppCompatActivity) screen;
        assertTrue((compat.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The system's navigateUpTo does the rest; under Robolectric it starts nothing.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        // The parent intent names HomeActivity.
        assertEquals(HomeActivity.class.getName(), compat.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
