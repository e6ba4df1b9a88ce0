/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, download, delete
 * and share it, by driving two bound services: AudioService for playback and AudioCacheService for
 * downloaded files, their saved positions and each uri's CacheState. onStart binds both services
 * and registers three local broadcast receivers, and onStop saves the cache, unbinds and
 * unregisters them, so every service call in between must allow audioService or cacheService to be
 * null until the connection callbacks arrive. The displayed track is the pair playlist plus
 * trackIndex; showTrack fills the text views, status and menus for it, while the receivers and
 * progressUpdater touch the seek bar, status text and buttons only when a broadcast or the service
 * state concerns that same uri or track. Playing goes through playItem, which chooses local,
 * cached, streamed or download-first playback and sends PLAY intents to AudioService after handing
 * it the playlist.
 */
package frog.makcrit.mak.plekenture;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import frog.makcrit.mak.plekenture.AudioService.PlaybackState;
import frog.makcrit.mak.plekenture.CacheItem.CacheState;

import java.util.Date;

public class Podcast30462_Episode extends AndromoActivity {

	/* The id of this activity */
	int episodeId = -1;
	/**
	 * Static, so it is shared by every instance of this screen; when false, the download entries
	 * are left out of the context menu and onPrepareOptionsMenu hides the download, cancel and
	 * delete options.
	 */
	private static boolean downloadEnabled = true;

	/* The playlist, audio and audio cache service */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;

	/* Has a service been bound? */
	private boolean audioBound;
	private boolean cacheBound;

	/* The broadcast receivers */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;

	/* Local broadcast manager */
	private LocalBroadcastManager broadcastManager;

	/* The menu items */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoCurrentItem;

	/* The track, playback and download mode */
	private int trackIndex = -1;
	/**
	 * When true, the share option is forced into the toolbar as an always-shown icon; when false,
	 * onCreateOptionsMenu removes it from the menu.
	 */
	private boolean showShareOption = true;
	/**
	 * Replaced in onStart by the stored preference; used by the play button and the play context
	 * item, and in playItem only STREAM sends an uncached item straight to the player, while any
	 * other mode downloads it first.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/* Decides whether the parent activity can be reached */
	private static ParentChecker parentChecker = new ParentChecker();

	/* The seek bar */
	private SeekBar seekBar;
	/**
	 * The visibility the blink runnable applies to the current time on its next tick; it flips
	 * after each tick, so consecutive ticks alternate visible and invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Created when the activity is constructed and used only to post the delayed status refresh
	 * after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/* UI elements */
	private ProgressBar downloadProgress;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;

	/* The currently selected swatch color */
	private int swatchColor;

	/* The currently selected toolbar color */
	private int toolbarColor = -0x20000001;

	/* Some UI element included in the layout */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/* Listeners */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/* Use the cache state if known, else the given fallback */
	private CacheState resolveCacheState(String mediaUri, CacheState fallbackState) {
		// Starts at NONE so that an unbound cache service and a uri the cache does not know both
		// give the fallback; for example, with no service and fallback PLAYING the result is
		// PLAYING, and with a cached DOWNLOADED uri it is DOWNLOADED.
		CacheState state = CacheState.NONE;
		if (cacheService != null)
			state = cacheService.getStatus(mediaUri);
		if (state == CacheState.NONE)
			state = fallbackState;
		return state;
	}

	/* Apply colors for backgrounds and foregrounds */
	private void applyColors(int newColor) {
		// -1 is the sentinel for "take the primary color of the toolbar theme"; onCreate passes
		// it, and onToolbarSwatchReady passes whatever body color it receives, so -1 there also
		// triggers the theme lookup.
		if (newColor == -1) {
			int toolbarRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// When the theme attribute resolves to 0, toolbarColor keeps its previous value, which
			// the views below are then tinted with.
			if (toolbarRef != 0) {
				newColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarRef));
				toolbarColor = newColor;
			}
		}
		else
			toolbarColor = newColor;
		// Each view is looked up and skipped when absent, so a layout without one of these ids
		// still gets the others colored.
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null)
			currentTimeTextView.setTextColor(toolbarColor);

		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setTextColor(toolbarColor);

		TextView durationView = (TextView) findViewById(R.id.time_total);
		if (durationView != null)
			durationView.setTextColor(toolbarColor);

		TextView trackView = (TextView) findViewById(R.id.track_text);
		if (trackView != null)
			trackView.setTextColor(toolbarColor);

		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (dateView != null)
			dateView.setTextColor(toolbarColor);
	}

	/* Start the audio service and bind it, if not bound yet */
	private void launchAudioService(Intent intent) {
		/* Start and bind the audio service */
		startService(intent);
		// The pending flag is set before binding so that onStart does not issue a second bind
		// while this one waits for onServiceConnected; when already bound, that callback will not
		// run again, so the playback UI is refreshed here directly.
		if (!audioBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else
			refreshPlaybackUi();
	}

	/* Only add a menu item when it didn't exist */
	private static void addMenuItem(ContextMenu contextMenu, int id, int resource) {
		// onCreateContextMenu can add the same entry from different branches and on repeated
		// builds, so the id is checked first to keep each entry at most once.
		if (contextMenu.findItem(id) == null)
			contextMenu.add(0, id, 0, resource);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched here, before onStart, which uses it to register the three receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		/* Set the title */
		setToolbarTitle(R.string.Podcast30462_activity_title);

		/* Create the media playback controls */
		ViewStub playerLayout = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the episode controls layout; passing -1 (View.NO_ID) as inflated
		// id lets the inflated root keep the id it has in its own layout.
		if (playerLayout != null) {
			playerLayout.setLayoutResource(R.layout.episode_controls);
			playerLayout.setInflatedId(-1);
			View inflated = playerLayout.inflate();
			if (inflated == null)
				playerLayout.setVisibility(View.GONE);
		}

		/* Enable the player controls */
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// Registering the buttons for a context menu makes a long press open the menu built in
		// onCreateContextMenu, while a normal click plays or pauses.
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		/* Remember the episode id */
		if (episodeId == -1)
			episodeId = AppNames.getId(this, "frog.makcrit.mak.plekenture.Podcast30462");

		/* Display the given track */
		if (savedInstanceState != null) {

			/* Get the index where the track list had stopped */
			trackIndex = savedInstanceState.getInt("Track");

			/* Show the selected track */
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		// With no saved track, the TRACK_INDEX extra of the launching intent picks the track;
		// showTrack ignores -1 or any index the playlist has no item for.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				/* Get the starting track */
				int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);

				/* Get the current playlist */
				playlist = Podcast30462_PlaylistManager.getCurrentPlaylist();

				/* Show the selected track */
				showTrack(trackIdx);
			}
		}

		/* Attach the ad to the content ad layout */
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		/* Volume keys modify audio volume always */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/* Apply the default color */
		applyColors(-1);

	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent replaces the one returned by getIntent, so a later onStart that has no
		// trackIndex reads its TRACK_INDEX; an extra of -1 keeps the current track on screen.
		if (intent != null) {
			/* Keep the new intent */
			setIntent(intent);
			/* Get the playlist to update */
			Playlist playlist = Podcast30462_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				this.playlist = playlist;
			/* Get the index for the tracklist */
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				/* Show the selected track */
				showTrack(trackIndex);
		}
	}

	@Override
	public void onBackPressed() {
		// finish is called before the default back handling, so the activity is always closed on
		// back.
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();

		/* Restore the current playlist */
		if (playlist == null)
			playlist = Podcast30462_PlaylistManager.getCurrentPlaylist();
		// The in-memory trackIndex wins over the intent extra, so returning from the background
		// shows the track the user navigated to rather than the one the screen was opened with.
		if (playlist != null) {
			int trackIndex = -1;
			if (this.trackIndex != -1) {
				/* Restore the current track index */
				trackIndex = this.trackIndex;
				/* Show the selected track */
				showTrack(trackIndex);
			}
			else {
				/* Restore the latest content from an intent */
				Intent intent = getIntent();
				if (intent != null) {
					/* Get the track index for the tracklist */
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						/* Show the selected track */
						showTrack(trackIndex);
				}
			}
		}

		/* Remember the preferred play mode */
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		/* Connect to the AudioService */
		if (!audioBound && !audioBindPending) {
			// The audio service is only bound here, not started; launchAudioService calls
			// startService once something is played, and the pending flag stops a second bind
			// before the connection arrives.
			audioBindPending = true;
			Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The player type value 2 is the same one playItem writes into the service and
			// STATE_CHANGED broadcasts are compared against.
			intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		/* Connect to the AudioCacheService */
		if (!cacheBound && !cacheBindPending) {
			// Unlike the audio service, the cache service is started as well as bound, and
			// BIND_IMPORTANT raises the priority of the binding.
			cacheBindPending = true;
			Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			/* Start and bind the cache service */
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
			if (cacheService != null) {
				// When already bound, onServiceConnected will not run again, so the cache files it
				// would select and preload are selected here instead.
				cacheService.selectFile("audio_cache.dat");
				cacheService.preload("Podcast30462_cache.dat");
			}

		/* Get notified when the audio service has something to say */
		if (audioReceiver == null) {
			// Receivers are created only when null and onStop nulls them after unregistering, so
			// each start registers each receiver once.
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		/* Get notified when the file downloader has something to say */
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS");
			filter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED");
			filter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				broadcastManager.registerReceiver(downloadReceiver, filter);
		}

		/* Get notified when the AudioCacheService has something to say */
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		/* Create the playback UI */
		refreshPlaybackUi();

	}

	@Override
	protected void onStop() {
		super.onStop();

		// The save is requested while cacheService still refers to the bound service, before the
		// unbinding below clears it.
		AudioCacheService.requestSave(this, cacheService);

		/* Disconnect from the AudioService */
		if (audioBound) {
			// Bound and pending flags are both reset, so the next onStart binds again.
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}

		/* Disconnect from the AudioCacheService */
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		/* Stop receiving notifications from the AudioService */
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		/* Stop receiving notifications from the file downloader */
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		/* Stop receiving notifications from the AudioCache */
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		/* Don't have UI references any longer */
		statusText = null;
		// Cleared together with statusText so that their lazy lookups find the views again after
		// the activity returns.
		seekBar = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		/* Remember fields for later */
		outState.putInt("Track", trackIndex);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		// A null menu gets nothing; otherwise the header is set even when the entries below cannot
		// be computed.
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without a bound cache service or a playlist, only the header title is shown.
		if (cacheService == null || playlist == null)
			return;

		/* Get cacheability */
		AudioItem item = playlist.getItem(trackIndex);
		// The first branch covers downloadable items that are not cached yet (download, cancel,
		// stream, pause, stop); everything else gets the play, pause and stop group.
		if (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentUri())) {

			/* Download and play */
			if (downloadEnabled && canDownload(getCurrentUri())) {
				addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
			}

			/* Cancel download */
			if (isDownloadQueued(getCurrentUri()))
				addMenuItem(menu, CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

			/* Play online */
			if (canStream(getCurrentUri()))
				addMenuItem(menu, CONTEXT_MENU_ITEM_STREAM, R.string.audio_context_menu_stream);

			/* Pause */
			if (isCurrentTrackActive() && audioService.isPlaying())
				addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);

			/* Stop */
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);

		}
		else if (audioService == null) {
			/* Play */
			if (!isCurrentTrackActive() || !audioService.isPlaying())
				addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY_FILE, R.string.audio_context_menu_play);
		}
		else {
			/* Play */
			if (!isCurrentTrackActive() || !audioService.isPlaying())
				addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY_FILE, R.string.audio_context_menu_play);

			/* Pause */
			if (isCurrentTrackActive() && audioService.isPlaying())
				addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);

			/* Stop */
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
		}

		/* Rewind */
		if (seekBar != null && seekBar.getProgress() > 0)
			addMenuItem(menu, CONTEXT_MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);

		/* Delete */
		if (cacheService.isCached(getCurrentUri())) {
			// Delete is offered only when the displayed uri is in the cache, whichever branch
			// above ran.
			addMenuItem(menu, CONTEXT_MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Cases that return true end here; STREAM, PLAY_FILE and a successful DOWNLOAD_AND_PLAY
		// break out and reach the analytics title call before returning true.
		switch (item.getItemId()) {

			case CONTEXT_MENU_ITEM_DOWNLOAD:

				// When bound, the service is called directly; otherwise a DOWNLOAD intent starts
				// the cache service with the same uri and AUTOPLAY false.
				if (cacheService != null)
					cacheService.downloadAudio(getCurrentUri(), false);
				else {
					/* Delegate downloading to the cache service */
					Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentUri());
					intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY:

				// A fresh notification id and a pending intent that plays this track are built
				// first, so that the cache service can start playback once the download finishes;
				// if the service is not bound, they travel in the DOWNLOAD intent with AUTOPLAY
				// true.
				if (playlist != null) {

					/* Get the current item */
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {

						/* Play the item as soon as it has been downloaded */
						int notificationId = IdGenerator.next();
						PendingIntent autoPlayPendingIntent = Podcast30462.buildPlayIntent(this, playlist, trackIndex, currentItem.title, notificationId);

						if (cacheService != null)
							cacheService.startDownload(getCurrentUri(), false, true, autoPlayPendingIntent);
						else {
							/* Delegate downloading to the cache service */
							Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentUri());
							intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
							intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
							startService(intent);
						}
						break;
					}
				}

				return true;

			case CONTEXT_MENU_ITEM_DELETE:

				if (cacheService != null)
					cacheService.deleteCached(getCurrentUri());
				else {
					/* Delegate deletion to the cache service */
					Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;

			case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:

				// Cancelling needs the bound service; unlike download and delete, there is no
				// intent fallback.
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentUri());
				return true;

			case CONTEXT_MENU_ITEM_STREAM:

				playItem(PlayerType.STREAM);
				break;

			case CONTEXT_MENU_ITEM_PLAY_FILE:

				playItem(playbackMode);
				break;

			/* The next block belongs to controlling playback */

			case CONTEXT_MENU_ITEM_PAUSE:

				// Pausing applies only when the service is on this playlist and this exact track.
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;

			case CONTEXT_MENU_ITEM_STOP:

				// Stop is sent whenever the service holds this playlist, even if it is playing a
				// different track of it than the one displayed.
				if (isServicePlaylistActive()) {
					Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case CONTEXT_MENU_ITEM_REWIND:

				// Rewind seeks the service to 0 and stores 0 as the saved progress of the
				// playlist's current item, which is the one playing and not necessarily the one
				// displayed; the seek bar is reset only when the displayed track is the playing
				// one.
				if (isServicePlaylistActive()) {
					audioService.seekTo(0);

					/* Keep the progress as it is retrieved the next time */
					if (cacheService != null && playlist != null) {
						AudioItem playItem = playlist.getCurrentItem();
						if (playItem != null)
							cacheService.setProgress(playItem.uri, 0);
					}
					if (getSeekBar() != null)
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
				}
				return true;

			default:

				return super.onContextItemSelected(item);

		}

		// The returned title is not used.
		getActivityTitleForAnalytics();
		return true;

	}

	/**
	 * A click plays the displayed track in the preferred mode via playItem.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playItem(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * A click pauses only when the displayed track is the one the service is playing; see
	 * pausePlayback.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		/* Inflate the menu and keep a reference */
		MenuInflater menuInflater = getMenuInflater();
		// The items are kept in fields because updateDownloadMenu and updateGotoCurrentItem toggle
		// their visibility outside menu preparation.
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		/* Keep the menu items */
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		/* Show the share action and icon */
		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
		// -1 means no swatch color; then only the body color is applied, and a body color of -1
		// makes applyColors fall back to the toolbar theme color.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			/* Apply the swatch color to the controls */
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(this.swatchColor);
			/* The header gets the swatch color, too */
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null)
				headerLayout.setBackgroundColor(this.swatchColor);
		}
		/* Apply the body color */
		applyColors(bodyColor);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30462_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		/* Attach the delayed ad */
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/* The broadcast receiver for the file downloader */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Progress is shown only when the broadcast's uri is the one on screen; other
			// downloads are ignored.
			if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS".equals(action)) {
				/* Show the progress */
				String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					long bytesTransferred = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.PROGRESS_BYTES", 0L);
					long contentLength = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.TOTAL_BYTES", 0L);
					// With a known total, the status text shows both sizes and the progress bar is
					// used; with a total of 0 or less, only the transferred size is shown and the
					// bar is left as it is.
					if (contentLength > 0L) {
						setStatusMessage(TimeFormatter.formatProgress(context, bytesTransferred, contentLength, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both counts go through the same scaleBytes, so max and progress are in
						// one unit; the bar becomes GONE once the scaled progress reaches the
						// scaled total, e.g. on the final progress broadcast.
						int scaledTransferred = TimeFormatter.scaleBytes(bytesTransferred);
						int scaledContentLength = TimeFormatter.scaleBytes(contentLength);
						/* Show the download progress bar */
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(scaledContentLength);
							downloadProgress.setProgress(scaledTransferred);
							downloadProgress.setVisibility(scaledTransferred < scaledContentLength ? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusMessage(TimeFormatter.formatProgress(context, bytesTransferred, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenu();
				}
			}
			else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					setStatusState(CacheState.CANCELLED);
					/* Hide the download progress bar */
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
			else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
					// A non-empty error text from the downloader is shown; otherwise the generic
					// ERROR label.
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusState(CacheState.ERROR);
					/* Hide the download progress bar */
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
		}
	}

	/* The broadcast receiver for the AudioCacheService */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Only the two cache files this screen selects and preloads trigger a menu update,
			// since their contents decide which download entries apply.
			if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
				if (filename != null)
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast30462_cache.dat"))
						updateDownloadMenu();

			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
					updateDownloadMenu();
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				// An already cached file is treated exactly like a finished download.
				String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					/* Hide the download progress bar */
					hideDownloadProgress();
					updateDownloadMenu();
					setStatusState(CacheState.DOWNLOADED);

					/* Update the status */
					if (uri != null && cacheService != null && playlist != null) {

						/* Get the audio position, if available */
						int position = -1;
						// When the displayed track is the one playing, its current position is
						// stored along with the DOWNLOADED status; otherwise only the status is
						// set.
						if (isCurrentTrackActive())
							position = audioService.getPosition();

						/* Update the status and keep the position, if available */
						if (position != -1)
							cacheService.setProgressStatus(uri, position, CacheState.DOWNLOADED);
						else
							cacheService.setStatus(uri, CacheState.DOWNLOADED);

					}
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {

					// The "deleted" text stays for 4.5 seconds, after which the runnable replaces
					// it with the playback or cache status.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								/* Update the status; favor playback over the cache state */
								if (audioService != null) {
									if (audioService.isPlaying())
										setStatusState(CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusState(CacheState.PAUSED);
									else if (cacheService != null)
										setStatusState(cacheService.getStatus(getCurrentUri()));
								}
								/* Or get the status, if it's available */
								else if (cacheService != null)
									setStatusState(cacheService.getStatus(getCurrentUri()));
								updateDownloadMenu();
							}
						}, 4500L);
					Toast.makeText(Podcast30462_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					setStatusState(CacheState.CANCELLED);
					updateDownloadMenu();
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusState(CacheState.ERROR);
					updateDownloadMenu();
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast carries the uri under the FILE extra rather than FROM_URI.
				String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					String status = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATUS");
					if (status != null) {
						// The STATUS extra must be the name of a CacheState constant, since it is
						// turned back into one with valueOf.
						CacheState newStatus = CacheState.valueOf(status);
						setStatusState(newStatus);
						updateDownloadMenu();
					}
				}
			}

		}
	}

	/* Display technical status information, e.g. for Preparing */
	private void setStatusMessage(String status) {
		/* Get the status label */
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		// Free text overwrites whatever state label was shown; used for download progress, error
		// messages, buffering and the deleted notice.
		if (statusText != null)
			statusText.setText(status);
	}

	/* Display user information, e.g. for Streaming */
	private void setStatusState(CacheState status) {
		/* Get the status label */
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			// STOPPED and READY show an empty label; every other state shows its own label.
			if (status == CacheState.STOPPED || status == CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Polls the service while it is playing or paused: it reschedules itself on the seek bar every
	 * 1000 ms only while playing, so a paused track gets one update and then polling stops until
	 * refreshPlaybackUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null)
				if (audioService.isPlaying() || audioService.isPaused()) {

					// When the service is on another track or playlist, the bar is left alone, but
					// polling continues as long as the service plays.
					boolean isSameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
					if (isSameTrack) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatTime(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);

				}
		}
	};

	/**
	 * Called from the broadcast receivers, showTrack and the cache connection; it flips an item's
	 * visibility only when the wanted value differs and invalidates the menu only if something
	 * changed.
	 */
	private void updateDownloadMenu() {

		boolean changed = false;
		if (cacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		else {
			String mediaUri = getCurrentUri();

			/* Get cacheability */
			AudioItem item = playlist.getItem(trackIndex);
			// cacheable means downloadable and not yet cached; download and cancel both require
			// it, while delete depends only on the file being cached.
			boolean cacheable = item != null && item.isDownloadable() && !cacheService.isCached(mediaUri);

			/* Download the current uri */
			if (downloadItem != null) {
				boolean enabled = downloadItem.isVisible();
				boolean doEnable = cacheable && canDownload(mediaUri);
				if (enabled != doEnable) {
					downloadItem.setVisible(doEnable);
					changed = true;
				}
			}

			/* Cancel download */
			if (cancelDownloadItem != null) {
				boolean enabled = cancelDownloadItem.isVisible();
				// Here cancel is shown only while the uri is DOWNLOADING, not while it is only
				// QUEUED.
				boolean doEnable = cacheable && cacheService != null && cacheService.getStatus(mediaUri) == CacheState.DOWNLOADING;
				if (enabled != doEnable) {
					cancelDownloadItem.setVisible(doEnable);
					changed = true;
				}
			}

			/* Delete */
			if (deleteItem != null) {
				boolean enabled = deleteItem.isVisible();
				boolean doEnable = cacheService.isCached(getCurrentUri());
				if (enabled != doEnable) {
					deleteItem.setVisible(doEnable);
					changed = true;
				}
			}
		}

		/* Refresh the ActionBar */
		if (changed)
			supportInvalidateOptionsMenu();

	}

	/* Empty the seek bar and set the time to 0 */
	private void resetSeekBar() {

		/* Get the seek bar */
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		/* Reset the seek bar */
		if (seekBar != null)
			seekBar.setProgress(0);

		/* Set the current time to 0 */
		setCurrentTime("0:00");

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		/* Enable go to current track */
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentPosition = playlist.getCurrentIndex();
				boolean enableGotoCurrentItem = isSameList && currentPosition != -1 && currentPosition != trackIndex;
				gotoCurrentItem.setVisible(enableGotoCurrentItem);
			} else
				gotoCurrentItem.setVisible(false);
		}

		/* Update the download menu items */
		if (downloadEnabled && cacheService != null && playlist != null) {
			// Reached only when downloads are enabled, the cache is bound and a playlist exists;
			// otherwise the else branch hides all three items.
			String mediaUri = getCurrentUri();

			/* Get cacheability */
			AudioItem item = playlist.getItem(trackIndex);
			boolean cacheable = item != null && item.isDownloadable() && !cacheService.isCached(mediaUri);

			/* Download the current uri */
			if (downloadItem != null)
				downloadItem.setVisible(cacheable && canDownload(mediaUri));

			/* Cancel download */
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(cacheable && isDownloadQueued(mediaUri));

			/* Delete */
			if (deleteItem != null)
				deleteItem.setVisible(cacheService.isCached(getCurrentUri()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private boolean isCurrentFile(String uri) {
		// A null or empty uri never matches, and since getCurrentUri returns an empty string when
		// nothing is displayed, nothing matches then either.
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/* Return the uri for the currently displayed item on the current playlist */
	private String getCurrentUri() {

		if (playlist != null) {

			// Falls back to an empty string when there is no playlist or no item at trackIndex,
			// such as -1 before any track is shown.
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}

		}

		return "";

	}

	private void hideDownloadProgress() {
		// Looked up lazily because the progress bar lives in the controls inflated in onCreate and
		// may be missing.
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.goto_current_track:

				// A successful jump returns without a toast; otherwise 0 is replaced by the
				// no-current-track or no-playlist message before the toast is shown.
				int text = 0;
				if (playlist != null) {
					int position = playlist.getCurrentIndex();
					if (position != -1) {
						showTrack(position);
						return true;
					} else
						text = R.string.no_current_track;
				} else
					text = R.string.error_no_playlist;
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				return true;

			case R.id.rewind:

				// Same steps as the rewind context item: seek to 0, save 0 for the playing item,
				// and reset the bar only when it shows the playing track.
				if (isServicePlaylistActive()) {
					audioService.seekTo(0);

					/* Keep the progress as it is retrieved the next time */
					if (cacheService != null && playlist != null) {
						AudioItem playItem = playlist.getCurrentItem();
						if (playItem != null)
							cacheService.setProgress(playItem.uri, 0);
					}
					if (getSeekBar() != null)
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
				}
				return true;

			case R.id.stop:

				if (isServicePlaylistActive()) {
					Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.preferences:
				// On return, onStart reads the default play mode again, so a changed preference
				// applies to the next play.
				Intent broadcastPreferencesActivityIntent = new Intent(this, PodcastPreferences.class);
				startActivity(broadcastPreferencesActivityIntent);
				return true;

			case R.id.share:

				/* Get the currently displayed title */
				String title = getTitle().toString();

				/* Make sure a playlist exists */
				if (playlist != null) {

					/* Get the current item */
					AudioItem currentItem = playlist.getItem(trackIndex);
					// Builds "title (author, album, date) uri" from whatever is present; e.g.
					// title T, artist A, album B and a parsable year give "T (A, B, <date>) uri",
					// while a missing artist gives "T (B, <date>) uri"; with a playlist but no
					// item the text becomes empty, and without a playlist the activity title is
					// used alone.
					if (currentItem != null) {

						/* Remember the title */
						title = currentItem.title;

						/* Get some other details */
						String author = currentItem.artist;
						String credit = currentItem.album;
						String date = currentItem.year;

						/* State which info is available */
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasCredit = credit != null && credit.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						/* Append the available details in parentheses */
						if (hasAuthor || hasCredit || hasDate) {

							title += " (";
							/* Display known fields */
							if (hasAuthor) {
								title += author;
								if (hasCredit)
									title += ", " + credit;
								/* Get the date, if available */
								if (hasDate) {
									// A date that DateParser cannot parse returns null and is left
									// out, and no separator is added for it.
									Date pubDate = DateParser.parse(date);
									if (pubDate != null)
										title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							} else if (hasCredit) {
								title += credit;
								/* Get the date, if available */
								if (hasDate) {
									Date pubDate = DateParser.parse(date);
									if (pubDate != null)
										title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							} else if (hasDate) {
								/* Only the date is available */
								Date pubDate = DateParser.parse(date);
								if (pubDate != null)
									title += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
							title += ")";
						}

						/* Include the Media Uri */
						title += " " + currentItem.uri;

					} else
						title = "";

				}

				// A plain text ACTION_SEND whose text wraps the built title in the listening_to
				// string.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(sendIntent);

				return true;

			case R.id.cancel_download:

				/* Cancel a possible download */
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentUri());
				return true;

			// Same as the delete context item: direct call when bound, otherwise a DELETE intent
			// to the cache service.
			case R.id.delete:

				if (cacheService != null)
					cacheService.deleteCached(getCurrentUri());
				else {
					/* Delegate deletion to the cache service */
					Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;

			case R.id.download:

				// Same as the download context item: direct download without autoplay, or a
				// DOWNLOAD intent with AUTOPLAY false when unbound.
				if (cacheService != null) {
					cacheService.downloadAudio(getCurrentUri(), false);
				} else {
					/* Delegate downloading to the cache service */
					Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentUri());
					intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

		}
		return super.onOptionsItemSelected(item);

	}

	/* Returns true when the given uri is neither streaming, downloading, downloaded, playing nor paused */
	private boolean canStream(String mediaUri) {

		/* The cacheService must exist */
		if (cacheService == null)
			return false;

		// Any other state, such as NONE, QUEUED, CANCELLED or ERROR, allows streaming; e.g. PAUSED
		// returns false and QUEUED returns true.
		CacheState state = cacheService.getStatus(mediaUri);
		return state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;

	}

	/* Returns true when the given uri is available for download */
	private boolean canDownload(String mediaUri) {

		/* The cacheService must exist */
		if (cacheService == null)
			return false;

		/* Do not download when currently downloading (queued or already downloading) */
		CacheState state = cacheService.getStatus(mediaUri);
		// PAUSED and STREAMING still allow a download, so an item being streamed can be saved;
		// QUEUED, DOWNLOADING, DOWNLOADED and PLAYING do not.
		return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;

	}

	/* Returns true when the given uri is queued or downloading */
	private boolean isDownloadQueued(String mediaUri) {

		/* The cacheService must exist */
		if (cacheService == null)
			return false;

		CacheState state = cacheService.getStatus(mediaUri);
		// True for QUEUED or DOWNLOADING; gates the cancel entries in the context menu and in
		// onPrepareOptionsMenu.
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;

	}

	/* Update the TextView for the current position */
	private void setCurrentTime(String currentTime) {

		/* Get the current time */
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);

		/* Set the current time */
		if (currentTimeText != null)
			currentTimeText.setText(currentTime);

	}

	/* Update the TextView for the total time */
	private void setTotalTime(String totalTime) {

		/* Get the total time */
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);

		/* Set the total time */
		if (totalTimeText != null)
			totalTimeText.setText(totalTime);

	}

	/**
	 * Callers check the result for null and then use the seekBar field directly, which this lookup
	 * has just filled.
	 */
	private SeekBar getSeekBar() {

		/* Get the seek bar */
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;

	}

	/**
	 * Displays one item of the playlist: fills title, track number, date and description, shows
	 * its cache status and saved progress, sets the duration, updates both menus, and finally sets
	 * controls and status from the audio service state.
	 */
	private void showTrack(int newTrackIndex) {

		String title = null;
		String description = null;
		String date = null;

		if (playlist == null)
			return;
		AudioItem item = playlist.getItem(newTrackIndex);
		if (item == null)
			return;
		// trackIndex changes only once an item exists, so an invalid index leaves the previous
		// track displayed.
		trackIndex = newTrackIndex;

		/* Display the track attributes */
		if (item != null) {
			title = item.title;
			description = item.description;
			if (item.year != null && item.year.length() > 0) {
				String pubDate = item.year;
				// A parsable date is shown relative to now with minute resolution and abbreviated
				// units; an unparsable one is shown as the raw string.
				Date parsedPubDate = DateParser.parse(pubDate);
				Date currentDate = new Date();
				if (parsedPubDate != null)
					date = DateUtils.getRelativeTimeSpanString(parsedPubDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				else
					date = item.year;
			}
		}

		/* Set the title */
		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null)
			titleView.setText(title);

		/* Set the track number information */
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackIndex == -1 || playlist == null) {
			if (trackTextView != null)
				trackTextView.setVisibility(View.GONE);
		} else {
			// The number is 1-based: trackIndex 2 in a 10-item playlist passes 3 and 10 to the
			// x_of_y string.
			String trackNumberText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackTextView != null) {
				trackTextView.setText(trackNumberText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		}

		/* Set the date */
		TextView dateView = (TextView) findViewById(R.id.date_text);
		// A null or empty date hides the date view rather than showing an empty line.
		if (date == null || date.length() <= 0) {
			if (dateView != null)
				dateView.setVisibility(View.GONE);
		} else {
			if (dateView != null) {
				dateView.setText(date);
				dateView.setVisibility(View.VISIBLE);
			}
		}

		/* Set the description */
		TextView descriptionView = (TextView) findViewById(R.id.description_text);
		// A null description shows the no_description text; an empty one is shown as is.
		if (descriptionView != null)
			descriptionView.setText(description == null ? getString(R.string.no_description) : description);

		TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = (TextView) findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeadingView != null)
				artistHeadingView.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistView != null) {
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingView != null)
				artistHeadingView.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistView != null)
				artistView.setVisibility(View.GONE);
		}

		/* Get and display the cache status */
		updateCacheStatus(item.uri);

		/* Hide the download progress unless downloading */
		if ((cacheService != null ? cacheService.getStatus(item.uri) : CacheState.NONE) != CacheState.DOWNLOADING)
			hideDownloadProgress();

		/* Use the cached progress first, then overwrite it when playback goes on */
		restoreCacheProgress(item.uri);

		/* Set the track duration */
		if (item.duration > 0) {
			/* Show the total time label */
			setTotalTime(TimeFormatter.formatDuration(item.duration));
			// Applied only for a positive duration, multiplied by 1000, so 90 gives a maximum of
			// 90000; otherwise the bar keeps its previous maximum until refreshPlaybackUi sets the
			// service's duration.
			if (getSeekBar() != null) {
				/* Apply the new duration */
				seekBar.setMax(item.duration * 1000);
			}
		}

		/* Update the UI with the right menu options */
		updateGotoCurrentItem();

		/* Update the download menu */
		updateDownloadMenu();

		/* Change the player buttons if this item is being played */
		if (audioService != null) {
			// The pause button follows the service state first; in the Playing case
			// refreshPlaybackUi then narrows it to this track.
			setPlayingControls(audioService.isPlaying());

			// These branches repeat the STATE_CHANGED handling in AudioServiceReceiver, so both
			// must change together.
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				refreshPlaybackUi();
				startTimeBlink();
				setStatusState(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
			} else if (state == PlaybackState.Paused) {
				stopTimeBlink();
				setStatusState(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				startTimeBlink();
				setStatusState(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				startTimeBlink();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					// Buffering is shown only for downloadable items that are not cached; local
					// and cached items keep their previous status.
					if (currentItem != null && currentItem.isDownloadable() && (cacheService == null || !cacheService.isCached(currentItem.uri)))
						setStatusMessage(getString(R.string.buffering));
				}
			}
		}

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppNames.getName(this, episodeId)).append(")");

	}

	/**
	 * Synchronizes the seek bar, times and buttons with the service; called after binding, after
	 * launching playback and on every Playing state, and it also (re)installs the listener that
	 * lets the user seek.
	 */
	private void refreshPlaybackUi() {

		/* Show playback progress */

		/* Always get the current seek bar */
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Returns without touching the UI when there is no seek bar or no bound service;
		// onServiceConnected calls it again once the service arrives.
		if (seekBar == null || audioService == null)
			return;

		boolean isSameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
		// Live duration and position are used only when the service is prepared and on the
		// displayed track; otherwise the cached progress is shown, or 0 without cache or item.
		if (audioService.isPrepared() && isSameTrack) {

			/* Apply the new duration */
			seekBar.setMax(audioService.getDuration());

			/* Apply the new position */
			int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			/* Show the total time */
			int duration = audioService.getDuration();
			setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

			/* Keep updating the seek bar while playing */
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);

		} else {

			AudioItem item = null;
			if (playlist != null)
				item = playlist.getItem(trackIndex);

			/* Get the progress, if the cache is available */
			if (cacheService != null && item != null) {

				/* Update the seek bar */
				int position = cacheService.getProgress(item.uri);
				// Positions of 0 or less are shown as 0:00 with an empty bar.
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

			}
			/* No progress available */
			else {

				/* Reset the seek bar */
				seekBar.setProgress(0);

			}
		}

		/* Seek on user input and remember the position */
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {

				// Only user drags act, and only with a bound service; the service seeks only when
				// it is on this track, but the time and the cached progress are updated in any
				// case, so a later play starts from there through getSeekPosition.
				if (byUser)
					if (audioService != null) {
						boolean isSameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (isSameTrack)
							/* Set the audio position */
							audioService.seekTo(progress);

						/* Display the new time */
						setCurrentTime(TimeFormatter.formatTime(progress));

						if (cacheService != null)
							cacheService.setProgress(getCurrentUri(), progress);
					}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		/* Show the pause button only while this track is being played */
		setPlayingControls(audioService.isPlaying() && isSameTrack);
	}

	/**
	 * True only when the service holds this playlist and its current index equals the displayed
	 * track; isServicePlaylistActive drops the track check.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/* Returns true when the current playlist has been passed to the audio service before */
	private boolean isServicePlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
				int playerType = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("frog.makcrit.mak.plekenture.extra.CURRENT_ITEM");

				// The broadcast applies only when its player type is 2, the playlist's current
				// index is the displayed track and the broadcast item is the same as the
				// playlist's current item; e.g. displayed 3 with current 3 is handled, displayed 3
				// with current 4 takes the reset branch.
				boolean isSameItem = playerType == 2 &&
						playlist != null && currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem());
				if (isSameItem) {
					// The STATE extra must be the name of a PlaybackState constant, since it is
					// converted with valueOf.
					PlaybackState state = PlaybackState.valueOf(stateName);

					setPlayingControls(state == PlaybackState.Playing);

					/* Change the player buttons if this item is being played */
					if (state == PlaybackState.Playing) {
						refreshPlaybackUi();
						startTimeBlink();
						setStatusState(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						stopTimeBlink();
						setStatusState(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						startTimeBlink();
						setStatusState(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						startTimeBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isDownloadable() && (cacheService == null || !cacheService.isCached(audioItem.uri)))
								setStatusMessage(getString(R.string.buffering));
						}
					}

					// The go-to-current option is re-evaluated only when playback starts.
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing)
						/* Hide or show the goto current item option */
						updateGotoCurrentItem();

				} else {

					/* Another item is being played or none */
					resetSeekBar();
					// With another item or nothing playing, the play button is shown and the
					// current time is forced visible after the reset.
					setPlayingControls(false);
					startTimeBlink();

				}

			} else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {

				String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");
				// Position updates are applied only for the displayed uri; others are ignored.
				if (isCurrentFile(filename))
					process(intent);

			} else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				/* Nothing to update for the now playing text */

			} else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action)) {

				int newTrackIndex = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", -1);
				// The screen follows the service's track changes only when the service holds this
				// playlist and the index differs; showTrack ignores indexes without an item.
				if (newTrackIndex != trackIndex && isServicePlaylistActive())
					showTrack(newTrackIndex);

			} else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {

				// The ERROR label is shown only while the service is bound.
				if (audioService != null)
					setStatusState(CacheState.ERROR);

			}

		}

		/**
		 * The position from SEEK_POSITION, 0 when absent, updates the bar and time and is stored
		 * as the cached progress of the FILE uri, which the caller has matched to the displayed
		 * track.
		 */
		private void process(Intent intent) {

			/* Get the current playback position */
			int position = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);

			/* Update the seek bar, if it exists */
			if (getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			}

			/* Remember the progress in the cache, if it exists */
			if (cacheService != null) {
				String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");
				cacheService.setProgress(filename, position);
			}

		}

	}

	/**
	 * Does nothing while the cache service is unbound, leaving the previous label.
	 */
	private void updateCacheStatus(String uri) {

		/* Update the cache status */
		if (cacheService != null)
			setStatusState(cacheService.getStatus(uri));

	}

	private void updateGotoCurrentItem() {
		if (gotoCurrentItem != null) {
			boolean hasChanged = false;
			boolean gotoCurrentItemState = gotoCurrentItem.isVisible();
			// Shown when bound, a track is displayed and the service holds this playlist, unless
			// the playlist's current index is the displayed one; e.g. displayed 4 and current 4
			// hides it, current 6 shows it.
			boolean enableGotoCurrentItem = audioService != null && trackIndex != -1 && isServicePlaylistActive();
			if (playlist != null && playlist.getCurrentIndex() == trackIndex)
				enableGotoCurrentItem = false;
			// The menu is invalidated only when the visibility actually changes.
			if (gotoCurrentItemState != enableGotoCurrentItem) {
				gotoCurrentItemState = enableGotoCurrentItem;
				hasChanged = true;
			}
			if (hasChanged) {
				/* Update the ActionBar's options menu */
				gotoCurrentItem.setVisible(gotoCurrentItemState);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Plays the displayed track, choosing in order: local or asset files directly, cached files
	 * from the cache, uncached files by streaming in STREAM mode, otherwise a download that plays
	 * afterwards; stream-only and non-downloadable remote items end without action.
	 */
	private void playItem(PlayerType mode) {

		if (playlist == null)
			return;

		/* Only play valid indices */
		if (!playlist.isValidIndex(trackIndex))
			return;

		/* Pass the playlist to the audio service */
		if (audioService != null) {
			// The playlist is handed to the service before the PLAY intent, so its TRACK_INDEX
			// refers to this list, with autoplay on and the same player type 2 as the receivers
			// check.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		// Local and asset items skip the cache checks; their progress is saved only if the cache
		// is bound.
		if (item.isLocal() || item.isAsset()) {
			/* Play directly */
			Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);

			/* Start with the last position */
			int position = getSeekPosition();
			// SEEK_TO is the seek bar's current progress, so playback resumes where the bar shows,
			// and the same value is stored as the cached progress.
			intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", position);
			if (cacheService != null)
				cacheService.setProgress(item.uri, position);
			setStatusState(CacheState.PLAYING);

			launchAudioService(intent);
			return;
		}

		// Stream-only or non-downloadable remote items end here without any action or message.
		if (item.isStreamOnly() || !item.isDownloadable())
			return;

		// Every remaining path needs the cache service, so an unbound cache only shows a toast.
		if (cacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		// A cached item plays from the cache; the status says STREAMING only if the service is
		// currently streaming this same uri, otherwise PLAYING.
		if (cacheService.isCached(item.uri)) {
			/* Play the cached file */
			Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);

			/* Start with the last position */
			int position = getSeekPosition();
			intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", position);
			cacheService.setProgress(item.uri, position);

			boolean isStreaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
			setStatusState(isStreaming ? CacheState.STREAMING : CacheState.PLAYING);

			launchAudioService(intent);
			return;
		}

		// In STREAM mode the item is sent to the player uncached; the status says PLAYING only if
		// the service is already playing a local file for this uri, otherwise STREAMING.
		if (mode == PlayerType.STREAM) {
			/* Stream the file */
			Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);

			/* Start with the last position */
			int position = getSeekPosition();
			intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", position);
			cacheService.setProgress(item.uri, position);

			boolean isStreaming = audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isPlayingLocalFile();
			setStatusState(isStreaming ? CacheState.STREAMING : CacheState.PLAYING);

			launchAudioService(intent);
			return;
		}

		/* Download the file first */
		if (canDownload(item.uri)) {
			String uri = item.uri;
			if (uri != null && uri.length() > 0) {
				// When NetworkUtils.isDownloadAllowed is false, the download is not started and
				// the storage error toast is shown.
				if (NetworkUtils.isDownloadAllowed()) {
					cacheService.setProgress(item.uri, getSeekPosition());
					if (!cacheService.downloadAudio(uri, true))
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					return;
				}
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * 0 when the seek bar is missing, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void pausePlayback() {
		// Pause is sent only when the service is on this playlist and this track; the cache status
		// is set to PAUSED first so the menus reflect it before the service responds.
		if (audioService != null && playlist != null)
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
				if (cacheService != null)
					cacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
				Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
	}

	/**
	 * Only a positive saved progress is applied; 0 or an unbound cache leaves the bar as it is.
	 */
	private void restoreCacheProgress(String uri) {
		/* Get the progress, if the cache is available */
		if (cacheService != null) {
			int progress = cacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				/* Use the cached progress first, then overwrite it when playback goes on */
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		}
	}

	/* Configure the UI according to the playback state */
	private void setPlayingControls(boolean playing) {
		// Exactly one of the play and pause buttons is visible, and the click listener of the
		// surrounding container toggles between playing and pausing accordingly.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		/* Set the click listener for the view container */
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		/* Show either the play or the pause button */
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Ids 11 to 19 are distinct, passed to addMenuItem when building the context menu and matched
	 * in onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ITEM_STREAM = 14;
	private static final int CONTEXT_MENU_ITEM_PLAY_FILE = 15;
	private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
	private static final int CONTEXT_MENU_ITEM_STOP = 17;
	private static final int CONTEXT_MENU_ITEM_REWIND = 18;
	private static final int CONTEXT_MENU_ITEM_DELETE = 19;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is taken from the binder's serviceRef; if that yields null, audioBound
			// stays false and nothing else happens.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null)
				return;

			/* Bind the service */
			audioBound = true;

			/* Display the progress */
			refreshPlaybackUi();

			// Reconciles playlists: an empty service gets this one, an equal one replaces the
			// local instance, and a different one is replaced only when the service is idle.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					/* Update the service if none already exists */
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// When both lists are the same, the service's instance is adopted so its
					// current index and state are shared with this screen.
					if (playlist.isSamePlaylist(servicePlaylist))
						/* Now that we know the playlist is the same, copy the complete instance */
						playlist = servicePlaylist;
					else if (servicePlaylist.playerState != PlaybackState.Preparing &&
							servicePlaylist.playerState != PlaybackState.Playing &&
							servicePlaylist.playerState != PlaybackState.Paused) {
						// A different service playlist is replaced only when it is not preparing,
						// playing or paused, so playback of another list keeps running.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// The go-to-current option depends on the service's playlist, so the options menu
				// is rebuilt.
				supportInvalidateOptionsMenu();

				/* Show the paused state for the current item */
				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
					if (audioService.state == PlaybackState.Paused) {
						// A paused current item makes the current time blink, as the Paused state
						// does elsewhere.
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem()))
							stopTimeBlink();
					}
			} else {

				/* Take over the service's playlist if it belongs to this activity */
				Playlist servicePlaylist = audioService.getPlaylist();
				// Without a local playlist, the service's list is taken over only when it is
				// non-empty, has player type 2 and its owner class name equals this class or this
				// class name contains its class name fragment.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String className1 = getClass().getName();
					if (className1.equals(servicePlaylist.ownerClassName) || className1.contains(servicePlaylist.classNameFragment)) {
						playlist = servicePlaylist;
						/* Show the selected track */
						showTrack(playlist.getCurrentIndex());
					}
				}

			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The pending flag is left as it is here; only onStop resets it.
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Set when a bind is requested and cleared only in onStop; they keep onStart and
	 * launchAudioService from binding twice before the connection callback runs.
	 */
	private boolean audioBindPending;
	private boolean cacheBindPending;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cacheBound is set even when the reference yields null, so onStop still unbinds.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			/* Bind the audio cache service */
			if (cacheService != null) {

				// These are the two files the LOADED broadcast is compared against; when they
				// finish loading, the download menu is updated.
				cacheService.selectFile("audio_cache.dat");
				cacheService.preload("Podcast30462_cache.dat");

				/* Display the cache status */
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						updateCacheStatus(currentItem.uri);
						/* Use the cached progress unless this track is being played */
						boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
						if (!isCurrentTrack)
							restoreCacheProgress(currentItem.uri);
					}
					/* Update the menu items */
					updateDownloadMenu();
				}

			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Each tick toggles the current time between visible and invisible; it does nothing until
	 * setCurrentTime has looked up the text view.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The text is forced visible here, so a blink that was stopped mid-cycle does not leave it
	 * hidden.
	 */
	private void startTimeBlink() {
		if (blinkController != null && currentTimeText != null) {
			blinkController.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the blink controller, which makes the current time blink; called for the Paused
	 * state, while startTimeBlink stops it.
	 */
	private void stopTimeBlink() {
		if (blinkController != null)
			blinkController.start();
	}
}
