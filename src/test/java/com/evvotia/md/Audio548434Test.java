/*
 * Runs the Audio 548434 screen under Robolectric from the home screen, through the services it
 * starts and binds. openScreen gives every media source a 2000 ms duration, registers binders from
 * one AudioCacheService and one AudioService instance, then opens the screen and idles. Started
 * intents are not delivered automatically, so tests that play something call runPlayerIntents to
 * feed AudioService commands to the same controller whose binder the screen holds. The row and
 * menu helpers lay out the list and read the latest dialog. loadLiveAndRemoteList swaps in a
 * two-track list through the playlist manager to cover stream and remote rows.
 */
package com.evvotia.md;

import static com.evvotia.md.AppLauncher.allowWriteSettings;
import static com.evvotia.md.AppLauncher.allowWriteSettingsOnItsPage;
import static com.evvotia.md.AppLauncher.confirm;
import static com.evvotia.md.AppLauncher.grantStorage;
import static com.evvotia.md.AppLauncher.idle;
import static com.evvotia.md.AppLauncher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Opens Audio 548434 from the home screen and runs each of its jobs through the services it starts and binds. */
@RunWith(RobolectricTestRunner.class)
public class Audio548434Test {
    /**
     * Used both to open the screen and to reopen it when checking that the modes were saved.
     */
    private static final String TITLE = "Audio 548434";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as a controller so started intents can be replayed into the same service instance the
     * screen is bound to.
     */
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
        // The cache is registered under its plain intent and its START action intent, each with a
        // binder from the same instance, so either bind reaches it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                cacheName, cache.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.evvotia.md.AudioCache.action.START",
                null, app, AudioCacheService.class), cacheName, cache.onBind(null));
        // create() runs only once here, and the controller is reused for startCommand later, so
        // the bound binder and the started service are the same object.
        AudioService service = player.create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.evvotia.md.audio.action.START",
                null, app, AudioService.class), new ComponentName(app, AudioService.class), service.onBind(null));
        home = AppLauncher.launch();
        screen = AppLauncher.open(home, TITLE);
        idle();
    }

    /** Hands the intents the screen started for AudioService to it, as the system would. */
    private void runPlayerIntents() {
        // Drains the whole started-service queue and drops intents for other services, such as the
        // cache. Each command gets startId 1.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, 1);
                // Idling after each command lets the service's callbacks reach the screen before
                // the next intent is handled.
                idle();
            }
        }
    }

    private View row(int position) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // A manual measure and layout is what makes the child rows exist. Positions that are not
        // laid out return null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows.getChildAt(position);
    }

    /** Long-presses a row and returns the context menu dialog it opens. */
    private ListView contextMenu(int position) {
        assertTrue(row(position).performLongClick());
        idle();
        // The framework AlertDialog class is cast, so the screen must show its context menu as
        // one.
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private List<String> entries(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            // String.valueOf turns a null entry into the text null instead of throwing.
            titles.add(String.valueOf(menu.getItemAtPosition(i)));
        }
        return titles;
    }

    private int color(int id) {
        // The indicator's tint is read as a PorterDuffColorFilter, so the cast fails if the view
        // has no filter or a different kind of filter.
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
    }

    /** Hands the screen a list with a live stream and a remote file, as the playlist manager does after LOAD. */
    private void loadLiveAndRemoteList() throws Exception {
        // Two tracks with empty descriptions: a live stream typed STREAM and a remote file typed
        // URL, grouped under this screen's class name.
        Playlist other = new Playlist.PlaylistExpander(Audio548434.class.getName(), "Audio548434/playlist_990885_869516_548434")
                .expand(new String[]{"http://127.0.0.1:1/stream", "http://127.0.0.1:1/files/one.mp3"},
                        new String[]{"Live", "Episode"}, new String[]{"", ""}, new String[]{"STREAM", "URL"}).build();
        // The list is saved to a file in app storage. A LOAD intent for that file is then handled
        // directly by the playlist manager, and the idle delivers the result to the screen.
        new Playlist.PlaylistStorage(other).save(app, "Audio548434_playlist.json");
        Robolectric.buildIntentService(Audio548434_PlaylistManager.class,
                Audio548434_PlaylistManager.createLoadIntent(app, "Audio548434_playlist.json")).create().handleIntent();
        idle();
    }

    @Test
    public void listsItsTracks() {
        // Three asset tracks. Row 0 is checked by title and description, and row 2 by title.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone C", text(row(0), R.id.title_text));
        assertEquals("Middle C.", text(row(0), R.id.description_text));
        assertEquals("Tone G", text(row(2), R.id.title_text));
    }

    @Test
    public void aRowTapPlaysItThroughAudioService() {
        // The tap only starts a PLAY intent. Nothing plays until runPlayerIntents hands it to the
        // service.
        row(1).performClick();
        runPlayerIntents();
        AudioService service = player.get();
        assertTrue(service.isPlaying());
        assertEquals("Tone E", service.getCurrentItem().title);
        // The now-playing bar follows the service, and pause replaces play while it plays.
        assertEquals("Tone E", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatToggleTheirIndicatorsAndAreRemembered() {
        // The play button's tint serves as the active colour. Shuffle starts off, with a different
        // tint.
        int active = color(R.id.play);
        assertNotEquals(active, color(R.id.indicator_shuffle));
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(active, color(R.id.indicator_shuffle));

        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The first tap takes repeat from off straight to repeat-one, which shows in the
        // drawable's resource id.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // Opening the screen again from the same home activity gives a fresh instance, so matching
        // indicators there show the modes were stored and not just held in the old views.
        screen = AppLauncher.open(home, TITLE);
        idle();
        assertEquals(active, color(R.id.indicator_shuffle));
        assertEquals(active, color(R.id.indicator_repeat));
        repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        // Share reads the current item, so a track must be playing first.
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
        // The five entries every track gets, read from string resources so the test follows the
        // resource text.
        for (int id : new int[]{R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
                R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
                R.string.audio_context_menu_share}) {
            common.add(app.getString(id));
        }
        assertEquals(common, entries(contextMenu(0)));

        loadLiveAndRemoteList();
        // After the swap, row 0 is the live stream, which gets only the common entries. Row 1 is
        // the remote file, which adds the three download entries.
        assertEquals(common, entries(contextMenu(0)));
        List<String> cacheable = new ArrayList<>(common);
        cacheable.add("Download and play");
        cacheable.add("Download");
        cacheable.add("Stream");
        assertEquals(cacheable, entries(contextMenu(1)));
    }

    /** Chooses Track info on a row and waits for the lookup's dialog. */
    private Dialog trackInfo(int position) throws InterruptedException {
        // Entry 0 is Track info. The lookup is not forced inline here, so the loop polls up to 100
        // times at 50 ms, about 5 s, idling each time until the latest dialog has a title view.
        contextMenu(position).performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 100 && dialog.findViewById(R.id.title_text) == null; i++) {
            Thread.sleep(50);
            idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        // Returns the latest dialog even if the wait ran out, so a timeout shows up as a failed
        // content check.
        return dialog;
    }

    @Test
    public void trackInfoShowsTheTitleAndDescription() throws Exception {
        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals("Tone C", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Middle C.", text(dialog.getWindow().getDecorView(), R.id.description_text));
        // An asset with no artist tag hides its artist line.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void nextPreviousAndTheSeekBarMoveThePlayer() {
        row(0).performClick();
        runPlayerIntents();
        AudioService service = player.get();
        View decor = screen.getWindow().getDecorView();
        screen.findViewById(R.id.next).performClick();
        runPlayerIntents();
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals("Tone E", text(decor, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        runPlayerIntents();
        assertEquals("Tone C", service.getCurrentItem().title);
        assertEquals("Tone C", text(decor, R.id.track_title));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener is driven by hand in the order a real drag produces: start, a user change
        // to 1500 ms, stop.
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 1500, true);
        drag.onStopTrackingTouch(bar);
        idle();
        assertEquals(1500, service.getPosition(), 100); // it plays on from there
        // 1500 ms is shown as minutes and whole seconds, which gives 0:01.
        assertEquals("0:01", text(decor, R.id.time_current));
    }

    @Test
    public void theOptionsMenuSetsTheModesAndStops() {
        // This menu object is checked again after invalidation, so the screen must update its
        // items in place.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertNull(menu.findItem(R.id.refresh)); // its list is built from assets, so there is nothing to refresh
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        row(0).performClick();
        runPlayerIntents();
        AudioService service = player.get();

        // Mode changes reach the bound service directly, without runPlayerIntents.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Checked states only refresh when the menu is prepared again.
        screen.invalidateOptionsMenu();
        idle();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // Go to current track only says there is none, even while one plays.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Stop is sent as a started intent, so it must be delivered before isStopped holds.
        shadowOf(screen).clickMenuItem(R.id.stop);
        runPlayerIntents();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /**
     * Keeps the last SetRingtoneService intent in the queue and drops all others. If there is
     * none, reading its extra throws and the test fails.
     */
    private void assertSetsSound(String title, int type) {
        Intent started = null;
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                started = intent;
            }
        }
        assertEquals(title, ((AudioItem) started.getParcelableExtra("com.evvotia.md.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio548434", started.getStringExtra("com.evvotia.md.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(type, started.getIntExtra("com.evvotia.md.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void aRowBecomesRingtoneNotificationOrAlarmOnceAllowedAndCanBeShared() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Notification: settings may be written, storage is asked for after the rationale.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Menu positions follow the common list: 1 is ringtone, 2 notification, 3 alarm and 4
        // share.
        contextMenu(1).performItemClick(null, 2, 0);
        // The rationale is confirmed before the storage grant is handed back, which is the order
        // the screen asks for them.
        confirm();
        grantStorage(screen);
        assertSetsSound("Tone E", RingtoneManager.TYPE_NOTIFICATION);

        // Ringtone: settings may not be written until the user allows it on the system screen.
        allowWriteSettings(false);
        contextMenu(0).performItemClick(null, 1, 0);
        confirm();
        allowWriteSettingsOnItsPage(screen);
        assertSetsSound("Tone C", RingtoneManager.TYPE_RINGTONE);

        // Alarm: both allowed, so at once.
        contextMenu(2).performItemClick(null, 3, 0);
        // No confirm step here, because both permissions were already granted.
        assertSetsSound("Tone G", RingtoneManager.TYPE_ALARM);

        contextMenu(2).performItemClick(null, 4, 0); // Share
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone G", sent.getStringExtra(Intent.EXTRA_TEXT));

        loadLiveAndRemoteList(); // its first row is live
        // Position 1 asks for a ringtone, and the live row is refused with a toast instead of
        // starting SetRingtoneService.
        contextMenu(0).performItemClick(null, 1, 0);
        assertEquals("A live stream cannot be used as your ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogTheListAndTheCurrentTrack() throws Exception {
        // Row 1 plays before the info dialog opens for row 0, so the checks after recreate cover
        // both playback and the dialog.
        row(1).performClick();
        runPlayerIntents();
        Dialog before = trackInfo(0);
        // The shadow keeps the ActivityController in a private field. Reading it by reflection
        // lets this activity be recreated as on a configuration change.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
        screen = controller.recreate().get();
        idle();
        // Robolectric keeps managed dialogs itself and restores none, so do Android's part: show the saved id again.
        screen.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A different dialog object with row 0's content shows the new screen rebuilt the dialog
        // for id 2 itself.
        assertNotSame(before, dialog);
        assertEquals("Tone C", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Middle C.", text(dialog.getWindow().getDecorView(), R.id.description_text));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The now-playing title and pause button still show Tone E, the track started before
        // recreate.
        assertEquals("Tone E", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void upReturnsHome() {
        AndromoActivity activity = (AndromoActivity) screen;
        // The action bar shows the up arrow, and the parent intent names HomeActivity. Nothing is
        // started here.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        Intent up = activity.getSupportParentActivityIntent();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
    }
}
