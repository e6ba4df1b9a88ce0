/*
 * Shows a list of audio tracks in a RecyclerView with a control bar (play, pause, previous, next,
 * seek bar, shuffle and repeat) and drives a bound AudioService by sending it action intents
 * through startService, while reading its state directly to draw the screen. The playlist is
 * either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio48313_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver; player changes arrive at AudioServiceReceiver. onStart binds the
 * service and registers the receivers, and onStop undoes both. Context menu actions share tracks,
 * manage the audio cache, open a track-info dialog filled by background tasks, and set a track as
 * a system sound after a write-settings and storage permission sequence. Shuffle and repeat modes
 * are persisted in shared preferences and mirrored into both the local and the service playlist.
 */
package frog.makcrit.mak.plekenture;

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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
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

import frog.makcrit.mak.plekenture.Playlist.AdvanceReason;
import frog.makcrit.mak.plekenture.Playlist.RepeatMode;
import frog.makcrit.mak.plekenture.Playlist.ShuffleMode;

/**
 * Displays a list of audio tracks with playback controls, shuffle and repeat,
 * kept in sync with the background player service.
 */
public class Audio48313
		extends AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it, with the "material" key, whether the
	 * parent activity can be reached.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	// codes for context menu and permission handling
	private static final int
			MENU_RINGTONE = 1,
			MENU_NOTIFICATION_SOUND = 2,
			MENU_ALARM_SOUND = 3,
			MENU_SHARE_TRACK = 4,
			MENU_GET_TRACK_INFO = 6,
			REQ_CODE_NONE = -1,
			REQ_CODE_SET_RINGTONE = MENU_RINGTONE,
			REQ_CODE_SET_NOTIFICATION_SOUND = MENU_NOTIFICATION_SOUND,
			REQ_CODE_SET_ALARM_SOUND = MENU_ALARM_SOUND,
			REQ_CODE_WRITE_SETTINGS = 50;

	/**
	 * Holds the status bar color last delivered to onToolbarSwatchReady, which also paints the
	 * music controls background with it; it stays 0 until a color other than -1 arrives.
	 */
	private int toolbarSwatchColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * needRefresh decides in onCreateOptionsMenu whether the refresh item is kept; it is set when
	 * the playlist is expandable and is saved across recreation. refreshSpinning records a spinner
	 * start requested while refreshMenuItem was still null, so onCreateOptionsMenu can start it
	 * once the item exists.
	 */
	private boolean needRefresh;
	private boolean refreshSpinning;
	/** UI Elements in the control layer */
	private TextView
			trackTitleView,
			currentTimeView,
			totalTimeView;
	private ImageButton
			playButton, pauseButton;
	private SeekBar seekBar;
	/**
	 * Carry the context menu action code and row index across the write-settings screen and the
	 * storage permission prompt, which report back through separate callbacks. REQ_CODE_NONE and
	 * -1 mean nothing is pending; every end of the flow (grant, denial, cancel or direct apply)
	 * resets them to these values.
	 */
	private int pendingRequestCode = REQ_CODE_NONE,
			pendingItemIndex = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
	 * restored with the instance state, and several places compare it with the no_track string to
	 * decide whether a new title may replace it.
	 */
	private String statusText;

	private Playlist playlist;
	/**
	 * -1 means unset; onCreate fills it from AppNames.getId, and share actions pass it to
	 * AppNames.getName when building their fallback text.
	 */
	int defaultColor = -1;
	private Audio48313.AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart; PlayerType.STREAM is
	 * its value before the first start.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Audio48313.CacheSyncTask cacheSyncTask;
	private Toast toast = null;
	/** Task reading track info for the info dialog */
	TrackInfoTask currentTask;

	/**
	 * Item whose details the progress dialog (id 3) is fetching. onPrepareDialog reads it to
	 * choose how to fetch; it is cleared when the fetch finishes, fails, is cancelled or the
	 * activity is destroyed, and it is saved as a parcelable so a recreated activity knows a fetch
	 * was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Stream URL whose info fetch last failed with code -3 or -1. hasNewInfoHtml returns false for
	 * that exact URL, so asking again for the same stream skips the network fetch and shows an
	 * empty StreamInfo. It is declared volatile, so a write from any thread is seen by later reads
	 * on others.
	 */
	volatile String lastInfoHtml;

	/**
	 * showingTrackInfo is true from showDialog(2) until the dialog's OK button or a cancel clears
	 * it; onPrepareDialog fills nothing while it is false. trackInfoScrollY restores the dialog's
	 * scroll offset after recreation and is reset to 0 whenever new info is shown.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Text for the info dialog rows, written just before showDialog(2) and saved in the instance
	 * state so a recreated dialog shows the same values. A null or empty value hides that row's
	 * heading, separator and text in onPrepareDialog.
	 */
	String
			trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;

	/** Tint for the main playback controls */
	private int primaryTint = -536870913;
	/** Tint for the shuffle and repeat indicators */
	private int secondaryTint = -536870913;

	/**
	 * autoPlayPending is set only on a first launch that did not come from a notification, and is
	 * consumed once, by whichever of onServiceConnected or refreshPlaylistAdapter first has both
	 * the playlist and the service. serviceBound and bindingInProgress keep onStart from binding
	 * twice; onStop clears both. titleBlinkVisible is the next visibility the blinker applies to
	 * the current time view.
	 */
	private boolean
			playlistExpandable,
			autoPlayPending,
			serviceBound = false,
			bindingInProgress = false,
			showRingtoneOption = true,
			showNotificationOption = true,
			showAlarmOption = true,
			showShareOption = true,
			showShareAction = true,
			retainingInstance,
			titleBlinkVisible = false;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, read only when there is no saved
	 * state; -1 means none. When set it wins over autoPlayPending, and it is reset to -1 after one
	 * attempt whether or not playback started.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity; task callbacks use it to move dialog work onto that thread.
	 */
	private final Handler mainHandler = new Handler();

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Display rotation captured in onCreate; it stays -1 when no default display was available.
	 */
	private int rotation = -1;

	private CacheSource trackInfoLoader;

	/**
	 * Runs when the bindService call from onStart or playTrackAt connects. It first reconciles
	 * playlists: an empty service playlist receives this one, and a service already holding the
	 * same playlist hands its instance to the activity and the adapter, so rows show the service's
	 * current index and state. Only after that does it try any pending auto-play, so the decision
	 * sees the final service playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder binder) {
			// The binder carries a reference to the service whose get() may yield null, which is
			// why each use below checks audioService first.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service paused on this playlist makes the current time view blink, matching the
			// Paused branch of AudioServiceReceiver.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist
						servicePlaylist = audioService.getPlaylist();
				// In the first branch the service starts holding this playlist; a service holding
				// some other non-empty playlist is left alone here.
				if (servicePlaylist == null
						|| servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					final PlaylistAdapter
							playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				// Auto-play may start only when the service is stopped, or paused on a different
				// playlist, so a track the user paused from this list is not restarted. Example:
				// service paused on playlist A while this screen shows B gives true and plays;
				// paused on B gives false. Because this runs after the swap above, a service whose
				// playlist was empty now holds this one, and only a stopped state allows play.
				final boolean
						mayAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// autoPlayIndex takes precedence over autoPlayPending; both are cleared after one
				// attempt, so a later reconnect, for example after onStop and onStart, does not
				// start playback again.
				if (autoPlayIndex >= 0) {
					if (mayAutoPlay) {
						playTrackAt(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
			// Redraws the shuffle and repeat buttons from the persisted modes after every connect.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only serviceBound is cleared here; audioService and bindingInProgress keep their
			// values.
			serviceBound = false;
		}
	};

	/**
	 * Stores the cache service from its binder and points it at its metadata files; the cache menu
	 * actions call the service directly only while audioCacheService is non-null and otherwise
	 * send intents through startService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// update local references to cache metadata file
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Audio48313_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Clears the bound flag and the info loader; audioCacheService keeps its last value.
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Each run of the runnable flips the current time view between visible and invisible, with
	 * BlinkController deciding when runs happen. It is started when the service is paused on this
	 * playlist, and resetTitleBlink stops it and leaves the view visible.
	 */
	private BlinkController titleBlinker = new BlinkController(
			new Runnable() {

				@Override
				public final void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(
								titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
						titleBlinkVisible = !titleBlinkVisible;
					}
				}
			}
	);

	/**
	 * Negative indices, such as a row with no adapter position, are ignored; other taps go
	 * straight to playTrackAt.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) return;
		playTrackAt(index);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each added item uses the action code as its group id and the row index as its item id, which
	 * is how onContextItemSelected recovers both. Example: long-pressing row 4 with every option
	 * enabled adds the group and id pairs (6,4), (1,4), (2,4), (3,4) and (4,4). The info item
	 * appears only for a non-null item, and the ringtone item only when hasPhoneService reports
	 * telephony.
	 */
	@Override
	public final void onCreateContextMenu(
			ContextMenu menu, final int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		final AudioItem
				item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(
					MENU_GET_TRACK_INFO, index, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (showRingtoneOption && hasPhoneService()) {
			menu.add(
					MENU_RINGTONE, index, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption) {
			menu.add(
					MENU_NOTIFICATION_SOUND, index, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(
					MENU_ALARM_SOUND, index, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			menu.add(
					MENU_SHARE_TRACK, index, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio48313_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the return from the system write-settings screen is handled here. The result code is
	 * ignored and the permission is checked again instead; when it is granted and a request is
	 * still pending, the flow continues to the storage permission step with the stored code and
	 * row, otherwise the pending pair is reset so a later grant does nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode,
									int resultCode, Intent data) {
		switch (requestCode) {

			case REQ_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != REQ_CODE_NONE
							&& pendingItemIndex != -1) {
						requestStoragePermissionAndApply(
								pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = REQ_CODE_NONE;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts it at the playlist's current index, or 0
	 * without a playlist. Prev and next go to the service only while it holds this playlist;
	 * otherwise they just move the local cursor and redraw the rows, so a later Play starts from
	 * there. Shuffle toggles between its two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		Intent
				intent;
		int buttonId = view.getId();
		// Play, pause and stop do nothing until the service is connected, since their action
		// strings come from the service instance.
		if (buttonId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				intent = new Intent(
						audioService.getPlayAction(),
						null, this, audioService.getClass());
				int startIndex = 0;
				if (playlist != null) {
					startIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", startIndex);
				intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (buttonId == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(
						audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (buttonId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (buttonId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(
						audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter
							adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (buttonId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(
						audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					final RecyclerView.Adapter
							adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (buttonId == R.id.indicator_shuffle) {
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(
						ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(
						ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (buttonId == R.id.indicator_repeat) {
			final RepeatMode
					currentMode = getRepeatMode();
			switch (currentMode) {
				case OFF:
					setRepeatMode(
							RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(
							RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The item id is the row index and the group id selects the action, as set up by
	 * onCreateContextMenu. An id of -1 and unknown groups go to the superclass; every handled
	 * group returns true even when its guard skipped the work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		Intent
				intent;
		int groupId = menuItem.getGroupId();
		switch (groupId) {

			case MENU_GET_TRACK_INFO:
				if (playlist != null) {
					final AudioItem
							item = playlist.getItem(index);
					if (item != null) {
						// onPrepareDialog for the progress dialog chooses between a network fetch
						// and a tag read by track type, so both branches only store the item and
						// open that dialog.
						if (item.trackType.isLiveStream()) {
							pendingTrackItem = item;
							showDialog(3);
						} else {
							pendingTrackItem = item;
							showDialog(3);
						}
					}
				}
				break;

			// Downloads are skipped for live streams and items that are not downloadable. With the
			// cache service connected the call is direct; otherwise a DOWNLOAD intent starts the
			// service with autoplay off.
			case 12: // download track to cache
				if (playlist != null) {
					final AudioItem
							item = playlist.getItem(index);
					if (item != null && item.isDownloadable()
							&& !item.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(
									item.uri, false);
						} else {
							intent = new Intent(
									"frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"frog.makcrit.mak.plekenture.extra.FROM_URI", item.uri);
							intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13: // clear track from cache
				if (playlist != null
						&& audioCacheService != null) {
					final AudioItem
							item = playlist.getItem(index);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;

			// Builds a play intent carrying the row index, playlist id, playlist manager prefix,
			// title and a PendingIntent that reloads the saved playlist JSON, then wraps it in a
			// PendingIntent the cache service fires after the download. Each PendingIntent gets
			// its own request code from IdGenerator because intents differing only in extras match
			// an existing PendingIntent, and with flags 0 its older extras would be kept.
			case 11: // stream and cache track
				if (playlist != null) {
					final AudioItem
							item = playlist.getItem(index);
					if (item != null && item.isDownloadable()
							&& !item.trackType.isLiveStream()) {
						final int requestCode = IdGenerator.next();
						// build an intent that can be used to play the track
						final Playlist currentPlaylist = playlist;
						final String title = item.title;
						final Intent playIntent =
								new Intent(
										"frog.makcrit.mak.plekenture.audio.action.PLAY",
										null,
										Audio48313.this, AudioService.class);
						playIntent.putExtra(
								"frog.makcrit.mak.plekenture.extra.TRACK_INDEX", index);
						playIntent.putExtra(
								"frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX",
								Audio48313_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", title);
						}
						Intent loadIntent = Audio48313_PlaylistManager.createLoadIntent(
								this, "Audio48313_playlist.json");
						playIntent.putExtra(
								"frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent postDownloadIntent = PendingIntent.getService(
								this, requestCode, playIntent, 0);
						// A null PendingIntent ends the action with an error toast; the menu event
						// still counts as handled.
						if (postDownloadIntent == null) {
							Toast.makeText(
									this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.startDownload(
									item.uri, false, true,
									postDownloadIntent);
						} else {
							intent = new Intent(
									"frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", item.uri);
							intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
							intent.putExtra(
									"frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT",
									postDownloadIntent);
							startService(intent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// The ringtone, notification and alarm entries share one flow: with write-settings
			// access go straight to the storage permission step, otherwise ask for write-settings
			// first and resume from onActivityResult. The matching show flag is checked again
			// here.
			case MENU_RINGTONE:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						requestStoragePermissionAndApply(
								REQ_CODE_SET_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(
								REQ_CODE_SET_RINGTONE, index);
					}
				}
				break;

			case MENU_NOTIFICATION_SOUND:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestStoragePermissionAndApply(
								REQ_CODE_SET_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettingsPermission(
								REQ_CODE_SET_NOTIFICATION_SOUND, index);
					}
				}
				break;

			case MENU_ALARM_SOUND:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestStoragePermissionAndApply(
								REQ_CODE_SET_ALARM_SOUND, index);
					} else {
						requestWriteSettingsPermission(
								REQ_CODE_SET_ALARM_SOUND, index);
					}
				}
				break;

			case MENU_SHARE_TRACK:
				if (showShareOption) {
					if (playlist != null) {
						final AudioItem
								item = playlist.getItem(index);
						if (item != null) {
							String shareText = buildNowPlayingText(item);
							if (shareText.length() == 0) {
								shareText = getString(
										R.string.listening_to, AppNames.getName(this, defaultColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
							startActivity(intent);
						} else {
							Toast.makeText(
									this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			case 14: // play track
			case 15:
				playTrackAt(index);
				buildEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only on the row that is the current track of the playlist the
			// service holds; other rows are ignored.
			case 16: // pause
				if (audioService != null && playlist != null) {
					final boolean
							currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()),
							indexIsCurrent = (currentPlaylist && playlist.isCurrentIndex(index));
					if (indexIsCurrent) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(
								audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null) {
					final boolean
							currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()),
							indexIsCurrent = (currentPlaylist && playlist.isCurrentIndex(index));
					if (indexIsCurrent) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(
								audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// For the current track the service seeks to 0 and the cached progress is reset; for
			// another row only the cached progress is reset, which needs the cache service. Rows
			// are redrawn only when something was reset.
			case 18: // rewind track to the start
				if (audioService != null && playlist != null) {
					final boolean
							currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()),
							indexIsCurrent = (currentPlaylist && playlist.isCurrentIndex(index));
					boolean positionReset = false;
					if (indexIsCurrent) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						positionReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						positionReset = true;
					}
					if (positionReset) {
						final RecyclerView.Adapter
								adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Removal is direct when the cache service is connected; otherwise a DELETE intent
			// with the item's URI is sent.
			case 19: // remove from cache
				if (playlist != null) {
					final AudioItem
							item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(item.uri);
						} else {
							intent = new Intent(
									"frog.makcrit.mak.plekenture.AudioCache.action.DELETE",
									null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"frog.makcrit.mak.plekenture.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Wires the control bar, restores dialog and title state, decides auto-play, then gets the
	 * playlist one of three ways: built at once from resource arrays, loaded from the saved JSON
	 * by the playlist manager, or left to a load already running in the manager, whose broadcast
	 * fills it in later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager =
				LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio48313_activity_title);
		boolean restoreTrackInfo = false;
		// setInflatedId(NO_ID) keeps the id that the music_controls layout gives its own root
		// instead of replacing it with the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The fields may already hold views from an earlier lookup, so only missing ones are
		// searched.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton
				prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton
				nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton
				btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler: it is used here and in many methods without a
		// null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultColor == -1) {
			defaultColor = AppNames.getId(this);
		}
		// Keys match those written in onSaveInstanceState; a pending info item marks that the info
		// dialog was being fetched, which later changes the maximum age passed to the playlist
		// load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoreTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Determine whether or not to auto-play
		boolean fromNotification = false;
		Intent
				intent = getIntent();
		if (intent != null) {
			if (savedInstanceState == null) {
				// The auto-play extra is read only on a fresh launch, so a rotation does not start
				// the track again.
				autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		/* Auto-play only on first launch, and not when launched from a notification. */
		autoPlayPending = (savedInstanceState == null) && !fromNotification;
		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// JSON and a plain one is built from the resource arrays at once. While the manager is
		// loading, the result arrives later through PlaylistManagerReceiver, and only the refresh
		// flags and spinner are set here.
		if (!Audio48313_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio48313_track_types, R.array.Audio48313_track_files);
			final boolean
					playlistWasNotSaved = playlistExpandable;
			if (playlistWasNotSaved) {
				needRefresh = true; // show [refresh] icon and start Progress when ready
				// The maximum age is 86,400,000 ms, which is 24 hours, and 0 when the info dialog
				// was showing or being fetched when the activity was recreated.
				final long maxAge = (showingTrackInfo || restoreTrackInfo) ? 0L
						: 86400000L; // max age of the saved playlist
				loadPlaylist(maxAge);
			} else {
				// The built playlist takes its shuffle and repeat modes from the persisted
				// preferences; refreshPlaylistAdapter then attaches it and may start auto-play if
				// the service is already connected.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio48313/playlist_388441_341420_48313";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
						R.array.Audio48313_track_files,
						R.array.Audio48313_track_titles,
						R.array.Audio48313_track_descriptions,
						R.array.Audio48313_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio48313_track_types, R.array.Audio48313_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio48313_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout
				adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adHolder);
		final WindowManager
				window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display
				display = window.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// Passing -1 takes the tint from the toolbar theme; onToolbarSwatchReady later calls it
		// again with a real color.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows track info: its content view is kept in trackInfoView so onPrepareDialog can
	 * fill it before each showing, and OK or cancel clears showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog; cancelling it cancels the running task and calls
	 * removeDialog, which discards the cached dialog so the next showDialog(3) builds it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

			case 2:
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case 3:
				final ProgressDialog
						progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						// Acts only while a task is running; a cancel after the task has finished
						// leaves the state alone.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Pins share as an always-visible action or removes it. The refresh item is kept only when
	 * needRefresh is set, and a spinner start requested before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout
				adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adHolder);
	}

	/**
	 * Cancels any running info task, allowing interruption, and drops the pending item and the
	 * service reference.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share prefers the service's now-playing text plus the current item's URI when the service
	 * has a prepared track, then the playlist's current item, then a line naming the app. Shuffle
	 * items leave consumed false so the superclass also sees them; repeat items count as handled
	 * only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.share:
				consumed = true;
				String nowPlayingText = "";
				// get now playing text
				if (audioService != null && audioService.isPrepared()) {
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					final AudioItem
							audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					final AudioItem
							item1 = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(item1);
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(
							R.string.listening_to, AppNames.getName(this, defaultColor));
				}
				Intent
						intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				break;

			case R.id.shuffle_mode_off:
				consumed = false;
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				consumed = false;
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				consumed = true;
				if (audioService != null) {
					final Intent
							iService = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(iService);
				}
				break;

			// The scroll position and player state are saved first, then a fresh expansion is
			// requested, which also starts the spinner.
			case R.id.refresh:
				savePlaybackState();
				requestPlaylistExpand();
				buildEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;

			case R.id.repeat_mode_off:
				consumed = false;
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				consumed = false;
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_all:
				consumed = false;
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;

			case R.id.goto_current_track:
				consumed = true;
				Toast.makeText(
						this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
		}
		if (!consumed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Saving here stores the scroll position and track index every time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch that later replaces
	 * it with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Nothing is filled unless the info is meant to be shown and the view from
				// onCreateDialog exists.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

				TextView
						textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				// A null or empty title falls back to the track_has_no_title string.
				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View v = null;
				// Artist, album, year, shoutcast and description each follow the same rule:
				// heading, separator line and text are visible only when the value is non-empty,
				// otherwise all three are GONE so no blank row remains.
				v = trackInfoView.findViewById(R.id.artist_heading);
				final View
						sep = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				v = trackInfoView.findViewById(R.id.album_heading);
				final View
						sep1 = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (sep1 != null) {
						sep1.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (sep1 != null) {
						sep1.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				v = trackInfoView.findViewById(R.id.year_heading);
				final View
						sep2 = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (sep2 != null) {
						sep2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (sep2 != null) {
						sep2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View
						sep3 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (sep3 != null) {
						sep3.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (sep3 != null) {
						sep3.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				v = trackInfoView.findViewById(R.id.description_heading);
				final View
						sep4 = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (sep4 != null) {
						sep4.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView
								scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the new text is laid out and the
						// full content height is known.
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (sep4 != null) {
						sep4.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				return;

			// Picks the source by item type: live streams query the server unless that URL last
			// failed, assets are read through an asset file descriptor, and anything else goes to
			// MetadataTask with the URI. Each path ends by removing dialog 3 and showing dialog 2.
			case 3:
				final AudioItem
						item = pendingTrackItem;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						// When the URL equals lastInfoHtml the fetch is skipped and the dialog
						// opens with an empty StreamInfo.
						if (hasNewInfoHtml(item.uri)) { // fetch stream details from the server
							pendingTrackItem = item;
							final MetadataFetchTask.DownloadCallback
									callback = new MetadataFetchTask.DownloadCallback() {

								@Override
								public void onStreamInfo(StreamInfo streamInfo) {
									showTrackInfo(item, streamInfo);
								}

								@Override
								public void onError(String url, int code) {
									// Only codes -3 and -1 record the URL as the last bad one.
									if (code == -3 || code == -1) {
										lastInfoHtml = url;
									}
								}
							};
							final MetadataFetchTask
									task = new MetadataFetchTask(callback);
							currentTask = task;
							task.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, StreamInfo.empty());
						return;
					}
					// task is loading metadata tags from the audio file
					pendingTrackItem = item;
					final InfoCallback callback = new InfoCallback() {

						@Override
						public void onTrackInfo(final TrackInfo tags) {
							// A file without tags shows empty tag rows.
							final TrackInfo trackInfo = (tags != null) ? tags : TrackInfo.empty();
							currentTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								// Fields are set and dialogs swapped through mainHandler, so this
								// works whatever thread delivers the callback; removeDialog(3)
								// runs before showDialog(2) so the progress dialog is gone when
								// the info opens.
								mainHandler.post(new Runnable() {

									@Override
									public final void run() {
										removeDialog(3);
										// Only an exactly empty title falls back to the
										// description; a null title stays null and onPrepareDialog
										// then shows the no-title text.
										trackInfoTitle = ("".equals(item.title)) ? item.description : item.title;
										trackInfoAlbum = trackInfo.album;
										trackInfoArtist = trackInfo.artist;
										trackInfoYear = trackInfo.year;
										trackInfoShoutcast = null;
										trackInfoDescription = null;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Asset paths are relative to the playlist folder when it is set. Example:
					// folder "music" and uri "a.mp3" open "music/a.mp3"; with no folder, "a.mp3"
					// is opened as is.
					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(callback);
						currentTask = task;
						try {
							String path = item.uri;
							if (playlist.folder != null
									&& !"".equals(playlist.folder)) {
								path = playlist.folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{afd});
							return;
						} catch (IOException ex) {
							ex.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {

									@Override
									public final void run() {
										removeDialog(3);
										trackInfoTitle = ("".equals(item.title)) ? item.description : item.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = null;
										trackInfoDescription = null;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
							return;
						}
					}
					// file on disk
					final MetadataTask task = new MetadataTask(callback);
					currentTask = task;
					task.execute(new String[]{item.uri});
					return;
				}

				// Reached when no item is pending; the progress dialog is simply closed.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {

						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
		}
	}

	/**
	 * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
	 * is shown, so choices made with the control bar buttons appear in the menu too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem
				shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu
					shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
			if (shuffleModeSubMenu != null) {
				final ShuffleMode
						currentMode = getShuffleMode();
				int itemResId = (currentMode == ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem
						selectedItem = shuffleModeSubMenu.findItem(itemResId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		final MenuItem
				repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			final SubMenu
					repeatModeSubMenu = repeatModeMenu.getSubMenu();
			if (repeatModeSubMenu != null) {
				final RepeatMode
						currentMode = getRepeatMode();
				int itemResId = R.id.repeat_mode_off;
				switch (currentMode) {
					case OFF:
						itemResId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemResId = R.id.repeat_mode_all;
						break;
				}
				MenuItem
						selectedItem = repeatModeSubMenu.findItem(itemResId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the menu action code, which picks the sound type; the row comes from
	 * pendingItemIndex, stored when the request started. Example: code 2 granted sets the stored
	 * row as the notification sound. Whatever the result, the pending pair is cleared afterwards,
	 * also for codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grants) {
		switch (requestCode) {
			case REQ_CODE_SET_RINGTONE:
				if (grants.length > 0
						&& grants[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(
							pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQ_CODE_SET_NOTIFICATION_SOUND:
				if (grants.length > 0
						&& grants[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(
							pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQ_CODE_SET_ALARM_SOUND:
				if (grants.length > 0
						&& grants[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(
							pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grants);
		}
		pendingRequestCode = REQ_CODE_NONE;
		pendingItemIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion and
	 * SAVED reloads the saved JSON with a 24-hour maximum age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			final PlaylistStatus
					status = Audio48313_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				final long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping the instance; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The dialog's scroll offset is read from the live view
	 * only while the info is showing; otherwise no offset is written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View
					view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with a START intent and player type 0; the connection arrives later, so
	 * updatePlaybackUi here works with whatever service reference is held and onServiceConnected
	 * runs it again. Each receiver is registered only if its field is null; onStop unregisters and
	 * clears them, so every start registers a fresh set.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		// bind to the service
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent
					intent = new Intent(
					"frog.makcrit.mak.plekenture.audio.action.START", null, this, AudioService.class);
			intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// set up local receivers for state changes
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
			intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
			intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
			intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio48313.AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter iFilter = new IntentFilter("frog.makcrit.mak.plekenture.Audio48313.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("frog.makcrit.mak.plekenture.Audio48313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("frog.makcrit.mak.plekenture.Audio48313.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("frog.makcrit.mak.plekenture.Audio48313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("frog.makcrit.mak.plekenture.Audio48313.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio48313.PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving. Cache sync is
	 * cancelled, the service unbound, the receivers unregistered, and the cached title view and
	 * seek bar dropped so later code looks them up again; dropping seekBar also ends the
	 * progressUpdater loop at its next run.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio48313_PlaylistManager
				.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * -1 means no status bar color; then only the toolbar color is applied to the control tints.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarBackgroundColor) {
		if (statusBarColor != -1) {
			toolbarSwatchColor = statusBarColor;
			// Set [music controls] background to statusBarColor
			final LinearLayout
					musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarTheme(toolbarBackgroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Updates the seek bar and time once and reposts itself every 1000 ms while the service is
	 * playing; it stops when playback stops, the service reference is null or the seek bar has
	 * been dropped in onStop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				final int cp = audioService.getPosition();
				if (cp != -1) {
					seekBar.setProgress(cp);
					setCurrentTimeText(TimeFormatter.formatTime(cp));
				} else {
					seekBar.setProgress(cp);
					setCurrentTimeText("0:00");
				}
				// call again in 1000 ms to update position
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
			}
		}

	};

	/** Applies a Toolbar color swatch to the music controls. */
	private void applyToolbarTheme(int toolbarBackgroundColor) {
		// -1 makes the primary tint come from the toolbar theme attribute, keeping the previous
		// tint when the attribute does not resolve. The secondary tint is derived from the theme
		// with the primary as its base, or equals the primary. Play, pause, prev, next and the
		// time and title texts use the primary; shuffle and repeat use the secondary, and the
		// indicator methods switch them to the primary while a mode is active.
		if (toolbarBackgroundColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(
					this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryTint = ThemeUtils.getPrimaryColor(
						ThemeUtils.createThemedContext(this, themeId));
			}
		} else {
			primaryTint = toolbarBackgroundColor;
		}
		secondaryTint = primaryTint;
		int themeId = ThemeUtils.resolveResourceId(
				this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryTint = ThemeUtils.getSecondaryColor(
					ThemeUtils.createThemedContext(this, themeId), primaryTint);
		}
		ImageView
				btn = (ImageView) findViewById(R.id.play);
		if (btn != null) {
			btn.setColorFilter(
					primaryTint, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.pause);
		if (btn != null) {
			btn.setColorFilter(
					primaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView
				text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryTint);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryTint);
		}
		btn = (ImageView) findViewById(R.id.prev);
		if (btn != null) {
			btn.setColorFilter(
					primaryTint, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.next);
		if (btn != null) {
			btn.setColorFilter(
					primaryTint, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setColorFilter(
					secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setColorFilter(
					secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryTint);
		}
	}

	/**
	 * Moves the local cursor first, then takes the item from the adapter, so nothing plays before
	 * an adapter is attached or while the service is unconnected. Nulling trackTitleView makes
	 * updatePlaybackUi look up the view again and rewrite the title. When the service is not
	 * bound, the play intent is also used to bind, and onServiceConnected then refreshes the UI.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		final PlaylistAdapter
				playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null) {
			item = (AudioItem) playlistAdapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoPlay(false);
				// play the track
				final Intent
						iService = new Intent(
						audioService.getPlayAction(),
						null, this, audioService.getClass());
				iService.putExtra(
						"frog.makcrit.mak.plekenture.extra.TRACK_INDEX", index);
				startService(iService);
				trackTitleView = null;
				if (!serviceBound) {
					bindingInProgress = true;
					bindService(iService,
							playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only a device reporting
	 * PHONE_TYPE_NONE returns false, which hides the ringtone option and blocks setting ringtones.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager
				telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The outcome arrives as a broadcast: PLAYLIST_LOADED hands over the playlist, and
	 * PLAYLIST_NOT_LOADED makes the receiver request an expansion instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent
				intent = new Intent(
				"frog.makcrit.mak.plekenture.Audio48313.PlaylistManager.action.LOAD",
				null, this, Audio48313_PlaylistManager.class);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio48313_playlist.json");
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Displays the stream details that were read from the server.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clears task state at once, then on the handler's thread replaces dialog 3 with dialog 2.
		// With stream info the title gets the current song after a blank line, for example
		// "Radio", two line separators, then "Tune", and the shoutcast row lists status,
		// listeners, peak, maximum and bitrate; status reads online when info.status is non-zero.
		// Without info only the item title and description are shown.
		currentTask = null; // task is now done, clear its reference
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);
					String extraInfo;
					if (info != null && info != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle().length() > 0 ?
								(item.title + lineSeparator + lineSeparator + info.getSongTitle()) : item.title;
						String status = getString(info.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						extraInfo =
								status + lineSeparator
										+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
										+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
										+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
										+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						extraInfo = "";
					}
					trackInfoShoutcast = extraInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewInfoHtml(item.uri);
				}
			});
		}
	}

	/** Reports true if the given location is set and differs from the last one recorded. */
	private boolean hasNewInfoHtml(String htmlCode) {
		// Example: with lastInfoHtml holding a stream URL, that same URL returns false and any
		// other non-null URL returns true; null always returns false.
		return htmlCode != null && !htmlCode.equals(lastInfoHtml);
	}

	/** Reports true if the cache holds an existing file under the given name. */
	private boolean cacheFileExists(String fileName) {
		// False when the cache service is not connected or the name is null or empty; otherwise it
		// checks the file at the path the service gives for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/** Hands the given playlist to the player service, keeping its current track where possible. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a playlist that differs from the activity's, it is replaced only
		// if it is the same playlist as newPlaylist; otherwise the method returns and the service
		// keeps its own. In that case the service's current track is located in newPlaylist: its
		// own index when the item there still matches the playing item, else by item, then by URI.
		// Example: service index 3 whose item now sits at 5 moves the new cursor to 5. The service
		// state is copied before the hand-over.
		if (audioService != null && newPlaylist != null) {
			final Playlist
					servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(
							servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem
								audioTrack = audioService.getCurrentItem();
						if (audioTrack != null) {
							trackIndex = newPlaylist.indexOf(audioTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(audioTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/** Syncs the seek bar, times, title and buttons with the player service. */
	private void updatePlaybackUi() {
		// Looks the seek bar up on every call and returns without it. Without a service on this
		// playlist everything shows idle and the rows are redrawn. For a prepared track it sets
		// the maximum to the duration, shows position and total, replaces the title only when the
		// title view was dropped or the text is missing or no_track, and starts progressUpdater
		// while playing. The seek listener is set again on each call and seeks only on user drags
		// while the service holds this playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTitleBlink();
			final RecyclerView.Adapter<?>
					adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		String text;
		int cp;
		if (audioService.isPrepared()) {
			int duration = audioService.getDuration();
			seekBar.setMax(duration);
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				final String title = audioService.getNowPlayingText();
				setTrackTitle(title);
			}
			cp = audioService.getPosition();
			if (cp != -1) {
				seekBar.setProgress(cp);
				setCurrentTimeText(TimeFormatter.formatTime(cp));
			} else {
				text = "0:00";
				seekBar.setProgress(0);
				setCurrentTimeText(text);
			}
			int td = audioService.getDuration();
			if (td != -1) {
				setTotalTimeText(TimeFormatter.formatTime(td));
			} else {
				setTotalTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}
		// Register an Listener for seekbar changes
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public final void onProgressChanged(SeekBar seekBar,
												int progress, boolean fromTouch) {
				if (fromTouch && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(
					SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(
					SeekBar seekBar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The playlist travels through the manager's static setCurrentPlaylist rather than the intent,
	 * so it must be set before startService; the intent only names the file.
	 */
	private void savePlaylist() {
		final Intent
				iManager = new Intent(
				"frog.makcrit.mak.plekenture.Audio48313.PlaylistManager.action.SAVE",
				null, this, Audio48313_PlaylistManager.class);
		iManager.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio48313_playlist.json");
		Audio48313_PlaylistManager.setCurrentPlaylist(playlist);
		startService(iManager);
	}

	/**
	 * Seeds the manager with a playlist built from an empty builder carrying folder, source,
	 * persisted modes and owner class, and passes the resource array ids for the manager to fill
	 * it from. SAVE_AFTER_EXPANDING asks it to write the JSON afterwards. The spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void requestPlaylistExpand() {
		final Intent
				iManager = new Intent(
				"frog.makcrit.mak.plekenture.Audio48313.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio48313_PlaylistManager.class);
		final Playlist.PlaylistExpander
				builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio48313/playlist_388441_341420_48313";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio48313_PlaylistManager.setCurrentPlaylist(builder.build());
		iManager.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID",        R.array.Audio48313_track_files);
		iManager.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID",       R.array.Audio48313_track_titles);
		iManager.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio48313_track_descriptions);
		iManager.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Audio48313_track_types);
		iManager.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME",            "Audio48313_playlist.json");
		iManager.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(iManager);
		startRefreshSpinner();
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		final String typeName;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return typeName;
	}

	/**
	 * Builds the "listening to" text shared for a track.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		// Example: title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)", then
		// a space and the URI when it is shareable. Without a title only the URI is used. The
		// result always goes through the listening_to format, so a null item still yields that
		// string with an empty argument.
		final StringBuilder nowPlayingText = new StringBuilder();
		if (item != null) {
			final String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist,
						album = item.album,
						year = item.year;
				final boolean
						hasArtist = (artist != null && artist.length() > 0),
						hasAlbum = (album != null && album.length() > 0),
						hasYear = (year != null && year.length() > 0);
				nowPlayingText.append(trackTitle);
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText.append(" (");
					if (hasArtist) {
						nowPlayingText.append(artist);
						if (hasAlbum) {
							nowPlayingText.append(", ");
							nowPlayingText.append(album);
						}
						if (hasYear) {
							nowPlayingText.append(", ");
							nowPlayingText.append(year);
						}
					} else if (hasAlbum) {
						nowPlayingText.append(album);
						if (hasYear) {
							nowPlayingText.append(", ");
							nowPlayingText.append(year);
						}
					} else {
						nowPlayingText.append(year);
					}
					nowPlayingText.append(")");
				}
				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText.append(" ");
					}
					nowPlayingText.append(item.uri);
				}
			} else {
				final String trackLocation = item.uri;
				if (trackLocation != null && trackLocation.length() > 0) {
					nowPlayingText.append(item.uri);
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText.toString());
	}

	/**
	 * Stores the pending pair first because the rationale dialog and the permission result both
	 * read it later. Without storage access it shows a rationale dialog when the platform asks for
	 * one, else requests at once with the action code as request code; the answer comes to
	 * onRequestPermissionsResult. With access already granted it applies the sound immediately and
	 * clears the pair.
	 */
	private void requestStoragePermissionAndApply(
			int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(
				this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dlg, int option) {
								switch (option) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio48313.this, new String[]
														{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = REQ_CODE_NONE;
										pendingItemIndex = -1;
										break;
									default:
										pendingRequestCode = REQ_CODE_NONE;
										pendingItemIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dlg) {
								pendingRequestCode = REQ_CODE_NONE;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						this, new String[]
								{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case REQ_CODE_SET_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQ_CODE_SET_NOTIFICATION_SOUND:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQ_CODE_SET_ALARM_SOUND:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = REQ_CODE_NONE;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Write-settings access needs a runtime grant only from API 23 (M); below that it is treated
	 * as granted.
	 */
	private boolean canWriteSettings() {
		final boolean granted;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		} else {
			granted = true;
		}
		return granted;
	}

	/**
	 * Only OK opens the system screen for this package, with REQ_CODE_WRITE_SETTINGS so
	 * onActivityResult can tell it apart from the permission codes 1 to 3; Cancel, other buttons
	 * and dismissing the dialog clear the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dlg, int option) {
						final Intent intent;
						switch (option) {
							case DialogInterface.BUTTON_POSITIVE:
								intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI is fixed and must match the application id for
								// the system to show this app's setting.
								intent.setData(Uri.parse(
										"package:frog.makcrit.mak.plekenture"));
								startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = REQ_CODE_NONE;
								pendingItemIndex = -1;
								break;
							default:
								pendingRequestCode = REQ_CODE_NONE;
								pendingItemIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dlg) {
						pendingRequestCode = REQ_CODE_NONE;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * One click listener serves both buttons and tells them apart by the button constant it
	 * receives.
	 */
	private void showConfirmDialog(
			String message,
			final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid row, not a live
	 * stream, and phone service for ringtones; each failure shows a toast naming the sound type or
	 * the error. Then SetRingtoneService receives the item, the playlist folder and the type, and
	 * reports back through local broadcasts.
	 */
	private void setAsSound(int index, int soundType) {
		final String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					Toast.makeText(
							this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
							this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				final Intent
						iService = new Intent(
							Audio48313.this,
							SetRingtoneService.class);
				iService.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", item);
				iService.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				iService.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(iService);
			} else {
				Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One Toast is reused, so quick successive messages replace its text instead of queuing; null
	 * or empty messages are skipped.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(
						this, "",
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Without the menu item the request is remembered in refreshSpinning and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * The flag is ANDed with isPlayingCurrentPlaylist, so while the service plays another playlist
	 * this screen shows Play; exactly one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying &= isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(
					isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(
					isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Holds the shuffle and repeat modes under a fixed file name, separate from getPreferences,
	 * which keeps the scroll index and player state for this activity.
	 */
	private SharedPreferences getActivityPrefs() {
		return getSharedPreferences(
				"frog.makcrit.mak.plekenture.AudioActivity", Context.MODE_PRIVATE);
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * The text is recorded in statusText before the view lookup, so it is kept even when the view
	 * is not found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Creates the adapter once, with this activity as its click and context-menu listener, and
	 * afterwards only swaps its playlist. The saved list position is restored. Auto-play runs here
	 * only when the service is already connected, under the same rules as onServiceConnected;
	 * otherwise the pending request waits for the connection.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		PlaylistAdapter
				playlistAdapter;
		if (recyclerView.getAdapter() == null) {
			playlistAdapter = new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio48313);
			recyclerView.setAdapter(playlistAdapter);
		} else {
			playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				final boolean
						sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (autoPlayPending) {
				final boolean
						sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * valueOf never returns null and throws for an unknown stored name, so the fallbacks to the
	 * playlist, then the service, then SEQUENTIAL apply only when the preferences object is null.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode playlistMode = null;
		final SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			playlistMode = ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Same lookup order as getShuffleMode, with OFF as the default.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		final SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Stores the first fully visible row, 0 when none is, and with a playlist its player state
	 * name and current index. commit writes synchronously, so the values are stored before the
	 * method returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Acts only when the current time view has been found; it then stops the blinker and leaves
	 * the view visible.
	 */
	private void resetTitleBlink() {
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The local playlist is reshuffled when shuffle turns on; the service's playlist is reshuffled
	 * only if its order differs from the local one, so a service holding the same order keeps
	 * matching the screen. The mode is persisted for the next launch and an optional toast
	 * confirms it.
	 */
	private void setPlaylistMode(ShuffleMode playlistMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}

		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == ShuffleMode.SHUFFLE) {
				final boolean
						sharesOrderWithCurrent = (playlist != null) && servicePlaylist.hasSameOrder(playlist);
				if (!sharesOrderWithCurrent) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playlistMode);
		final SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shuffle on keeps the current icon and uses the primary tint; sequential and any other mode
	 * reset the icon and use the secondary tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton
				shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator, persists it
	 * and shows an optional toast; it works with neither a playlist nor a service.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Off uses the plain repeat icon with the secondary tint; one track uses the repeat-one icon
	 * and all tracks the plain icon, both ending with the primary tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView
				repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this screen, whatever its playback state;
	 * most controls and every service broadcast are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// cache broadcasts need no handling here
		}
	}

	/** When the background player is running, updates UI according to current playback state. */
	public class AudioServiceReceiver
			extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED updates
		 * the controls per state and then redraws the rows; valueOf throws if the state extra is
		 * missing or unknown. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets
		 * the title, ERROR shows its message in the title slot, and TRACK_CHANGED changes nothing.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {
				final String
						stateName = intent.getStringExtra(
						"frog.makcrit.mak.plekenture.extra.STATE");
				intent.getIntExtra(
						"frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState
						state = AudioService.PlaybackState.valueOf(stateName);
				final RecyclerView.Adapter<?>
						adapter;
				switch (state) {
					// Preparing shows Pause at once so the button matches the pending play, and
					// resets the position to 0.
					case Preparing:
						if (audioService != null) {
							final String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;
					// Stopped resets the position and shows Play; the title is blanked unless it
					// already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(
									R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
				}
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int
							progress = intent.getIntExtra(
							"frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				}
			} else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text shows no_track; a text arriving while the service is
				// stopped becomes an empty title when a title other than no_track is already
				// shown.
				String nowPlayingText = intent.getStringExtra(
						"frog.makcrit.mak.plekenture.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra(
						"frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Receives the results of setting a track as a ringtone.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver
			extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED both adopt the manager's static current playlist, apply the
		 * persisted modes, sync it with the service and attach it to the adapter; LOADED also
		 * saves it back and refreshes the playback UI, while EXPANDED stops the spinner.
		 * NOT_LOADED falls back to an expansion. Among error statuses only ERROR_EXPANDING has an
		 * effect, stopping the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("frog.makcrit.mak.plekenture.Audio48313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's playlist with
				// the previous one; true when the service has none or held the old version of this
				// list.
				final boolean
						needToUpdateService = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final RepeatMode
						repeatMode = getRepeatMode();
				final ShuffleMode
						shuffleMode = getShuffleMode();
				final Playlist
						loadedPlaylist = Audio48313_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the playlist back with the modes applied above.
					savePlaylist();
					if (needToUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						final AudioService.PlaybackState state =
								audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if ("frog.makcrit.mak.plekenture.Audio48313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				requestPlaylistExpand();
			} else if ("frog.makcrit.mak.plekenture.Audio48313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean
						needToUpdateService = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final RepeatMode
						repeatMode = getRepeatMode();
				final ShuffleMode
						shuffleMode = getShuffleMode();
				final Playlist
						loadedPlaylist = Audio48313_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (needToUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The spinner stops even when the manager had no playlist to hand over.
				stopRefreshSpinner();
			} else if ("frog.makcrit.mak.plekenture.Audio48313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("frog.makcrit.mak.plekenture.Audio48313.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String
						status = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");
				// valueOf throws for an unknown status name.
				if (status != null) {
					final PlaylistStatus
							statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache records with the playlist off the main thread: keep flags are cleared for
	 * files that are gone or unusable, downloaded entries without the flag gain it or fall back to
	 * NONE, and while the service is connected, queued items are downloaded and stale playing
	 * states reset. The activity field must be set before execute. The loop checks isCancelled on
	 * each item so onStop can end it, and onPostExecute redraws only when something changed.
	 */
	final class CacheSyncTask
			extends AsyncTask<Void, Void, Boolean> {

		Audio48313 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... args) {
			boolean anyItemsChanged = false;
			final Playlist
					playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				final boolean
						cacheUsable = NetworkUtils.canUseCache(),
						downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					final boolean
							isCurrent = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					// On another playlist nowPlaying is an empty item, so no row counts as now
					// playing.
					final AudioItem
							nowPlaying = isCurrent ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					final int
							count = activity.playlist.size();
					for (int index = 0; index < count
							&& !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String stream = item.uri;
						final boolean isNowPlaying = item.isSameAs(nowPlaying);
						if (activity.audioCacheService.hasItem(stream)) {
							final CacheItem
									cacheItem = activity.audioCacheService.getCacheItem(stream);
							// Example: an entry with keep set whose file was deleted loses the
							// flag; a DOWNLOADED entry without keep gains it when its file exists
							// and drops to NONE when it does not. Both count as changes.
							if (cacheItem.keep) {
								final boolean hasFile = cacheUsable
										&& activity.cacheFileExists(cacheItem.fileName);
								if (!hasFile) {
									activity.audioCacheService.setKeepFlag(
											stream,
											false);
									anyItemsChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								final boolean
										hasFile = cacheUsable
										&& activity.cacheFileExists(cacheItem.fileName);
								if (hasFile) {
									activity.audioCacheService.setKeepFlag(
											stream,
											true);
								} else {
									activity.audioCacheService.setStatus(
											stream,
											CacheItem.CacheState.NONE);
								}
								anyItemsChanged = true;
							}
							final CacheItem.CacheState state = cacheItem.state;
							// Queued items start downloading only when downloads are allowed;
							// PLAYING or STREAMING entries other than the current track are reset
							// to STOPPED.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.trackType.isLiveStream()) {
									activity.audioCacheService.downloadAudio(
											item.uri, false);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)
									&& (!isCurrent || !isNowPlaying)) {
								activity.audioCacheService.setStatus(
										stream,
										CacheItem.CacheState.STOPPED);
								anyItemsChanged = true;
							}
						}
						// The current track's entry mirrors the live player: STREAMING or PLAYING
						// while playing, PAUSED when paused; in any other state the item is
						// skipped unchanged.
						if (isCurrent && isNowPlaying) {
							final CacheItem.CacheState
									resumeState;
							if (activity.audioService.isPlaying()) {
								resumeState = activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING;
							} else if (activity.audioService.isPaused()) {
								resumeState = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							activity.audioCacheService.setStatus(
									stream, resumeState);
							anyItemsChanged = true;
						}
					}
				} else {
					// Without a service only the keep-flag and downloaded-file checks run; entries
					// whose file still backs their flag are left alone and not counted.
					final int count = activity.playlist.size();
					for (int index = 0; index < count
							&& !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String stream = item.uri;
						if (activity.audioCacheService.hasItem(stream)) {
							final CacheItem
									cacheItem = activity.audioCacheService.getCacheItem(stream);
							if (cacheItem.keep) {
								final boolean hasFile = cacheUsable
										&& activity.cacheFileExists(cacheItem.fileName);
								if (hasFile) {
									continue;
								}
								activity.audioCacheService.setKeepFlag(
										stream,
										false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								final boolean hasFile = cacheUsable
										&& activity.cacheFileExists(cacheItem.fileName);
								if (hasFile) {
									activity.audioCacheService.setKeepFlag(
											stream,
											true);
								} else {
									activity.audioCacheService.setStatus(
											stream,
											CacheItem.CacheState.NONE);
								}
							}
							anyItemsChanged = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return anyItemsChanged;
		}

		@Override
		protected final void onPostExecute(Boolean anyItemsChanged) {
			// A cancelled task does not touch the list.
			if (!isCancelled() && anyItemsChanged) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter<?>
							adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}
}
