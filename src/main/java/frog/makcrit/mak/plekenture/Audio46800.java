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
import android.content.res.AssetManager;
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
import android.text.format.DateUtils;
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

/**
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener of PlaylistAdapter. refreshPlaylistView passes this activity for those roles when it
 * creates the adapter, so row taps arrive in onItemClick and row menus are built in
 * onCreateContextMenu.
 */
public class Audio46800 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static final String ANALYTICS_EVENT_TEXT = "Audio";

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_EVENT_TEXT;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio46800_activity_title);
	}

	/**
	 * Lowercases the literal before appending, so the result is "audio" + "_event", which gives
	 * "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean enabled = true;

	/**
	 * One checker instance is shared by every instance of this activity; isParentReachable queries
	 * it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker compatHelper = new AndromoActivity.ParentChecker();
	// Used to set ringtone, alarm, notification
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * The three request codes are also the values kept in pendingRequestCode and the codes passed
	 * to requestPermissions. requestPermissionThenSetSound and onRequestPermissionsResult
	 * therefore switch on the same numbers to pick the ringtone, notification or alarm type.
	 */
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound request once the user returns.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	// Context menu groups
	private static final int SET_RINGTONE = 1;
	/**
	 * Group IDs for context menu entries. Each entry's item ID carries the playlist index, so
	 * onContextItemSelected takes the action from getGroupId and the track from getItemId. These
	 * IDs are a separate set from the permission codes, even where the numbers coincide.
	 */
	private static final int SET_NOTIFICATION = 2;
	private static final int SET_ALARM = 3;
	private static final int SHARE_ITEM = 4;
	private static final int TRACK_INFO_ITEM = 6;
	private static final int DOWNLOAD_PLAY_ID = 11;
	private static final int DOWNLOAD_ID = 12;
	private static final int CANCEL_DOWNLOAD_ID = 13;
	private static final int PLAY_ITEM = 14;
	private static final int START_TRACK_ITEM = 15;
	private static final int PAUSE_TRACK_ITEM = 16;
	private static final int STOP_TRACK_ITEM = 17;
	private static final int RESTART_TRACK_ITEM = 18;
	private static final int DELETE_FROM_CACHE = 19;
	/**
	 * A value of -1 in either field means nothing is pending. Together the two fields carry the
	 * chosen sound type and track index across the asynchronous confirm dialog, the permission
	 * prompt and the settings screen, and each ending of that chain resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	// Here is where we will build our list of tracks
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Replaced wholesale when the service already holds the same playlist, or when the playlist
	 * manager reports a loaded or expanded one. Other code should read this field again rather
	 * than keep its own reference.
	 */
	private Playlist playlist;
	// Progress Dialog IDs
	private final static int PROGRESS_DIALOG_TRACK_INFO = 3;
	/**
	 * IDs for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	// General constants
	private static final int PLAYER_TYPE = 0;
	/**
	 * -1 means not resolved yet. onCreate fills it from AppNames.getId, and the share actions use
	 * it to name the app when they have no track text.
	 */
	int themeIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Mirrors the last text put into the title view. refreshPlaybackUi and the stopped-state
	 * handling read it so they do not replace a held message, such as an error.
	 */
	private java.lang.String statusText;
	/**
	 * A single toast is created lazily and reused, so each new message changes the text of that
	 * toast instead of creating another.
	 */
	private Toast toast = null;
	// Current Track Controls
	private ImageButton playButton;
	/**
	 * These view fields are looked up on first use and then cached. onStop and playTrack clear
	 * some of them, so the next use looks them up again.
	 */
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Placeholder colours, kept until applyToolbarTheme runs at the end of onCreate and again when
	 * the toolbar swatch is ready.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Set only from a valid swatch in onToolbarSwatchReady, where it becomes the background of the
	 * music controls.
	 */
	private int toolbarColor;
	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	// We use this to bind to the AudioService
	private boolean serviceBound = false;
	// We use this to prevent it from trying to bind if already in the process
	private boolean serviceBinding = false;
	// We use this to access our service
	private AudioService audioService;
	// Handles bind to and communicate with our service
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName serviceName, IBinder binder) {
			// The binder is cast to ServiceBinder and its serviceRef resolved; the steps that
			// follow check audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// The controls are refreshed before the playlist reconciliation below, so they reflect
			// the service's state even before this activity's playlist has loaded.
			refreshPlaybackUi();

			// When the service is paused on this activity's playlist, the current time starts
			// blinking, matching what the Paused state broadcast does.
			if(audioService != null) {
				if(isPlayingCurrentPlaylist()) {
					if(audioService.getState() == AudioService.PlaybackState.Paused) {
						if(blinker != null) {
							blinker.start();
						}
					}
				}
			}
			// If the service has no playlist we give it ours, otherwise we
			// take over the service's playlist if it is the same one.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service has no playlist to show
					audioService.setPlaylist(playlist);
					// Player type 0 is the same value as PLAYER_TYPE, which this activity sends in
					// its play intents.
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				} else {
					// Service does have a playlist to show
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's object keeps its current index and player state,
						// so the list shows the track the service is on.
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						// Update the adapter
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Auto-play is allowed only when the service is stopped, or when it is paused on a
				// different playlist. A playing service is left alone, and so is one paused on
				// this playlist. For example, if the activity is launched with AutoPlayTrack 3
				// while the service is stopped, track 3 starts; if the service is playing, nothing
				// starts. Either way the request is cleared, so it is tried at most once.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				// An explicit track from the launching intent takes priority over the plain
				// pending auto-play, which starts from track 0.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// The icons are drawn from the saved preferences, not from the service, so they match
			// the checked entries that onPrepareOptionsMenu shows.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName serviceName) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy sets it to null.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// On connection the cache service selects the audio cache file and preloads this
			// activity's state file, both named by the constants below.
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile(AUDIO_CACHE_FILE);
			audioCacheService.preload(STATE_CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Disconnection clears the bound flag and drops the setup task reference.
			setupTask = null;
		}
	};
	private CacheSource setupTask;
	/**
	 * Each run toggles the current-time label between visible and invisible. blinkOn starts false,
	 * so the first run hides the label. stopTitleBlink stops the controller and makes the label
	 * visible again, so it does not stay hidden after a pause ends.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		private boolean blinkOn = false;

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Created along with the activity on the main thread, so runnables posted to it run on the
	 * main thread. The dialog code posts through it to defer dialog changes until the current
	 * callback has returned.
	 */
	private final Handler uiHandler = new Handler();
	// Used to update progress bar each second
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Updates the seek bar and time label once, then reschedules itself 1000 ms later
			// through the seek bar, but only while the service reports playing, so pausing or
			// stopping ends the chain. A position of -1 shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Background task that reconciles cache entries with the playlist; onStop cancels it.
	 */
	private CacheUpdateTask cacheTask;
	// Is the track info dialog showing?
	boolean showingTrackInfo;
	// Values used in the track info dialog
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Captured from the dialog's scroll view in onSaveInstanceState, reapplied in onPrepareDialog
	 * after recreation, and reset to 0 whenever a new track's info is shown.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The track whose info is being fetched while the progress dialog shows. It is saved as a
	 * parcelable so the fetch starts again after the activity is recreated, and it is cleared when
	 * the result is shown or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	/**
	 * URL of the last live stream whose metadata fetch failed with an exception or a bad page.
	 * isNewHtml compares against it, so that stream is shown with empty info instead of being
	 * fetched again.
	 */
	volatile String lastBadHtml;
	private int rotation = -1;
	/**
	 * Track index requested by the launching intent's AutoPlayTrack extra, or -1. It is read only
	 * on a fresh start, so a recreated activity does not restart playback.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True on a fresh start that was not launched from a notification; it asks for track 0 to play
	 * once the service and the playlist are both ready.
	 */
	private boolean autoPlayPending;
	/**
	 * Whether the track resources need the playlist manager to expand them. It decides between
	 * building the playlist at once and loading it, and whether onStop and onRestart save or
	 * reload the playlist.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner is requested before the refresh menu item exists. onCreateOptionsMenu
	 * starts the spinner at that point, and the flag survives recreation through the saved state.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item; when false the item is removed and
	 * refreshMenuItem stays null.
	 */
	private boolean needRefreshAction;
	private boolean retaining;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * The first four flags control which context menu entries are added and acted on; shareVisible
	 * decides whether the options menu keeps its share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	private AudioCacheService audioCacheService;
	// We use this to bind to the AudioCacheService
	private boolean cacheBound = false;
	/**
	 * File names passed to the cache service when it connects: this activity's state file and the
	 * audio cache file.
	 */
	private final static String STATE_CACHE_FILE = "Audio46800_cache.dat";
	private final static String AUDIO_CACHE_FILE = "audio_cache.dat";

	// Android local broadcast receiver for ringtone setter
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Records the request first, so each asynchronous path can recover it. If storage write
	 * permission is already granted, the sound is set at once and the pending values are cleared.
	 * Otherwise the system prompt is shown, preceded by an explanation dialog when the platform
	 * asks for one, and the answer arrives in onRequestPermissionsResult, which reads
	 * pendingItemIndex.
	 */
	private void requestPermissionThenSetSound(final int requestCode,
											   final int itemIndex) {
		String writePermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				writePermission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					writePermission)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored code is used because the dialog answer arrives after
								// this method has returned.
								ActivityCompat.requestPermissions(Audio46800.this,
										new String[] {
											android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining abandons the request and clears both pending values.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[] {
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// Maps the request code to the RingtoneManager type; any other code sets nothing,
				// but the pending values are still cleared.
				case PERMISSION_REQUEST_RINGTONE:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the age limit in
	 * milliseconds through unchanged. PlaylistManagerReceiver listens for the loaded and
	 * not-loaded broadcasts.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.action.LOAD", null, this,
				Audio46800_PlaylistManager.class);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME",
				"Audio46800_playlist.json");
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}


	/**
	 * Returns true for any non-null URL other than the one that last failed. A stream whose fetch
	 * failed is therefore not fetched again until another URL fails after it.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	// Builds the "listening to" text for an item: title (artist, album, year) and url
	private String describeNowPlaying(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details appear in the order artist, album, year, separated by commas. For
				// example, title "Song" with artist "A" and year "1999" gives "Song (A, 1999)";
				// album "B" and year "1999" alone give "Song (B, 1999)"; year alone gives "Song
				// (1999)". With none of the three, the title stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// A shareable URI is appended after a space, so "Song (A)" with URI u becomes
				// "Song (A) u". Without a title, only a non-empty URI is used.
				text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text is wrapped in the listening_to format string even when it is empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode in this order: service, local playlist, icon, preferences. The mode is
	 * stored under REPEAT_MODE by its enum name, which getRepeatMode turns back into a mode with
	 * valueOf, and commit writes it synchronously. The toast appears only for a non-empty message,
	 * so the menu paths, which pass null, change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIcon(repeat);
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Shuffles the local playlist first, then the service's copy. The second shuffle is skipped
	 * when the service playlist already has the local order, for example when both fields refer to
	 * the same object after onServiceConnected adopted it, so one list is not shuffled twice.
	 * Turning shuffle off only sets the mode field. The mode is saved under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				boolean mustShuffle = true;
				if (playlist != null) {
					if (servicePlaylist.hasSameOrder(playlist)) {
						mustShuffle = false;
					}
				}
				if (mustShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffle);
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Displays a standard OK + cancel dialog.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument. The
		// cancel listener covers dismissal by cancelling, such as the back key, which neither
		// button reports.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	// If current item is playing show Pause button, otherwise Play button
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while the service is playing this activity's playlist, so playback of
		// another playlist leaves Play visible here. When both buttons exist, exactly one of them
		// is visible.
		boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlayingCurrent ? View.GONE
					: View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlayingCurrent ? View.VISIBLE
					: View.GONE);
		}
	}

	/**
	 * Before onCreateOptionsMenu has run there is no menu item to expand, so the request is
	 * remembered in progressPending and replayed there.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * From API 23 on, write-settings access is a special permission checked at runtime; older
	 * versions have no runtime check for it, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if(Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * A null telephony manager counts as having a phone; only PHONE_TYPE_NONE, as on Wi-Fi-only
	 * devices, returns false. A false result hides the ringtone entry and blocks setting a
	 * ringtone.
	 */
	private boolean hasPhoneHardware() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only when both objects exist and the service's playlist is the same playlist as this
	 * activity's, as judged by isSamePlaylist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * After the user confirms, opens the system screen that grants write-settings access to this
	 * package, using request code 50. The stored code and index let onActivityResult continue with
	 * the storage permission step once access has been granted.
	 */
	private void requestWriteSettingsThenSetSound(final int requestCode,
			final int itemIndex) {
		// Set up settings to trigger permission request upon returning,
		// and ask user if they want to do that.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								"android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:frog.makcrit.mak.plekenture"));
						startActivityForResult(intent,
								PERMISSION_REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * -1 means no highlight colour was found, so the accent falls back to the primary colour of
	 * the toolbar theme; when the theme attribute resolves to 0, the accent keeps its previous
	 * value. The inactive colour is the theme's secondary colour derived from the accent, or the
	 * accent itself when there is no theme. Play, pause, previous, next and the time and title
	 * text use the accent. The shuffle and repeat indicators start with the inactive colour until
	 * their update methods recolour them.
	 */
	private void applyToolbarTheme(int highlightColor) {
		if (highlightColor == -1) { // Nothing found
			int theme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (theme != 0) {
				highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
				accentColor = highlightColor;
			}
		} else {
			accentColor = highlightColor;
		}
		inactiveColor = accentColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), accentColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textview = (TextView) findViewById(R.id.track_title);
		if (textview != null) {
			textview.setTextColor(this.accentColor);
		}
		textview = (TextView) findViewById(R.id.time_current);
		if (textview != null) {
			textview.setTextColor(this.accentColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textview = (TextView) findViewById(R.id.time_total);
		if (textview != null) {
			textview.setTextColor(this.accentColor);
		}
	}

	/**
	 * The guards run in this order: external storage mounted, a playlist present, a valid index,
	 * not a live stream, and for ringtones a phone. Each failure shows a long toast naming the
	 * problem. The work itself goes to SetRingtoneService with the item, the playlist folder and
	 * the type; SetRingtoneReceiver is registered for that service's RINGTONE_SET and ERROR
	 * actions.
	 */
	private void setItemAsSound(int itemIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneHardware()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// Dispatch to service - item may be remote, could be
						// large.
						Intent soundIntent = new Intent(this,
								SetRingtoneService.class);
						soundIntent.putExtra(
								"frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", audioItem);
						soundIntent
								.putExtra(
										"frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER",
										playlist.folder);
						soundIntent.putExtra(
								"frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", type);
						startService(soundIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the local current index, then reads the track at the same position through the adapter,
	 * so nothing plays until the adapter exists. The playlist goes to the service, which is
	 * started with the play action and TRACK_INDEX. trackTitleView is cleared so the next refresh
	 * looks the view up again and sets the title even if an old status is held. If the service is
	 * not bound yet, the activity binds with the same intent and onServiceConnected refreshes the
	 * controls; otherwise the controls are refreshed now.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = (AudioItem) adapter.getItem(position);
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId = 0;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringId);
	}

	/**
	 * statusText is updated even when the view cannot be found, so later checks see the intended
	 * title.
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
	 * The manager's current playlist is first set to one built from the expander without tracks
	 * added, carrying the folder, the modes and the owner class. The manager is then asked to
	 * expand the track resource arrays, save the result under the JSON file name, and report back.
	 * The receiver stops the spinner on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio46800_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.folder = "Audio46800/playlist_388441_341420_46800";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio46800_PlaylistManager.setCurrentPlaylist(newPlaylist);

		// pass to the playlist manager
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio46800_track_files);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio46800_track_titles);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio46800_track_descriptions);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio46800_track_types);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME",
				"Audio46800_playlist.json");
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// save and expand
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * The adapter is created once, with this activity as its listeners and the row layout, and
	 * afterwards is only given the new playlist. The list then scrolls to the index that
	 * savePlaybackState stored in this activity's own preferences, defaulting to 0. A pending
	 * auto-play follows the same rule as in onServiceConnected: autoPlayTrack is cleared after its
	 * attempt, autoPlayPending is cleared in both branches, and with neither request the method
	 * returns early.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// Initialize the adapter with the playlist
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio46800);
			recyclerView.setAdapter(adapter);
		} else {
			// reset the playlist
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Return to previous scrolled list position, if any
		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Start a pending auto play, if the service is not busy with another playlist
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)){
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)){
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	// Get our player preferences
	private SharedPreferences getPlayerPreferences() {
		// A named preferences file, separate from the per-activity getPreferences used for the
		// list position; it holds REPEAT_MODE and PLAYLIST_MODE.
		return getSharedPreferences("frog.makcrit.mak.plekenture.AudioActivity", MODE_PRIVATE);
	}

	// Get the saved repeat mode, falling back to the playlist's or the service's
	private Playlist.RepeatMode getRepeatMode() {
		// The stored enum name is converted with valueOf, defaulting to OFF when nothing has been
		// saved.
		SharedPreferences settings = getPlayerPreferences();
		Playlist.RepeatMode repeat = null;
		if (settings != null) {
			repeat = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeat == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeat = Playlist.RepeatMode.OFF;
		}
		return repeat;
	}

	// Get the saved shuffle mode, falling back to the playlist's or the service's
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences settings = getPlayerPreferences();
		Playlist.ShuffleMode shuffle = null;
		if (settings != null) {
			// The stored enum name is converted with valueOf, defaulting to SEQUENTIAL when
			// nothing has been saved.
			shuffle = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffle == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
		// Delegates to the shared checker with the "material" key.
		return compatHelper.isReachable(this, "material");
	}

	// —————————————————————————————————————————————————————————————
	// Lifecycle Handling methods
	// —————————————————————————————————————————————————————————————

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs when the user returns from the write-settings screen. If access is now granted and
		// a request is pending, the method continues with the storage permission step; otherwise
		// the request is dropped. Other request codes do nothing here, and the base class is
		// called in every case.
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						requestPermissionThenSetSound(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Here when they press the buttons
	@Override
	public void onClick(View view) {
		// Play hands the current playlist to the service and starts playback at the playlist's
		// current index, or at 0 without a playlist. Pause and stop send the matching service
		// actions.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", playlist != null ? playlist
							.getCurrentIndex() : 0);
					intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", PLAYER_TYPE);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise only the local index moves and the list is redrawn, so the next Play
				// starts from that track.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes, reading the current mode from the
				// preferences.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF: // Cycling, so this is the case for 1st press
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK: // Cycling, so this is the case for 2nd press
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS: // Cycling, so this is the case for 3rd press
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	// User clicked on a track
	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	// Builds the context menu for a track
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// Each entry uses its action as the group ID and the track index as the item ID, which
		// onContextItemSelected unpacks. An out-of-range index or an absent playlist gives an
		// empty menu. A null item still gets the sound and share entries, when their flags allow,
		// under a generic header.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(TRACK_INFO_ITEM, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneHardware()) {
				menu.add(SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_ITEM, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item ID of -1 carries no track and goes to the base class. The three sound groups go
		// straight to the storage permission step when write-settings access exists, and through
		// the write-settings screen first otherwise. Groups handled here return true, including
		// those whose guards did nothing; unknown groups go to the base class.
		int id = item.getItemId();
		if (id != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case SET_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestPermissionThenSetSound(PERMISSION_REQUEST_RINGTONE, id);
					} else {
						requestWriteSettingsThenSetSound(PERMISSION_REQUEST_RINGTONE, id);
					}
				}
				break;
			case SET_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestPermissionThenSetSound(PERMISSION_REQUEST_NOTIFICATION, id);
					} else {
						requestWriteSettingsThenSetSound(PERMISSION_REQUEST_NOTIFICATION, id);
					}
				}
				break;
			case SET_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestPermissionThenSetSound(PERMISSION_REQUEST_ALARM, id);
					} else {
						requestWriteSettingsThenSetSound(PERMISSION_REQUEST_ALARM, id);
					}
				}
				break;
			case SHARE_ITEM:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						// Sends the item's description as plain text through ACTION_SEND; an
						// absent playlist or item stops the share with a toast instead.
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String preferredText = describeNowPlaying(audioItem);
							if(preferredText.length() == 0) {
								String appName = AppNames.getName(this, themeIndex);
								preferredText = getString(R.string.listening_to, appName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, preferredText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case TRACK_INFO_ITEM:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						// The track info progress dialog loads the metadata
						// and then shows it.
						pendingItem = audioItem;
						showDialog(PROGRESS_DIALOG_TRACK_INFO);
					}
				}
				break;
			case PAUSE_TRACK_ITEM:
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing; for other rows they do nothing.
					boolean isCurrent = playlist.isSamePlaylist(audioService
							.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isCurrent) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case STOP_TRACK_ITEM:
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService
							.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isCurrent) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case RESTART_TRACK_ITEM:
				if (audioService != null && playlist != null) {
					boolean updateList = false;
					// For the current track the service seeks to 0 and the cached progress for its
					// URL is reset. For any other row only the cached progress is reset, which
					// needs the cache service. The list is then redrawn so the rows show the
					// reset.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							String url = playlist.getUri(id);
							audioCacheService.setProgress(url, 0);
						}
						updateList = true;
					} else if (audioCacheService != null) {
						String url = playlist.getUri(id);
						audioCacheService.setProgress(url, 0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case DELETE_FROM_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Uses the bound cache service directly when available; otherwise it
							// sends the DELETE action to that service as an intent.
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			case DOWNLOAD_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					// Only downloadable, non-live items are fetched; the false argument and the
					// AUTOPLAY extra request no playback afterwards.
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(audioItem.uri,
									false);
							return true;
						} else { // try intent
							Intent intent = new Intent(
									"frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
				}
				break;
			case CANCEL_DOWNLOAD_ID:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case PLAY_ITEM:
			case START_TRACK_ITEM:
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case DOWNLOAD_PLAY_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.trackType.isLiveStream()) {
						// Builds a play intent for this track with the playlist ID, the manager's
						// action prefix, an optional title, and a pending intent that reloads the
						// playlist. The wrapped intent is handed to the cache service as the
						// autoplay intent for the download. Each PendingIntent gets a fresh
						// request code from IdGenerator, so it does not match and replace an
						// earlier one for the same component.
						int alarmId = IdGenerator.next();
						Playlist toDownload = playlist;
						String title = audioItem.title;
						Intent autoplay = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY",
								null, this, AudioService.class);
						autoplay.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", id);
						autoplay.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE",
								PLAYER_TYPE);
						if (toDownload != null) {
							autoplay.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID",
									toDownload.id);
						}
						autoplay.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX", Audio46800_PlaylistManager.getActionPrefix());
						if (title != null && !"".equals(title)) {
							autoplay.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", title);
						}
						// This intent lets the playlist be reloaded before playing.
						String playListFileName = "Audio46800_playlist.json";
						Intent loadIntent = Audio46800_PlaylistManager.createLoadIntent(this, playListFileName);
						PendingIntent pendingLoad = PendingIntent.getService(this, IdGenerator.next(),
								loadIntent, 0);
						autoplay.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
						PendingIntent intent = PendingIntent.getService(this,
								alarmId, autoplay, 0);
						if (intent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri,
										false, true, intent);
							} else { // try intent
								Intent service = new Intent(
										"frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								service.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI",
										audioItem.uri);
								service.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY",
										true);
								service.putExtra(
										"frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT",
										intent);
								startService(service);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager is fetched first because onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio46800_activity_title);

		// Middle controls
		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if(musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Support improved scrolling performance with known size row items
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppNames.getId(this);
		}

		// Restore saved values
		boolean restoringTrackInfo = false;
		// Restores the track-info fields and flags. restoringTrackInfo becomes true when the
		// dialog was showing or a fetch was in progress, and that makes a later playlist load use
		// an age limit of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) {
				restoringTrackInfo = true;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		//Extract all additional data
		boolean fromNotification = false;
		Intent intent = getIntent();
		if(intent != null) {
			// The AutoPlayTrack extra is read only on a fresh start, so recreation after rotation
			// does not restart a track.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Here we do not want to autoplay if restoring last state.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// When the manager is not busy loading, a playlist that needs no expansion is built right
		// away from the resource arrays and shown; otherwise the refresh action is enabled and the
		// saved playlist is loaded. When a load is already running, the refresh flag is recomputed
		// only on a fresh start, and the spinner is shown if an expansion is running.
		if (!Audio46800_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio46800_track_types,
					R.array.Audio46800_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.folder = "Audio46800/playlist_388441_341420_46800";
				expander = expander.addTracks(this,
						R.array.Audio46800_track_files,
						R.array.Audio46800_track_titles,
						R.array.Audio46800_track_descriptions,
						R.array.Audio46800_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();

				// no async load to cause redraw, so perform one now
				refreshPlaylistView();
			} else {
				needRefreshAction = true;
				// For example, the age limit is normally DateUtils.DAY_IN_MILLIS, 86400000 ms;
				// when the track info dialog was showing or its info was being fetched, it is 0.
				long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS
						: 0;
				loadPlaylist(maxAgeMillis);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
							this,
							R.array.Audio46800_track_types,
							R.array.Audio46800_track_files);
				if(playlistExpandable) {
					needRefreshAction = true;
				} else {
					needRefreshAction = false;
				}
			}
			if (Audio46800_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Get and set up the banner ad layout.
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Applies the theme colours with -1, meaning no swatch yet; onToolbarSwatchReady applies
		// them again with the real highlight colour.
		applyToolbarTheme(-1);
	}

	/**
	 * Creates the track info and progress dialogs.
	 *
	 * @param id Dialog ID to use for selecting which dialog to show
	 * @return Dialog created
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The managed-dialog API calls this once per ID and reuses the dialog, so removeDialog is
		// what forces a new one to be built. trackInfoView is kept in a field so onPrepareDialog
		// and onSaveInstanceState can reach its views. Both the OK button and cancelling clear
		// showingTrackInfo.
		Dialog dialog = null;
		ProgressDialog progressDialog = null;

		switch (id) {
			case TRACK_INFO_DIALOG:
				// Show additional track info, including shoutcast metadata for
				// web (remote) audio streams.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case PROGRESS_DIALOG_TRACK_INFO:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog,
				// so the next request builds a fresh one; without a running task, cancelling does
				// nothing here.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if(currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							Audio46800.this.removeDialog(PROGRESS_DIALOG_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh item is kept only when needRefreshAction is set, and a spinner requested
		// earlier is started now that the item exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info fetch and drops the service reference; unbinding has already
		// happened in onStop.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
		case R.id.refresh:
			// Saves the list position and track state before asking the manager to rebuild the
			// playlist.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share:
			String text = "";
			// With a prepared service, the text is its now-playing text, unless that is the
			// no_track placeholder, followed by the shareable URI of its current item. For
			// example, title "Song" and URI u give the listening_to string for "Song", a space,
			// and u. Without a prepared service, the local current item is described, and the app
			// name is the last resort.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if(item2 != null && item2.hasShareableUri()) {
					if(text.length() > 0) {
						text += " ";
					}
					text += item2.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item1 = playlist.getCurrentItem();
				text = describeNowPlaying(item1);
			}
			if(text.length() == 0) {
				String appName = AppNames.getName(this, themeIndex);
				text = getString(R.string.listening_to, appName);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(intent);
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item))
				return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and player state whenever the activity leaves the foreground.
		savePlaybackState();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog. For the info dialog, each of the five sections shows its text,
		// or has its heading, rule and text hidden when the value is empty; the title instead
		// falls back to a "no title" string.
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case TRACK_INFO_DIALOG:
				if(!showingTrackInfo || trackInfoView == null) {
					break;
				}
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(title != null) {
					String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title);
					title.setText(text);
				}

				View headingView = (View) trackInfoView.findViewById(R.id.artist_heading);
				View lineView = (View) trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headingView = (View) trackInfoView.findViewById(R.id.album_heading);
				lineView = (View) trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headingView = (View) trackInfoView.findViewById(R.id.year_heading);
				lineView = (View) trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headingView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headingView = (View) trackInfoView.findViewById(R.id.description_heading);
				lineView = (View) trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because the new text has not been laid out yet,
							// and scrolling at once would be limited by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				break;

			case PROGRESS_DIALOG_TRACK_INFO:
				final AudioItem item = pendingItem;
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed through the handler after this callback has returned.
				if(item == null) {
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(PROGRESS_DIALOG_TRACK_INFO);
							}
						});
					}
					return;
				}
				// Live streams go to MetadataFetchTask unless their URL failed last time, in which
				// case empty info is shown at once. A failure code of ERROR_EXCEPTION or
				// ERROR_BAD_PAGE records the URL in lastBadHtml.
				if (item.trackType.isLiveStream()) {
					if(isNewHtml(item.uri)) {
						pendingItem = item;
						MetadataFetchTask.DownloadCallback callback = new MetadataFetchTask.DownloadCallback() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfo(item, info, null);
							}

							@Override
							public void onError(String url, int code) {
								if (code == MetadataFetchTask.ERROR_EXCEPTION || code == MetadataFetchTask.ERROR_BAD_PAGE) {
									lastBadHtml = url;
								}
							}
						};
						MetadataFetchTask streamTask = new MetadataFetchTask(callback);
						currentTask = streamTask;
						streamTask.execute(new String[] {item.uri});
					} else { // Already got bad result! Just report it.
						showTrackInfo(item, StreamInfo.empty(), null);
					}
				} else { // Gets the tags from the audio file
					pendingItem = item;
					InfoCallback callback = new InfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							showTrackInfo(item, null, info);
						}
					};
					// Asset items are opened from the app's assets under the playlist folder; for
					// example, folder "Audio46800/playlist_388441_341420_46800" and URI "a.mp3"
					// give "Audio46800/playlist_388441_341420_46800/a.mp3". If opening fails, the
					// dialog shows empty info instead.
					if (item.isAsset()) {
						AssetInfoTask localTask = new AssetInfoTask(callback);
						currentTask = localTask;
						try {
							AssetManager assetManager = getAssets();
							AssetFileDescriptor assetFd = null;
							String filename = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							assetFd = assetManager.openFd(filename);
							localTask.execute(new AssetFileDescriptor[] {assetFd});
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamInfo.empty(), null);
									}
								});
							}
						}
					} else {
						// Other files are read by MetadataTask from their URI.
						MetadataTask streamTask = new MetadataTask(callback);
						currentTask = streamTask;
						streamTask.execute(new String[] {item.uri});
					}
				}
				break;

		}
	}

	// Closes the progress dialog and shows the track info dialog
	private void showTrackInfo(final AudioItem item, final StreamInfo info, final TrackInfo tags) {
		// The task and the pending item are cleared at once, so a recreation does not restart this
		// fetch. The dialog changes are posted to the handler, so they run on the main thread
		// whichever thread delivered the result. showingTrackInfo is set before showDialog because
		// onPrepareDialog skips filling the fields while it is false.
		currentTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG_TRACK_INFO);
					setTrackInfo(item, info, tags);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Fills the values shown in the track info dialog
	private void setTrackInfo(AudioItem item, StreamInfo info, TrackInfo tags) {
		String shoutcast;
		// StreamInfo.empty() is compared by reference, so only that object counts as no stream
		// data. With a song title, the title becomes the item title, a blank line and the song, as
		// in "Station", an empty line, then "Song". The stream section lists the online status,
		// listener counts and bitrate, one per line.
		if (info != null && info != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + newline + newline + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Without file tags, artist, album and year become empty strings, which onPrepareDialog
		// hides.
		trackInfoArtist = (tags != null) ? tags.artist : "";
		trackInfoAlbum = (tags != null) ? tags.album : "";
		trackInfoYear = (tags != null) ? tags.year : "";
		trackInfoDescription = item.description;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved shuffle and repeat modes; any shuffle
		// mode other than SEQUENTIAL checks the "on" entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffle = getShuffleMode();
				int shuffleId = R.id.shuffle_mode_off;
				if(shuffle != Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleItem = subMenu.findItem(shuffleId);
				if(shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch(repeat) {
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					case OFF:
						repeatId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
				}
				MenuItem repeatItem = subMenu.findItem(repeatId);
				if(repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			String permissions[], int[] grantResults) {
		// Uses pendingItemIndex because the track index is not part of the permission result. A
		// denial or an empty result sets nothing; either way the pending values are cleared
		// afterwards.
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;

		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, the manager's saved status decides what happens: EXPANDED
		// expands again, and SAVED reloads with a one-day age limit. Other statuses change
		// nothing.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio46800_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The dialog's current scroll position is read from the live view so it survives
		// recreation.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getDefaultPlayMode(this);

		// If we aren't bound to the service, bind to it now
		if (!serviceBound && !serviceBinding) {
			// serviceBinding prevents a second bind while one is already in progress; onStop
			// resets both flags after unbinding.
			serviceBinding = true;
			Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Start listening for changes to our audio player service
		if (audioServiceReceiver == null) {
			// Each receiver is registered only when its field is null, and onStop unregisters it
			// and sets the field to null, so registrations pair up across start and stop.
			IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
			intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
			intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
			intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		// Start listening for results from ringtone setter service
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}

		// Refreshed last, so the controls reflect the service when it is already bound.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when it can be expanded and the manager is not already
		// saving. The cache task is cancelled, the service unbound and the receivers removed. The
		// cached title view and seek bar are cleared so the next refresh looks them up again.
		if (playlistExpandable) {
			if (!Audio46800_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager
					.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager
					.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager
					.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int highlightColor) {
		// -1 means no swatch; the controls then keep their background, but the theme colours are
		// still applied.
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout toolbarLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (toolbarLayout != null) {
				toolbarLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(highlightColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Looks up the seek bar again on each call. When the service is absent or plays another
	 * playlist, the controls reset to zero and "no track", and the list is redrawn. Otherwise the
	 * bar is enabled, sized to the duration once the service is prepared, and the progress updater
	 * is scheduled while the service is playing.
	 */
	private void refreshPlaybackUi() {
		// If we have a player view we update our state display.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// If user is holding a status indication, do not update it.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						// The title is replaced only when the view is not cached yet, or when it
						// shows nothing other than "no track". An error shown from a broadcast
						// therefore stays until onStop or playTrack clears the cached view.
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					String formattedTime;
					int duration = audioService.getDuration();
					// A duration of -1, as for a stream, shows "0:00" as the total.
					if (duration != -1) {
						formattedTime = TimeFormatter.formatTime(duration);
						setTotalTime(formattedTime);
					} else { // Stream
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000); // Next in 1 second
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on each refresh. User drags seek the service only
				// while it plays this playlist, but the time label follows the drag in either
				// case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	// Saves the list position and the state of the current track, if any
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		// Stores the first fully visible row, or 0 when no row is fully visible, in this
		// activity's own preferences, together with the player state name and the current track
		// index when a playlist exists; refreshPlaylistView reads listIndex back.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(listIndex == -1) {
			listIndex = 0;
		}
		SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState",
						playlist.playerState.name());
					editor.putInt("currentTrack",
						playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	// Update the buttons
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
		// SHUFFLE keeps whatever drawable the view has and only tints it with the accent; other
		// modes reset the drawable and use the inactive colour.
		ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			int color;
			/* Update shuffle mode */
			switch (shuffle) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			/* Update repeat mode */
			switch (repeat) {
			// ONE_TRACK has its own icon; ONE_TRACK and ALL_TRACKS are tinted with the accent, and
			// OFF with the inactive colour.
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Stops blinking the current time and leaves it visible.
	private void stopTitleBlink() {
		// Does nothing when the time view has not been looked up yet.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Save our playlist and its state
	private void savePlaylist() {
		// The playlist travels through the manager's static setCurrentPlaylist, set before the
		// service is started, while the intent carries only the file name.
		Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.action.SAVE", null,
				this, Audio46800_PlaylistManager.class);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME",
				"Audio46800_playlist.json");
		Audio46800_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Checks that a cached file exists
	private boolean isCachedFileAvailable(String filename) {
		// True only when the cache service is bound, the name is non-empty, and a file exists at
		// the path the service builds for that name.
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getCachePath(filename)).exists();
	}

	// Hands a loaded playlist to the service, keeping the service's current track
	private void syncPlaylistWithService(Playlist loaded) {
		// When the service holds a different copy of the same playlist, this finds where the
		// service's current track sits in the loaded copy. The service's own index is kept if it
		// still points at the item the service is on; otherwise the item is looked up with
		// indexOf, then by URI with indexOfUri. For example, a service index of -1 with current
		// item X at position 2 of the loaded copy gives index 2. If the service plays an unrelated
		// playlist, nothing changes; otherwise the service's state is copied and the loaded copy
		// is handed to the service.
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loaded)) {
						return;
					}
					int savedPosition = servicePlaylist.getCurrentIndex();
					if (savedPosition == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(savedPosition),
									audioService.getCurrentItem())) {
						AudioItem savedItem = audioService.getCurrentItem();
						if (savedItem != null) {
							savedPosition = loaded.indexOf(savedItem);
							if (savedPosition == -1) {
								savedPosition = loaded.indexOfUri(savedItem.uri);
							}
						} else {
							savedPosition = -1;
						}
					}
					if (loaded.isValidIndex(savedPosition)) {
						loaded.setCurrentIndex(savedPosition);
					}
				}
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 0;
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	// Android local broadcast receiver for the playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// fromService is computed against the old playlist, before it is replaced: it is
				// true when the service has no playlist or holds the same playlist as before.
				boolean fromService = (audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// The loaded object is taken from the manager's static current playlist, not from
				// the intent, and the saved repeat and shuffle modes override whatever the loaded
				// copy held.
				Playlist initialLoaded = Audio46800_PlaylistManager
						.getCurrentPlaylist();
				if (initialLoaded != null) {
					playlist = initialLoaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The playlist is saved again right after loading. Then, if the service was
					// free or on the same playlist, the service takes over the new object, and the
					// paused blink is restored.
					savePlaylist();
					if (fromService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A playlist that could not be loaded is rebuilt by expansion.
				expandPlaylist();
			} else if ("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean fromService = (audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist initialLoaded = Audio46800_PlaylistManager
						.getCurrentPlaylist();
				if (initialLoaded != null) {
					playlist = initialLoaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (fromService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The spinner stops on this broadcast even when no playlist is available.
				stopRefreshSpinner();
			} else if ("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent
						.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only ERROR_EXPANDING has an effect here, stopping the spinner; loading and
					// saving errors are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore messages unless our playlist is the one playing
			if(!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent
						.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
				intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE",
						PLAYER_TYPE);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
				// Preparing shows the new title, shows Pause and resets the bar and time to zero;
				// Playing refreshes the whole control area; Paused starts the blink. The list is
				// redrawn after each state change so the rows show the current track.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// On stop, a held title is blanked, but the "no track" text is left as it is.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			} else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent
						.getStringExtra("frog.makcrit.mak.plekenture.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text becomes "no track"; non-empty text is blanked while the
				// service is stopped and a title other than the placeholder is showing.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action)) {
				// do nothing here
			} else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
				if(msg != null) {
					// Error messages replace the title and, through statusText, are kept by later
					// refreshes.
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Checks, in the background, each playlist item's cache entry against the current settings and
	 * the service's state, and reports whether any entry changed so that onPostExecute can redraw
	 * the list. Cache reads and writes go through owner.audioCacheService.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {

		Audio46800 owner;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean updateUi = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean keepDownloads = NetworkUtils.canUseCache();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean isCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem servicePlaying = null;
					if(isCurrent) {
						servicePlaying = owner.audioService.getCurrentItem();
					} else {
						servicePlaying = AudioItem.empty();
					}
					int totalTracks = owner.playlist.size();
					for(int i = 0; i < totalTracks; i++) {
						// The cancellation check on each item lets the cancel in onStop end the
						// loop early.
						if(isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if(item != null) {
							String key = item.uri;
							boolean itemCurrentlyPlaying = item.isSameAs(servicePlaying);
							if(owner.audioCacheService.hasItem(key)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
								// An entry marked keep loses the mark when keeping is not allowed
								// or its file is gone. A downloaded entry without the mark gains
								// it when keeping is allowed and the file exists; otherwise it
								// drops back to NONE.
								if(cacheItem.keep) {
									if(!(keepDownloads && owner.isCachedFileAvailable(cacheItem.fileName))) {
										owner.audioCacheService.setKeepFlag(key, false);
										updateUi = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(keepDownloads && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.audioCacheService.setKeepFlag(key, true);
									} else {
										owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									updateUi = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when auto-download is
								// allowed and the item is downloadable and not live. Entries still
								// marked playing or streaming become STOPPED unless they are the
								// service's current item.
								if(autoDownload && state == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.trackType.isLiveStream()) {
										owner.audioCacheService.downloadAudio(item.uri, false);
									}
								} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !itemCurrentlyPlaying)) {
									owner.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									updateUi = true;
								}
							}
							// The current item's state is copied from the service: STREAMING or
							// PLAYING while playing, and PAUSED while paused.
							if(isCurrent && itemCurrentlyPlaying) {
								if(owner.audioService.isPlaying()) {
									if(owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}
									updateUi = true;
								} else if(owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									updateUi = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the keep and downloaded checks run.
					int totalTracks = owner.playlist.size();
					for(int i = 0; i < totalTracks; i++) {
						if(isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if(item != null) {
							String key = item.uri;
							if(owner.audioCacheService.hasItem(key)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
								if(cacheItem.keep) {
									if(!(keepDownloads && owner.isCachedFileAvailable(cacheItem.fileName))) {
										owner.audioCacheService.setKeepFlag(key, false);
										updateUi = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(keepDownloads && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.audioCacheService.setKeepFlag(key, true);
									} else {
										owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									updateUi = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(updateUi);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean updateUi = (Boolean)result;
			// A cancelled task does nothing; otherwise the list is redrawn only when an entry
			// changed.
			if(isCancelled()) {
				return;
			}
			if(updateUi.booleanValue() && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
