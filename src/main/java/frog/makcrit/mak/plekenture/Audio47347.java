/*
 * Runs one audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and forwards play, pause, seek, next, previous, shuffle and repeat to a bound AudioService,
 * while the seek bar, time labels and title follow that service's state. Playlists that can expand
 * are loaded, expanded and saved through Audio47347_PlaylistManager, which answers with local
 * broadcasts handled by PlaylistManagerReceiver; fixed playlists are built straight from resource
 * arrays. onStart binds the service and registers three receivers, and onStop undoes each of them,
 * so most calls into the service first check audioService for null. A long press on a track offers
 * track info, sharing, and setting it as ringtone, notification or alarm sound; those three pass
 * through write-settings and storage permission steps whose state lives in pendingRequest and
 * pendingMode.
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

/**
 * Serves as the click listener for the transport buttons and as both listeners PlaylistAdapter
 * needs, which is why refreshPlaylistView passes this three times when it creates the adapter.
 */
public class Audio47347 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Ids for the legacy showDialog API: one for the finished track info dialog and one for the
	 * progress dialog shown while its data is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it differs
	 * from the permission request codes 1 to 3 used for sound types.
	 */
	private static final int REQUEST_SYSTEM_SETTINGS = 50;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, passed as the max age to loadPlaylist.
	 */
	private static final long ONE_DAY = 86400000L;
	/**
	 * File name given to the playlist manager for every load, save and expand request from this
	 * screen.
	 */
	private static final String PLAYLIST_FILENAME = "Audio47347_playlist.json";

	/**
	 * True only between onServiceConnected and onStop or onServiceDisconnected; bindRequested
	 * below stops onStart from binding a second time while a first bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and dropped in onStop along with the service binding.
	 */
	private CacheSyncTask cacheTask;

	private int toolbarColor;

	/**
	 * Whether the track arrays need the playlist manager to expand them; it chooses the load, save
	 * and restart paths and is carried through saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification; cleared once the autoplay
	 * decision has been made, so the first track starts at most once.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner should run but the menu item did not exist yet;
	 * onCreateOptionsMenu starts it once the item is there.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept; it follows playlistExpandable.
	 */
	private boolean refreshNeeded;

	/**
	 * The activity's own playlist; onServiceConnected may swap it for the service's instance when
	 * both are the same playlist, so index changes made by the service show here.
	 */
	private Playlist playlist;
	/**
	 * Last text put in the title view, kept so it can be saved and restored across recreation.
	 */
	private String trackTitle;

	private PlayerType playerType = PlayerType.STREAM;

	private static boolean defaultFlag = true;

	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * With -1 (View.NO_ID) the ViewStub does not override the id, so the inflated controls keep
	 * the ids from their own layout.
	 */
	private static final int VIEWSTUB_INFLATION_ID = -1;

	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * Feature switches read by onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu;
	 * the shown code keeps each one true.
	 */
	private boolean ringtoneItemEnabled = true;
	private boolean notificationItemEnabled = true;
	private boolean alarmItemEnabled = true;
	private boolean shareItemEnabled = true;
	private boolean shareInToolbar = true;

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio47347_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private CacheSource syncHelper;

	/**
	 * Builds the share text for one item. Title with artist, album and year becomes "title
	 * (artist, album, year)", leaving out empty parts; for example title "Song", artist "A", no
	 * album, year "2001" gives "Song (A, 2001)". A shareable uri is appended after a space. With
	 * no title the uri alone is used, and the result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;
			if (title != null && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String label = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasLabel = label != null && label.length() > 0;
				if (hasArtist || hasAlbum || hasLabel) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasLabel) {
							details += ", " + label;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasLabel) {
							details += ", " + label;
						}
					} else if (hasLabel) {
						details += label;
					}
					title = details + ")";
				}

				if (item.hasShareableUri()) {
					nowPlaying = ((title.length() > 0) ? title + " " : title) + item.uri;
				} else {
					nowPlaying = title;
				}
			} else {
				String filename = item.uri;
				if (filename != null && (filename.length() > 0)) {
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Reads the saved shuffle mode from the shared preferences file, with SEQUENTIAL as the
	 * default when nothing was stored; a stored name that is not an enum constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * A named preferences file shared by shuffle and repeat settings; it is separate from the
	 * activity-private getPreferences store that savePlaylistState uses.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("frog.makcrit.mak.plekenture.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * -1 means nothing pending. Otherwise pendingRequest holds the sound type code 1 to 3 and
	 * pendingMode the playlist position chosen in the context menu, kept across permission dialogs
	 * and the settings screen.
	 */
	private int pendingRequest = -1;
	private int pendingMode = -1;

	/**
	 * Stores the request first so the permission callback and the rationale dialog can finish it
	 * later. When storage permission is already granted it applies the sound right away and clears
	 * the pending pair.
	 */
	private void setSoundWithPermission(int ringtoneType, int musicFileResId) {

		pendingRequest = ringtoneType;
		pendingMode = musicFileResId;

		// WRITE_EXTERNAL_STORAGE is checked because SetRingtoneService is handed a track to store
		// as a system sound.
		boolean granted = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

		if (!granted) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; the permission is requested again once they confirm.

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The sound type is used as the permission request code, so
								// onRequestPermissionsResult can tell ringtone, notification and
								// alarm apart.
								ActivityCompat.requestPermissions(Audio47347.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequest);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequest = -1;
								pendingMode = -1;
								break;
							}
							default: {
								pendingRequest = -1;
								pendingMode = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequest = -1;
						pendingMode = -1;
					}
				});
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		} else {
			// request codes 1, 2 and 3 stand for ringtone, notification and alarm
			switch (ringtoneType) {
				case 1: {
					setAsRingtone(musicFileResId);
					break;
				}
				case 2: {
					setAsNotificationSound(musicFileResId);
					break;
				}
				case 3: {
					setAsAlarmSound(musicFileResId);
					break;
				}
			}
			// Cleared after use so a later permission result or settings return cannot apply the
			// same sound again.
			pendingRequest = -1;
			pendingMode = -1;
		}
	}

	/**
	 * The request code is the sound type from setSoundWithPermission. A grant applies it to the
	 * stored position; a denial or an empty result array does nothing; unknown codes go to the
	 * superclass. The pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingMode);
				}
				break;
			}

			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsNotificationSound(pendingMode);
				}
				break;
			}

			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsAlarmSound(pendingMode);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequest = -1;
		pendingMode = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the age limit in
	 * milliseconds (0 or ONE_DAY from the callers here). The result comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("frog.makcrit.mak.plekenture.Audio47347.PlaylistManager.action.LOAD", null,
				this, Audio47347_PlaylistManager.class);
		loadIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Wires the controls, restores saved dialog and playlist state, and picks one of three
	 * playlist paths: load through the manager, build from resources, or wait for a load already
	 * running. It ends by loading the ad and applying the toolbar theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio47347_activity_title);

		// Inflates the music controls layout into the stub so the buttons looked up below exist.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(VIEWSTUB_INFLATION_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons switches their
		// visibility on every state change.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; later methods call recyclerView without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet resolved; the id is later used to look up the app name for share text.
		if (shareIconRes == -1) {
			shareIconRes = AppNames.getId(this);
		}

		boolean gettingTrackInfo;
		// The track info texts are restored so a dialog open before rotation shows the same
		// content without fetching again.
		if (savedInstanceState != null) {

			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pendingItem means a fetch was running when the activity was recreated, so
			// this counts as getting track info.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			trackTitle = savedInstanceState.getString("StatusText");
			if (trackTitle != null) {
				setTrackTitle(trackTitle);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			if (savedInstanceState == null) {
				// Read only on a first creation, so a rotation does not start the requested track
				// again.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay is allowed only on a fresh start that did not come from the playback
		// notification.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded from file; the age limit is
		// ONE_DAY, or 0 when the track info dialog is open or pending. A fixed playlist is built
		// directly from the four resource arrays and shown at once.
		if (!Audio47347_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio47347_track_types, R.array.Audio47347_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? ONE_DAY : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio47347/playlist_388441_341420_47347";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
						R.array.Audio47347_track_files, R.array.Audio47347_track_titles,
						R.array.Audio47347_track_descriptions, R.array.Audio47347_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		} else {

			// A load is already running and its result will come as a broadcast; only a fresh
			// creation recomputes whether the list is expandable, and the spinner is restarted if
			// the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio47347_track_types,
						R.array.Audio47347_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio47347_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);

		WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
		if (display != null) {
			// Stores the current display rotation when a display is available; otherwise it stays
			// -1.
			rotation = display.getRotation();
		}

		// -1 tells applyTheme to take the tint from the toolbar theme.
		applyTheme(-1);
	}

	private int rotation = -1;

	/**
	 * The share item is forced into the toolbar with its icon. The refresh item is kept only when
	 * refreshNeeded, and a spinner deferred by startRefreshAnimation starts here once the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInToolbar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// When the refresh item isn't available yet, remember to start the progress once it is.
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag even when no item exists, so a later menu creation does not start
	 * the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Fills the fields that onPrepareDialog shows. With real stream info, for example item title
	 * "Radio" and song title "News", the title becomes "Radio", two line separators, then "News",
	 * and a status block lists online state, listeners, peak, maximum and bitrate. Without it,
	 * only the item title is used and the status text is empty.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info, TrackInfo tags) {
		String shoutcast;
		// StreamInfo.empty() is compared by identity, so only that exact instance counts as empty.
		if ((info != null) && (info != StreamInfo.empty())) {
			String nl = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + nl + nl + info.getSongTitle() : item.title;
			// Any nonzero status counts as online.
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)
					+ nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + nl
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Stream info carries no artist, album or year; they come from a file's tags, else they are
		// cleared and their rows hidden by onPrepareDialog.
		trackInfoArtist = (tags != null) ? tags.artist : "";
		trackInfoAlbum = (tags != null) ? tags.album : "";
		trackInfoYear = (tags != null) ? tags.year : "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state first so cancelling or saving no longer treats the fetch as running.
	 * The work is posted to the handler so the dialogs change on the UI thread, in order: remove
	 * progress, fill fields, reset scroll to the top, show info.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info, final TrackInfo tags) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info, tags);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves under the keys onCreate reads back. The scroll position is taken from the live dialog
	 * view only while it is showing; otherwise the last trackInfoScrollY value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", trackTitle);
	}

	/**
	 * The info dialog's content view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its children. Both OK and cancel clear showingTrackInfo so the
	 * dialog is not restored after rotation.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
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
						})
						.create();
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and forgets the item, so
				// its callback's showTrackInfo is the only other way out of this dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}

			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Runs before each showing of a managed dialog. For the info dialog it copies the stored
	 * fields into the views; for the progress dialog it starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Each of the artist, album, year, status and description sections below is shown
				// only when its text is non-empty; otherwise its heading, divider and text are all
				// hidden.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A null or empty title is replaced by the track_has_no_title string.
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
								: getString(R.string.track_has_no_title);
						titleText.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, when the ScrollView
							// knows its content height; it is only done when a description is
							// present.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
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
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			// Three fetch paths: live streams query stream status, packaged assets read their tags
			// through a file descriptor, and other items use MetadataTask on the uri. Every path
			// ends in showTrackInfo, which closes this dialog.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingItem;
				if (item != null) {

					if (item.trackType.isLiveStream()) {
						// a stream URL whose status page failed before is not queried again
						if (hasNewHtml(item.uri)) {
							pendingItem = item;

							// Null or empty stream info records the uri as bad but still shows the
							// dialog with the item's own fields; errors with codes -3 or -1 only
							// record the url.
							MetadataFetchTask.DownloadCallback onResult = new MetadataFetchTask.DownloadCallback() {
								@Override
								public void onStreamInfo(StreamInfo info) {
									if ((info == null) || (info == StreamInfo.empty())) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, info, null);
								}

								@Override
								public void onError(String url, int code) {
									// Only codes -3 and -1 record the URL as the last bad one.
									if (code == -3 || code == -1) {
										lastBadHtml = url;
									}
								}
							};

							// The task is kept in infoTask so the cancel listener and onDestroy
							// can stop it.
							MetadataFetchTask metadataTask = new MetadataFetchTask(onResult);
							infoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
							return;
						}
						// A uri recorded as bad earlier skips the network and shows the item's own
						// fields at once.
						showTrackInfo(item, StreamInfo.empty(), null);
						return;
					}

					pendingItem = item;

					InfoCallback onResult = new InfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// The dialog gets the empty stream info, so fillTrackInfo never sees null.
							showTrackInfo(item, StreamInfo.empty(), info);
						}
					};

					// Asset paths are relative to the playlist folder: with folder F and uri
					// song.mp3 the asset opened is F/song.mp3; with no folder, the uri is used as
					// is.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(onResult);
						infoTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							return;
						} catch (IOException ioe) {
							ioe.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamInfo.empty(), null);
									}
								});
							}
							return;
						}
					}

					// Items that are neither live streams nor assets have their uri read by
					// MetadataTask.
					MetadataTask remoteTask = new MetadataTask(onResult);
					infoTask = remoteTask;
					remoteTask.execute(new String[]{item.uri});
					return;
				}
				// With no item to fetch, for example after state was lost, the progress dialog is
				// removed on the next handler turn instead of staying up.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * Non-null while track info is being fetched; saved as "GettingTrackInfo" so a recreated
	 * activity shows the progress dialog again.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;

	/**
	 * Cancels a running fetch and drops the references before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * When the activity comes back, an expandable list is expanded again if the manager reports
	 * EXPANDED, or reloaded with a one-day limit if it reports SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio47347_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that a configuration change is retaining the activity; onPause sets it back to
		// false.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Undoes onStart: saves an expandable list unless a save is already running, stops the cache
	 * task, unbinds the player service and unregisters all three receivers. Cached views are
	 * nulled so they are looked up fresh after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio47347_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Binds the player service and registers the receivers that were removed in onStop.
	 * updateControls runs before the bind completes, so it first shows the stopped state;
	 * onServiceConnected refreshes the controls again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// bindRequested blocks a second bind between this call and onServiceConnected.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers use LocalBroadcastManager, so only broadcasts sent inside this app process
		// reach them.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
			filter.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.Audio47347.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("frog.makcrit.mak.plekenture.Audio47347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("frog.makcrit.mak.plekenture.Audio47347.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("frog.makcrit.mak.plekenture.Audio47347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("frog.makcrit.mak.plekenture.Audio47347.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateControls();
	}

	/**
	 * Same pattern as getShuffleMode, using the REPEAT_MODE key with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatModeString);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Placeholder tints used until applyTheme replaces them with the toolbar theme or accent
	 * colors.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int inactiveTintColor = 0xDFFFFFFF;

	/**
	 * SEQUENTIAL and unknown modes show the shuffle icon with the inactive tint; SHUFFLE only
	 * changes the tint to the active color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Applies the mode to the activity list and to the service list, then stores it. The service's
	 * list is reshuffled only if there is no activity list or its order differs from the freshly
	 * shuffled one, so a shared order is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playingList = (audioService != null) ? audioService.getPlaylist() : null;
		if (playingList != null) {
			playingList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean resetPos = (playlist == null) || !playingList.hasSameOrder(playlist);
				if (resetPos) {
					playingList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor spe = prefs.edit();
			if (spe != null) {
				spe.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode sees the new value right away.
				spe.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * ONE_TRACK has its own icon; OFF and ALL_TRACKS share the repeat icon and differ only by
	 * tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Pushes the mode to the service through its setter and to the activity list, updates the
	 * indicator and stores the mode under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor spe = prefs.edit();
			if (spe != null) {
				spe.putString("REPEAT_MODE", mode.name());
				spe.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Both indicators follow the stored preferences rather than any one playlist's fields.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button id; back or
	 * outside-touch dismissal goes to the cancel handler.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener buttonClick, DialogInterface.OnCancelListener cancelHandler) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, buttonClick)
				.setNegativeButton(android.R.string.cancel, buttonClick)
				.setOnCancelListener(cancelHandler)
				.create();
		dialog.show();
	}

	/**
	 * Shows pause only while the service is playing this screen's playlist; exactly one of the two
	 * buttons is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With -1 the active tint is the primary color of the toolbar theme, otherwise the given
	 * color. The inactive tint starts equal to it and becomes the theme's secondary color when a
	 * toolbar theme exists. Shuffle and repeat get the inactive tint; the other controls and
	 * labels get the active one.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
			}
		} else {
			tintColor = color;
		}
		inactiveTintColor = tintColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), tintColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(tintColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(tintColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(tintColor);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list scroll position and playlist state each time the screen goes to the
		// background.
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Scroll offset of the info dialog, restored after rotation and reset to 0 for each newly
	 * shown dialog.
	 */
	int trackInfoScrollY;

	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True while the info dialog is up; it makes onCreate load with a zero age limit and lets
	 * onPrepareDialog fill the views.
	 */
	boolean showingTrackInfo;

	int shareIconRes = -1;

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The uri of the last live stream whose status fetch failed; volatile so a value written by a
	 * fetch callback is seen by later reads.
	 */
	volatile String lastBadHtml;

	/**
	 * True for any non-null uri other than the one recorded as bad; for example, after "u1" fails,
	 * "u1" gives false and "u2" gives true.
	 */
	private boolean hasNewHtml(String html) {
		boolean hasNew = (html != null) && !html.equals(lastBadHtml);
		return hasNew;
	}

	/**
	 * False when the cache service is unbound or the path is null or empty; otherwise it maps the
	 * path through the cache service and checks the file exists.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * Marks the submenu entries that match the stored modes; a repeat mode that is neither
	 * ONE_TRACK nor ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int shuffleMenuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleMenu.findItem(shuffleMenuItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				int repeatMenuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK: {
						repeatMenuItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeatMenuItemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				MenuItem repeatItem = repeatMenu.findItem(repeatMenuItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the menu entries this screen owns and hands the rest to the superclass, returning
	 * its result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {

			case R.id.stop: {
				handled = true;
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			// The scroll position is saved before expanding so refreshPlaylistView can scroll back
			// to it.
			case R.id.refresh: {
				handled = true;
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.shuffle_mode_off: {
				handled = false; // pass it on to be set as checked.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				handled = false; // pass it on to be set as checked.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			// Repeat choices count as handled only when a playlist exists; otherwise the item goes
			// to the superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			// With a prepared service the text is "listening to" plus the service's now-playing
			// text, unless that equals the no_track placeholder, followed by a space and the uri
			// when it is shareable. Otherwise it is built from the activity list's current item,
			// and an empty result falls back to the app name.
			case R.id.share: {
				handled = true;
				String nowPlaying = "";
				if (audioService != null && audioService.isPrepared()) {

					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to, title);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppNames.getName(this, shareIconRes));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(share);
				break;
			}
		}

		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * A single Toast is reused, so quick toggles replace its text instead of queuing one toast per
	 * tap.
	 */
	private void showToast(String toastMsg) {
		if (toastMsg != null && toastMsg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMsg);
				toast.show();
			}
		}
	}

	/**
	 * The playlist is passed through the manager's static setter before the SAVE service request
	 * starts, so the service has it when it runs.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("frog.makcrit.mak.plekenture.Audio47347.PlaylistManager.action.SAVE", null,
				this, Audio47347_PlaylistManager.class);
		saveIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio47347_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * NO_POSITION (-1), for example when no row is fully visible, is stored as 0 so restoring
	 * scrolls to the top.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPos == RecyclerView.NO_POSITION) {
				firstPos = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPos);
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
	 * True only when the service is bound and holds the same playlist as this screen; playback
	 * controls and receivers act only in this case.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null)
				&& (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Cached lookup; onStop and playTrack null the field so the view is found again.
	 */
	private TextView getTitleView() {
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		return titleView;
	}

	private void setTrackTitle(String title) {
		trackTitle = title;
		TextView titleView = getTitleView();
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private TextView getCurrentTimeView() {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		return currentTimeView;
	}

	private void setCurrentTime(String time) {
		TextView tv = getCurrentTimeView();
		if (tv != null) {
			tv.setText(time);
		}
	}

	private TextView getTotalTimeView() {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		return totalTimeView;
	}

	private void setTotalTime(String time) {
		TextView tv = getTotalTimeView();
		if (tv != null) {
			tv.setText(time);
		}
	}

	/**
	 * Used on Stopped to return the seek bar and elapsed time to the start.
	 */
	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * When the service plays this playlist, the seek bar is enabled, sized to the service duration
	 * and set to the current position, and a one-second refresh starts if playing. Otherwise
	 * everything shows the stopped state and the list is redrawn.
	 */
	private void updateControls() {

		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				progressBar.setEnabled(true);

				if (audioService.isPrepared()) {

					// The seek bar range equals the service duration, so progress values and
					// seekTo use the same units.
					progressBar.setMax(audioService.getDuration());
					// The title is replaced only when it is missing or still the no_track
					// placeholder, so a shown error or stream text stays.
					if (titleView == null || trackTitle == null ||
							trackTitle.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					// -1 from the service means no position, shown as 0 and "0:00".
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						progressBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.formatTime(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					progressBar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist is playing; the elapsed label
				// follows the drag either way.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {

				progressBar.setEnabled(false);
				progressBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Blinking runs while paused and is stopped on every other state.
	 */
	private void startTitleBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Restores the label to visible because a stop could land on a hidden phase.
	 */
	private void stopTitleBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the elapsed-time label between visible and invisible.
	 */
	private BlinkController blinkHelper = new BlinkController(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity on the UI thread, so posted work runs there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reschedules itself every 1000 ms while the service is playing and stops on its own when
	 * playback stops; progressBar set to null in onStop also ends it.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Hands the freshly loaded playlist to the service, keeping the track it is on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist previousPlaylist = audioService.getPlaylist();
			if (previousPlaylist != null) {
				Playlist.prepare();
				// Only a previous list that differs from the new one but is the same playlist gets
				// its position carried over; a different playlist leaves the service's list
				// untouched.
				if (!previousPlaylist.isEqualTo(playlist)) {
					if (!previousPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The previous index is kept when its item matches what the service is
					// playing; otherwise the playing item is searched in the new list by item,
					// then by uri. For example, if the service plays item X at index 4 and X is
					// now at index 2, index 2 is set.
					int currentIndex = previousPlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.areSame(previousPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state before being handed over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded list replaces the activity's list,
	 * keeps the stored shuffle and repeat modes, and is synced with the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("frog.makcrit.mak.plekenture.Audio47347.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before playlist is replaced, so it compares the service's list with the
				// old activity list.
				boolean samePlaylist = true;
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					samePlaylist = false;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist tempPlaylist = Audio47347_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateIndicators();

					// Saved again right after loading so the file matches the modes applied here.
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updateControls();

					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}
			// No saved list could be loaded, so the track arrays are expanded instead.
			if ("frog.makcrit.mak.plekenture.Audio47347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				expandPlaylist();
				return;
			}
			if ("frog.makcrit.mak.plekenture.Audio47347.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean samePlaylist = true;
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					samePlaylist = false;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist tempPlaylist = Audio47347_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateIndicators();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				stopRefreshAnimation();
				return;
			}
			if (!"frog.makcrit.mak.plekenture.Audio47347.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "frog.makcrit.mak.plekenture.Audio47347.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the refresh spinner; save and load errors are left
				// without visible effect.
				String statusS = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");
				if (statusS != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusS);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}

						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}

						default: {
							break;
						}
					}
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
	 * Ignores every broadcast while the service plays another playlist, so this screen only
	 * mirrors its own list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateS = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
				intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateS);
				switch (playbackState) {
					// Preparing shows pause, clears blinking and rewinds the elapsed display while
					// the new track loads.
					case Preparing:

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// Stopped resets progress and blanks a real title, leaving the no_track
					// placeholder as it is.
					case Stopped:

						resetProgress();

						updatePlayPauseButtons(false);
						stopTitleBlink();

						if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					// Playing runs updateControls, which also restarts the one-second position
					// refresh.
					case Playing:

						updateControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					case Paused:

						updatePlayPauseButtons(false);
						startTitleBlink();
						break;

					default:
						break;
				}

				// The list is redrawn so row state reflects the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int position = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			} else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// An empty text becomes the no_track placeholder; while stopped, a non-placeholder
				// title is blanked instead of showing stale text.
				String nowPlayingText = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if (!"frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action)
					&& "frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Transport and indicator taps. Play hands the activity list to the service and starts at its
	 * current index, or 0 with no list.
	 */
	@Override
	public void onClick(View v) {

		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					startIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {

				// When this list is playing, previous and next go to the service; otherwise only
				// the activity list's cursor moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands the manager a playlist built with folder, source and modes but without an addTracks
	 * call, then sends the four array resource ids to expand and asks it to save afterwards. The
	 * result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Context context = this.getApplicationContext();
		Intent expandIntent = new Intent("frog.makcrit.mak.plekenture.Audio47347.PlaylistManager.action.EXPAND", null,
				context, Audio47347_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio47347/playlist_388441_341420_47347";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio47347_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio47347_track_files);
		expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio47347_track_titles);
		expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio47347_track_descriptions);
		expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio47347_track_types);
		expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, then scrolls to the saved position
	 * and decides autoplay.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio47347));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// A requested track plays only if the service is stopped, or paused on another
			// playlist; a pause on this same list is kept. For example, if the intent asked for
			// track 3 and the service is stopped, track 3 plays and the request is cleared.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending autoplay this returns early and leaves autoPlayPending as it
				// is.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Each entry's item id is the row position and its group id is the action, which is how
	 * onContextItemSelected gets both back.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, final int position) {
		final Playlist playlist = this.playlist;
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(ID_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony.
			if (ringtoneItemEnabled && hasTelephony()) {
				menu.add(ID_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationItemEnabled) {
				menu.add(ID_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmItemEnabled) {
				menu.add(ID_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareItemEnabled) {
				menu.add(ID_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reads the position from the item id and dispatches on the group id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != NO_ID) {
			int groupId = item.getGroupId();
			// Stores the item and shows the progress dialog; onPrepareDialog then starts the
			// fetch.
			if (groupId == ID_GROUP_TRACK_INFO) {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			switch (groupId) {
				// Sound types 1, 2 and 3 first need write-settings access; without it the system
				// settings screen is offered and the request continues in onActivityResult.
				case ID_GROUP_SET_RINGTONE: {
					if (ringtoneItemEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, id);
						} else {
							requestWriteSettingsPermission(1, id);
						}
						return true;
					}
					break;
				}

				case ID_GROUP_SET_NOTIFICATION_SOUND: {
					if (notificationItemEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, id);
						} else {
							requestWriteSettingsPermission(2, id);
						}
						return true;
					}
					break;
				}

				case ID_GROUP_SET_ALARM_SOUND: {
					if (alarmItemEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, id);
						} else {
							requestWriteSettingsPermission(3, id);
						}
						return true;
					}
					break;
				}

				case ID_GROUP_SHARE: {
					if (shareItemEnabled) {
						Intent share = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String nowPlaying = buildNowPlayingText(audioItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppNames.getName(this, shareIconRes));
								}

								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (share != null) {
							startActivity(share);
							return true;
						}
					}
					break;
				}

				// Downloadable, non-live items are downloaded with a pending PLAY intent for the
				// service to fire afterwards. The PLAY intent carries the track index, playlist
				// id, manager prefix, title and a pending load intent, so playback can start even
				// without this screen.
				case ID_GROUP_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.trackType.isLiveStream()) {
							int notificationId = IdGenerator.next();
							Playlist currentPlaylist = this.playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", id);
							playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX",
									Audio47347_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", title);
							}
							Intent loadIntent = Audio47347_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent action = PendingIntent.getService(this, notificationId, playIntent, 0);
							if (action != null) {
								// A bound cache service is called directly; otherwise the download
								// request is sent as a service intent with the same uri and
								// autoplay data.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, action);
								} else {
									Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
									intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
									intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", action);
									startService(intent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				}

				case ID_GROUP_DOWNLOAD: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadAudio(audioItem.uri, false);
								return true;
							} else {
								Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
								intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
					}
					break;
				}

				// Cancelling needs the bound cache service; there is no intent fallback here.
				case ID_GROUP_CANCEL_DOWNLOAD: {
					if ((playlist != null) && (cacheService != null)) {
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				}

				case ID_GROUP_PLAY:
				case ID_GROUP_RESUME: {
					playTrack(id);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					return true;
				}

				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service holds.
				case ID_GROUP_PLAY_PAUSE: {
					if (audioService != null
							&& ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
					break;
				}

				case ID_GROUP_STOP: {
					if (audioService != null
							&& ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
					break;
				}

				// For the current track the service seeks to 0 and the cached progress is reset;
				// for other rows only the cached progress is reset, which requires a bound cache
				// service.
				case ID_GROUP_RESTART: {
					if (audioService != null && (playlist != null)) {
						boolean refresh = false;
						if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(id), 0);
							}
							refresh = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}

				case ID_GROUP_DELETE_DOWNLOAD: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCached(audioItem.uri);
								return true;
							} else {
								Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
								startService(intent);
								return true;
							}
						}
					}
					break;
				}

				default: {
					return super.onContextItemSelected(item);
				}
			}

			// Any listed group that breaks out of the switch still reports the item as handled.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * From API 23 the system write-settings permission is checked at run time; earlier versions
	 * always report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this); //requires "android.permission.WRITE_SETTINGS"
		} else {
			return true;
		}
	}

	/**
	 * Stores the request and asks for confirmation; OK opens the system write-settings screen for
	 * this package with REQUEST_SYSTEM_SETTINGS, and every other outcome clears the request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int musicFileResId) {
		pendingRequest = ringtoneType;
		pendingMode = musicFileResId;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:frog.makcrit.mak.plekenture"));
						startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequest = -1;
						pendingMode = -1;
						break;
					}
					default: {
						pendingRequest = -1;
						pendingMode = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequest = -1;
				pendingMode = -1;
			}
		});
	}

	/**
	 * On return from the settings screen, a granted permission resumes the stored request through
	 * setSoundWithPermission, which next checks storage permission; otherwise the request is
	 * cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SYSTEM_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequest != -1 && pendingMode != -1) {
					setSoundWithPermission(pendingRequest, pendingMode);
				}
			} else {
				pendingRequest = -1;
				pendingMode = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Moves the list to the index, then starts playback only if the adapter yields an item and the
	 * service is bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Relies on the adapter built by refreshPlaylistView; with no adapter nothing plays.
		final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			startIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", index);
			startService(startIntent);

			// Forces the title view to be looked up again before the controls refresh.
			titleView = null;
			// If the binding was lost, binding with the start intent lets onServiceConnected
			// refresh the controls instead.
			if (!serviceBound) {
				bindRequested = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
				// onServiceConnected will update controls.
			} else {
				updateControls();
			}
		}
	}

	private int autoPlayTrack = -1;

	/**
	 * Gets the service from the binder, refreshes the controls, and either adopts the service's
	 * playlist when it is the same one or gives the service this playlist when it has none or an
	 * empty one.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			updateControls();

			if ((audioService != null) && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist prevPlaylist = audioService.getPlaylist();
				if ((prevPlaylist != null) && (prevPlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(prevPlaylist)) {

						// Taking the service's instance keeps its current index and state in this
						// screen.
						playlist = prevPlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(prevPlaylist);
						}
					}
				} else {

					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Same autoplay rule as refreshPlaylistView: only when stopped, or paused on
				// another playlist.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrack >= 0) {

					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {

					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// Points the cache service at its data files as soon as it is bound.
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.preload("Audio47347_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;

			// Clears the cache flag and syncHelper when the cache service goes away.
			syncHelper = null;
		}
	};

	/**
	 * -1 means no swatch color; the controls background changes only with a real color, while the
	 * accent color is always applied as the new tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout controlsGroup = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsGroup != null) {
				controlsGroup.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Negative positions, such as a row no longer bound to an adapter position, are ignored.
	 */
	@Override
	public void onItemClick(int i) {

		if (i < 0) {
			return;
		}

		playTrack(i);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Context menu group ids; the three sound groups use 1, 2 and 3, the same values as the sound
	 * type codes passed on to setSoundWithPermission.
	 */
	private static final int NO_ID = View.NO_ID;
	private static final int ID_GROUP_PLAY = 14;
	private static final int ID_GROUP_RESUME = 15;
	private static final int ID_GROUP_PLAY_PAUSE = 16;
	private static final int ID_GROUP_STOP = 17;
	private static final int ID_GROUP_RESTART = 18;
	private static final int ID_GROUP_TRACK_INFO = 6;
	private static final int ID_GROUP_SET_RINGTONE = 1;
	private static final int ID_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int ID_GROUP_SET_ALARM_SOUND = 3;
	private static final int ID_GROUP_SHARE = 4;
	private static final int ID_GROUP_DOWNLOAD = 12;
	private static final int ID_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int ID_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int ID_GROUP_DELETE_DOWNLOAD = 19;

	private void setAsRingtone(int musicFileResId) {
		setAsSound(musicFileResId, RingtoneManager.TYPE_RINGTONE);
	}

	private void setAsNotificationSound(int musicFileResId) {
		setAsSound(musicFileResId, RingtoneManager.TYPE_NOTIFICATION);
	}

	private void setAsAlarmSound(int musicFileResId) {
		setAsSound(musicFileResId, RingtoneManager.TYPE_ALARM);
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Refuses when external storage is not mounted, the position is not valid, the track is a live
	 * stream, or a ringtone is asked for on a device without telephony. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int musicFileResId, int ringtoneType) {

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		Playlist playlist = this.playlist;
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(musicFileResId)
					? playlist.getItem(musicFileResId) : null;
			if (item != null) {

				if (item.trackType.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}

				// non-telephony devices are wifi-only.
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);

			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private Toast toast = null;

	// Brings the cache states of the playlist's items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio47347 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// With the player bound, the cache states are also matched to what is playing; without
			// it, only the keep flags and downloaded files are checked.
			if (playlist != null && activity.cacheService != null) {
				boolean storageAvailable = NetworkUtils.canUseCache();
				boolean online = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A kept entry loses its keep flag if the cache is unusable or its
								// file is gone. A downloaded entry that is not kept gets the flag
								// if its file exists, or is reset to NONE if not.
								if (cacheItem.keep) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setKeepFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setKeepFlag(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when downloads are allowed
								// and the item is downloadable and not live.
								if (online && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.cacheService.downloadAudio(item.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									// A PLAYING or STREAMING mark left on any entry other than the
									// service's current item becomes STOPPED.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING, PLAYING or PAUSED from the service;
							// a stopped service leaves its state as it is.
							if (samePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the player, only entries whose keep flag or downloaded file needs
					// correcting are changed and counted.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.keep) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setKeepFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setKeepFlag(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// Reports whether any cache entry changed, so onPostExecute redraws the rows only
			// then.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
