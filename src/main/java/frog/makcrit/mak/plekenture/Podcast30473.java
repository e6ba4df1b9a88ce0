/*
 * Shows a list of podcast episodes in a RecyclerView and drives playback and downloading through
 * two bound services, AudioService for playback and AudioCacheService for downloads. onStart binds
 * both services and registers four local broadcast receivers; onStop saves state, unbinds and
 * unregisters them. The playlist is either built straight from resource arrays in onCreate or,
 * when expandable, loaded or expanded by Podcast30473_PlaylistManager, which reports back through
 * PlaylistManagerReceiver. Per-row context menus start downloads, streaming, pause, stop, rewind,
 * delete and sharing. Ringtone requests pass through a write-settings and storage-permission flow
 * held in pendingRequestCode and pendingTrackIndex.
 */
package frog.makcrit.mak.plekenture;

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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for rows. refreshAdapter hands this instance to PodcastListAdapter in all
 * three of those roles.
 */
public class Podcast30473 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {

	public Podcast30473() { }

	// Event

	private static String getEventName() { return "Podcast".toLowerCase() + "_event"; }

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30473_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() { return "Podcast"; }

	// Activity helper

	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	@Override protected boolean getHandleCustomWindowColor() { return false; }
	/**
	 * A headerColor of -1 leaves toolbarColor at its previous value; any other value replaces it.
	 */
	@Override protected void onToolbarSwatchReady(int headerColor, int headerTextColor) {
		if (headerColor != -1) { toolbarColor = headerColor; }
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity() { return false; }

	/**
	 * Reachability is decided by the shared static ParentChecker, using the "material" key for
	 * this activity.
	 */
	@Override protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override protected void setContentView() { setContentView(R.layout.audio_main); }

	@Override protected boolean isToolbarEnabled() { return true; }

	// Attributes

	int themeIndex = -1;

	/**
	 * These request codes serve as pendingRequestCode and, unchanged, as the runtime-permission
	 * request code, so onRequestPermissionsResult can switch on them directly.
	 * REQUEST_WRITE_SETTINGS returns through onActivityResult instead.
	 */
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_SET_NOTIFICATION = 2;

	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Remembers which ringtone action and which row are waiting on a dialog, the settings screen
	 * or a permission result. -1 in either field means nothing is pending, and every outcome of
	 * the flow resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode, so this initial STREAM
	 * value matters only before the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is created lazily and reused, so a quick series of repeat-mode messages replaces
	 * the text on screen instead of queueing separate toasts.
	 */
	private Toast toast = null;

	private int listBackgroundColor = -536870913;
	private int listTextColor = -536870913;

	/**
	 * Static, so it applies to every instance; it gates the "download" and "download and play"
	 * context-menu entries.
	 */
	private static boolean showDownloadOptions = true;

	/**
	 * ringtoneAllowed, notificationAllowed and alarmAllowed gate context-menu groups 1, 2 and 3 in
	 * onContextItemSelected. When a flag is false, that group falls through and nothing is
	 * requested.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	/**
	 * showShareMenu controls the per-row share entry (group 4). showShareAction, below it,
	 * controls whether the toolbar share action is pinned or removed.
	 */
	private boolean showShareMenu = true;

	private boolean showShareAction = true;

	/**
	 * Current phase of the blinking elapsed-time text, flipped by the blinkTimer runnable on each
	 * tick.
	 */
	private boolean blinkOn = false;

	/**
	 * These values go to SetRingtoneService as the RINGTONE_TYPE extra and are mapped to labels by
	 * getTypeLabel, which throws for any other value. They differ from the REQUEST_SET_* codes,
	 * for example alarm is 4 and not 3.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * 86,400,000 ms is 24 hours. It is passed as the maximum age when loading the saved playlist
	 * on a normal start or restart; onCreate passes 0 instead while restoring the track-info
	 * dialog.
	 */
	private static final long REFRESH_WAIT_MILLISECS = 86400000L;

	// Ads

	private int rotation = -1;

	// Audio service

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart and unregistered and set to null in
	 * onStop, so a null field means that receiver is not registered.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. It stays non-null after
	 * onServiceDisconnected, so code that must know whether this screen owns playback also checks
	 * isSamePlaylist.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * audioBindRequested is set before bindService and audioBound once connected. Checking both
	 * keeps onStart and playTrack from binding twice while a connection is still pending; onStop
	 * clears both.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;

	/**
	 * cacheServiceStarted marks that the start-and-bind in onStart has run, and cacheServiceBound
	 * that the connection arrived. When both are false, onStart starts and binds again.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;

	private CacheSource cacheSource;

	private Playlist playlist;

	/**
	 * trackInfoView is inflated once in onCreateDialog. The trackInfo* strings hold the dialog's
	 * contents and are saved in onSaveInstanceState, so onPrepareDialog can refill a recreated
	 * dialog.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved as the "GettingTrackInfo" parcelable, so a
	 * recreated activity can resume the fetch.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata came back empty. isNewBadHtml compares against it
	 * so that stream is not fetched again. It is volatile because it is written from the fetch
	 * callback and read elsewhere.
	 */
	volatile String lastBadHtml;

	/**
	 * The seek bar and the time and title views are found lazily and dropped in onStop. Every
	 * updater checks for null, and the views may simply be missing from audio_main.
	 */
	private SeekBar seekBar;
	private CacheStatusTask cacheStatusTask;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;

	/**
	 * Hardware volume keys on this screen adjust the music stream, set in onCreate through
	 * setVolumeControlStream.
	 */
	private static final int TOP_VOLUME_STREAM = AudioManager.STREAM_MUSIC;

	// Components

	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		// Each tick applies the current phase and then flips it. Starting from blinkOn false, the
		// first tick hides the time text, the second shows it, and so on. Nothing happens until
		// currentTimeView has been found.
		@Override public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here
	 * (dialog work in showTrackInfo and onPrepareDialog) run on that thread.
	 */
	private final Handler handler = new Handler();

	private Runnable progressUpdater = new Runnable() {
		// Moves the seek bar and elapsed-time text to the service's position, showing "0:00" when
		// the position is -1. It reposts itself through the seek bar every 1000 ms only while the
		// service reports playing, so pausing or stopping ends the loop.
		@Override public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					seekBar.setProgress(position);

					String timeString = (position != -1
							? formatTime(position)
							: "0:00");
					setCurrentTimeText(timeString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast30473.this.progressUpdater, 1000L);
					}
					return;
				}
				hasTransportControls();
			}
		}
	};

	// UI components

	protected RecyclerView recyclerView;
	/**
	 * Kept as a field because savePlaybackState reads the first visible row from it and
	 * refreshAdapter scrolls it back to the saved row.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Non-null only while the refresh action is in the inflated menu. refreshSpinning records a
	 * spinner request made before the menu existed, and onCreateOptionsMenu replays it.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	/**
	 * When false, onCreateOptionsMenu removes the refresh action. It is set for expandable
	 * playlists and survives recreation under "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	/**
	 * True when the track arrays describe a playlist that the manager must expand. Only then does
	 * the screen load, save and refresh through Podcast30473_PlaylistManager.
	 */
	private boolean playlistExpandable;
	private int toolbarColor;

	// Lifecycle

	private boolean autoPlayOnConnect;

	/**
	 * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
	 * again in onPause.
	 */
	private boolean configChangeRetained;
	/**
	 * Track to start once both the playlist and the service exist. It is read from the
	 * "AutoPlayTrack" extra only on first creation and reset to -1 after one use, so a rotation
	 * does not replay it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Actions and extras shared with AudioService, AudioCacheService, the playlist manager and
	 * SetRingtoneService. Each string must match what the other side sends or filters on, or
	 * intents and broadcasts silently stop arriving.
	 */
	final static String ACTION_PLAY =
			"frog.makcrit.mak.plekenture.audio.action.PLAY";

	final static String ACTION_START =
			"frog.makcrit.mak.plekenture.audio.action.START";

	final static String EXTRA_TRACK_INDEX =
			"frog.makcrit.mak.plekenture.extra.TRACK_INDEX";

	final static String EXTRA_PLAYER_TYPE =
			"frog.makcrit.mak.plekenture.extra.PLAYER_TYPE";

	final static String EXTRA_PLAYLIST_ID =
			"frog.makcrit.mak.plekenture.extra.PLAYLIST_ID";

	final static String EXTRA_PLAYLIST_MANAGER_PREFIX =
			"frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX";

	static final String EXTRA_TITLE =
			"frog.makcrit.mak.plekenture.extra.TITLE";

	static final String EXTRA_PLAYLIST_LOAD_INTENT =
			"frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT";

	final static String EXTRA_SEEK_TO =
			"frog.makcrit.mak.plekenture.extra.SEEK_TO";

	/**
	 * Broadcasts from AudioService, received by AudioServiceReceiver once onStart has registered
	 * it with LocalBroadcastManager.
	 */
	final static String BROADCAST_STATE_CHANGED =
			"frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED";

	final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			"frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED";

	final static String EXTRA_STATE =
			"frog.makcrit.mak.plekenture.extra.STATE";

	final static String BROADCAST_POSITION_CHANGED =
			"frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED";

	final static String EXTRA_SEEK_POSITION =
			"frog.makcrit.mak.plekenture.extra.SEEK_POSITION";

	final static String BROADCAST_TRACK_CHANGED =
			"frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED";

	final static String BROADCAST_ERROR =
			"frog.makcrit.mak.plekenture.broadcast.ERROR";

	final static String EXTRA_ERROR_MESSAGE =
			"frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE";

	/**
	 * Start, download and delete actions for AudioCacheService. They are used as plain
	 * startService intents when the cache service is not yet bound.
	 */
	final static String ACTION_CACHE_START =
			"frog.makcrit.mak.plekenture.AudioCache.action.START";

	final static String ACTION_CACHE_DOWNLOAD =
			"frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD";

	final static String ACTION_CACHE_DELETE =
			"frog.makcrit.mak.plekenture.AudioCache.action.DELETE";

	final static String EXTRA_AUTOPLAY =
			"frog.makcrit.mak.plekenture.extra.AUTOPLAY";

	final static String EXTRA_AUTOPLAY_INTENT =
			"frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT";

	/**
	 * Cache broadcasts handled by AudioCacheServiceReceiver. Several carry the affected URI in
	 * EXTRA_FROM_URI.
	 */
	final static String BROADCAST_DOWNLOADED =
			"frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED";

	final static String BROADCAST_STATUS_CHANGE =
			"frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE";

	final static String BROADCAST_ALREADY_IN_CACHE =
			"frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE";

	final static String BROADCAST_DELETED =
			"frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED";

	final static String BROADCAST_CANCELLED =
			"frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED";

	final static String BROADCAST_CACHE_LOADED =
			"frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED";

	final static String BROADCAST_CACHE_ERROR =
			"frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR";

	final static String EXTRA_FROM_URI =
			"frog.makcrit.mak.plekenture.extra.FROM_URI";

	final static String EXTRA_FILENAME =
			"frog.makcrit.mak.plekenture.extra.FILENAME";

	/**
	 * The cache service first selects the global file and then preloads this screen's file.
	 * BROADCAST_CACHE_LOADED is acted on only for these two names.
	 */
	final static String GLOBAL_CACHE_FILENAME = "audio_cache.dat";

	final static String CACHE_FILENAME = "Podcast30473_cache.dat";

	/**
	 * The saved playlist file used by load, expand, save and the load PendingIntent embedded by
	 * buildPlayIntent.
	 */
	final static String PLAYLIST_FILENAME = "Podcast30473_playlist.json";

	/**
	 * Used as the expander folder. setRingtoneFromItem and the asset lookup in onPrepareDialog
	 * read it back as playlist.folder.
	 */
	final static String PLAYLIST_NAME =
			"Podcast30473/podcast_playlist_388441_341420_30473";

	/**
	 * Recorded as the playlist's ownerClassName in every expander built here.
	 */
	final static String EPISODE_ACTIVITY =
			"frog.makcrit.mak.plekenture.Podcast30473_Episode";

	/**
	 * Actions understood by Podcast30473_PlaylistManager. Results return as the
	 * BROADCAST_PLAYLIST_* broadcasts below.
	 */
	final static String ACTION_PLAYLIST_LOAD =
			"frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.action.LOAD";

	final static String ACTION_PLAYLIST_EXPAND =
			"frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.action.EXPAND";

	final static String ACTION_PLAYLIST_SAVE =
			"frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.action.SAVE";

	/**
	 * These two extras share a key prefix that, unlike the actions above, does not include the
	 * activity name.
	 */
	final static String EXTRA_PLAYLIST_FILENAME =
			"frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME";

	final static String EXTRA_PLAYLIST_STATUS =
			"frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS";

	final static String BROADCAST_PLAYLIST_LOADED =
			"frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.broadcast.PLAYLIST_LOADED";

	final static String BROADCAST_PLAYLIST_NOT_LOADED =
			"frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	final static String BROADCAST_PLAYLIST_SAVED =
			"frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.broadcast.PLAYLIST_SAVED";

	final static String BROADCAST_PLAYLIST_EXPANDED =
			"frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	final static String BROADCAST_PLAYLIST_ERROR =
			"frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.broadcast.ERROR";

	/**
	 * Result actions from SetRingtoneService that SetRingtoneReceiver is registered for.
	 */
	final static String ACTION_RINGTONE_SET =
			"frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET";

	final static String ACTION_RINGTONE_ERROR =
			"frog.makcrit.mak.plekenture.SetRingtoneService.ERROR";

	/**
	 * Reacts to cache-service broadcasts. A status change redraws the list; a delete shows a toast
	 * only when the URI is in this playlist; a cache load of either cache file restarts the status
	 * scan and redraws; an error toast appears only for a non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
			String action = intent.getAction();

			// Any status change redraws every row, since the broadcast does not say which row
			// changed.
			if (BROADCAST_STATUS_CHANGE.equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }

			} else if (BROADCAST_DOWNLOADED.equals(action)
					|| BROADCAST_ALREADY_IN_CACHE.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0
						&& playlist != null) {
					playlist.indexOfUri(fromUri);
				}

			} else if (BROADCAST_DELETED.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0
						&& playlist != null && playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(Podcast30473.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}

			} else if (BROADCAST_CACHE_LOADED.equals(action)) {
				// Other cache files loading, or a missing filename, are ignored.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null
						&& ( filename.equals(GLOBAL_CACHE_FILENAME)
								|| filename.equals(CACHE_FILENAME) )) {
					// The scan starts only after the cache file is loaded, so it compares real
					// entries against files on disk.
					startCacheStatusTask();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				}

			} else if (BROADCAST_CANCELLED.equals(action)) {

			} else if (BROADCAST_CACHE_ERROR.equals(action)) {
				String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast30473.this, message,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reflects AudioService broadcasts in the list and in the transport views. Every broadcast is
	 * dropped unless the service is currently playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The broadcasts are app-wide, so without this check another playlist's playback would
			// move this screen's seek bar and rows.
			if (!isPlayingCurrentPlaylist()) {
				return; // Ignore if we're not the ones playing audio
			}

			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String stateString = intent.getStringExtra(EXTRA_STATE);
				int playerTypeInt = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }

			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				// The position extra defaults to 0 when absent, which resets the seek bar and
				// shows the formatted zero time.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				} else {
					hasTransportControls();
				}

			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				showsNowPlayingText();

			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {

			} else if (BROADCAST_ERROR.equals(action)) {
				// The error replaces the track title text. setStatusText also stores it so
				// onCreate can show it again after recreation.
				String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Builds a PendingIntent that makes AudioService play trackIndex of this playlist. It carries
	 * the playlist id, the manager's action prefix, an optional title, and a second PendingIntent
	 * that loads PLAYLIST_FILENAME through the manager. The caller supplies requestCode; case 11
	 * passes a fresh IdGenerator value, so each download's intent stays separate instead of
	 * matching an earlier one with the same action and component.
	 */
	static PendingIntent buildPlayIntent(Context context, Playlist playlist,
			int trackIndex, String title, int requestCode) {
		Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
		intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		intent.putExtra(EXTRA_PLAYER_TYPE, 2);
		if (playlist != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
				Podcast30473_PlaylistManager.getActionPrefix());
		// Null or empty titles are left out, so the service sees no EXTRA_TITLE at all in that
		// case.
		if (title != null && !title.isEmpty()) {
			intent.putExtra(EXTRA_TITLE, title);
		}
		Intent loadIntent = Podcast30473_PlaylistManager.createLoadIntent(
				context, PLAYLIST_FILENAME);
		// The inner load intent gets its own IdGenerator request code for the same reason the
		// outer one does.
		intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
				PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	// User permission flow:
	//
	// Step 1: onContextItemSelected -> requestRingtonePermission (if settings are writable)
	//         OR requestWriteSettings
	// Step 2: onActivityResult -> requestRingtonePermission
	// Step 3: setRingtoneFromItem
	//         OR onRequestPermissionsResult -> setRingtoneFromItem

	private void requestRingtonePermission(int type, int trackIndex) {
		// Saved before anything else, because the rationale dialog's buttons and
		// onRequestPermissionsResult run later and read these fields, not the arguments.
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		int hasWriteExternalStoragePermission =
				ContextCompat.checkSelfPermission(
						this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request waits for the user's OK. The request code comes
			// from pendingRequestCode, which equals type here.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog,
														  int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast30473.this,
												new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												}, pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel, or any other button, abandons the flow so stale
										// indexes cannot be applied later.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				// type doubles as the request code, so onRequestPermissionsResult can map it back
				// to the right ringtone kind.
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, type);
			}

		} else {
			// Storage permission is already granted, so the request code is mapped straight to a
			// ringtone type. For example REQUEST_SET_ALARM (3) becomes RINGTONE_TYPE_ALARM (4);
			// the codes cannot be passed through as they are.
			switch (type) {
				case REQUEST_SET_RINGTONE:
					setRingtoneFromItem(trackIndex, RINGTONE_TYPE_RINGTONE);
					break;

				case REQUEST_SET_NOTIFICATION:
					setRingtoneFromItem(trackIndex, RINGTONE_TYPE_NOTIFICATION);
					break;

				case REQUEST_SET_ALARM:
					setRingtoneFromItem(trackIndex, RINGTONE_TYPE_ALARM);
					break;

				default: break;
			}

			// The request completed synchronously, so nothing remains pending.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettings(int type, int trackIndex) {
		// Kept so onActivityResult can resume the same request once the user returns from the
		// system settings screen.
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog,
												  int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The system screen where the user grants write-settings access to
								// this package. Its return arrives in onActivityResult with
								// REQUEST_WRITE_SETTINGS.
								Intent intent = new Intent(
										"android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse(
										"package:frog.makcrit.mak.plekenture"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Both buttons share one click listener, which tells them apart by "which"
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Back or an outside touch dismisses through the cancel listener rather than the click
		// listener, so both listeners must clear pending state.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
	 * the MAX_AGE extra. The result arrives as BROADCAST_PLAYLIST_LOADED, or as NOT_LOADED, which
	 * triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				ACTION_PLAYLIST_LOAD,
				null, this, Podcast30473_PlaylistManager.class);
		intent.putExtra(
				EXTRA_PLAYLIST_FILENAME,
				PLAYLIST_FILENAME);
		intent.putExtra(
				"frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Opens the episode screen for the clicked row. FLAG_ACTIVITY_CLEAR_TOP closes any activities
	 * above an existing episode screen in the task. The launch is handed to
	 * AdHelper.showInterstitial wrapped in an ActivityLauncher.
	 */
	@Override public final void onItemClick(int trackIndex) {

		// The adapter reports negative indexes for header rows, and those open nothing.
		if (trackIndex < 0) {
			// Guard against clicking on headers
			return;
		}

		Intent intent = new Intent(this, Podcast30473_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);

		// The episode intent carries only the index, so the playlist itself is shared through the
		// manager's setCurrentPlaylist before the launch.
		Podcast30473_PlaylistManager.setCurrentPlaylist(this.playlist);

		AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds the per-row menu with item id = list index and group id = action (11–19, 4), which
	 * onContextItemSelected decodes. Downloadable remote items that are not cached get download,
	 * stream and transport entries; all other items get play, transport and delete. Cache and
	 * transport entries appear only while the cache service is bound.
	 */
	@Override public final void onCreateContextMenu(ContextMenu menu, int listIndex) {
		if (playlist == null
				|| !playlist.isValidIndex(listIndex)) { return; }

		AudioItem item = playlist.getItem(listIndex);
		if (item != null) { menu.setHeaderTitle(item.title); }
		else { menu.setHeaderTitle(R.string.audio_context_menu_title); }
		AudioCacheService service = this.audioCacheService;

		if (service != null) {
			if (item != null && item.isDownloadable()
					&& !item.isLocal() && !service.isCached(item.uri)) {

				// Download and play, Download

				if (showDownloadOptions) {
					// Example: an item in QUEUED state gets neither download entry, while a
					// STREAMING item gets "download" but not "download and play".
					CacheItem.CacheState state = service.getStatus(item.uri);
					if (state != CacheItem.CacheState.QUEUED
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING) {
						if (service.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
					}
				}

				// Cancel download

				if (service.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
				}

				// Stream

				CacheItem.CacheState streamState = service.getStatus(item.uri);
				if (streamState != CacheItem.CacheState.STREAMING
						&& streamState != CacheItem.CacheState.DOWNLOADING
						&& streamState != CacheItem.CacheState.DOWNLOADED
						&& streamState != CacheItem.CacheState.PLAYING) {
					menu.add(14, listIndex, 0, R.string.audio_context_menu_stream);
				}

				// True only when the service holds this playlist and the row is its current track.
				// isPlayingCurrentPlaylist checks audioService for null, so the calls below are
				// safe to make when this is true.
				boolean playCurrent = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(listIndex);

				// Pause

				if (playCurrent && audioService.isPlaying()) {
					menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
				}

				// Stop, Rewind

				if (playCurrent && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
					if (audioService != null
							&& audioService.getPosition() > 0) {
						menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else if (service.getProgress(item.uri) > 0) {
					menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
				}

			} else {

				// Play

				boolean playCurrent = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(listIndex);
				// playerState is copied from the service in syncServicePlaylist, so it can lag
				// behind the service's actual state.
				AudioService.PlaybackState pbState = this.playlist.playerState;

				// Play is offered unless this exact row is the one currently playing. A paused
				// current row, for example, still gets Play.
				if (!playCurrent || pbState != AudioService.PlaybackState.Playing) {
					menu.add(15, listIndex, 0,
							R.string.audio_context_menu_play);
				}

				// Pause

				if (playCurrent) {
					if (pbState == AudioService.PlaybackState.Playing
							|| pbState == AudioService.PlaybackState.Preparing) {
						menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
					}

					// Stop

					if (pbState != AudioService.PlaybackState.Stopped) {
						menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
					}

					// Rewind

					if (audioService != null
							&& audioService.getPosition() > 0) {
						menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
					}

				} else if (service.getProgress(item.uri) > 0) {

					menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
				}

				// Delete

				if (item != null && service.isCached(item.uri)) {
					menu.add(19, listIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		if (showShareMenu) {
			menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id carries the list index; -1 falls through to the base class. Each known group
	 * either returns true or breaks to the final return true, so a handled group consumes the
	 * event even when its guard skipped the action.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		final int listIndex = item.getItemId();
		if (listIndex == -1) { return super.onContextItemSelected(item); }

		switch (item.getGroupId()) {
			case 4:
				// The share text is built from the item's title, album, artist, year and URI; with
				// no item in a playlist, only an error toast is shown.
				if (showShareMenu) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							String message = buildTrackLabel(audioItem);
							// Falls back to "listening to <app name>" when the label comes out
							// empty.
							if (message.length() == 0) {
								String appName = AppNames.getName(this, themeIndex);
								message = getString(R.string.listening_to, appName);
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;

			case 1:
				// When settings are already writable the flow goes straight to the storage
				// permission. Otherwise the write-settings screen comes first, and
				// onActivityResult continues it.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_SET_RINGTONE, listIndex);

					} else {
						requestWriteSettings(REQUEST_SET_RINGTONE, listIndex);
					}
					return true;
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_SET_NOTIFICATION, listIndex);

					} else {
						requestWriteSettings(REQUEST_SET_NOTIFICATION, listIndex);
					}
					return true;
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_SET_ALARM, listIndex);

					} else {
						requestWriteSettings(REQUEST_SET_ALARM, listIndex);
					}
					return true;
				}
				break;

			// pendingTrackItem must be set before showDialog, because onPrepareDialog for
			// DIALOG_SEARCH_PROGRESS reads it to start the fetch.
			case 6: // Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_SEARCH_PROGRESS);
					}
				}
				return true;

			// Only downloadable items that are not live streams are downloaded. A bound cache
			// service takes the play intent directly; otherwise an ACTION_CACHE_DOWNLOAD intent
			// with the autoplay flag and PendingIntent starts the service, which plays the track
			// when the download completes.
			case 11: // Download and play
				if (playlist != null) {
					final AudioItem audioItem =
							playlist.getItem(listIndex);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.trackType.isLiveStream()) {
						// A fresh request code keeps this play intent from matching another
						// download's PendingIntent.
						final int requestCode = IdGenerator.next();
						final PendingIntent playIntent = buildPlayIntent(
								this, playlist, listIndex, audioItem.title, requestCode);

						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(
										audioItem.uri, false, true, playIntent);
							} else {
								Intent intent = new Intent(
										ACTION_CACHE_DOWNLOAD,
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI,
										audioItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY,
										true);
								intent.putExtra(EXTRA_AUTOPLAY_INTENT,
										playIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;

			// Same as case 11, but nothing is played when the download finishes.
			case 12: // Download
				if (playlist != null) {
					final AudioItem audioItem =
							playlist.getItem(listIndex);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(audioItem.uri, false);

						} else {
							Intent intent = new Intent(
									ACTION_CACHE_DOWNLOAD,
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI,
									audioItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY,
									false);
							startService(intent);
						}
						return true;
					}
				}
				break;

			// Cancelling needs the bound cache service; if it is unbound, the menu event is still
			// consumed.
			case 13: // Cancel download
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem =
							playlist.getItem(listIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(
								audioItem.uri);
						return true;
					}
				}
				break;

			// Both entries go through playTrack, which sets the current index and resumes from
			// saved cache progress when the service is bound.
			case 14: // Stream
			case 15: // Play
				playTrack(listIndex);

				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Acts only when the row is the current track of the playlist the service is playing.
			// The pause action string comes from the service and is sent back to the service's own
			// class.
			case 16: // Pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(listIndex)) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					Intent intent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case 17: // Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(listIndex)) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			// For the playing track, the service seeks to 0 and stored cache progress is reset.
			// For any other row only the stored progress is reset. The list is redrawn either way
			// so the row shows the change.
			case 18: // Rewind
				if (audioService != null && playlist != null) {
					boolean hasChanged = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listIndex)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(listIndex), 0);
						}
						hasChanged = true;

					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUri(listIndex), 0);
						hasChanged = true;
					}

					if (hasChanged) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			// Deletion goes to the bound service when available; otherwise an ACTION_CACHE_DELETE
			// intent starts the service with the URI.
			case 19: // Delete
				if (playlist != null) {
					final AudioItem audioItem =
							playlist.getItem(listIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(
									audioItem.uri);
						} else {
							Intent intent = new Intent(
									ACTION_CACHE_DELETE,
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI,
									audioItem.uri);
							startService(intent);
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

	/**
	 * True only when the bound service's playlist is this screen's playlist by isSamePlaylist.
	 * Receivers and the prev and next buttons depend on this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no write-settings permission to check, so the result is true. From
	 * API 23 the system answer is used.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Labels used in "unable to set" toasts. Any type other than the three RINGTONE_TYPE_* values
	 * throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		switch (type) {
			case RINGTONE_TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RINGTONE_TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RINGTONE_TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException(
						"Invalid type: " + type);
		}
	}

	/**
	 * requestCode is the REQUEST_SET_* value passed in requestRingtonePermission, and the row
	 * comes from pendingTrackIndex. An empty grantResults, which Android returns for an
	 * interrupted request, counts as a denial. Pending state is cleared for every code, including
	 * those passed to super.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,
													 String[] permissions,
													 int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;

			case REQUEST_SET_NOTIFICATION:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_SET_ALARM:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks, in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and a phone radio for the ringtone type. It then starts SetRingtoneService with the
	 * item, the playlist folder and the type. Each failed check shows a toast and stops.
	 */
	private void setRingtoneFromItem(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {

			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				return;
			}

			AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}

			// Live streams can't be used
			if (item.trackType.isLiveStream()) {
				Toast.makeText(this, getString(
						R.string.unable_to_set_live_stream, getTypeLabel(type)),
						Toast.LENGTH_LONG).show();
				return;
			}

			// Assumes a phone radio when no TelephonyManager is available. PHONE_TYPE_NONE blocks
			// only the ringtone type; notification and alarm sounds are still allowed.
			boolean isGsm = true;
			TelephonyManager telManager =
					(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			if (telManager != null) {
				int phoneType = telManager.getPhoneType();
				isGsm = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
			}

			// Check for ringtone and no mobile
			if ((!isGsm) && type == RINGTONE_TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies the mode to the service and the local playlist and persists its enum name under
	 * "REPEAT_MODE". commit writes synchronously. A null or empty message, as the options menu
	 * passes, changes the mode without a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = null;

		prefs = getSharedPreferences("frog.makcrit.mak.plekenture.SoundBoardActivity",
				MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	// Dialogs

	protected final static int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids for the managed showDialog API. onCreateDialog builds each dialog once;
	 * onPrepareDialog runs before every showing.
	 */
	private final static int DIALOG_SEARCH_PROGRESS = 3;

	/**
	 * The track-info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState. Both OK and cancel clear showingTrackInfo, so a closed dialog is not
	 * reopened after recreation.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_SEARCH_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner stops the running fetch and discards the dialog, so the
				// next DIALOG_SEARCH_PROGRESS is rebuilt. When no task exists, nothing is done.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_SEARCH_PROGRESS);
						}
					}
				});
				return progressDialog;

			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Saved as "ShowingTrackInfo". onPrepareDialog fills the track-info dialog only while it is
	 * true.
	 */
	boolean showingTrackInfo;

	/**
	 * Forms "title (album, artist, date) uri", omitting missing parts, and wraps it in the
	 * listening_to string. Example: title "Ep", album "A", artist "B", no year, uri "u" gives "Ep
	 * (A, B) u". Without a title only the URI is used; a null item gives an empty name.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackName = "";
		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				trackName = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					trackName += " (";
					if (hasAlbum) {
						trackName += album;

						if (hasArtist) {
							trackName += ", " + artist;
						}
						if (hasYear) {
							// The year string is parsed by DateParser and rendered as an
							// abbreviated date in the device's format.
							Date yearDate = DateParser.parse(year);
							trackName += ", " + DateUtils.formatDateTime(
									this, yearDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						trackName += artist;

						if (hasYear) {
							Date yearDate = DateParser.parse(year);
							trackName += ", " + DateUtils.formatDateTime(
									this, yearDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date yearDate = DateParser.parse(year);
						trackName += DateUtils.formatDateTime(this,
								yearDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
					}
					trackName += ")";
				}
				// With a title present trackName is never empty here, so the URI always follows a
				// single space.
				if (trackName.length() > 0) { trackName += " "; }
				trackName += item.uri;

			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackName = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Clears the fetch state at once, then on the main thread replaces the spinner with the filled
	 * track-info dialog. The scroll is reset to the top for new content.
	 */
	private void showTrackInfo(final AudioItem item,
										final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) { handler.post(new Runnable() {
			@Override public void run() {
				// Show dialog

				removeDialog(DIALOG_SEARCH_PROGRESS);

				fillTrackInfo(item, info);
				trackInfoScrollY = 0;

				showingTrackInfo = true;

				showDialog(DIALOG_TRACK_INFO);

				isNewBadHtml(item.uri);
			}
		}); }
	}

	/**
	 * With real stream info, the title gains the current song after a blank line, and
	 * trackInfoShoutcast becomes five lines of status, listeners and bitrate. Otherwise only the
	 * item title is used and that block is empty, so its section stays hidden. Artist, album and
	 * year are always cleared.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		if (info != null && info != StreamInfo.empty()) {
			final String lineSep = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				trackInfoTitle =
						item.title
								+ lineSep + lineSep
								+ info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// Any non-zero status is reported as online, and 0 as offline.
			String statusLine = getString(
					info.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline);

			String currentListenersLine =
					getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners);

			String peakListenersLine =
					getString(R.string.metadata_peak_listeners,
							info.peakListeners);

			String maxListenersLine =
					getString(R.string.metadata_max_listeners,
							info.maxListeners);

			String bitRateLine =
					getString(R.string.metadata_bitrate,
							info.bitrate);

			trackInfoShoutcast =
					statusLine
							+ lineSep
							+ currentListenersLine
							+ lineSep
							+ peakListenersLine
							+ lineSep
							+ maxListenersLine
							+ lineSep
							+ bitRateLine;
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Fills the track-info dialog from the trackInfo* fields. Each section's heading, divider and
	 * text are shown together when its value is non-empty, and all set to GONE otherwise. For
	 * DIALOG_SEARCH_PROGRESS, it starts the info fetch for pendingTrackItem.
	 */
	@Override protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog (id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Skipped after the dialog has been closed or before the view exists, so stale
				// fields are never written into it.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

				String title;
				View headingView;
				View lineView;
				TextView textView;

				// Title

				{
					TextView trackTitle =
							(TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackTitle != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							// An empty or missing title shows the track_has_no_title string
							// instead.
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						trackTitle.setText(title);
					}
				}

				// Artist

				{
					headingView = trackInfoView.findViewById(
							R.id.artist_heading);
					lineView = trackInfoView.findViewById(
							R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(
							R.id.artist_text);

					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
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
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				// Album

				{
					headingView = trackInfoView.findViewById(
							R.id.album_heading);
					lineView = trackInfoView.findViewById(
							R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(
							R.id.album_text);

					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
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
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				// Year

				{
					headingView = trackInfoView.findViewById(
							R.id.year_heading);
					lineView = trackInfoView.findViewById(
							R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(
							R.id.year_text);

					if (trackInfoYear != null
							&& trackInfoYear.length() > 0) {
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
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				// Shoutcast

				{
					headingView = trackInfoView.findViewById(
							R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(
							R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(
							R.id.shoutcast_text);

					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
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
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				// Description

				{
					headingView = trackInfoView.findViewById(
							R.id.description_heading);
					lineView = trackInfoView.findViewById(
							R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(
							R.id.description_text);

					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new text is laid out;
							// scrolling before layout would have no content to move through. It
							// restores trackInfoScrollY, which is 0 for new info.
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(
											R.id.scrollview);
							if (scrollView != null) { scrollView.post(
									new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0,
													trackInfoScrollY);
										}
									}
							); }
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_SEARCH_PROGRESS:
				// Live streams fetch stream metadata over the network unless this URI last
				// returned nothing. Assets are read through an AssetFileDescriptor, and other
				// items go through MetadataTask. Each path ends in showTrackInfo.
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingTrackItem = item;

							MetadataFetchTask.DownloadCallback streamListener =
									new MetadataFetchTask.DownloadCallback() {
										@Override
										public void onStreamInfo(StreamInfo info) {
											// A null or empty result records the URI, so asking
											// again shows the item at once without another network
											// fetch.
											if (info == null || info == StreamInfo.empty()) {
												lastBadHtml = item.uri;
											}
											showTrackInfo(item, info);
										}

										@Override
										public void onError(String url, int code) {
										}
									};

							MetadataFetchTask metadataTask =
									new MetadataFetchTask(
											streamListener);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{
									item.uri
							});
						} else {
							// This stream already failed, so the dialog opens with empty stream
							// info.
							showTrackInfo(item, StreamInfo.empty());
						}

					} else {
						pendingTrackItem = item;

						// The fetched TrackInfo is not used; the dialog is filled from the item
						// alone, since fillTrackInfo takes its else branch for null info.
						InfoCallback callback =
								new InfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								showTrackInfo(item, null);
							}
						};

						if (item.isAsset()) {
							// Asset

							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;

							try {
								String fileName = item.uri;
								String folder = playlist.folder;
								// Asset names are relative to the playlist folder when one is set.
								// For example, folder "f" and uri "a.mp3" open "f/a.mp3".
								if (folder != null
										&& !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								AssetFileDescriptor afd =
										getAssets().openFd(fileName);
								assetTask.execute(new AssetFileDescriptor[] { afd });

							} catch (IOException e) {
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) { handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamInfo.empty());
									}
								}); }
							}

						} else {
							MetadataTask localTask = new MetadataTask(callback);
							trackInfoTask = localTask;

							localTask.execute(new String[] { item.uri
							});
						}
					}
				}
				else {
					// With nothing pending, removal of the spinner is posted so it runs after
					// onPrepareDialog has returned.
					if (handler != null) { handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_SEARCH_PROGRESS);
						}
					}); }
				}
				break;

			default:
				break;
		}
	}

	/**
	 * True for any non-null URI that differs from lastBadHtml; null is never treated as new.
	 */
	private boolean isNewBadHtml(String badHtml) {
		return (badHtml != null && !badHtml.equals(lastBadHtml));
	}

	// Helpers

	private static boolean hasTransportControls() {
		return false;
	}

	private static boolean showsNowPlayingText() {
		return false;
	}

	private static boolean showsPlaylistHeader() {
		return false;
	}

	private static boolean isCacheEnabled() {
		return true;
	}

	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Delegates to TimeFormatter. Callers pass milliseconds from the service or from broadcast
	 * positions.
	 */
	private static String formatTime(int millis) {
		return TimeFormatter.formatTime(millis);
	}

	/**
	 * False when the cache service is unbound or the name is null or empty. Otherwise the file at
	 * the service's cache path must exist on disk.
	 */
	private boolean cacheFileExists(String fileName) {
		final AudioCacheService audioCacheService = this.audioCacheService;
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * The view is looked up on first use and after onStop has dropped it. If the layout has no
	 * time view, the text is silently skipped.
	 */
	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(
					R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Each call makes a new task because an AsyncTask instance can execute only once. The field
	 * keeps the latest one for onStop to cancel.
	 */
	private void startCacheStatusTask() {
		cacheStatusTask = new CacheStatusTask();
		if (cacheStatusTask != null) {
			cacheStatusTask.execute();
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the current track
	private void syncServicePlaylist(Playlist playlist) {
		// Hands the playlist to the service only when the service is bound. If the service holds a
		// different playlist that is not isSamePlaylist with the new one, nothing is changed.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The current index is kept when it still points at the service's current
					// item. Otherwise the now-playing item is searched for in the new list, first
					// by equality and then by URI. Example: the service says index 3, but that
					// item now sits at 5, so 5 is used.
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1
							|| !AudioItem.areSame(
							servicePlaylist.getItem(currentTrackIndex),
							audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							currentTrackIndex = playlist.indexOf(nowPlaying);
							if (currentTrackIndex == -1) {
								currentTrackIndex = playlist.indexOfUri(nowPlaying.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentTrackIndex)) {
						playlist.setCurrentIndex(currentTrackIndex);
					}
				}
				// Copies the service's playback state so context menus built from
				// playlist.playerState match the service.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Returns SEQUENTIAL. The value is copied into every expander built here and into each
	 * playlist received from the manager.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	// Lifecycle

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before onStart registers receivers with it.
		this.broadcastManager =
				LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30473_activity_title);

		// View components

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size allows RecyclerView to skip relayout of the list itself when only row
		// contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once. The theme index picks the app name used in share fallbacks.
		if (themeIndex == -1) { themeIndex =
				AppNames.getId(this); }

		boolean configChangeDetected = false;

		// A dialog that was showing, or a fetch that was pending, counts as a config change.
		// onCreate then loads the playlist with max age 0 rather than the 24-hour limit. The keys
		// must match those written in onSaveInstanceState, including "LastBad7Html".
		if (savedInstanceState != null) {
			configChangeDetected =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = configChangeDetected;

			lastBadHtml =
					savedInstanceState.getString("LastBad7Html");

			// Get track we were getting info from

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo");

			if (pendingTrackItem != null) {
				configChangeDetected = true;
			}

			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText =
					savedInstanceState.getString("StatusText");
			// Restored status text is shown again, since the new view starts empty.
			if (statusText != null) {
				setStatusText(statusText);
			}

			refreshSpinning =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");

			refreshNeeded =
					savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Read only on first creation, so recreating after rotation does not restart the
			// requested track.
			if (savedInstanceState == null) {
				autoPlayTrack =
						intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification =
					intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay of the first track happens only on a fresh launch that did not come from a
		// notification.
		autoPlayOnConnect = (savedInstanceState == null
				&& !fromNotification);

		// If the manager is idle, an expandable playlist is loaded, and its result arrives by
		// broadcast. A fixed playlist is built right here from the resource arrays and shown at
		// once. If the manager is already busy, this only records state; the pending broadcast
		// delivers the playlist.
		if (!Podcast30473_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
							R.array.Podcast30473_track_types,
							R.array.Podcast30473_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				if (configChangeDetected || showingTrackInfo) {
					loadPlaylist(0L);
				} else {
					loadPlaylist(REFRESH_WAIT_MILLISECS);
				}
			} else {
				// The fixed playlist uses the same folder, modes and owner as the expander in
				// expandPlaylist, so either path yields compatible playlists.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = PLAYLIST_NAME;
				expander = expander.addTracks(this,
						R.array.Podcast30473_track_files,
						R.array.Podcast30473_track_titles,
						R.array.Podcast30473_track_descriptions,
						R.array.Podcast30473_track_types);

				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = EPISODE_ACTIVITY;
				this.playlist = expander.build();

				// Adapter

				refreshAdapter();
			}

		} else {
			// On recreation the flags restored from the bundle are kept instead of being
			// recomputed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast30473_track_types,
					R.array.Podcast30473_track_files);
				this.refreshNeeded =
						playlistExpandable;
			}

			// A running expansion shows the refresh spinner, or queues it until the menu exists.
			if (Podcast30473_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Audio

		setVolumeControlStream(TOP_VOLUME_STREAM);

		// Ads

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation is recorded once at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Loads the ad into the same layout slot that onCreate uses.
	 */
	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override protected void onUserLeaveHint() {
	}

	/**
	 * On return from the write-settings screen, writability is checked again instead of relying on
	 * resultCode. If granted and a request is pending, the flow continues to the storage
	 * permission; otherwise it is abandoned.
	 */
	@Override protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;

			default: break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override protected void onStart() {
		super.onStart();

		// Reloaded on every start so preference changes take effect after returning from the
		// preferences screen.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// ACTION_START with BIND_AUTO_CREATE creates the service if needed. The result arrives in
		// audioServiceConnection.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;

			Intent intent = new Intent(ACTION_START, null,
				this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 2);

			bindService(intent, audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after onStop unbinds.
		// If still bound, only the cache files are selected and preloaded again.
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent intent = new Intent(ACTION_CACHE_START,
					null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection,
					Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);

		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.selectFile(GLOBAL_CACHE_FILENAME);
			audioCacheService.preload(CACHE_FILENAME);
		}

		// Broadcasts

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					BROADCAST_DOWNLOADED);
			intentFilter.addAction(
					BROADCAST_STATUS_CHANGE);
			intentFilter.addAction(
					BROADCAST_ALREADY_IN_CACHE);
			intentFilter.addAction(
					BROADCAST_DELETED);
			intentFilter.addAction(
					BROADCAST_CACHE_LOADED);
			intentFilter.addAction(
					BROADCAST_CANCELLED);
			intentFilter.addAction(
					BROADCAST_CACHE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(
						cacheReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(BROADCAST_STATE_CHANGED);
			intentFilter.addAction(
					BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(
					BROADCAST_POSITION_CHANGED);
			intentFilter.addAction(
					BROADCAST_TRACK_CHANGED);
			intentFilter.addAction(
					BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
							ACTION_RINGTONE_SET);

			intentFilter.addAction(
					ACTION_RINGTONE_ERROR);
			intentFilter.addCategory(
					Intent.CATEGORY_DEFAULT);

			ringtoneReceiver =
					new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(
						ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					BROADCAST_PLAYLIST_LOADED);

			filter.addAction(
					BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(
					BROADCAST_PLAYLIST_SAVED);
			filter.addAction(
					BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(
					BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(
					Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(
						playlistReceiver, filter);
			}
		}
	}

	/**
	 * The share action is pinned to the toolbar or removed. The refresh action is kept only when
	 * refreshNeeded, and a spinner requested earlier through refreshSpinning is started now that
	 * the item exists.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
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
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(
				menuInflater, menu, true);
	}

	/**
	 * "Go to current track" is visible only when the service is playing this playlist and the
	 * playlist has a current index.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// Go to current track

		MenuItem goToCurrentItem =
				menu.findItem(R.id.goto_current_track);
		if (goToCurrentItem != null) {
			boolean isCurrent = false;

			if (playlist != null && audioService != null) {
				isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				if (!isCurrent || currentIndex == -1) {
					isCurrent = false;
				} else {
					isCurrent = true;
				}
			}

			goToCurrentItem.setVisible(isCurrent);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keys mirror the reads in onCreate. The dialog's scroll offset is read from the live view
	 * only while it is showing; otherwise no scroll key is written and restore defaults to 0.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			AudioItem parcelableItem = pendingTrackItem;
			outState.putParcelable("GettingTrackInfo", parcelableItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",
				trackInfoTitle);
		outState.putString("TrackInfoAlbum",
				trackInfoAlbum);
		outState.putString("TrackInfoArtist",
				trackInfoArtist);
		outState.putString("TrackInfoYear",
				trackInfoYear);
		outState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				refreshSpinning);

		outState.putBoolean("NeedRefreshAction",
				refreshNeeded);

		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		configChangeRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override protected void onPause() {
		super.onPause();

		// List position and playback state are saved on every pause, so they survive the process
		// being killed while in the background.
		savePlaybackState();

		configChangeRetained = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), in this
	 * activity's preferences. When a playlist exists, the player state name and current track are
	 * stored too. refreshAdapter reads "listIndex" back to restore the scroll.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}

			// Save playlist index
			SharedPreferences prefs = null;

			prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) {
						// This assumes playlist.playerState is non-null whenever a playlist exists.
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving it, cancels the cache
	 * scan, and unbinds both services. It resets the bind flags so onStart binds again, and
	 * unregisters every receiver.
	 */
	@Override protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Podcast30473_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (audioBound) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// The adapter's cache source is detached before the cache service is unbound, so rows stop
		// querying a released service.
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((CacheSource)null);
		}

		// A cache save is requested before unbinding, while the service reference is still
		// available.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(
					cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(
					ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(
					playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again lazily after the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override protected void onDestroy() {
		// Stops any running info fetch so its callback does not show a dialog for a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override protected void onRestart() {
		super.onRestart();

		// Only expandable playlists resync here. If the manager finished an expansion meanwhile,
		// it is expanded again; if it finished a save, the file is reloaded with the 24-hour age
		// limit.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus status =
					Podcast30473_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(REFRESH_WAIT_MILLISECS);
			}
		}
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Items that act directly set gotItem. Items that only set intent leave gotItem false and are
	 * launched at the bottom; anything else goes to the base class.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean gotItem = false;
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				gotItem = true;
				break;

			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					// When a current track exists, the intent is built and the switch is left with
					// gotItem false, so the launch at the bottom opens the episode screen.
					// Otherwise a toast is shown.
					if (isCurrent &&
							currentIndex != -1) {
						intent = new Intent(this, Podcast30473_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX",
								currentIndex);

						Podcast30473_PlaylistManager.setCurrentPlaylist(this.playlist);
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				gotItem = true;
				break;

			case R.id.refresh:
				// Save the current playlist, then re-expand

				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				gotItem = true;
				break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}

			// Repeat modes from the menu are applied silently (null message) and only once a
			// playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newMode,
							null);
					gotItem = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newMode,
							null);
					gotItem = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newMode,
							null);
					gotItem = true;
				}
				break;

			case R.id.share:
				String message = "";
				// Prefers the service's now-playing text, unless it is the no_track placeholder,
				// followed by the current item's URI. Without a prepared service, the playlist's
				// current track label is used. If all are empty, "listening to <app name>" is
				// shared.
				if (audioService != null && audioService.isPrepared()) {
					String formattedTitle =
							audioService.getNowPlayingText();
					if (formattedTitle != null && formattedTitle.length() > 0
							&& !formattedTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, formattedTitle);
					}

					AudioItem audioItem =
							audioService.getCurrentItem();
					if (audioItem != null) {
						if (message.length() > 0) {
							message += " ";
						}
						String uri = audioItem.uri;
						message += uri;
					}

				} else {
					// Share current playlist track

					if (playlist != null && playlist.getCurrentIndex() != -1) {
						message = buildTrackLabel(playlist.getCurrentItem());
					}
				}
				if (message.length() == 0) {
					String appName = AppNames.getName(this, themeIndex);
					message = getString(R.string.listening_to, appName);
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

				startActivity(intent);
				gotItem = true;
				break;

		}

		if (!gotItem) {
			if (intent != null) {
				startActivity(intent);
				gotItem = true;
			} else if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}

		return gotItem;
	}

	////////////////////////////

	private void refreshAdapter() {
		// On first call this creates the adapter, with this activity as its click and context-menu
		// listener. Later calls swap in the new playlist and the cache source. It then restores
		// the saved scroll position and runs pending autoplay.
		RecyclerView recyclerView = this.recyclerView;
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PodcastListAdapter(this,
					this,
					this,
					playlist,
					audioCacheService,
					R.layout.podcast_list_row_podcast30473));
		} else {
			PodcastListAdapter adapter =
					(PodcastListAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);

				if (audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}

		SharedPreferences prefs = null;

		prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int listIndexField =
					prefs.getInt("listIndex", 0);

			// Restore saved list position

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndexField);
			}
		}

		if (playlist != null && audioService != null) {
			// An explicit autoPlayTrack takes precedence over autoplay of the first track. Either
			// starts only when the service is stopped, or paused on another playlist, so ongoing
			// playback is never interrupted. Both flags are consumed here, so onServiceConnected
			// will not repeat the play.
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlaying) ) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnConnect) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlaying) ) {
					playTrack(0);
				}
			}
			autoPlayOnConnect = false;
		}
	}

	/**
	 * If the menu has not been created yet, the request is recorded in refreshSpinning, and
	 * onCreateOptionsMenu replays it.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(
					refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(
					refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Publishes an empty playlist with this screen's folder, modes and owner as the manager's
	 * current playlist. It then passes the resource ids of the four track arrays, asking for a
	 * save afterwards. The spinner runs until BROADCAST_PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				ACTION_PLAYLIST_EXPAND,
				null,
				this.getApplicationContext(),
				Podcast30473_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = PLAYLIST_NAME;
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = EPISODE_ACTIVITY;
		Podcast30473_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
			"frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast30473_track_files);
		intent.putExtra(
			"frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast30473_track_titles);
		intent.putExtra(
			"frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast30473_track_descriptions);

		intent.putExtra(
			"frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast30473_track_types);

		intent.putExtra(
				EXTRA_PLAYLIST_FILENAME,
				PLAYLIST_FILENAME);

		intent.putExtra(
				"frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		showRefreshProgress();
	}

	private void savePlaylist() {
		// The intent carries only the file name; the playlist itself reaches the manager through
		// setCurrentPlaylist, so that call has to be made before the service runs.
		final Intent intent = new Intent(
				ACTION_PLAYLIST_SAVE,
				null,
				this,
				Podcast30473_PlaylistManager.class);

		intent.putExtra(
				EXTRA_PLAYLIST_FILENAME,
				PLAYLIST_FILENAME);

		Podcast30473_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Handles the transport buttons. Play, pause and stop need a bound service. Prev and next
	 * control the service when it is playing this playlist; otherwise they only move the local
	 * current index and redraw the list.
	 */
	@Override public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.play:
				// The service is given this playlist first, so the play intent's index refers to
				// this list. The index is the current one, or 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent startIntent = new Intent(
							audioService.getPlayAction(), null,
							this, audioService.getClass());

					int nextTrack = 0;
					if (playlist != null) {
						nextTrack = playlist.getCurrentIndex();
					}
					startIntent.putExtra(EXTRA_TRACK_INDEX, nextTrack);
					startIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
					startService(startIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(
							audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prevIntent);

				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }

				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);

				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }

				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String messageText = "";
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					messageText = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					messageText = getString(R.string.audio_shuffle_is_off);
				}
				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				messageText = "";
				switch(repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						messageText = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode,
								messageText);

						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						messageText = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode,
								messageText);

						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						messageText = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode,
								messageText);

						break;

					default: break;
				}
				break;

			default: break;
		}
	}

	/////

	private void setStatusText(String text) {
		// The text is stored for onSaveInstanceState and shown in the track title view when the
		// layout has one.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void playTrack(int index) {
		// The current index moves even if nothing can be played. The service is started only when
		// the adapter has an item at that index and the service is bound.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);

			Intent startIntent = new Intent(
					audioService.getPlayAction(), null,
					this, audioService.getClass());
			startIntent.putExtra(EXTRA_TRACK_INDEX, index);
			// Resumes from the position stored by the cache service. Negative values mean no
			// stored position, and then no seek extra is sent.
			if (audioCacheService != null) {
				int savedPosition = audioCacheService.getProgress(item.uri);
				if (savedPosition >= 0) {
					startIntent.putExtra(EXTRA_SEEK_TO, savedPosition);
				}
			}
			startService(startIntent);

			// The title view is dropped so the next status update looks it up again.
			trackTitleView = null;
			// Binding with the play intent reconnects a screen that has not bound yet;
			// audioBindRequested keeps onStart from binding a second time.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * On connect, the service is taken from the binder's serviceRef. If the service already holds
	 * a non-empty playlist that isSamePlaylist with this one, the service's instance replaces ours
	 * so both share one object. Otherwise ours is handed to the service. The cache scan and
	 * autoplay then run, with the same rules as refreshAdapter.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(
				ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			audioBound = true;
			hasTransportControls();

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service playlist that is null or empty is treated alike: this screen's
				// playlist is given to the service.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 2;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PodcastListAdapter adapter = (PodcastListAdapter)
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();

				startCacheStatusTask();

				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !isPlaying);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnConnect = false;

				} else if (autoPlayOnConnect) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnConnect = false;
				}
			}

			// The menu is refreshed so "go to current track" reflects the newly bound service.
			supportInvalidateOptionsMenu();
		}

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
		@Override public final void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override public final void onServiceConnected(
				ComponentName className, IBinder service) {
			// The global cache file is selected before this screen's file is preloaded. Their
			// BROADCAST_CACHE_LOADED results drive the receiver's rescan.
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.selectFile(GLOBAL_CACHE_FILENAME);
			audioCacheService.preload(CACHE_FILENAME);
			isCacheEnabled();

			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}

			PodcastListAdapter adapter = (PodcastListAdapter)
					recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}

			startCacheStatusTask();
		}

		// The adapter loses its cache source, so rows stop querying the disconnected service.
		@Override public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;

			cacheSource = null;
			isCacheEnabled();

			PodcastListAdapter adapter = (PodcastListAdapter)
					recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource((CacheSource)null);
			}
		}
	};

	/**
	 * Background pass that reconciles cache entries with files on disk and with playback,
	 * returning whether anything changed. It reads the activity's fields directly from the worker
	 * thread. onPostExecute redraws the list only when a change was made.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

		public CacheStatusTask() { }

		@Override protected final Boolean doInBackground(Void... params) {

			// A local copy keeps the loop on one service instance even if the field is cleared on
			// the main thread meanwhile.
			final AudioCacheService audioCacheService = Podcast30473.this.audioCacheService;
			boolean hasChange = false;

			if (playlist != null && audioCacheService != null) {
				boolean hasInternet = NetworkUtils.canUseCache();
				boolean hasDownloadInternet = NetworkUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

					// When another playlist is playing, isCurrent is compared against
					// AudioItem.empty().
					AudioItem nowPlayingItem = (isPlaying
							? audioService.getCurrentItem()
							: AudioItem.empty());

					int count = playlist.size();
					for (int index = 0;
						index < count && !isCancelled();
						index++) {

						AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						boolean isCurrent = item.isSameAs(nowPlayingItem);

						if (audioCacheService.hasItem(fromUri)) {
							CacheItem cacheItem =
									audioCacheService.getCacheItem(fromUri);

							// Example: a kept item whose file exists still loses its keep flag
							// when canUseCache is false. A non-kept DOWNLOADED item becomes kept
							// if its file exists, or goes back to NONE if not.
							if (cacheItem.keep) {
								if (!(hasInternet && cacheFileExists(cacheItem.fileName))) {
									// The downloaded file is gone

									audioCacheService.setKeepFlag(fromUri, false);
									hasChange = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (hasInternet && cacheFileExists(cacheItem.fileName)) {
										audioCacheService.setKeepFlag(fromUri, true);
									} else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									hasChange = true;
								}
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued items are downloaded here only when the network allows
							// downloads and the item is a downloadable, non-live track.
							if (hasDownloadInternet && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable()) {
									if (!item.trackType.isLiveStream()) {
										audioCacheService.downloadAudio(
												item.uri, false);
									}
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {

								// A PLAYING or STREAMING mark left on any track other than the one
								// playing now is reset to STOPPED.
								if (!isPlaying
										|| !isCurrent) {
									audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									hasChange = true;
								}
							}
						}
						// The playing track's cache state follows the service: STREAMING or
						// PLAYING while playing, PAUSED while paused.
						if (isPlaying && isCurrent) {
							if (audioService.isPlaying()) {
								CacheItem.CacheState newState = (audioService.isStreaming()
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								audioCacheService.setStatus(fromUri, newState);
								hasChange = true;
							} else if (audioService.isPaused()) {
								CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
								audioCacheService.setStatus(fromUri, newState);
								hasChange = true;
							}
						}
					}

				} else {
					// Without a bound audio service, only the keep and DOWNLOADED reconciliation
					// runs; playback states are left as they are.
					int count = playlist.size();
					for (int index = 0;
						index < count && !isCancelled();
						index++) {

						AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						if (audioCacheService.hasItem(fromUri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

							if (cacheItem.keep) {
								if (!(hasInternet && cacheFileExists(cacheItem.fileName))) {
									// The downloaded file is gone

									audioCacheService.setKeepFlag(fromUri, false);
									hasChange = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (hasInternet && cacheFileExists(cacheItem.fileName)) {
										audioCacheService.setKeepFlag(fromUri, true);
									} else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									hasChange = true;
								}
							}
						}
					}
				}

			}

			return hasChange;
		}

		@Override
		protected final void onCancelled() { }

		/**
		 * A cancelled task skips the redraw, since onStop may have torn down the screen.
		 */
		@Override protected final void onPostExecute(Boolean hasChange) {
			if (isCancelled()) { return; }

			if (hasChange && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED replace the playlist with the
	 * manager's current one, apply the modes, sync it to the service and refresh the adapter;
	 * LOADED also saves it. NOT_LOADED starts an expansion. ERROR_EXPANDING stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BROADCAST_PLAYLIST_LOADED.equals(action))
			{
				// Computed before the playlist is swapped, so it compares the service against the
				// old playlist. A service with no playlist also counts.
				boolean isPlaying = (audioService != null && (
						audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(
								playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Podcast30473_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Podcast30473.this.playlist = playlist;
					Podcast30473.this.playlist.repeatMode = repeatMode;
					Podcast30473.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Podcast30473.this.playlist);
					refreshAdapter();
					// The loaded playlist is saved again right away, writing back the modes just
					// applied.
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(Podcast30473.this.playlist);
						audioService.playerType = 2;
					}
					showsPlaylistHeader();
					hasTransportControls();
					isCacheEnabled();

					Podcast30473.this.supportInvalidateOptionsMenu();
				}

			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(
					action)) {
				expandPlaylist();

			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(
					action)) {
				boolean isPlaying = (audioService != null && (
						audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(
								playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Podcast30473_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Podcast30473.this.playlist = playlist;
					Podcast30473.this.playlist.repeatMode = repeatMode;
					Podcast30473.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Podcast30473.this.playlist);
					refreshAdapter();
					if (isPlaying) {
						audioService.setPlaylist(Podcast30473.this.playlist);
						audioService.playerType = 2;
					}
					isCacheEnabled();

					Podcast30473.this.supportInvalidateOptionsMenu();
				}

				// The spinner stops on EXPANDED whether or not a playlist was delivered.
				hideRefreshProgress();

			} else if (BROADCAST_PLAYLIST_SAVED.equals(
					action)) {

			} else if (BROADCAST_PLAYLIST_ERROR.equals(
					action)) {
				// The status extra holds a PlaylistStatus constant name that is turned back into
				// the enum.
				String result = intent.getStringExtra(
						EXTRA_PLAYLIST_STATUS);
				if (result != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(result);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default: break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!ACTION_RINGTONE_SET.equals(action)) {
				ACTION_RINGTONE_ERROR.equals(action);
			}
		}
	}

}
