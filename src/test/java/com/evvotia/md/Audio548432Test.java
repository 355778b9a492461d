package com.evvotia.md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import java.util.concurrent.TimeUnit;

/** Audio548432 as the home screen opens it, with AudioService and AudioCacheService running behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio548432Test {
	private static final String DOWNLOAD = "http://localhost:8642/files/Download_Tone_A.wav";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> player;
	private AudioCacheService cache;
	private Audio548432 screen;

	@Before
	public void openScreen() {
		// The host's part: every source plays for 2 s, and binding reaches the running services.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		bind(new Intent(app, AudioCacheService.class), cache);
		bind(new Intent("com.evvotia.md.AudioCache.action.START", null, app, AudioCacheService.class), cache);
		player = Robolectric.buildService(AudioService.class).create();
		bind(new Intent("com.evvotia.md.audio.action.START", null, app, AudioService.class), player.get());
		screen = open();
	}

	private void bind(Intent intent, Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, service.getClass()), new ServiceBinder<>(service));
	}

	private Audio548432 open() {
		Activity home = AppLauncher.launch();
		Audio548432 opened = (Audio548432) AppLauncher.open(home, "Audio 548432");
		idle();
		return opened;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The row's long-press menu, built as the framework builds it. */
	private ContextMenuBuilder menuOf(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		return menu;
	}

	private static List<Integer> groups(ContextMenuBuilder menu) {
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	@Test
	public void listsTheTracksOfItsArrays() {
		String[] titles = app.getResources().getStringArray(R.array.Audio548432_track_titles);
		String[] descriptions = app.getResources().getStringArray(R.array.Audio548432_track_descriptions);
		assertEquals(3, titles.length);
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(i), R.id.title_text));
			assertEquals(descriptions[i], text(row(i), R.id.description_text));
		}
		assertEquals(app.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void aRowTapPlaysItThroughAudioService() {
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
		Object shuffleOff = shuffle.getColorFilter();
		shuffle.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(shuffleOff, shuffle.getColorFilter());
		Object shuffleOn = shuffle.getColorFilter();

		repeat.performClick();
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		repeat.performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());

		// A screen opened later shows the same modes.
		screen = open();
		assertEquals(shuffleOn, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertNotEquals(shuffleOff, repeat.getColorFilter());
		repeat.performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheListeningToText() {
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Rising Fifth", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theContextMenuOffersTheGroupsThatApplyToTheItem() {
		// An asset: track info, the three sounds and share; no download groups.
		assertEquals("[6, 1, 2, 3, 4]", groups(menuOf(0)).toString());
		// A downloadable file, by its cache state.
		assertEquals("[6, 1, 2, 3, 4, 11, 12, 15]", groups(menuOf(2)).toString());
		cache.setItemStatus(DOWNLOAD, CacheItem.CacheState.DOWNLOADING);
		assertEquals("[6, 1, 2, 3, 4, 13, 15]", groups(menuOf(2)).toString());
		cache.setItemStatus(DOWNLOAD, CacheItem.CacheState.DOWNLOADED);
		cache.setItemFlag(DOWNLOAD, true);
		cache.setProgress2(DOWNLOAD, 1500);
		assertEquals("[6, 1, 2, 3, 4, 18, 19]", groups(menuOf(2)).toString());
	}

	@Test
	public void trackInfoOpensItsDialog() throws Exception {
		ContextMenuBuilder menu = menuOf(0);
		MenuItem info = menu.getItem(groups(menu).indexOf(6));
		assertEquals("Track info", info.getTitle().toString());
		screen.onContextItemSelected(info);
		screen.infoTask.get(30, TimeUnit.SECONDS);
		idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Rising Fifth", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("A up to E.", text(dialog.getWindow().getDecorView(), R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void upReturnsHome() {
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// The home button is handled by navigating up to this intent; Robolectric does not carry out
		// Activity.navigateUpTo itself, so the intent it is given is checked.
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		Intent up = screen.getSupportParentActivityIntent();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
