/*
 * Drives the Audio548432 screen end to end under Robolectric. It is opened from the home screen
 * with a cache service and a player service bound in-process, then each test clicks, picks menu
 * items or rotates, and checks views, toasts, dialogs, started intents and the player's state.
 * Clicks on the screen only queue service starts, and runStartedServices hands the queued
 * AudioService intents to the player controller, so tap and assertSoundJob depend on it. The
 * fields player, cache and screen are rebuilt before every test; screen is reassigned whenever a
 * new instance is opened or recreated, and row, shown and choose always read the current one.
 */
package com.evvotia.md;

import static com.evvotia.md.AppLauncher.allowWriteSettings;
import static com.evvotia.md.AppLauncher.allowWriteSettingsOnItsPage;
import static com.evvotia.md.AppLauncher.confirm;
import static com.evvotia.md.AppLauncher.grantStorage;
import static com.evvotia.md.AppLauncher.idle;
import static com.evvotia.md.AppLauncher.optionsMenu;
import static com.evvotia.md.AppLauncher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Audio548432 as the home screen opens it, with AudioService and AudioCacheService running behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio548432Test {
	/**
	 * The key under which the cache service tracks the third row's file, and the address appended
	 * when that row is shared.
	 */
	private static final String DOWNLOAD = "http://localhost:8642/files/Download_Tone_A.wav";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept as a controller rather than the bare service, so queued start intents can be delivered
	 * through withIntent(...).startCommand.
	 */
	private ServiceController<AudioService> player;
	/**
	 * Created but never started; tests set its item state directly to change which menu groups the
	 * third row offers.
	 */
	private AudioCacheService cache;
	private Audio548432 screen;

	@Before
	public void openScreen() {
		// The host's part: every source plays for 2 s, and binding reaches the running services.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Both a plain intent and a START action intent are registered for the same instance, so
		// either way of binding reaches this one object.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		bind(new Intent(app, AudioCacheService.class), cache);
		bind(new Intent("com.evvotia.md.AudioCache.action.START", null, app, AudioCacheService.class), cache);
		// Only created here; it receives commands when runStartedServices or a test passes it a
		// queued start intent.
		player = Robolectric.buildService(AudioService.class).create();
		bind(new Intent("com.evvotia.md.audio.action.START", null, app, AudioService.class), player.get());
		// Must come after the bindings, because the screen binds to both services while it opens.
		screen = open();
	}

	/**
	 * Makes the shadow application answer a bind for exactly this intent with a ServiceBinder
	 * around the given instance.
	 */
	private void bind(Intent intent, Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, service.getClass()), new ServiceBinder<>(service));
	}

	/**
	 * Goes through the home screen as a user would, and calls idle() before returning so tests see
	 * the screen after its opening work has run.
	 */
	private Audio548432 open() {
		Activity home = AppLauncher.launch();
		Audio548432 opened = (Audio548432) AppLauncher.open(home, "Audio 548432");
		idle();
		return opened;
	}

	/**
	 * findViewByPosition gives null for a row that is not laid out; the tests rely on all three
	 * rows being on screen.
	 */
	private View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
	}

	/** The row's long-press menu, built as the framework builds it. */
	private ContextMenuBuilder menuOf(int position) {
		// Filling the menu through the row's createContextMenu follows the long-press path, so the
		// items come from the row's own logic.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		return menu;
	}

	/**
	 * Keeps the group ids in item order; tests compare its toString, such as "[6, 1, 2, 3, 4]", so
	 * order matters as well as membership.
	 */
	private static List<Integer> groups(ContextMenuBuilder menu) {
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	/** Runs what the screen asked of AudioService; returns the other services it started. */
	private List<Intent> runStartedServices() {
		List<Intent> others = new ArrayList<>();
		// Drains the queue until getNextStartedService gives null; starts queued while
		// AudioService handles a command are picked up by this same loop. Other services' intents
		// are returned in the order they were started.
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				player.withIntent(intent).startCommand(0, 1);
			} else {
				others.add(intent);
			}
			// Called after each intent so any follow-up work is handled before the next queued
			// intent is read.
			idle();
		}
		return others;
	}

	/**
	 * Runs the queued starts right after the click, so the player's state is current when the test
	 * asserts.
	 */
	private void tap(View control) {
		control.performClick();
		runStartedServices();
	}

	private String shown(int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** Chooses the item of a menu group in the row's long-press menu. */
	private void choose(int position, int group) {
		ContextMenuBuilder menu = menuOf(position);
		// indexOf finds the first item of that group; a group that is not offered gives -1, and
		// getItem then fails the test.
		screen.onContextItemSelected(menu.getItem(groups(menu).indexOf(group)));
	}

	private void assertSoundJob(String title, int type) {
		List<Intent> started = runStartedServices();
		// The last non-player intent is the sound job; a -1 default makes a missing ringtone type
		// fail the comparison.
		Intent job = started.get(started.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), job.getComponent().getClassName());
		assertEquals(title, ((AudioItem) job.getParcelableExtra("com.evvotia.md.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio548432", job.getStringExtra("com.evvotia.md.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(type, job.getIntExtra("com.evvotia.md.SetRingtoneService.RINGTONE_TYPE", -1));
	}

	private String sharedText() {
		// getNextStartedActivity consumes the intent, so successive calls read successive shares
		// in order.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void listsTheTracksOfItsArrays() {
		String[] titles = app.getResources().getStringArray(R.array.Audio548432_track_titles);
		String[] descriptions = app.getResources().getStringArray(R.array.Audio548432_track_descriptions);
		// Three tracks, so rows 0 to 2 are checked against the arrays by index.
		assertEquals(3, titles.length);
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(i), R.id.title_text));
			assertEquals(descriptions[i], text(row(i), R.id.description_text));
		}
		// Nothing plays until a row is tapped, so the bar shows the no-track text.
		assertEquals(app.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void aRowTapPlaysItThroughAudioService() {
		// The click can queue more than one start, so the loop skips ahead to the PLAY action; if
		// none were queued, play would become null and the test would fail.
		row(1).performClick();
		Intent play = shadowOf(app).getNextStartedService();
		while (!"com.evvotia.md.audio.action.PLAY".equals(play.getAction())) {
			play = shadowOf(app).getNextStartedService();
		}
		assertEquals(1, play.getIntExtra("com.evvotia.md.extra.TRACK_INDEX", -1));
		player.withIntent(play).startCommand(0, 1);
		idle();

		assertTrue(player.get().isPlaying());
		assertEquals("Falling Fourth", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.playing_mark).getVisibility());
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.playing_mark).getVisibility());
	}

	@Test
	public void shuffleAndRepeatChangeTheirIndicatorsAndAreRemembered() {
		ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		// Captured before any click, as the look of the off state.
		Object shuffleOff = shuffle.getColorFilter();
		shuffle.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(shuffleOff, shuffle.getColorFilter());
		Object shuffleOn = shuffle.getColorFilter();

		// Repeat cycles with each click: the first goes to one track with its own icon, the second
		// to all tracks.
		repeat.performClick();
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		repeat.performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());

		// A screen opened later shows the same modes.
		screen = open();
		// The fresh instance shows the modes set on the old one, read back through the bound
		// player.
		assertEquals(shuffleOn, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// In all-tracks mode the repeat icon stays tinted differently from the off state.
		assertNotEquals(shuffleOff, repeat.getColorFilter());
		repeat.performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheListeningToText() {
		// With nothing played yet, the options-menu share names the first track.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Rising Fifth", sharedText());
		// From a row's long-press menu: that row's track, with the address of a file that has one.
		choose(1, 4);
		assertEquals("Listening to Falling Fourth", sharedText());
		choose(2, 4);
		assertEquals("Listening to Download Tone A " + DOWNLOAD, sharedText());
	}

	@Test
	public void theContextMenuOffersTheGroupsThatApplyToTheItem() {
		// An asset: track info, the three sounds and share; no download groups.
		assertEquals("[6, 1, 2, 3, 4]", groups(menuOf(0)).toString());
		// A downloadable file, by its cache state.
		assertEquals("[6, 1, 2, 3, 4, 11, 12, 15]", groups(menuOf(2)).toString());
		// Each cache state gives a different list for the same row, so the groups follow the cache
		// service's answer for this address.
		cache.setItemStatus(DOWNLOAD, CacheItem.CacheState.DOWNLOADING);
		assertEquals("[6, 1, 2, 3, 4, 13, 15]", groups(menuOf(2)).toString());
		cache.setItemStatus(DOWNLOAD, CacheItem.CacheState.DOWNLOADED);
		cache.setItemDownloaded(DOWNLOAD, true);
		cache.setItemProgress(DOWNLOAD, 1500);
		assertEquals("[6, 1, 2, 3, 4, 18, 19]", groups(menuOf(2)).toString());
	}

	@Test
	public void trackInfoOpensItsDialog() throws Exception {
		ContextMenuBuilder menu = menuOf(0);
		MenuItem info = menu.getItem(groups(menu).indexOf(6));
		assertEquals("Track info", info.getTitle().toString());
		screen.onContextItemSelected(info);
		// The info is loaded by a task; waiting for it and then idling lets the dialog be shown
		// before it is read.
		screen.infoTask.get(30, TimeUnit.SECONDS);
		idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Rising Fifth", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("A up to E.", text(dialog.getWindow().getDecorView(), R.id.description_text));
		// The arrays give only titles and descriptions, and the dialog hides the artist field for
		// this track.
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void nextPreviousAndTheSeekBarMoveThroughThePlayingTrack() {
		// Playing the first row gives next and previous a position to move from: 0 to 1 and back.
		tap(row(0));
		tap(screen.findViewById(R.id.next));
		assertEquals("Falling Fourth", player.get().getCurrentItem().title);
		assertEquals("Falling Fourth", shown(R.id.track_title));
		tap(screen.findViewById(R.id.prev));
		assertEquals("Rising Fifth", player.get().getCurrentItem().title);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.playing_mark).getVisibility());

		SeekBar seek = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would: 1500 ms into the 2000
		// ms track.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1500, true);
		idle();
		// The player moves on from where it was put while the seek completes.
		assertEquals(1500, player.get().getPosition(), 100);
		// 1500 ms is shown in whole seconds, so 1.5 s reads "0:01".
		assertEquals("0:01", shown(R.id.time_current));
	}

	@Test
	public void theOptionsMenuShowsAndSetsTheModesAndStops() {
		// A plain list of the arrays: there is nothing to refresh.
		assertNull(optionsMenu(screen).findItem(R.id.refresh));
		// A track has to be playing for the checked mode items to be read from the player; both
		// start off.
		tap(row(1));
		Menu menu = optionsMenu(screen);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
		menu = optionsMenu(screen);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

		// The screen has no jump to the playing row: Go to current track only says so, even while one plays.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		shadowOf(screen).clickMenuItem(R.id.stop);
		// Stop is sent as a queued start to AudioService and takes effect only once it is
		// delivered here.
		runStartedServices();
		assertTrue(player.get().isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void setAsSoundAsksForItsPermissionsThenHandsTheTrackToSetRingtoneService() {
		// Storage is reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Writing settings is not allowed yet: the screen explains and opens the system page for it.
		allowWriteSettings(false);
		// Group 1 is the first sound choice and leads to type 1; confirm accepts the explanation
		// before the settings page, then storage is granted.
		choose(0, 1);
		confirm();
		allowWriteSettingsOnItsPage(screen);
		// The value grantStorage returns matches the chosen group number in both grants here: 1,
		// then 3.
		assertEquals(1, grantStorage(screen));
		assertSoundJob("Rising Fifth", 1);

		// Both permissions are held now, so group 2 queues its job straight away, with type 2.
		choose(1, 2);
		assertSoundJob("Falling Fourth", 2);

		// Storage taken back after the user was asked once: the screen gives its reason before asking again.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		// Group 3 gives type 4; confirm accepts the rationale shown before storage is asked for
		// again.
		choose(2, 3);
		confirm();
		assertEquals(3, grantStorage(screen));
		assertSoundJob("Download Tone A", 4);
	}

	@Test
	public void rotationKeepsTheListTheModesThePlayingTrackAndAnOpenTrackInfo() throws Exception {
		// A screen built through its own controller, with the same intent, so recreate can stand
		// in for a rotation.
		ActivityController<Audio548432> controller = Robolectric.buildActivity(Audio548432.class, screen.getIntent()).setup();
		screen = controller.get();
		idle();
		tap(row(1));
		ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		shuffle.performClick();
		ColorFilter on = shuffle.getColorFilter();
		// Group 6 is track info; the dialog is opened for the third row before the rotation.
		choose(2, 6);
		screen.infoTask.get(30, TimeUnit.SECONDS);
		idle();

		// recreate puts a new instance in place, so screen has to be read from the controller
		// again.
		controller.recreate();
		screen = controller.get();
		// The new instance binds again and may queue starts; they are delivered before the checks.
		runStartedServices();
		assertEquals("Download Tone A", text(row(2), R.id.title_text));
		assertEquals(on, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals("Falling Fourth", shown(R.id.track_title));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.playing_mark).getVisibility());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Download Tone A", text(dialog.getWindow().getDecorView(), R.id.title_text));
	}

	@Test
	public void upReturnsHome() {
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// The home button is handled by navigating up to this intent; Robolectric does not carry out
		// Activity.navigateUpTo itself, so the intent it is given is checked.
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		// The parent intent must name HomeActivity and clear the activities above it.
		Intent up = screen.getSupportParentActivityIntent();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
