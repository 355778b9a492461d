/*
 * An Android activity that shows one playlist of audio tracks and drives playback, downloads and
 * system-sound settings for it through services that it starts and binds. In onStart it binds
 * AudioService and AudioCacheService and registers four local broadcast receivers, and onStop
 * undoes all of this, so the audioService and audioCacheService fields can be null at any time.
 * The playlist is either built at once from resource arrays or loaded, expanded and saved by
 * Audio548432_PlaylistManager, whose results come back as broadcasts. Each path then stores the
 * list in the playlist field, hands it to the service and redraws the list. Shuffle and repeat
 * modes are kept in named preferences, while list scroll and playback state go to the activity
 * preferences, and a background CacheSyncTask keeps cache entries in line with the files on disk.
 */
package com.evvotia.md;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.Adapter;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item and context
 * listener for PlaylistAdapter, so every row tap and long press reports a row position back here.
 */
public class Audio548432 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
	/**
	 * Each of these four receivers is null while unregistered; onStart creates and registers one
	 * only when it is null, and onStop unregisters it and nulls it again.
	 */
	private Audio548432.AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Audio548432.PlaylistManagerReceiver playlistManagerReceiver;
	private Audio548432.AudioCacheServiceReceiver audioCacheServiceReceiver;
	private View trackInfoView;
	/**
	 * Set while the track info dialog (id 2) is meant to be on screen, and cleared by that
	 * dialog's OK button or by cancelling it. It is saved across recreation so the dialog can be
	 * filled again.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched while the progress dialog (id 3) shows. It is cleared
	 * once the lookup ends, fails or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoLoader infoTask;
	/**
	 * Volatile, so a write made on another thread is seen here; isNewUrl compares a live stream
	 * uri against it to decide whether a network lookup is worth doing.
	 */
	volatile String lastBadUrl;
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are ready;
	 * refreshPlaylistView and the service connection check it and then clear it.
	 */
	private boolean pendingFirstTrack;
	private boolean configChanging;
	private MenuItem refreshItem;
	/**
	 * The pending sound type: 1 ringtone, 2 notification, 3 alarm, or -1 when nothing waits. It
	 * also serves as the permission request code, so the permission result can be mapped back to a
	 * sound type.
	 */
	private int permissionRequest = -1;
	/**
	 * The playlist position the pending sound request acts on; -1 when nothing waits. Both fields
	 * are reset together on every outcome.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * True when a refresh progress indicator was asked for before the options menu existed;
	 * onCreateOptionsMenu shows the indicator when it sees this flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the playlist can be expanded, so the refresh menu item is kept; otherwise
	 * onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * The playlist the activity shows. After a load or a service connection it may be the same
	 * object the service holds, so changes to its current index or order also reach the service.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheApi;
	private PlayerType podcastMode = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private LocalBroadcastManager localBroadcastManager;
	private Toast toast = null;
	/**
	 * serviceBound is set by the connection callback, while bindRequested is set as soon as
	 * bindService is called. Checking both stops onStart from binding twice before the connection
	 * arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private static boolean firstRun = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * A track index taken from the launching intent's AutoPlayTrack extra; -1 means none. It is
	 * consumed by the first of refreshPlaylistView or the service connection that can play it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Sets the chosen track as a system sound once external storage write permission is present.
	 * When the permission is already granted, it calls setSystemSound at once; when a rationale is
	 * due, it first asks through a dialog; otherwise it asks the system directly. Both fields are
	 * stored first so the asynchronous paths can pick the request up again.
	 */
	private void requestSetSound(int sound, int trackIndex) {
		permissionRequest = sound;
		pendingTrackIndex = trackIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Only the positive button keeps the pending
								// request alive. Every other outcome clears both fields so a later
								// permission result cannot act on a stale track.
								switch(which) {
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequest = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio548432.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
										break;
									default:
										permissionRequest = -1;
										pendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequest = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// The sound code doubles as the request code, so onRequestPermissionsResult can
				// switch on 1, 2 or 3 to learn which sound was wanted.
				ActivityCompat.requestPermissions(this, new String[]{permission}, sound);
			}
		} else {
			// Menu code 3 (alarm) maps to sound type 4, because setSystemSound and
			// getSoundTypeName use 4 for alarms; getSoundTypeName throws on 3.
			switch (sound) {
				case 1:
					setSystemSound(trackIndex, 1);
					break;
				case 2:
					setSystemSound(trackIndex, 2);
					break;
				case 3:
					setSystemSound(trackIndex, 4);
			}
			// The request is done, so the pending state is cleared; otherwise a later settings or
			// permission result could repeat it.
			permissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the user to let the app change system settings, then opens the system screen for that
	 * with request code 50. permissionRequest and pendingTrackIndex stay set while that screen is
	 * open, so onActivityResult can retry requestSetSound when the user returns.
	 */
	private void requestWriteSettings(int sound, int trackIndex) {
		permissionRequest = sound;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: scheme points the settings screen at this app's own
								// entry.
								intent.setData(Uri.parse("package:com.evvotia.md"));
								Audio548432.this.startActivityForResult(intent, 50);
								break;
							default:
								permissionRequest = -1;
								pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequest = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. maxage is in
	 * milliseconds: onCreate and onRestart pass 86400000 (24 hours), and onCreate passes 0 while
	 * track info is being restored. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxage) {
		Intent loadIntent = new Intent("com.evvotia.md.Audio548432.PlaylistManager.action.LOAD", null, this, Audio548432_PlaylistManager.class);
		loadIntent.putExtra("com.evvotia.md.PlaylistManager.extra.FILENAME", "Audio548432_playlist.json");
		loadIntent.putExtra("com.evvotia.md.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
		this.startService(loadIntent);
	}

	/**
	 * True only when the service is bound and its playlist counts as this activity's list under
	 * isSamePlaylist. Most UI code checks it before it reads the service's position, state or
	 * controls.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Picks the repeat icon and tint. Only ONE_TRACK uses the single-track icon; OFF and any other
	 * value get the plain icon in the inactive colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode rm) {
		ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch(rm) {
				case OFF:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.inactiveColor, Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(this.activeColor, Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(this.activeColor, Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.inactiveColor, Mode.SRC_IN);
			}

		}
	}

	/**
	 * Called with the result of a metadata lookup. It clears pendingItem and infoTask first, so
	 * the progress dialog's cancel listener finds nothing left to cancel, and then posts the
	 * dialog work to the handler. The handler was created with the activity, so the work runs on
	 * the main thread even when the callback comes from a background task.
	 */
	void showTrackInfo(final AudioItem track, final LookupResult result) {
		this.pendingItem = null;
		this.infoTask = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public final void run() {
					Audio548432.this.removeDialog(3);
					String CRLF = System.getProperty("line.separator");
					String message;
					// A null result or the shared empty result leaves only the track title and an
					// empty shoutcast text, which bindTrackInfoViews then hides.
					if (result != null && result != LookupResult.empty()) {
						// A non-empty stream title is shown under the track title after two line
						// separators, so a title of "Radio" with a stream title of "News" becomes
						// "Radio", a blank line, then "News".
						if (result.getStreamTitle().length() > 0) {
							Audio548432.this.trackInfoTitle = track.title + CRLF + CRLF + result.getStreamTitle();
						} else {
							Audio548432.this.trackInfoTitle = track.title;
						}

						// A serverStatus of 0 reads as offline and any other value as online.
						// Listener counts and bitrate follow, one per line.
						message = Audio548432.this.getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + CRLF + Audio548432.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + CRLF + Audio548432.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + CRLF + Audio548432.this.getString(R.string.metadata_max_listeners, result.maxListeners) + CRLF + Audio548432.this.getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						Audio548432.this.trackInfoTitle = track.title;
						message = "";
					}

					Audio548432.this.trackInfoShoutcast = message;
					// Artist, album and year are blanked so that values from an earlier local
					// track do not show for this track.
					Audio548432.this.trackInfoArtist = "";
					Audio548432.this.trackInfoAlbum = "";
					Audio548432.this.trackInfoYear = "";
					Audio548432.this.trackInfoDescription = track.description;
					// Resets the scroll so a new description opens at its top.
					Audio548432.this.trackInfoScrollY = 0;
					Audio548432.this.showingTrackInfo = true;
					Audio548432.this.showDialog(2);
					Audio548432.this.isNewUrl(track.uri);
				}
			});
		}

	}

	/**
	 * The stored preference wins whenever the preferences object exists. Because the default is
	 * SEQUENTIAL's name, sm is null only when there are no preferences at all, and only then do
	 * the playlist, the service and finally SEQUENTIAL act as fallbacks. valueOf throws if a
	 * stored name matches no constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences sp = this.getPlayerPreferences();
		Playlist.ShuffleMode sm = null;
		if (sp != null) {
			String s = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			sm = Playlist.ShuffleMode.valueOf(s);
		}

		if (sm == null) {
			if (this.playlist != null) {
				sm = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				sm = this.audioService.getShuffleMode();
			} else {
				sm = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return sm;
	}

	/**
	 * These player preferences hold the shuffle and repeat modes. The list position and track
	 * index go to getPreferences instead.
	 */
	private SharedPreferences getPlayerPreferences() {
		return this.getSharedPreferences("com.evvotia.md.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Tints the shuffle button: active colour for SHUFFLE, inactive colour with the shuffle icon
	 * for SEQUENTIAL and any other value.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode sm) {
		ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch(sm) {
				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveColor, Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(this.activeColor, Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveColor, Mode.SRC_IN);
			}

		}
	}

	/**
	 * Applies the mode to the activity's playlist, then to the service's playlist, then to the
	 * indicator and the stored preference, and shows the message if one is given. The menu path
	 * passes null, so no toast appears there.
	 */
	private void setShuffleMode(Playlist.ShuffleMode sm, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = sm;
			if (sm == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = sm;
			// The service list is reshuffled only when it does not already have the activity
			// list's order, so a list that matches is not shuffled a second time.
			if (sm == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(sm);
		SharedPreferences sp = this.getPlayerPreferences();
		if (sp != null) {
			Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", sm.name());
				// commit writes at once, so getShuffleMode called right after sees the new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * The same listener handles both buttons, so callers tell OK from Cancel by the which
	 * argument. A back press or an outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Same lookup order as getShuffleMode: the stored REPEAT_MODE, defaulting to OFF, wins; the
	 * playlist, the service and OFF are used only when there are no preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences sp = this.getPlayerPreferences();
		Playlist.RepeatMode rm = null;
		if (sp != null) {
			String s = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			rm = Playlist.RepeatMode.valueOf(s);
		}

		if (rm == null) {
			if (this.playlist != null) {
				rm = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				rm = this.audioService.getRepeatMode();
			} else {
				rm = Playlist.RepeatMode.OFF;
			}
		}

		return rm;
	}

	/**
	 * The pause button shows only when playback is on and the service plays this activity's list;
	 * otherwise the play button shows. When both views exist, exactly one is visible. The views
	 * are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playingPlaylist = isPlaying && this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (playingPlaylist) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (playingPlaylist) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * True for a non-null uri that differs from lastBadUrl.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(this.lastBadUrl);
	}

	// True when the cache service has a local file for this path and it exists.
	private boolean isCachedOnDisk(String path) {
		return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * A missing TelephonyManager counts as having phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 no runtime grant exists for writing system settings, so the method returns
	 * true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Stores the first fully visible row (0 when none is), plus the playlist's playback state and
	 * current index, in the activity preferences. refreshPlaylistView reads listIndex back to
	 * restore the scroll. Nothing is saved before the layout manager exists.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * Shows refresh progress by expanding the refresh item's action view when the menu already
	 * exists. Otherwise it sets startProgressWhenReady so onCreateOptionsMenu can show the
	 * progress later.
	 */
	private void updateRefreshAction() {
		boolean hasActionButton;
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			hasActionButton = false;
		} else {
			hasActionButton = true;
		}

		this.startProgressWhenReady = hasActionButton;
	}

	/**
	 * Collapses the progress view and drops any deferred request, so a later menu creation does
	 * not show stale progress.
	 */
	private void hideRefreshAction() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Reuses one Toast, so a quick run of messages replaces the text on screen instead of queueing
	 * several toasts. Null or empty text is ignored.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(s);
				this.toast.show();
			}
		}

	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A colour of -1 means no swatch colour. The controls bar then keeps its background, and
	 * applyThemeColors falls back to the theme.
	 */
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(accentColor);
	}

	private int toolbarColor;
	/**
	 * Works out the active colour from the accent, or from the toolbar theme's primary colour when
	 * the accent is -1. The inactive colour is a contrast colour against it. Play, pause, prev,
	 * next and the time and title texts get the active colour, and the shuffle and repeat
	 * indicators get the inactive one.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int baseThemeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			if (baseThemeId != 0) {
				this.activeColor = ThemeUtils.resolvePrimaryColor(ThemeUtils.resolveThemeContext(this, baseThemeId));
			}
		} else {
			this.activeColor = accentColor;
		}

		// The inactive colour starts equal to the active one, so if the toolbar theme cannot be
		// resolved (id 0) both end up the same.
		this.inactiveColor = this.activeColor;
		int baseThemeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
		if (baseThemeId != 0) {
			this.inactiveColor = ThemeUtils.resolveContrastColor(ThemeUtils.resolveThemeContext(this, baseThemeId), this.activeColor);
		}

		ImageView view = (ImageView)this.findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.activeColor, Mode.SRC_IN);
		}

		view = (ImageView)this.findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.activeColor, Mode.SRC_IN);
		}

		TextView textView = (TextView)this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		textView = (TextView)this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		view = (ImageView)this.findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(this.activeColor, Mode.SRC_IN);
		}

		view = (ImageView)this.findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(this.activeColor, Mode.SRC_IN);
		}

		view = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(this.inactiveColor, Mode.SRC_IN);
		}

		view = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(this.inactiveColor, Mode.SRC_IN);
		}

		textView = (TextView)this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

	}

	/**
	 * statusText keeps the last title so it can be saved in instance state and compared against
	 * the no_track string elsewhere. The view is looked up again after trackTitleView is reset to
	 * null.
	 */
	private void setTrackTitle(String s) {
		this.statusText = s;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(s);
		}

	}

	private void setTotalTimeText(String s) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(s);
		}

	}

	private void setCurrentTimeText(String s) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(s);
		}

	}

	/**
	 * Routes each control to the service as a start intent, or handles it in the activity when the
	 * service does not play this list. Play first hands the activity playlist to the service and
	 * starts from its current index, or from 0 when there is no playlist. Play, pause and stop do
	 * nothing while the service is unbound.
	 */
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.resumePosition = 0;
					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					playIntent.putExtra("com.evvotia.md.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);
					this.startService(playIntent);
					getAnalyticsEvent();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this list, prev and next go through the service.
				// Otherwise they only move the local selection and redraw the rows, without
				// starting playback.
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes and shows a toast naming the new one.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
				Playlist.RepeatMode rm = this.getRepeatMode();
				switch(rm) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				}
			}
		}

	}

	/**
	 * Sets the mode on the service and on the local playlist, updates the indicator, stores the
	 * name with commit, and shows the message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode rm, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(rm);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = rm;
		}

		this.updateRepeatIndicator(rm);
		SharedPreferences sp = this.getPlayerPreferences();
		if (sp != null) {
			Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", rm.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	private int activeColor = ThemeUtils.DEFAULT_COLOR;
	private int inactiveColor = ThemeUtils.DEFAULT_COLOR;
	private Audio548432.CacheSyncTask cacheTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts the sound types 1, 2 and 4. Type 3 and any other value throw
	 * IllegalArgumentException, so callers must pass a type that has already been mapped.
	 */
	private String getSoundTypeName(int sound) {
		int id = 0;
		switch(sound) {
			case 1:
				id = R.string.ringtone;
				break;
			case 2:
				id = R.string.notification_sound;
				break;
			case 3:
			default:
				throw new IllegalArgumentException("Invalid type: " + sound);
			case 4:
				id = R.string.alarm_sound;
		}

		return this.getString(id);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not a live stream, and that a ringtone has phone service. It
	 * then hands the track, the playlist folder and the type to SetRingtoneService. Each failed
	 * check shows its own toast and stops there.
	 */
	private void setSystemSound(int trackIndex, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem track = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(trackIndex)) {
					track = this.playlist.getItem(trackIndex);
				}

				if (track != null) {
					if (track.trackType.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!this.hasPhoneService() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.evvotia.md.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.evvotia.md.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.evvotia.md.SetRingtoneService.RINGTONE_TYPE", soundType);
					this.startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	public final void onItemClick(int position) {
		if (position >= 0) {
			this.playTrackAt(position);
			getAnalyticsEvent();
			this.getActivityTitleForAnalytics();
		}

	}

	/**
	 * Builds the row menu. The group id encodes the action and the item id carries the row
	 * position, which onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share, 11 to 19 cache and playback actions. The ringtone entry also needs phone
	 * service.
	 */
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem track = this.playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// The download groups apply only to a cacheable track that is not live, by its cache
			// state and by whether it is the current track of the list the service plays.
			if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
				// With no cache service bound, the track is treated as an empty cache entry, so it
				// gets Download entries but no Cancel or Delete.
				CacheItem cached = this.audioCacheService != null ? this.audioCacheService.getItem(track.uri) : CacheItem.empty();
				boolean current = this.isPlayingPlaylist() && this.playlist.isCurrentIndex(position);
				// A queued or active download offers only Cancel; a track not yet downloaded
				// offers Download and play and Download; a downloaded track offers neither.
				if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, "Cancel download");
				} else if (!cached.downloaded) {
					menu.add(11, position, 0, "Download and play");
					menu.add(12, position, 0, "Download");
				}

				// current can be true only when isPlayingPlaylist held, which needs a bound
				// service, so audioService is non-null in these checks.
				if (current && this.audioService.isPaused()) {
					menu.add(14, position, 0, "Resume");
				} else if (!current && !cached.downloaded) {
					menu.add(15, position, 0, "Stream");
				}

				if (current && this.audioService.isPlaying()) {
					menu.add(16, position, 0, "Pause");
				}

				if (current && !this.audioService.isStopped()) {
					menu.add(17, position, 0, "Stop");
				}

				// Restart is offered for the current track, or for any track with stored progress
				// above zero.
				if (current || cached.progress > 0) {
					menu.add(18, position, 0, "Restart");
				}

				if (cached.downloaded) {
					menu.add(19, position, 0, "Delete download");
				}
			}
		}

	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	private String statusText;
	/**
	 * Runs when AudioService binds. It stores the service, redraws the controls, resumes the
	 * blinking time when paused, and settles which playlist object the activity and the service
	 * share. Any pending auto-play is started last, and both indicators are refreshed from the
	 * stored modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			Audio548432.this.audioService = (AudioService)serviceBinder.serviceReference.get();
			Audio548432.this.serviceBound = true;
			Audio548432.this.refreshPlaybackUi();
			if (Audio548432.this.audioService != null && Audio548432.this.isPlayingPlaylist() && Audio548432.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio548432.this.blinker != null) {
				Audio548432.this.blinker.start();
			}

			if (Audio548432.this.playlist != null && Audio548432.this.audioService != null) {
				Playlist svcPlaylist = Audio548432.this.audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (Audio548432.this.playlist.isSamePlaylist(svcPlaylist)) {
						// When the service already holds this list, the activity adopts the
						// service's object, so both share one current index and one shuffle order.
						Audio548432.this.playlist = svcPlaylist;
						Audio548432.this.audioService.resumePosition = 0;
						Audio548432.this.audioService.setStopAfterCurrent(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Audio548432.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					// When the service has no list or an empty one, it is given the activity's
					// list instead.
					Audio548432.this.audioService.setPlaylist(Audio548432.this.playlist);
					Audio548432.this.audioService.resumePosition = 0;
					Audio548432.this.audioService.setStopAfterCurrent(false);
				}

				// A track index from the launching intent wins over pendingFirstTrack, and both
				// are cleared so the auto-play happens only once.
				if (Audio548432.this.autoPlayTrack >= 0) {
					Audio548432.this.playTrackAt(Audio548432.this.autoPlayTrack);
					Audio548432.this.autoPlayTrack = -1;
					Audio548432.this.pendingFirstTrack = false;
				} else if (Audio548432.this.pendingFirstTrack) {
					Audio548432.this.playTrackAt(0);
					Audio548432.this.pendingFirstTrack = false;
				}
			}

			Audio548432.this.updateShuffleIndicator(Audio548432.this.getShuffleMode());
			Audio548432.this.updateRepeatIndicator(Audio548432.this.getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName name) {
			Audio548432.this.serviceBound = false;
		}
	};
	/**
	 * Runs when the cache service binds. It names the current cache file, loads this activity's
	 * cache file, then starts a sync so the rows show download states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			Audio548432.this.audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			Audio548432.this.cacheBound = true;
			Audio548432.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Audio548432.this.audioCacheService.loadCache("Audio548432_cache.dat");
			Audio548432.this.startCacheSync();
		}

		public final void onServiceDisconnected(ComponentName name) {
			Audio548432.this.cacheBound = false;
			Audio548432.this.cacheApi = null;
		}
	};
	/**
	 * Makes index the current track and, when the adapter has an item there and the service is
	 * bound, hands the whole playlist to the service and starts playback at index with no resume
	 * offset. If the connection has not arrived yet, the play intent is also used to bind, so the
	 * UI refreshes when it connects.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.resumePosition = 0;
			this.audioService.setStopAfterCurrent(false);
			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.evvotia.md.extra.TRACK_INDEX", index);
			this.startService(playIntent);
			// Forces setTrackTitle to look the title view up again on its next call.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi();
			}
		}

	}

	/**
	 * The playlist travels to the manager through setCurrentPlaylist rather than inside the
	 * intent. It must be set before startService so the manager finds it. PLAYLIST_SAVED arrives
	 * when the save is done.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.evvotia.md.Audio548432.PlaylistManager.action.SAVE", null, this, Audio548432_PlaylistManager.class);
		saveIntent.putExtra("com.evvotia.md.PlaylistManager.extra.FILENAME", "Audio548432_playlist.json");
		Audio548432_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	/**
	 * Builds an empty playlist shell with the key, the stored modes and this class name as id, and
	 * passes it to the manager through setCurrentPlaylist. The intent names the four resource
	 * arrays to fill it from and asks for a save afterwards. The refresh progress shows until
	 * PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.evvotia.md.Audio548432.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio548432_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		// The key joins literal parts into "Audio548432/playlist_990885_869516_548432"; onCreate
		// builds the same key for the non-expandable path.
		playlistExpander.key = "Audio548432/playlist_" + 990885 + "_" + 869516 + "_" + 548432;
		playlistExpander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = this.getShuffleMode();
		playlistExpander.repeatMode = this.getRepeatMode();
		playlistExpander.id = this.getClass().getName();
		Playlist expanded = playlistExpander.build();
		Audio548432_PlaylistManager.setCurrentPlaylist(expanded);
		expandIntent.putExtra("com.evvotia.md.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548432_track_files);
		expandIntent.putExtra("com.evvotia.md.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548432_track_titles);
		expandIntent.putExtra("com.evvotia.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548432_track_descriptions);
		expandIntent.putExtra("com.evvotia.md.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548432_track_types);
		expandIntent.putExtra("com.evvotia.md.PlaylistManager.extra.FILENAME", "Audio548432_playlist.json");
		expandIntent.putExtra("com.evvotia.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		this.updateRefreshAction();
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist target) {
		if (this.audioService != null && target != null) {
			Playlist svcPlaylist = this.audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.checkConsistency();
				// When the service holds some other object than the activity's list, the target
				// first has to describe the same list; if it does not, the method returns and the
				// service keeps what it plays.
				if (!svcPlaylist.isSameInstance(this.playlist)) {
					if (!svcPlaylist.isSamePlaylist(target)) {
						return;
					}

					int currentIndex = svcPlaylist.getCurrentIndex();
					// If the service list's current index does not point at the item the service
					// is playing, the position is looked up in target, first by item and then by
					// uri. For example, a playing track whose uri sits at position 5 of the
					// reloaded list makes 5 the target's current index.
					if (currentIndex == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem curr = this.audioService.getCurrentItem();
						if (curr != null) {
							currentIndex = target.indexOf(curr);
							if (currentIndex == -1) {
								currentIndex = target.indexOfUri(curr.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (target.isValidIndex(currentIndex)) {
						target.setCurrentIndex(currentIndex);
					}
				}

				// The target takes the service's playback state so the rows draw the right state
				// for the current track.
				target.playbackState = this.audioService.getPlaybackState();
			}

			// Reached also when the service had no playlist at all, so a first load is handed
			// straight to the service.
			this.audioService.setPlaylist(target);
			this.audioService.resumePosition = 0;
		}
	}

	/**
	 * Creates the adapter on the first call and swaps in the new playlist after that, then scrolls
	 * to the stored listIndex. When the service is bound, it also consumes a pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio548432));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
			if (sp != null) {
				int listIndex = sp.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			if (this.playlist != null && this.audioService != null) {
				if (this.autoPlayTrack >= 0) {
					boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					// && binds tighter than ||, so playback starts when the service is stopped, or
					// when it is paused on a different list. A paused session of this same list is
					// left alone.
					if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
						this.playTrackAt(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
				} else if (this.pendingFirstTrack) {
					boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
						this.playTrackAt(0);
					}
				} else {
					// With nothing pending, pendingFirstTrack is not touched.
					return;
				}

				this.pendingFirstTrack = false;
			}
		}

	}

	/**
	 * Redraws the seek bar, times, title and play/pause buttons from the service. When no service
	 * is bound, or it plays another list, everything is reset to 0:00 and no_track and the method
	 * returns early. Otherwise it uses the service's duration and position and starts the
	 * one-second progress loop while playing. The seek listener is installed again on each call.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinkingTime();
				Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			this.seekBar.setEnabled(true);
			if (this.audioService.hasCurrentTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// The title is replaced only while nothing meaningful shows, so a title already
				// set by a broadcast, such as an error text, is kept.
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getPosition();
				// A position or duration of -1 stands for unknown and is shown as 0:00.
				if (position != -1) {
					this.seekBar.setProgress(position);
					this.setCurrentTimeText(TimeFormat.format(position));
				} else {
					this.seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}

				int duration = this.audioService.getDuration();
				if (duration != -1) {
					this.setTotalTimeText(TimeFormat.format(duration));
				} else {
					this.setTotalTimeText("0:00");
				}

				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.seekBar.setProgress(0);
			}

			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				// Only drags by the user seek the service. The updater's own setProgress calls
				// report fromUser false, so they do not loop back into seekTo.
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && Audio548432.this.audioService != null) {
						if (Audio548432.this.isPlayingPlaylist()) {
							Audio548432.this.audioService.seekTo(progress);
						}

						Audio548432.this.setCurrentTimeText(TimeFormat.format(progress));
					}

				}

				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}

	}

	/**
	 * After stopping the blinker the time view is made visible again, since the blink may have
	 * left it invisible.
	 */
	private void stopBlinkingTime() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Each run flips the current time view between visible and invisible, so repeated runs make it
	 * blink while paused. BlinkController decides when the runs happen.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		public final void run() {
			if (Audio548432.this.currentTimeView != null) {
				if (Audio548432.this.blinkVisible) {
					Audio548432.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio548432.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio548432.this.blinkVisible = !Audio548432.this.blinkVisible;
			}

		}
	});
	/**
	 * Re-posts itself every 1000 ms for as long as the service reports playing, so the loop ends
	 * by itself once playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (Audio548432.this.audioService != null && Audio548432.this.seekBar != null) {
				int position = Audio548432.this.audioService.getPosition();
				if (position != -1) {
					Audio548432.this.seekBar.setProgress(position);
					Audio548432.this.setCurrentTimeText(TimeFormat.format(position));
				} else {
					Audio548432.this.seekBar.setProgress(position);
					Audio548432.this.setCurrentTimeText("0:00");
				}

				if (Audio548432.this.audioService.isPlaying()) {
					Audio548432.this.seekBar.postDelayed(Audio548432.this.progressUpdater, 1000L);
				}
			}

		}
	};

	/**
	 * Builds the share text as the title followed by any album, artist and year in brackets, plus
	 * the uri for a shareable track. For example, title "Song", album "Live" and year "1999" with
	 * no artist give "Song (Live, 1999)". A track with no title falls back to its uri, and the
	 * result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String status = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String name = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasAlbum || hasArtist || hasYear) {
				name = name + " (";
				if (hasAlbum) {
					name = name + album;
					if (hasArtist) {
						name = name + ", " + artist;
					}

					if (hasYear) {
						name = name + ", " + year;
					}
				} else if (hasArtist) {
					name = name + artist;
					if (hasYear) {
						name = name + ", " + year;
					}
				} else if (hasYear) {
					name = name + year;
				}

				name = name + ")";
			}

			if (item.isShareable()) {
				if (name.length() > 0) {
					name = name + " ";
				}

				name = name + item.uri;
			}

			status = name;
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			status = item.uri;
		}

		return this.getString(R.string.listening_to, status);
	}

	/**
	 * Dialog 3 is the progress dialog shown while track info loads, and preparing it starts the
	 * lookup that fits the track type. The lookup's callback later calls showTrackInfo, which
	 * removes dialog 3 and opens dialog 2.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Nothing is filled in unless the dialog is meant to show and its view was inflated in
			// onCreateDialog. In bindTrackInfoViews each section is hidden with its heading and line
			// when its text is null or empty.
			if (!this.showingTrackInfo || this.trackInfoView == null) {
				return;
			}

			this.bindTrackInfoViews();
		} else if (id == 3) {
			final AudioItem track = this.pendingItem;
			if (track != null) {
				if (track.trackType.isLiveStream()) {
					// A live stream is looked up over the network only when its uri differs from
					// lastBadUrl. Otherwise the info dialog opens at once with an empty result.
					if (this.isNewUrl(track.uri)) {
						Audio548432_TrackLookupCallback callback = new Audio548432_TrackLookupCallback(this, track);
						MetadataTask task = new MetadataTask(callback);
						this.infoTask = task;
						task.execute(track.uri);
						return;
					}

					this.showTrackInfo(track, LookupResult.empty());
					return;
				}

				Audio548432_TrackInfoListener callback = new Audio548432_TrackInfoListener(this, track);
				// A packaged asset is opened by its path under the playlist folder: folder "audio"
				// and uri "a.mp3" give "audio/a.mp3", and an empty or null folder uses the uri
				// alone.
				if (track.isLocalAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					this.infoTask = task;

					try {
						String fileName = track.uri;
						String uri = null;
						String folder = this.playlist.folder;
						if (folder == null || "".equals(folder)) {
							uri = fileName;
						} else {
							uri = folder + "/" + fileName;
						}

						AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(uri);
						task.execute(assetFileDescriptor);
					} catch (IOException e) {
						// If the asset cannot be opened, the lookup state is cleared and the
						// progress dialog is closed on the main thread with a toast.
						e.printStackTrace();
						this.infoTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								public final void run() {
									Audio548432.this.removeDialog(3);
									if (!track.trackType.isLiveStream()) {
										Audio548432.this.showToast(Audio548432.this.getString(R.string.metadata_status_file_not_found, track.title));
									} else {
										Audio548432.this.showToast(Audio548432.this.getString(R.string.metadata_status_unavailable));
									}

									Audio548432.this.pendingItem = null;
								}
							});
						}
					}

					return;
				}

				// Any other non-live track is read by LocalInfoTask from its uri.
				LocalInfoTask task = new LocalInfoTask(callback);
				this.infoTask = task;
				task.execute(track.uri);
				return;
			}

			// With no pending item, for example after a restore that saved none, the progress
			// dialog is just closed.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					public final void run() {
						Audio548432.this.removeDialog(3);
					}
				});
			}
		}
	}

	void stopTrackInfoLookup() {
		this.infoTask = null;
		this.pendingItem = null;
	}

	/**
	 * A fresh dialog starts scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Fills the track info view from the trackInfo fields. The title falls back to
	 * track_has_no_title, and each of artist, album, year, shoutcast and description is shown with
	 * its heading and line only when its text is non-empty.
	 */
	void bindTrackInfoViews() {
		if (this.trackInfoView == null) {
			return;
		}

		TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
		if (titleTextView != null) {
			titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
		}

		View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
		View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
		if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}

			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}

			if (artistTextView != null) {
				artistTextView.setText(this.trackInfoArtist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}

			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}

			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}

		View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
		View albumLine = this.trackInfoView.findViewById(R.id.album_line);
		TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
		if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
			if (albumHeading != null) {
				albumHeading.setVisibility(View.VISIBLE);
			}

			if (albumLine != null) {
				albumLine.setVisibility(View.VISIBLE);
			}

			if (albumTextView != null) {
				albumTextView.setText(this.trackInfoAlbum);
				albumTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (albumHeading != null) {
				albumHeading.setVisibility(View.GONE);
			}

			if (albumLine != null) {
				albumLine.setVisibility(View.GONE);
			}

			if (albumTextView != null) {
				albumTextView.setVisibility(View.GONE);
			}
		}

		View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
		View yearLine = this.trackInfoView.findViewById(R.id.year_line);
		TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
		if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
			if (yearHeading != null) {
				yearHeading.setVisibility(View.VISIBLE);
			}

			if (yearLine != null) {
				yearLine.setVisibility(View.VISIBLE);
			}

			if (yearTextView != null) {
				yearTextView.setText(this.trackInfoYear);
				yearTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (yearHeading != null) {
				yearHeading.setVisibility(View.GONE);
			}

			if (yearLine != null) {
				yearLine.setVisibility(View.GONE);
			}

			if (yearTextView != null) {
				yearTextView.setVisibility(View.GONE);
			}
		}

		View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
		if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
			if (shoutcastHeading != null) {
				shoutcastHeading.setVisibility(View.VISIBLE);
			}

			if (shoutcastLine != null) {
				shoutcastLine.setVisibility(View.VISIBLE);
			}

			if (shoutcastTextView != null) {
				shoutcastTextView.setText(this.trackInfoShoutcast);
				shoutcastTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (shoutcastHeading != null) {
				shoutcastHeading.setVisibility(View.GONE);
			}

			if (shoutcastLine != null) {
				shoutcastLine.setVisibility(View.GONE);
			}

			if (shoutcastTextView != null) {
				shoutcastTextView.setVisibility(View.GONE);
			}
		}

		View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
		View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
		TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
		if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
			if (descriptionHeading != null) {
				descriptionHeading.setVisibility(View.VISIBLE);
			}

			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.VISIBLE);
			}

			if (descriptionTextView != null) {
				descriptionTextView.setText(this.trackInfoDescription);
				descriptionTextView.setVisibility(View.VISIBLE);
				final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The scroll is posted so it runs after the new description has been laid out;
					// the saved offset is restored after a recreation.
					scrollView.post(new Runnable() {
						public final void run() {
							scrollView.scrollTo(0, Audio548432.this.trackInfoScrollY);
						}
					});
				}
			}
		} else {
			if (descriptionHeading != null) {
				descriptionHeading.setVisibility(View.GONE);
			}

			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.GONE);
			}

			if (descriptionTextView != null) {
				descriptionTextView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * is about to show.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode rm = this.getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch(rm) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
				}

				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The item id carries the row position set in onCreateItemContextMenu, and the group id picks
	 * the action. An id of -1 goes to the superclass. A break inside the switch still reaches the
	 * final return true, so these items count as handled even when nothing was done.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int group = item.getGroupId();
			Intent intent;
			AudioItem track;
			switch(group) {
				case 1:
					if (!this.ringtoneMenuEnabled) {
						break;
					}

					// Without write-settings access, the settings screen is opened first, and
					// onActivityResult resumes the request.
					if (this.canWriteSettings()) {
						this.requestSetSound(1, trackIndex);
					} else {
						this.requestWriteSettings(1, trackIndex);
					}

					return true;
				case 2:
					if (!this.notificationMenuEnabled) {
						break;
					}

					if (this.canWriteSettings()) {
						this.requestSetSound(2, trackIndex);
					} else {
						this.requestWriteSettings(2, trackIndex);
					}

					return true;
				case 3:
					if (!this.alarmMenuEnabled) {
						break;
					}

					if (this.canWriteSettings()) {
						this.requestSetSound(3, trackIndex);
					} else {
						this.requestWriteSettings(3, trackIndex);
					}

					return true;
				case 4:
					if (!this.shareMenuEnabled) {
						break;
					}

					intent = null;
					if (this.playlist != null) {
						track = this.playlist.getItem(trackIndex);
						if (track == null) {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							break;
						}

						// The share text comes from describeTrack; an empty result falls back to
						// the app name.
						String messageText = this.describeTrack(track);
						if (messageText.length() == 0) {
							messageText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, messageText);
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						this.startActivity(intent);
						return true;
					}
					break;
				case 5:
				case 7:
				case 8:
				case 9:
				case 10:
				default:
					return super.onContextItemSelected(item);
				// Info stores the track as pendingItem and opens the progress dialog, and
				// onPrepareDialog starts the lookup from there.
				case 6:
					if (this.playlist != null) {
						track = this.playlist.getItem(trackIndex);
						if (track != null) {
							track.trackType.isLiveStream();
							this.pendingItem = track;
							this.showDialog(3);
						}
					}
					break;
				case 11:
					if (this.playlist == null) {
						break;
					}

					track = this.playlist.getItem(trackIndex);
					if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
						// Download and play: the play intent carries the index, playlist id,
						// manager prefix and title, and gets a PendingIntent to reload the
						// playlist. Each PendingIntent takes its own fresh request code. The cache
						// service fires playAfter when the download ends; it is called directly
						// when bound and reached with a DOWNLOAD intent otherwise.
						int requestCode = RequestCodeGenerator.next();
						Playlist playlist = this.playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.evvotia.md.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.evvotia.md.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.evvotia.md.extra.PLAYLIST_ID", playlist.id);
						}

						playIntent.putExtra("com.evvotia.md.extra.PLAYLIST_MANAGER_PREFIX", Audio548432_PlaylistManager.getPrefix());
						Intent loadIntent;
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.evvotia.md.extra.TITLE", title);
						}

						loadIntent = Audio548432_PlaylistManager.createLoadIntent(this, "Audio548432_playlist.json");
						// Both PendingIntents get fresh request codes from RequestCodeGenerator, so one
						// download's play and load intents do not replace those of another.
						playIntent.putExtra("com.evvotia.md.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent playAfter = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playAfter != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(track.uri, false, true, playAfter);
							} else {
								loadIntent = new Intent("com.evvotia.md.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								loadIntent.putExtra("com.evvotia.md.extra.FROM_URI", track.uri);
								loadIntent.putExtra("com.evvotia.md.extra.AUTOPLAY", true);
								loadIntent.putExtra("com.evvotia.md.extra.AUTOPLAY_INTENT", playAfter);
								this.startService(loadIntent);
							}

							getAnalyticsEvent();
							this.getActivityTitleForAnalytics();
							return true;
						} else {
							// PendingIntent.getService returning null is reported as a failure to
							// start the audio service.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				case 12:
					if (this.playlist == null) {
						break;
					}

					track = this.playlist.getItem(trackIndex);
					if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
						if (this.audioCacheService != null) {
							// Download only: queued on the bound service, or sent as a DOWNLOAD
							// intent with AUTOPLAY false.
							this.audioCacheService.queueDownload(track.uri);
						} else {
							intent = new Intent("com.evvotia.md.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evvotia.md.extra.FROM_URI", track.uri);
							intent.putExtra("com.evvotia.md.extra.AUTOPLAY", false);
							this.startService(intent);
						}

						return true;
					}
					break;
				case 13:
					if (this.playlist == null) {
						break;
					}

					track = this.playlist.getItem(trackIndex);
					if (track != null) {
						// Cancelling needs the bound cache service; without it the item is still
						// reported as handled.
						if (this.audioCacheService != null) {
							this.audioCacheService.cancelDownload(track.uri);
						}

						return true;
					}
					break;
				case 14:
				// Resume and Stream both call playTrackAt, which starts the service at this row.
				case 15:
					this.playTrackAt(trackIndex);
					getAnalyticsEvent();
					this.getActivityTitleForAnalytics();
					return true;
				case 16:
					// Pause and Stop act only on the current track of the list the service plays.
					// Any other row falls through to return true without an effect.
					if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(trackIndex)) {
						break;
					}

					this.audioService.resumePosition = 0;
					this.audioService.setStopAfterCurrent(false);
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
					return true;
				case 17:
					if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(trackIndex)) {
						break;
					}

					this.audioService.resumePosition = 0;
					this.audioService.setStopAfterCurrent(false);
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
					return true;
				case 18:
					if (this.audioService == null || this.playlist == null) {
						break;
					}

					// Restart seeks the current track to 0 and resets its stored progress. For any
					// other row it only resets the stored progress, which needs the bound cache
					// service; the rows are redrawn when either happened.
					boolean listChange = false;
					boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (sameList && this.playlist.isCurrentIndex(trackIndex)) {
						this.audioService.resumePosition = 0;
						this.audioService.setStopAfterCurrent(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getItemUri(trackIndex), 0);
						}

						listChange = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(this.playlist.getItemUri(trackIndex), 0);
						listChange = true;
					}

					if (listChange) {
						Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19:
					if (this.playlist == null) {
						break;
					}

					track = this.playlist.getItem(trackIndex);
					if (track != null) {
						if (this.audioCacheService != null) {
							// Deleting goes to the bound cache service, or is sent as a DELETE
							// intent when it is not bound.
							this.audioCacheService.deleteItem(track.uri);
						} else {
							Intent deleteLocalIntent = new Intent("com.evvotia.md.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteLocalIntent.putExtra("com.evvotia.md.extra.FROM_URI", track.uri);
							this.startService(deleteLocalIntent);
						}

						return true;
					}
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up the controls bar, buttons and list, restores dialog and title state, reads
	 * AutoPlayTrack, and then picks the playlist source. While the manager is busy, its broadcast
	 * is awaited; an expandable list is loaded through the manager; any other list is built here
	 * from resources.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio548432_activity_title);
		ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID (-1) lets the inflated root keep the id from its own layout, which
			// onToolbarSwatchReady looks up as R.id.music_controls.
			musicControls.setInflatedId(-1);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameResId == -1) {
			this.appNameResId = AppUtils.getAppNameResId(this);
		}

		// Set when the saved state was showing or fetching track info.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			this.showingTrackInfo = showingTrackInfo;
			// Saved state keys must match the ones in onSaveInstanceState, including
			// "LastBad7Html" as written.
			String url = savedInstanceState.getString("LastBad7Html");
			this.lastBadUrl = url;
			AudioItem track = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			this.pendingItem = track;
			if (this.pendingItem != null) {
				trackInfoPending = true;
			}

			String title = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoTitle = title;
			String album = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoAlbum = album;
			String artist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoArtist = artist;
			String year = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoYear = year;
			String shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoShoutcast = shoutcast;
			String description = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoDescription = description;
			int scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.trackInfoScrollY = scrollY;
			String status = savedInstanceState.getString("StatusText");
			this.statusText = status;
			// A saved title is put back at once, before any service connection can set a new one.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			boolean refresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.needRefreshAction = refresh;
			boolean expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			this.playlistExpandable = expandable;
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			int playIndex = intent.getIntExtra("AutoPlayTrack", -1);
			this.autoPlayTrack = playIndex;
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared here, so auto-play after creation comes only from autoPlayTrack.
		this.pendingFirstTrack = false;
		// When a load or expansion is already running, for example across a rotation, no new
		// request is made; the receiver picks up its result.
		boolean pmActive = Audio548432_PlaylistManager.isLoadingOrExpanding(this);
		if (!pmActive) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548432_track_types, R.array.Audio548432_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours. While track info is shown or pending, 0 is passed
				// instead.
				long maxAge = 86400000L;
				if (this.showingTrackInfo || trackInfoPending) {
					maxAge = 0L;
				}

				this.loadPlaylist(maxAge);
			} else {
				// A list that cannot expand is built right away from the four resource arrays and
				// shown, with no round trip through the manager.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio548432/playlist_" + 990885 + "_" + 869516 + "_" + 548432;
				Playlist.PlaylistExpander pe = playlistExpander.withResources(this, R.array.Audio548432_track_files, R.array.Audio548432_track_titles, R.array.Audio548432_track_descriptions, R.array.Audio548432_track_types);
				pe.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
				pe.shuffleMode = this.getShuffleMode();
				pe.repeatMode = this.getRepeatMode();
				pe.id = this.getClass().getName();
				this.playlist = pe.build();
				this.refreshPlaylistView();
			}
		} else {
			// On a fresh start during a manager run, the expandable flags are computed here,
			// because no saved state supplies them.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548432_track_types, R.array.Audio548432_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio548432_PlaylistManager.isExpanding(this)) {
				this.updateRefreshAction();
			}
		}

		// Makes the volume keys control the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colours from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		this.applyThemeColors(-1);
	}

	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Dialog 2 inflates the track info layout and keeps it in trackInfoView for
	 * bindTrackInfoViews; closing it in either way clears showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the running lookup and removes the dialog.
	 */
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, (ViewGroup)null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						Audio548432.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						Audio548432.this.showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(this.getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						if (Audio548432.this.infoTask != null) {
							Audio548432.this.infoTask.cancel(true);
							Audio548432.this.infoTask = null;
							Audio548432.this.pendingItem = null;
							Audio548432.this.removeDialog(3);
						}

					}
				});
				return pd;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is always shown as an action when enabled. The refresh item is kept only when
	 * needRefreshAction is set, and a refresh progress asked for before the menu existed is shown
	 * now.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.updateRefreshAction();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Shuffle entries set handled to false after changing the mode, so the superclass also gets
	 * them. Repeat entries need a playlist and otherwise go to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Playlist.ShuffleMode sm = null;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshPlaylistView can
				// restore it once the expanded list arrives.
				this.savePlaylistState();
				this.expandPlaylist();
				getAnalyticsEvent();
				this.getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					Playlist.RepeatMode rm = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(rm, null);
					break;
				}

				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
					this.setRepeatMode(rm, null);
					break;
				}

				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					Playlist.RepeatMode rm = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(rm, null);
					break;
				}

				handled = false;
				break;
			case R.id.share:
				String status = "";
				// The share text comes from the service's now-playing text and a shareable uri
				// when the service has a track, otherwise from the local current track; an empty
				// result falls back to the app name.
				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						status = this.getString(R.string.listening_to, title);
					}

					AudioItem track = this.audioService.getCurrentItem();
					if (track != null && track.isShareable()) {
						if (status.length() > 0) {
							status = status + " ";
						}

						status = status + track.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					status = this.describeTrack(this.playlist.getCurrentItem());
				}

				String messageText = status;
				if (status.length() == 0) {
					messageText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
				this.startActivity(shareIntent);
				break;
			case R.id.shuffle_mode_off:
				sm = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(sm, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				sm = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode(sm, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			default:
				handled = false;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettings. If access was granted, the stored sound
	 * request is run again through requestSetSound, which may still ask for storage permission; if
	 * not, it is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		if(requestCode == 50) {
			if(this.canWriteSettings()) {
				if (this.permissionRequest != -1 && this.pendingTrackIndex != -1) {
					this.requestSetSound(this.permissionRequest, this.pendingTrackIndex);
				}
			} else {
				this.permissionRequest = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, i);
	}

	/**
	 * Cancels a running info lookup and drops the service reference and the blinker before the
	 * activity goes away.
	 */
	protected void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		this.blinker.stop();
		super.onDestroy();
	}

	private static AndromoActivity.NavigationHelper reachabilityChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Saves the list scroll and playback state on every pause, so a later refreshPlaylistView
	 * restores them.
	 */
	protected void onPause() {
		super.onPause();
		this.savePlaylistState();
		this.configChanging = false;
	}

	protected boolean isParentReachable() {
		return reachabilityChecker.isParentReachable(this, "material");
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * configChanging is set when the activity is kept across a configuration change, and onPause
	 * clears it again.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * For an expandable list, the manager's last status decides the reload: EXPANDED expands
	 * again, and SAVED loads the file with a 24-hour max age.
	 */
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus plStatus = Audio548432_PlaylistManager.readStatus(this);
			if (plStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (plStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}

	}

	/**
	 * pendingItem is saved only while a lookup is pending, and the scroll offset only while the
	 * info dialog shows.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	int appNameResId = -1;

	/**
	 * Reads the player type, binds AudioService with a START intent unless a bind is already on
	 * the way, starts and binds the cache service, registers the four receivers and redraws the
	 * controls. onStop undoes each step.
	 */
	protected void onStart() {
		super.onStart();
		this.podcastMode = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent startIntent = new Intent("com.evvotia.md.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so downloads still land after onStop
		// unbinds it.
		if (!this.cacheBound) {
			Intent cacheIntent = new Intent("com.evvotia.md.AudioCache.action.START", null, this, AudioCacheService.class);
			this.startService(cacheIntent);
			this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;
		if (this.audioServiceReceiver == null) {
			filter = new IntentFilter("com.evvotia.md.broadcast.STATE_CHANGED");
			filter.addAction("com.evvotia.md.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evvotia.md.broadcast.POSITION_CHANGED");
			filter.addAction("com.evvotia.md.broadcast.TRACK_CHANGED");
			filter.addAction("com.evvotia.md.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			filter = new IntentFilter("com.evvotia.md.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evvotia.md.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			filter = new IntentFilter("com.evvotia.md.Audio548432.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evvotia.md.Audio548432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evvotia.md.Audio548432.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evvotia.md.Audio548432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evvotia.md.Audio548432.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		if (this.audioCacheServiceReceiver == null) {
			filter = new IntentFilter("com.evvotia.md.AudioCache.broadcast.LOADED");
			filter.addAction("com.evvotia.md.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.evvotia.md.AudioCache.broadcast.DELETED");
			filter.addAction("com.evvotia.md.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
			// reach them.
			this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
		}

		this.refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops cached view
	 * references.
	 */
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio548432_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// bindRequested alone is enough to unbind, because bindService was already called even if
		// no connection has arrived yet.
		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		if (this.audioCacheServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}

		// The views are looked up again after a restart, since setTrackTitle and refreshPlaybackUi
		// reload them when they are null.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	protected void onUserLeaveHint() {
	}

	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio548432_activity_title);
	}

	/**
	 * The request code is the sound code from requestSetSound: 1 ringtone, 2 notification, 3
	 * alarm, which becomes sound type 4. A denied or empty result sets nothing, and the pending
	 * fields are cleared on every code.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSystemSound(this.pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSystemSound(this.pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSystemSound(this.pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.permissionRequest = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Loads the content ad again into the same layout once the delayed ad load fires.
	 */
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	// Brings the cache entries of the playlist in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		Audio548432 activity;

		/**
		 * Runs on a background thread and reads the activity's fields directly. With a bound
		 * player, it reconciles both the downloaded flags and the playing states; without one,
		 * only the downloaded flags. It stops between tracks once cancelled and returns whether
		 * any entry changed.
		 */
		protected final Object doInBackground(Object[] args) {
			boolean anythingChanged = false;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean storageAvailable = NetworkPolicy.isStorageAvailable();
				boolean downloadAllowed = NetworkPolicy.canDownload();
				if (this.activity.audioService != null) {
					boolean sameList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays another list, the current track is an empty item, so
					// no track here matches it.
					AudioItem currentTrack = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = this.activity.playlist.size();

					for(int i = 0; i < n && !this.isCancelled(); ++i) {
						AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameTrack(currentTrack);
							if (this.activity.audioCacheService.hasItem(uri)) {
								CacheItem cached = this.activity.audioCacheService.getItem(uri);
								if (cached.downloaded) {
									// A track marked downloaded whose file is gone, or whose
									// storage is unavailable, loses the downloaded flag.
									if (!storageAvailable || !this.activity.isCachedOnDisk(cached.fileName)) {
										this.activity.audioCacheService.setItemDownloaded(uri, false);
										anythingChanged = true;
									}
								} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && this.activity.isCachedOnDisk(cached.fileName)) {
										this.activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									anythingChanged = true;
								}

								CacheItem.CacheState curr = cached.state;
								// Queued downloads are queued again when NetworkPolicy allows
								// downloading, but only for cacheable tracks that are not live.
								if (downloadAllowed && curr == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.trackType.isLiveStream()) {
										this.activity.audioCacheService.queueDownload(track.uri);
									}
								} else if (curr == CacheItem.CacheState.PLAYING || curr == CacheItem.CacheState.STREAMING) {
									if (!sameList || !isCurrentTrack) {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										anythingChanged = true;
									}
								}
							}

							// The current track takes the service's live state: STREAMING or
							// PLAYING while playing, and PAUSED while paused. A stopped service
							// leaves it as it is.
							if (sameList && isCurrentTrack) {
								AudioCacheService cacheService;
								CacheItem.CacheState state;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										cacheService = this.activity.audioCacheService;
										state = CacheItem.CacheState.STREAMING;
									} else {
										cacheService = this.activity.audioCacheService;
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}

									cacheService = this.activity.audioCacheService;
									state = CacheItem.CacheState.PAUSED;
								}

								cacheService.setItemStatus(uri, state);
								anythingChanged = true;
							}
						}
					}
				} else {
					int n = this.activity.playlist.size();

					// Without a player, only disk reconciliation runs, with the same rules as
					// above; the continue statements skip entries that need no change.
					for(int i = 0; i < n && !this.isCancelled(); ++i) {
						AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (this.activity.audioCacheService.hasItem(uri)) {
								CacheItem cached = this.activity.audioCacheService.getItem(uri);
								if (cached.downloaded) {
									if (storageAvailable && this.activity.isCachedOnDisk(cached.fileName)) {
										continue;
									}

									this.activity.audioCacheService.setItemDownloaded(uri, false);
								} else {
									if (cached.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (storageAvailable && this.activity.isCachedOnDisk(cached.fileName)) {
										this.activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								anythingChanged = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService cacheService = this.activity.audioCacheService;
			}

			return new Boolean(anythingChanged);
		}

		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws the rows only when something changed and the task
		 * was not cancelled.
		 */
		protected final void onPostExecute(Object result) {
			Boolean changedBoxed = (Boolean)result;
			if (!this.isCancelled() && changedBoxed && this.activity.recyclerView != null) {
				Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// The sync's own changes come back as STATUS_CHANGE, so only LOADED starts it.
			if ("com.evvotia.md.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				Audio548432.this.startCacheSync();
			} else {
				// DOWNLOADED, DELETED and STATUS_CHANGE only redraw the rows, which read their
				// cache states again.
				Adapter adapter = Audio548432.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Cancels any running sync before starting a new one, so only the newest task goes on to the
	 * end.
	 */
	private void startCacheSync() {
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
		}

		this.cacheTask = new CacheSyncTask();
		this.cacheTask.activity = this;
		this.cacheTask.execute();
	}

	/**
	 * Ignores every broadcast unless the service plays this activity's list. State changes set the
	 * buttons, blinker, seek bar and title, and then redraw the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playMyList = Audio548432.this.isPlayingPlaylist();
			if (playMyList) {
				if ("com.evvotia.md.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.evvotia.md.extra.STATE");
					intent.getIntExtra("com.evvotia.md.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; valueOf throws on any
					// other name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					switch(state) {
						case Playing:
							Audio548432.this.refreshPlaybackUi();
							Audio548432.this.updatePlayPauseButtons(true);
							Audio548432.this.stopBlinkingTime();
							break;
						case Paused:
							Audio548432.this.updatePlayPauseButtons(false);
							if (Audio548432.this.blinker != null) {
								Audio548432.this.blinker.start();
							}
							break;
						case Stopped:
							if (Audio548432.this.seekBar == null) {
								Audio548432.this.seekBar = (SeekBar)Audio548432.this.findViewById(R.id.seekbar);
							}

							if (Audio548432.this.seekBar != null) {
								Audio548432.this.seekBar.setProgress(0);
							}

							Audio548432.this.setCurrentTimeText("0:00");
							Audio548432.this.updatePlayPauseButtons(false);
							Audio548432.this.stopBlinkingTime();
							// A stop blanks the title unless it already shows no_track.
							if (Audio548432.this.statusText != null && !Audio548432.this.statusText.equals(Audio548432.this.getString(R.string.no_track))) {
								Audio548432.this.setTrackTitle("");
							}
							break;
						case Preparing:
							if (Audio548432.this.audioService != null) {
								Audio548432.this.setTrackTitle(Audio548432.this.audioService.getNowPlayingText());
							}

							Audio548432.this.updatePlayPauseButtons(true);
							Audio548432.this.stopBlinkingTime();
							if (Audio548432.this.seekBar != null) {
								Audio548432.this.seekBar.setProgress(0);
							}

							Audio548432.this.setCurrentTimeText("0:00");
					}

					Adapter adapter = Audio548432.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.evvotia.md.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio548432.this.seekBar != null) {
						int position = intent.getIntExtra("com.evvotia.md.extra.SEEK_POSITION", 0);
						Audio548432.this.seekBar.setProgress(position);
						Audio548432.this.setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.evvotia.md.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String status = intent.getStringExtra("com.evvotia.md.extra.NOW_PLAYING_TEXT");
					if (status != null && status.length() != 0) {
						// New now-playing text is blanked while the service is stopped and the
						// title already shows something other than no_track; an empty or missing
						// text shows no_track.
						if (Audio548432.this.audioService != null && Audio548432.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio548432.this.statusText != null && !Audio548432.this.statusText.equals(Audio548432.this.getString(R.string.no_track))) {
							status = "";
						}
					} else {
						status = Audio548432.this.getString(R.string.no_track);
					}

					Audio548432.this.setTrackTitle(status);
				} else if ("com.evvotia.md.broadcast.TRACK_CHANGED".equals(action)) {
					;
				} else if ("com.evvotia.md.broadcast.ERROR".equals(action)) {
					// An error message replaces the title, and a missing message leaves the title
					// as it was.
					String errorMessage = intent.getStringExtra("com.evvotia.md.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio548432.this.setTrackTitle(errorMessage);
					}
				}

			}
		}
	}

	/**
	 * Takes the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
	 * stored modes, sync it with the service and redraw; NOT_LOADED falls back to expanding; an
	 * expanding error only hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean sameList = false;
			if ("com.evvotia.md.Audio548432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (Audio548432.this.audioService != null) {
					// sameList is computed before the playlist field is replaced, so it compares
					// against the old list. A service with no playlist counts as the same list,
					// and an unbound service leaves it false.
					sameList = Audio548432.this.audioService.getPlaylist() == null || Audio548432.this.audioService.getPlaylist().isSamePlaylist(Audio548432.this.playlist);
				}

				Playlist.RepeatMode repeatMode = Audio548432.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio548432.this.getShuffleMode();
				Playlist loaded = Audio548432_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Audio548432.this.playlist = loaded;
					Audio548432.this.playlist.repeatMode = repeatMode;
					Audio548432.this.playlist.shuffleMode = shuffleMode;
					Audio548432.this.syncServicePlaylist(Audio548432.this.playlist);
					Audio548432.this.refreshPlaylistView();
					Audio548432.this.updateShuffleIndicator(Audio548432.this.getShuffleMode());
					Audio548432.this.updateRepeatIndicator(Audio548432.this.getRepeatMode());
					// A freshly loaded list is saved again through the manager.
					Audio548432.this.savePlaylist();
					if (sameList) {
						// sameList can be true only when audioService was non-null above, so the
						// service is reached safely here.
						Audio548432.this.audioService.setPlaylist(Audio548432.this.playlist);
						Audio548432.this.audioService.resumePosition = 0;
					}

					Audio548432.this.refreshPlaybackUi();
					if (Audio548432.this.audioService != null && Audio548432.this.isPlayingPlaylist() && Audio548432.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio548432.this.blinker != null) {
						Audio548432.this.blinker.start();
					}
				}
			} else if ("com.evvotia.md.Audio548432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the list is expanded from resources instead.
				Audio548432.this.expandPlaylist();
			} else {
				Playlist expanded;
				if ("com.evvotia.md.Audio548432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					if (Audio548432.this.audioService != null) {
						sameList = Audio548432.this.audioService.getPlaylist() == null || Audio548432.this.audioService.getPlaylist().isSamePlaylist(Audio548432.this.playlist);
					}

					Playlist.RepeatMode repeatMode = Audio548432.this.getRepeatMode();
					Playlist.ShuffleMode shuffleMode = Audio548432.this.getShuffleMode();
					expanded = Audio548432_PlaylistManager.getCurrentPlaylist();
					if (expanded != null) {
						Audio548432.this.playlist = expanded;
						Audio548432.this.playlist.repeatMode = repeatMode;
						Audio548432.this.playlist.shuffleMode = shuffleMode;
						Audio548432.this.syncServicePlaylist(Audio548432.this.playlist);
						Audio548432.this.refreshPlaylistView();
						Audio548432.this.updateShuffleIndicator(Audio548432.this.getShuffleMode());
						Audio548432.this.updateRepeatIndicator(Audio548432.this.getRepeatMode());
						if (sameList) {
							Audio548432.this.audioService.setPlaylist(Audio548432.this.playlist);
							Audio548432.this.audioService.resumePosition = 0;
						}
					}

					// The progress stops after an expansion even when the manager returned no
					// playlist.
					Audio548432.this.hideRefreshAction();
				} else if ("com.evvotia.md.Audio548432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
					;
				} else if ("com.evvotia.md.Audio548432.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusName = intent.getStringExtra("com.evvotia.md.PlaylistManager.extra.STATUS");
					if (statusName != null) {
						// The STATUS extra must name a PlaylistStatus constant. Only
						// ERROR_EXPANDING changes the UI, by hiding the refresh progress.
						PlaylistStatus status = PlaylistStatus.valueOf(statusName);
						switch(status) {
							case ERROR_LOADING:
								break;
							case ERROR_SAVING:
								break;
							case ERROR_EXPANDING:
								Audio548432.this.hideRefreshAction();
						}
					}
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for the RINGTONE_SET and ERROR actions sent about
		 * SetRingtoneService requests.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.evvotia.md.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.evvotia.md.SetRingtoneService.ERROR".equals(action);
			}

		}
	}

}
