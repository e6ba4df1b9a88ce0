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

import java.util.Date;

/**
 * Detail screen for one podcast episode. It shows the track's details, starts playback through
 * AudioService and downloads through AudioCacheService, and mirrors their broadcasts in the
 * controls, status text and menus. Both services are bound between onStart and onStop.
 */
public class Podcast30473_Episode extends AndromoActivity {
	/** ID of the pop-up menu item for downloading and then playing the audio file. */
	private static final int ID_ITEM_DOWNLOAD = 11;
	/** ID of the pop-up menu item for downloading audio file without auto-play. */
	private static final int ID_ITEM_DOWNLOAD_ONLY = 12;
	/** ID of the pop-up menu item for cancelling an audio file download. */
	private static final int ID_ITEM_CANCEL_DOWNLOAD = 13;
	/** ID of the pop-up menu item for streaming an audio file. */
	private static final int ID_ITEM_STREAM = 14;
	/** ID of the pop-up menu item for playing in default mode. */
	private static final int ID_ITEM_PLAY = 15;
	/** ID of the pop-up menu item for pausing playback. */
	private static final int ID_ITEM_PAUSE = 16;
	/** ID of the pop-up menu item for stopping playback. */
	private static final int ID_ITEM_STOP = 17;
	/** ID of the pop-up menu item for rewinding playback. */
	private static final int ID_ITEM_REWIND = 18;
	/** ID of the pop-up menu item for deleting audio file. */
	private static final int ID_ITEM_DELETE = 19;
	/** Flag for enabling the pop-up menu item for downloading audio file. */
	private static boolean downloadEnabled = true;
	/**
	 * Shared by all instances, because the field is static.
	 */
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
	// The keys for saving state
	/** Bundle key for the previously selected track file index. */
	private static final String STATE_TRACK_NO = "Track";
	/** Interface for a bound audio playback {@link AudioService}. */
	private AudioService audioService = null;
	/** Receiver for broadcasts from the {@link AudioService}. */
	private AudioServiceReceiver audioServiceReceiver = null;
	/** Receiver for broadcasts from the file downloader. */
	private FileDownloaderReceiver fileDownloaderReceiver = null;
	/** Interface for a bound {@link AudioCacheService}. */
	private AudioCacheService audioCacheService = null;
	/** Receiver for broadcasts from the {@link AudioCacheService}. */
	private AudioCacheServiceReceiver audioCacheServiceReceiver = null;
	/** Toggle for the blinking of the current time text. */
	private boolean blinkOn;
	/** The toolbar swatch colour. */
	private int toolbarColor;
	/** Local broadcast manager for managing intents. */
	private LocalBroadcastManager localBroadcastManager;
	/** Playlist used for loading and playing the current set of tracks. */
	private Playlist playlist = null;
	/** Options menu item for going to the currently playing track. */
	private MenuItem goToCurrentTrackItem;
	/** Options menu item for downloading audio file. */
	private MenuItem downloadItem;
	/** Options menu item for cancelling an audio file download. */
	private MenuItem cancelDownloadItem;
	/** Options menu item for deleting a cached audio file. */
	private MenuItem deleteItem;
	/** Reference to the on-screen download progress indicator element. */
	private ProgressBar downloadProgress;
	/** Reference to the on-screen seek bar widget. */
	private SeekBar seekBar = null;
	/** Reference to the on-screen current playback position text view. */
	private TextView timeCurrentText = null;
	/** Reference to the on-screen total playback duration text view. */
	private TextView timeTotalText = null;
	/** Reference to the on-screen playback error/activity/cache status text view. */
	private TextView statusText = null;
	/** Reference to the on-screen play button. */
	private ImageButton playButton = null;
	/** Reference to the on-screen pause button. */
	private ImageButton pauseButton = null;
	/** Reference to the on-screen view containing the play and pause buttons. */
	private View buttonsView = null;
	/** Whether a binding request has been sent to the {@link AudioService}. */
	private boolean serviceBinding = false;
	/** Whether a connection has been created with the {@link AudioService}. */
	private boolean serviceBound = false;
	/** Whether a binding request has been sent to the {@link AudioCacheService}. */
	private boolean audioCacheBinding = false;
	/** Whether a connection has been created with the {@link AudioCacheService}. */
	private boolean audioCacheBound = false;
	/** Index looked up for this podcast's class name. */
	int podcastColorIndex = -1;
	/** Index of the currently selected or playing track. */
	private int trackIndex = -1;
	/** Whether to show a share menu item. */
	private boolean showShareItem = true;
	/** The currently set up player mode (see {@code PodcastPreferences}). */
	private PlayerType playerMode = PlayerType.STREAM;
	/** Handler for safely updating interface elements. */
	private final Handler uiHandler = new Handler();
	/** Colour of the player icons and texts. */
	private int toolbarIconColor = 0xDFFFFFFF;
	/** Play button click listener instance variable. */
	private PlayClickListener playClickListener = new PlayClickListener();
	/** Pause button click listener instance variable. */
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Interacts with the bound audio playback {@link AudioService}.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName serviceName, final IBinder serviceBinder) {
			// The binder's reference can yield null. Returning before serviceBound is set keeps
			// every caller treating the service as absent.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			if (Podcast30473_Episode.this.audioService == null)
				return;
			serviceBound = true;
			syncSeekBar();
			// The bound service may already hold a playlist. If it is empty, this activity's
			// playlist goes in. If it is the same playlist, the service's copy is adopted so both
			// sides share one current index and playback state. If it is a different playlist, it
			// is replaced only when nothing there is Preparing, Playing or Paused, so another
			// screen's playback is never cut off.
			if (playlist != null) {
				final Playlist currentPlaylist = Podcast30473_Episode.this.audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					Podcast30473_Episode.this.audioService.setPlaylist(playlist);
					// Player type 2 is the value this activity sends in every PLAYER_TYPE extra,
					// and the only one its STATE_CHANGED handler reacts to; keep all of them in
					// step.
					Podcast30473_Episode.this.audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					// Replace this activity's copy of the Playlist with the AudioService's copy
					playlist = currentPlaylist;
				} else if (currentPlaylist.playerState != AudioService.PlaybackState.Preparing
					&& currentPlaylist.playerState != AudioService.PlaybackState.Playing
					&& currentPlaylist.playerState != AudioService.PlaybackState.Paused) {
					Podcast30473_Episode.this.audioService.setPlaylist(playlist);
					Podcast30473_Episode.this.audioService.playerType = 2;
				}
				// The options menu is rebuilt so onPrepareOptionsMenu re-evaluates the
				// go-to-current-track item against the reconciled playlist.
				Podcast30473_Episode.this.supportInvalidateOptionsMenu();
				// If the selected track is the paused one, switch the blinker
				if (Podcast30473_Episode.this.audioService != null) {
					// When the displayed track is the one the service holds paused, the time text
					// blinks.
					if (playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlaybackState.Paused) {
						final AudioItem item = playlist.getCurrentItem();
						if (item != null) {
							if (item.isSameAs(Podcast30473_Episode.this.audioService.getCurrentItem())) {
								stopBlink();
							}
						}
					}
				}
			} else {
				final Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0) {
					final int playerType = audioService.getPlayerType();
					if (playerType == 2) {
						final String thisActivityName = getClass().getName();
						if (thisActivityName.equals(currentPlaylist.ownerClassName)
							|| thisActivityName.contains(currentPlaylist.classNameFragment)) {
							playlist = currentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};
	/**
	 * Interacts with the bound {@link AudioCacheService}.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName serviceName, final IBinder serviceBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			audioCacheBound = true;
			if (audioCacheService != null) {
				// These cache file names must match the ones in onStart and in the LOADED filter
				// of AudioCacheServiceReceiver.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preload("Podcast30473_cache.dat");
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);
						// No-one is playing anything:
						if (audioService == null
						// Someone is playing, but not the current episode's item:
							|| !(playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex)) {
							restoreSavedPosition(audioItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};
	/**
	 * A listener that responds to tap gestures on the play button.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View button) {
			playWithMode(playerMode);
			final String title = getActivityTitleForAnalytics();
		}
	}
	/**
	 * A listener that responds to tap gestures on the pause button.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View button) {
			pausePlayback();
		}
	}
	/**
	 * Applies an updated toolbar swatch colour. Icons are not necessarily 
	 * guaranteed to use the same colour as the toolbar itself.
	 * {@inheritDoc}
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchBgColor, final int iconColor) {
		// -1 means no swatch colour, so the current backgrounds stay. Since -1 is also 0xFFFFFFFF,
		// an opaque white swatch is treated the same way.
		if (swatchBgColor != -1) {
			toolbarColor = swatchBgColor;
			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
			final LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(iconColor);
	}
	/**
	 * Assigns a colour tint to the player icons and texts.
	 * 
	 * @param iconColor the new colour to use, or -1 for the toolbar theme's colour
	 */
	private final void applyToolbarColor(final int iconColor) {
		// -1 selects the colour from the toolbar theme attribute. If that attribute resolves to 0,
		// toolbarIconColor keeps its previous value, initially 0xDFFFFFFF.
		if (iconColor == -1) {
			final int toolbarThemeAttributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttributeId != 0) {
				final Context iconThemeId = ThemeUtils.createThemedContext(this, toolbarThemeAttributeId);
				toolbarIconColor = ThemeUtils.getPrimaryColor(iconThemeId);
			}
		} else
			toolbarIconColor = iconColor;
		
		final ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		final ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		
		final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(toolbarIconColor);
		final TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(toolbarIconColor);
		final TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(toolbarIconColor);
		
		final TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(toolbarIconColor);
		final TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(toolbarIconColor);
	}
	/**
	 * Updates the seek bar and current time every second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Podcast30473_Episode.this.seekBar != null) {
				// The updater runs while the service is playing or paused but writes the bar only
				// for this playlist and track. It reposts every 1000 ms only while playing, so a
				// paused state gets a single refresh.
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					final boolean playlistLoaded = playlist != null;
					final boolean shouldUpdateSeekBar = playlistLoaded
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.currentTrackIndex == trackIndex;
					if (shouldUpdateSeekBar) {
						int position = audioService.getPosition();
						// A position of 0 or less, such as one reported before preparation, is
						// shown as 0:00.
						if (position > 0) {
							seekBar.setProgress(position);
							final String progressText = TimeFormatter.formatTime(position);
							setCurrentTime(progressText);
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	/**
	 * Task that toggles the visibility of the current time text to provide a blinking effect.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time text between visible and invisible. Nothing happens until
			// the view has been looked up.
			if (Podcast30473_Episode.this.timeCurrentText != null) {
				// Only fades the time current text view
				Podcast30473_Episode.this.timeCurrentText.setVisibility(
					Podcast30473_Episode.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
				Podcast30473_Episode.this.blinkOn = !Podcast30473_Episode.this.blinkOn;
			}
		}
	});
	/**
	 * Returns the on-screen seek bar, looking it up first if needed.
	 * 
	 * @return the seek bar, or {@code null} if there is none
	 */
	private final SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	/**
	 * Answers whether the supplied item is queued for download, downloading right 
	 * now, already fully downloaded or currently playing. If any of these, the 
	 * supplied item cannot be enqueued for download.
	 * 
	 * @param itemUri the URI of the item to check for download status
	 * @return {@code true} if this item can be enqueued for downloading
	 */
	private final boolean canDownload(final String itemUri) {
		if (audioCacheService == null)
			return false;
		final CacheItem.CacheState status = audioCacheService.getStatus(itemUri);
		// Returns false while the cache service is unbound, so no download item appears until its
		// state can be read.
		return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
			&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
	}
	/**
	 * Answers whether the supplied item is in the download queue or being downloaded.
	 * 
	 * @param itemUri the URI of the item to check
	 * @return whether the item is queued or downloading
	 */
	private final boolean isQueuedOrDownloading(final String itemUri) {
		if (audioCacheService == null)
			return false;
		final CacheItem.CacheState status = audioCacheService.getStatus(itemUri);
		return status == CacheItem.CacheState.QUEUED
			|| status == CacheItem.CacheState.DOWNLOADING;
	}
	/**
	 * Answers whether the audio service is on this playlist and on the 
	 * track selected in {@code trackIndex}.
	 * 
	 * @return whether the selected track is the service's current track
	 */
	private final boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.currentTrackIndex == trackIndex;
	}
	/**
	 * Answers whether the supplied file URI is the one of the selected track. 
	 * If the {@code fileUri} is {@code null} or empty, {@code false} is returned.
	 * 
	 * @return whether the supplied file is the selected track's file
	 */
	private final boolean isPlayingFile(final String fileUri) {
		// getCurrentFileUri returns "" when no track is selected. Rejecting empty input keeps an
		// empty incoming URI from matching that fallback.
		return fileUri != null && fileUri.length() > 0
			&& fileUri.equals(getCurrentFileUri());
	}
	/**
	 * Pauses playback if the selected track is the service's current track.
	 */
	private final void pausePlayback() {
		if (audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
			final Intent pauseIntent = new Intent(
				"frog.makcrit.mak.plekenture.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	/**
	 * Answers whether this playlist is the one loaded in the audio service. 
	 * The service needs to be bound for this to return {@code true}.
	 * 
	 * @return whether the playlist has been loaded
	 */
	private final boolean isPlaylistLoaded() {
		return (audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	/**
	 * Sets the supplied message as the text of the error/activity/cache status 
	 * text view.
	 * 
	 * @param statusMessage the string to set as status message
	 */
	private final void setStatusMessage(final String statusMessage) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(statusMessage);
	}
	/**
	 * Answers the progress of the seek bar, or 0 if there is no seek bar.
	 * 
	 * @return progress position of the seek bar
	 */
	private final int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null)
			seekPosition = seekBar.getProgress();
		return seekPosition;
	}
	/**
	 * Sets the cache status text view to the cache status of the supplied item.
	 * 
	 * @param itemUri the URI of the item to show the cache status for
	 */
	private final void updateCacheStatus(final String itemUri) {
		if (audioCacheService != null)
			showCacheStatus(audioCacheService.getStatus(itemUri));
	}
	/**
	 * Answers the file URI of the currently selected audio item in the set 
	 * playlist. If the track index does not correspond to an actual audio item, 
	 * an empty string value is returned.
	 * 
	 * @return {@code fileUri} value of the currently selected audio item
	 */
	private final String getCurrentFileUri() {
		if (playlist != null) {
			final AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null)
				return currentItem.uri;
		}
		// Callers compare this result with broadcast URIs, and those comparisons first require a
		// non-empty URI, so "" never matches anything.
		return "";
	}
	/**
	 * Gets the seek offset position from the cache index and applies it to the 
	 * appropriate UI elements.
	 * 
	 * @param itemUri the URI of the item to check the cache status for
	 */
	private final void restoreSavedPosition(final String itemUri) {
		if (audioCacheService != null) {
			final int savedProgress = audioCacheService.getProgress(itemUri);
			// A saved position of 0 or less leaves the seek bar and time text untouched.
			if (savedProgress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(savedProgress);
					final String progressText = TimeFormatter.formatTime(savedProgress);
					setCurrentTime(progressText);
				}
			}
		}
	}
	/**
	 * Hides the on-screen download progress indicator.
	 */
	private final void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	/**
	 * Sets the total playback time status text view to the formatted 
	 * duration.
	 * 
	 * @param durationReadout the text to use as the new total playback duration
	 */
	private final void setTotalTime(final String durationReadout) {
		if (timeTotalText == null)
			timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setText(durationReadout);
	}
	/**
	 * Updates the go-to-current-track menu item visibility if it has changed.
	 */
	private final void updateGoToCurrentTrackItem() {
		if (goToCurrentTrackItem != null) {
			// Keeps track of previous go-to-current-track menu item visibility
			boolean goToCurrentVisibility = goToCurrentTrackItem.isVisible();
			// Set to show if this is not the current track but playlist is loaded
			boolean goToVisibilityAfterUpdate = audioService != null
				&& trackIndex != -1 && isPlaylistLoaded()
				&& (playlist == null
					|| playlist.getCurrentIndex() != trackIndex);
			// The menu is invalidated only on an actual visibility change, to avoid needless
			// rebuilds from frequent callers such as showTrack.
			if (goToCurrentVisibility != goToVisibilityAfterUpdate) {
				goToCurrentTrackItem.setVisible(goToVisibilityAfterUpdate);
				supportInvalidateOptionsMenu();
			}
		}
	}
	/**
	 * Sets the current playback position status text view to the formatted 
	 * progress.
	 * 
	 * @param progressText the text to use as the new current playback position
	 */
	private final void setCurrentTime(final String progressText) {
		if (timeCurrentText == null)
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText(progressText);
	}
	/**
	 * Sets the cache status message according to the supplied state.
	 * 
	 * @param itemState the state corresponding to the 
	 * status message to set as the status text
	 */
	private final void showCacheStatus(final CacheItem.CacheState itemState) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			// STOPPED and READY have no label, so the status line is cleared for them.
			switch (itemState) {
			case STOPPED:
			case READY:
				statusText.setText("");
				break;
			default:
				final String caption = itemState.getLabel(this);
				statusText.setText(caption);
				break;
			}
		}
	}
	/**
	 * Plays, streams or downloads the selected track, depending on where 
	 * the track is available and on the supplied mode.
	 * 
	 * @param mode the player mode
	 */
	private final void playWithMode(final PlayerType mode) {
		// Play the given playlist
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The playlist is given to the service before the play intent is sent, so TRACK_INDEX
			// in the intent refers to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Local or already-cached items play directly whatever the requested mode. Only
				// remote downloadable items depend on mode and cache state.
				if (item.isLocal() || item.isAsset()) {
					// Local or already cached
					final Intent playIntent = new Intent(
						"frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
					// Start playback from current seek bar position
					final int seekPosition = getSeekPosition();
					playIntent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, seekPosition);
					showCacheStatus(CacheItem.CacheState.PLAYING);
					startAndBindAudio(playIntent);
				} else if (item.isStreamOnly() || !item.isDownloadable()) {
					// Nothing to do for this item
				} else {
					if (audioCacheService == null) {
						Toast.makeText(Podcast30473_Episode.this,
							R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						return;
					} else {
						// Play file if it exists in cache or stream otherwise
						final boolean haveLocalCopy = audioCacheService.isCached(item.uri);
						if (haveLocalCopy) {
							final Intent playIntent = new Intent(
								"frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
							// Start playback from current seek bar position
							final int seekPosition = getSeekPosition();
							playIntent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.uri, seekPosition);
							// The label is STREAMING only if the service is already on this file
							// and streaming it. Otherwise a cached file is reported as PLAYING.
							CacheItem.CacheState cacheState = null;
							if (audioService == null)
								cacheState = CacheItem.CacheState.PLAYING;
							else {
								String currentItemUri = audioService.getCurrentItem().uri;
								if (isPlayingFile(currentItemUri)) {
									boolean currentlyStreaming = audioService.isStreaming();
									if (currentlyStreaming)
										cacheState = CacheItem.CacheState.STREAMING;
									else
										cacheState = CacheItem.CacheState.PLAYING;
								} else
									cacheState = CacheItem.CacheState.PLAYING;
							}
							showCacheStatus(cacheState);
							startAndBindAudio(playIntent);
						} else if (mode == PlayerType.STREAM) {
							final Intent playIntent = new Intent(
								"frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
							// Start playback from current seek bar position
							final int seekPosition = getSeekPosition();
							playIntent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.uri, seekPosition);
							// Mirror of the cached branch. A stream shows STREAMING unless the
							// service is already playing this file from the cache.
							CacheItem.CacheState cacheState = null;
							if (audioService == null)
								cacheState = CacheItem.CacheState.STREAMING;
							else {
								String currentItemUri = audioService.getCurrentItem().uri;
								if (isPlayingFile(currentItemUri)) {
									boolean currentlyCaching = audioService.isPlayingLocalFile();
									if (currentlyCaching)
										cacheState = CacheItem.CacheState.PLAYING;
									else
										cacheState = CacheItem.CacheState.STREAMING;
								} else
									cacheState = CacheItem.CacheState.STREAMING;
							}
							showCacheStatus(cacheState);
							startAndBindAudio(playIntent);
						} else if (canDownload(item.uri)) {
							final String itemUri = item.uri;
							if (itemUri != null && itemUri.length() > 0) {
								final boolean storageAvailable = NetworkUtils.isDownloadAllowed();
								if (storageAvailable) {
									// Pass item's current seek offset on to the caching engine
									audioCacheService.setProgress(item.uri, getSeekPosition());
									final boolean downloadStarted = audioCacheService.downloadAudio(itemUri, true);
									if (!downloadStarted) {
										Toast.makeText(Podcast30473_Episode.this,
											R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(Podcast30473_Episode.this,
										R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Shows either the play or the pause button according to {@code playing}.
	 * 
	 * @param playing {@code true} if track is playing
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	/**
	 * Shows or hides the download, cancel download and delete menu items 
	 * according to the cache state of the selected track.
	 */
	private void updateMenuItems() {
		// Visibility changes are collected so the options menu is invalidated at most once per
		// call.
		boolean menuReady = false;
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					menuReady = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					menuReady = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					menuReady = true;
				}
			}
		} else {
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isDownloadable();
			boolean alreadyCached = isDownloadable && audioCacheService.isCached(fileUri);
			boolean downloadableNow = isDownloadable && !alreadyCached;
			if (downloadItem != null) {
				boolean downloadShown = downloadItem.isVisible();
				boolean showDownloadItem = downloadableNow && canDownload(fileUri);
				if (downloadShown != showDownloadItem) {
					downloadItem.setVisible(showDownloadItem);
					menuReady = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean cancelDownloadShown = cancelDownloadItem.isVisible();
				boolean showCancelDownloadItem = downloadableNow
					&& audioCacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING;
				if (cancelDownloadShown != showCancelDownloadItem) {
					cancelDownloadItem.setVisible(showCancelDownloadItem);
					menuReady = true;
				}
			}
			if (deleteItem != null) {
				boolean deleteShown = deleteItem.isVisible();
				boolean showDeleteItem = alreadyCached;
				if (deleteShown != showDeleteItem) {
					deleteItem.setVisible(showDeleteItem);
					menuReady = true;
				}
			}
		}
		if (menuReady)
			supportInvalidateOptionsMenu();
	}
	/**
	 * Helper method for adding items to a context menu, only if the item is 
	 * not already added.
	 * 
	 * @param menu {@link ContextMenu} to add {@code menuItemId} to
	 * @param menuItemId identifier for the menu item to add
	 * @param menuItemNameId identifier for the menu item title
	 */
	private static final void addMenuItemIfMissing(final ContextMenu menu, final int menuItemId, final int menuItemNameId) {
		// This prevents duplicate entries when the menu already holds an item with the same id.
		if (menu.findItem(menuItemId) == null)
			menu.add(Menu.NONE, menuItemId, Menu.NONE, menuItemNameId);
	}
	/**
	 * Resets the on-screen seek bar and current time to the start.
	 */
	private final void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	/**
	 * Synchronises the seek bar, the time texts and the play/pause buttons 
	 * with the audio service or, failing that, with the saved position.
	 */
	private final void syncSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// The seek bar is always looked up again because onStop clears the cached reference.
		if (seekBar == null || audioService == null)
			return;
		boolean isCurrentTrack = playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.currentTrackIndex == trackIndex;
		// Live service values are used only when the service has media and is on this exact track.
		// Otherwise the bar shows the position saved in the cache index, or 0.
		if (audioService.isPrepared() && isCurrentTrack) {
			seekBar.setMax(audioService.getDuration());
			final int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				final String progressText = TimeFormatter.formatTime(position);
				setCurrentTime(progressText);
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			final int duration = audioService.getDuration();
			if (duration > 0) {
				setTotalTime(TimeFormatter.formatTime(duration));
			} else {
				setTotalTime("0:00");
			}
			if (audioService.isPlaying()) {
				// This starts the one-second progressUpdater loop. It keeps rescheduling itself
				// only while the service reports playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem currentItem = null;
			if (playlist != null)
				currentItem = playlist.getItem(trackIndex);
			if (audioCacheService != null && currentItem != null) {
				final int savedProgress = audioCacheService.getProgress(currentItem.uri);
				if (savedProgress > 0) {
					seekBar.setProgress(savedProgress);
					final String progressText = TimeFormatter.formatTime(savedProgress);
					setCurrentTime(progressText);
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
				// Only user drags seek the service. Programmatic setProgress calls elsewhere pass
				// fromUser false and must not loop back into seekTo.
				if (fromUser && audioService != null) {
					final boolean isCurrentTrack = playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.currentTrackIndex == trackIndex;
					final boolean shouldUpdateSeekBar = isCurrentTrack;
					if (shouldUpdateSeekBar) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatTime(progress));
					// The dragged position is saved even for a track that is not playing, so
					// pressing play later starts from it.
					if (audioCacheService != null)
						audioCacheService.setProgress(getCurrentFileUri(), progress);
				}
			}
			@Override
			public final void onStartTrackingTouch(final SeekBar bar) {
				// None
			}
			@Override
			public final void onStopTrackingTouch(final SeekBar bar) {
				// None
			}
		});
		updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
	}
	/**
	 * Starts the blinker: the time text blinks while paused.
	 */
	private final void stopBlink() {
		if (blinker != null)
			blinker.start();
	}
	/**
	 * Calls the blinker's stop action and makes the current time text 
	 * element visible.
	 */
	private final void startBlink() {
		if (blinker != null) {
			// Only once the time text view exists; it is left visible and steady.
			if (timeCurrentText != null) {
				blinker.stop();
				timeCurrentText.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30473_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Starts the supplied audio playback service intent and binds the service 
	 * to this activity session, or synchronises the seek bar if already bound.
	 * 
	 * @param playIntent the {@code AudioService} intent to start
	 */
	private final void startAndBindAudio(final Intent playIntent) {
		startService(playIntent);
		// The play intent is always delivered with startService. Binding happens only once; later
		// calls just resynchronise the controls.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			syncSeekBar();
		}
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Retrieves the cache status of the specified item, or the supplied default 
	 * state if the item has no cache status.
	 * 
	 * @param itemUri the identifier of the item whose status is being queried
	 * @param defaultState the state to be returned if there is no cache status
	 * @return the resolved cache state
	 */
	private CacheItem.CacheState resolveCacheState(final String itemUri, CacheItem.CacheState defaultState) {
		// NONE, or no cache service bound, falls back to the caller's default state.
		CacheItem.CacheState itemState = audioCacheService != null
			? audioCacheService.getStatus(itemUri)
			: CacheItem.CacheState.NONE;
		if (itemState == CacheItem.CacheState.NONE)
			itemState = defaultState;
		return itemState;
	}
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemID = item.getItemId();
		switch (itemID) {
		case ID_ITEM_DOWNLOAD:
			if (playlist == null)
				return true;
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem == null)
				return true;
			int requestId = IdGenerator.next();
			PendingIntent autoplayIntent = Podcast30473.buildPlayIntent(this, playlist, trackIndex,
				currentItem.title, requestId);
			// The same request goes directly to a bound cache service, or else is sent as a
			// DOWNLOAD intent whose extras carry the same URI and autoplay arguments.
			if (audioCacheService != null)
				audioCacheService.startDownload(getCurrentFileUri(), false, true, autoplayIntent);
			else {
				final Intent downloadIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD",
					null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileUri());
				downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
				downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", autoplayIntent);
				startService(downloadIntent);
			}
			break;
		case ID_ITEM_DOWNLOAD_ONLY:
			if (audioCacheService != null)
				audioCacheService.downloadAudio(getCurrentFileUri(), false);
			else {
				final Intent downloadOnlyIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD",
					null, getApplicationContext(), AudioCacheService.class);
				downloadOnlyIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileUri());
				downloadOnlyIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
				startService(downloadOnlyIntent);
			}
			return true;
		case ID_ITEM_CANCEL_DOWNLOAD:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFileUri());
			return true;
		case ID_ITEM_STREAM:
			playWithMode(PlayerType.STREAM);
			break;
		case ID_ITEM_PLAY:
			// Play with the default mode
			playWithMode(playerMode);
			break;
		case ID_ITEM_PAUSE:
			if (isCurrentTrackPlaying())
				pausePlayback();
			return true;
		case ID_ITEM_STOP:
			if (isPlaylistLoaded()) {
				final Intent stopIntent = new Intent(
					"frog.makcrit.mak.plekenture.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		case ID_ITEM_REWIND:
			if (isPlaylistLoaded()) {
				audioService.seekTo(0);
				// Update cache status
				if (audioCacheService != null && playlist != null) {
					final AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case ID_ITEM_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteCached(getCurrentFileUri());
			} else {
				final Intent deleteIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE",
					null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileUri());
				startService(deleteIntent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast30473_activity_title);
		ViewStub episodeControls = (ViewStub)findViewById(R.id.music_controls);
		if (episodeControls != null) {
			episodeControls.setLayoutResource(R.layout.episode_controls);
			// Keep the inflated layout's own ID
			episodeControls.setInflatedId(View.NO_ID);
			View inflatedView = episodeControls.inflate();
			if (inflatedView == null)
				episodeControls.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// The index is looked up once per instance; -1 marks it as not yet known.
		if (podcastColorIndex == -1) {
			podcastColorIndex = AppNames.getId(this,
				"frog.makcrit.mak.plekenture.Podcast30473");
		}
		// Restore activity state from a bundle if it was unloaded
		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when the key is missing. onSaveInstanceState always writes
			// it, -1 included.
			trackIndex = savedInstanceState.getInt(STATE_TRACK_NO);
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}
		if (playlist != null) {
			if (trackIndex == -1) {
				final Intent launchIntent = getIntent();
				if (launchIntent != null) {
					final int selectedItemIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast30473_PlaylistManager.getCurrentPlaylist();
					showTrack(selectedItemIndex);
				}
			}
		}
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Set native hardware media volume control to application
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyToolbarColor(-1);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateContextMenu(
		final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without a cache service or a playlist, the menu shows only its header.
		if (audioCacheService == null || playlist == null)
			return;
		AudioItem currentItem = playlist.getItem(trackIndex);
		boolean isDownloadable = currentItem != null && currentItem.isDownloadable();
		boolean alreadyCached = isDownloadable && audioCacheService.isCached(getCurrentFileUri());
		// Remote downloadable items that are not yet cached get the download, cancel and stream
		// entries. Playable ones get play, pause and stop.
		if (isDownloadable && !alreadyCached) {
			// Download
			if (downloadEnabled) {
				if (canDownload(getCurrentFileUri())) {
					addMenuItemIfMissing(menu,
						ID_ITEM_DOWNLOAD, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu,
						ID_ITEM_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
				}
			}
			// Cancel Download
			if (isQueuedOrDownloading(getCurrentFileUri())) {
				addMenuItemIfMissing(menu,
					ID_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}
			// Stream
			boolean shouldStreamNow = false;
			if (audioCacheService != null) {
				String fileUri = getCurrentFileUri();
				CacheItem.CacheState cacheState = audioCacheService.getStatus(fileUri);
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				if (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING
					&& cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING
					&& cacheState != CacheItem.CacheState.PAUSED) {
					shouldStreamNow = true;
				}
			}
			if (shouldStreamNow)
				addMenuItemIfMissing(menu, ID_ITEM_STREAM, R.string.audio_context_menu_stream);
			// Pause
			if (isCurrentTrackPlaying()) {
				if (audioService.isPlaying())
					addMenuItemIfMissing(menu, ID_ITEM_PAUSE, R.string.audio_context_menu_pause);
			}
			// Stop
			if (isCurrentTrackPlaying()) {
				if (audioService.isPlaying() || audioService.isPaused())
					addMenuItemIfMissing(menu, ID_ITEM_STOP, R.string.audio_context_menu_stop);
			}
		} else {
			// Play
			if (audioService != null) {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, ID_ITEM_PLAY, R.string.audio_context_menu_play);
				}
				// Pause
				if (isCurrentTrackPlaying()) {
					if (audioService.isPlaying())
						addMenuItemIfMissing(menu, ID_ITEM_PAUSE, R.string.audio_context_menu_pause);
				}
				// Stop
				if (isCurrentTrackPlaying()) {
					if (audioService.isPlaying() || audioService.isPaused())
						addMenuItemIfMissing(menu, ID_ITEM_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// Play
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, ID_ITEM_PLAY, R.string.audio_context_menu_play);
				}
			}
		}
		// Rewind is offered only when the seek bar is past 0.
		if (seekBar != null) {
			int currentPos = seekBar.getProgress();
			if (currentPos > 0)
				addMenuItemIfMissing(menu, ID_ITEM_REWIND, R.string.audio_context_menu_rewind);
		}
		if (audioCacheService.isCached(getCurrentFileUri()))
			addMenuItemIfMissing(menu, ID_ITEM_DELETE, R.string.audio_context_menu_delete);
	}
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Keep this menu item for later, so that it can be optionally hidden
		// programmatically
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		// Same for download-related menu items
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		// The superclass's three-argument overload finishes menu setup; the true argument is
		// passed unchanged.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	/**
	 * Loads the content ad into its layout.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onNewIntent(final Intent intent) {
		if (intent == null)
			return;
		// Updates the stored intent with the most recent intent
		setIntent(intent);
		// Reload the playlist
		Playlist currentPlaylist = Podcast30473_PlaylistManager.getCurrentPlaylist();
		if (currentPlaylist != null)
			playlist = currentPlaylist;
		// -1 means the new intent names no track, so the current selection stays.
		final int selectedItemIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (selectedItemIndex != -1)
			showTrack(selectedItemIndex);
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		case R.id.goto_current_track:
			int targetTrack = -1;
			if (playlist != null)
				targetTrack = playlist.getCurrentIndex();
			if (targetTrack != -1)
				showTrack(targetTrack);
			else {
				final int id = playlist != null ? R.string.no_current_track : R.string.error_no_playlist;
				Toast.makeText(this, id, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.share:
			// Shared text has the form "Title (Artist, Album, Date) fileUri"; absent parts and
			// their commas are left out. For example, title "Ep 5" with only an album "Season 1"
			// gives "Ep 5 (Season 1) " followed by the URI. The activity title is used only when
			// there is no playlist; with a playlist but no item at trackIndex the text stays "".
			String itemText = "";
			String torrentUri = getTitle().toString();
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String itemTitle = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.year;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
					if (hasArtist || hasAlbum || hasDate) {
						itemTitle += " (";
						Date d;
						if (hasArtist) {
							itemTitle += artist;
							if (hasAlbum)
								itemTitle += ", " + album;
							if (hasDate) {
								// A date DateParser cannot parse is dropped from the shared text
								// rather than shown raw.
								d = DateParser.parse(date);
								if (d != null)
									itemTitle += ", "
										+ DateUtils.formatDateTime(this, d.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (hasAlbum) {
							itemTitle += album;
							if (hasDate) {
								d = DateParser.parse(date);
								if (d != null)
									itemTitle += ", "
										+ DateUtils.formatDateTime(this, d.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (hasDate) {
							d = DateParser.parse(date);
							if (d != null)
								itemTitle += DateUtils.formatDateTime(this, d.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
						itemTitle += ")";
					}
					itemTitle += " ";
					itemText = itemTitle + audioItem.uri;
				}
				torrentUri = itemText;
			}
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
				getString(R.string.listening_to, torrentUri));
			break;
		case R.id.rewind:
			if (isPlaylistLoaded()) {
				audioService.seekTo(0);
				// Update cache status
				if (audioCacheService != null && playlist != null) {
					final AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.download:
			if (audioCacheService != null)
				audioCacheService.downloadAudio(getCurrentFileUri(), false);
			else {
				intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFileUri());
			return true;
		case R.id.delete:
			if (audioCacheService != null)
				audioCacheService.deleteCached(getCurrentFileUri());
			else {
				intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		case R.id.stop:
			if (isPlaylistLoaded()) {
				intent = new Intent("frog.makcrit.mak.plekenture.audio.action.STOP", null,
					getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Only the preferences and share cases reach this point; every other case returns earlier.
		startActivity(intent);
		return true;
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				final boolean currentPlaylistLoaded = playlist.isSamePlaylist(audioServicePlaylist);
				final int currentTrackIndex = playlist.getCurrentIndex();
				// The go-to item is shown only when the service is on this playlist, has a current
				// track, and that track is not the one displayed.
				final boolean validCurrentTrack = currentPlaylistLoaded && currentTrackIndex != -1
					&& currentTrackIndex != trackIndex;
				goToCurrentTrackItem.setVisible(validCurrentTrack);
			} else
				goToCurrentTrackItem.setVisible(false);
		}
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isDownloadable();
			boolean alreadyCached = isDownloadable && audioCacheService.isCached(fileUri);
			boolean downloadableNow = isDownloadable && !alreadyCached;
			if (downloadItem != null)
				downloadItem.setVisible(downloadableNow && canDownload(fileUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadableNow && isQueuedOrDownloading(fileUri));
			if (deleteItem != null)
				deleteItem.setVisible(alreadyCached);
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
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The index is saved even when it is -1, so a restore does not fall back to track 0.
		outState.putInt(STATE_TRACK_NO, trackIndex);
	}
	@Override
	protected void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast30473_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// The starting track is chosen in this order: the index already held, which may come
			// from the saved state, then the launch intent's TRACK_INDEX extra. -1 in both means
			// no track is shown.
			int startingTrack = -1;
			if (trackIndex != -1)
				startingTrack = trackIndex;
			else {
				final Intent launchIntent = getIntent();
				if (launchIntent != null) {
					final int selectedItemIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
					if (selectedItemIndex != -1) {
						startingTrack = selectedItemIndex;
					}
				}
			}
			if (startingTrack != -1)
				showTrack(startingTrack);
		}
		// The default mode is read again on every start, so changes made in PodcastPreferences
		// apply on return.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		// serviceBinding blocks a second bindService while a connection is still pending. Both
		// flags are cleared again in onStop.
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			// Bind to the audio service with a start action
			final Intent startAudioServiceIntent = new Intent(
				"frog.makcrit.mak.plekenture.audio.action.START", null, getApplicationContext(), AudioService.class);
			startAudioServiceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
			// The audio service is only bound here, not started. The START action and PLAYER_TYPE
			// reach it through the binding intent, and a later startAndBindAudio starts it.
			bindService(startAudioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Establish cache service connection unless it is already bound or binding
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			final Intent startAudioCacheServiceIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.START",
				null, getApplicationContext(), AudioCacheService.class);
			// Will start even if it is already running:
			startService(startAudioCacheServiceIntent);
			bindService(startAudioCacheServiceIntent, audioCacheServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Podcast30473_cache.dat");
		}
		// Register for broadcasts from the audio service
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
				"frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
			intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
			intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
			intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (fileDownloaderReceiver == null) {
			// The intent filter that will pass the DOWNLOADED,
			// PROGRESS, CANCELLED and ERROR broadcast messages through
			final IntentFilter intentFilter = new IntentFilter(
				"frog.makcrit.mak.plekenture.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}
		if (audioCacheServiceReceiver == null) {
			// The intent filter that will pass the DOWNLOADED,
			// STATUS_CHANGE, ALREADY_IN_CACHE, DELETED, CANCELLED and ERROR broadcast messages through
			final IntentFilter intentFilter = new IntentFilter(
				"frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED");
			intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR");
			intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED");
			intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}
		// Podcasts get to show the relevant seek bar progress
		syncSeekBar();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// The cache index save is requested before unbinding, while audioCacheService can still be
		// non-null.
		AudioCacheService.requestSave(this, audioCacheService);
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (audioCacheBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Cached view references are dropped here. The lazy getters and syncSeekBar look them up
		// again after the next start.
		statusText = null;
		seekBar = null;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	/**
	 * Displays a track's details, including cache status, playback state 
	 * and title.
	 * 
	 * @param position track index starting from 0
	 */
	private final void showTrack(final int position) {
		if (playlist == null)
			return;
		final AudioItem item = playlist.getItem(position);
		if (item == null)
			return;
		// trackIndex changes only when the position yields an item, so an invalid index such as -1
		// leaves the display as it was.
		trackIndex = position;
		final String title = item.title;
		final String description = item.description;
		String publicationDateString = "";
		if (item != null && item.year != null && item.year.length() > 0) {
			final Date pubDate = DateParser.parse(item.year);
			final Date now = new Date();
			if (pubDate != null) {
				// Relative text with minute resolution, like "3 days ago", measured from now. A
				// date DateParser cannot parse is shown as the raw string.
				publicationDateString = DateUtils.getRelativeTimeSpanString(
					pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				publicationDateString = item.year;
			}
		}
		final TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);
		final TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// If successfully loaded Playlist, then update the current track index text.
			final int trackCount = playlist.size();
			// The label is 1-based. trackIndex 0 in a 12-track playlist gives the arguments 1 and
			// 12.
			final String trackLabel = getString(R.string.x_of_y, trackIndex + 1, trackCount);
			if (trackText != null) {
				trackText.setText(trackLabel);
				trackText.setVisibility(View.VISIBLE);
			}
		} else if (trackText != null)
			trackText.setVisibility(View.GONE);
		final TextView dateText = (TextView)findViewById(R.id.date_text);
		if (publicationDateString == null || publicationDateString.length() <= 0) {
			if (dateText != null)
				dateText.setVisibility(View.GONE);
		} else if (dateText != null) {
			dateText.setText(publicationDateString);
			dateText.setVisibility(View.VISIBLE);
		}
		final TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			String descriptionLabel = description == null ? getString(R.string.no_description) : description;
			descriptionText.setText(descriptionLabel);
		}
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		boolean hasArtist = "".length() > 0;
		if (hasArtist) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText("");
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}
		// Update the cache status text
		updateCacheStatus(item.uri);
		CacheItem.CacheState itemState = audioCacheService != null
			? audioCacheService.getStatus(item.uri)
			: CacheItem.CacheState.NONE;
		// The download progress bar stays visible only while this item is downloading.
		if (itemState != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();
		restoreSavedPosition(item.uri);
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(item.duration));
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}
		// Hide this menu item if current track is being displayed
		updateGoToCurrentTrackItem();
		// The menu items follow the newly displayed track's cache state.
		updateMenuItems();
		// Check current playback item
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState playbackState = audioService.getState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				syncSeekBar();
				startBlink();
				itemState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
				showCacheStatus(itemState);
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				stopBlink();
				itemState = CacheItem.CacheState.PAUSED;
				showCacheStatus(itemState);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startBlink();
				itemState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
				showCacheStatus(itemState);
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							boolean alreadyCached = audioCacheService != null
								&& audioCacheService.isCached(audioItem.uri);
							if (!alreadyCached) {
								String buffering = getString(R.string.buffering);
								setStatusMessage(buffering);
							}
						}
					}
				}
			}
		}
		final String tracktitle = getActivityTitleForAnalytics();
		final String subject = "Podcast ("
			+ AppNames.getName(this, podcastColorIndex)
			+ ")";
	}
	/**
	 * Listens for broadcast events from the {@link AudioService} service to handle 
	 * playback state updates.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {
				// This message is sent when the player sets itself to
				// paused, stopped or playing states
				String playbackStateExtra = intent.getStringExtra(
					"frog.makcrit.mak.plekenture.extra.STATE");
				// Only respond if the podcast player type reports
				final int playerTypeExtra = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
				// Only broadcasts for player type 2 are matched against the displayed track. A
				// missing extra reads as 0 and is treated as foreign.
				final boolean specialPlaylistPlaying = playerTypeExtra == 2;
				final AudioItem mediaItem = (AudioItem)intent.getParcelableExtra(
					"frog.makcrit.mak.plekenture.extra.CURRENT_ITEM");
				// The broadcast is treated as not concerning this screen in several cases: another
				// player type sent it, no playlist or item is known, or the service's current
				// track is not the displayed one. In those cases the controls fall back to the
				// idle look: position 0:00, play button shown, time text blinking.
				if (!specialPlaylistPlaying || playlist == null || mediaItem == null
					|| playlist.getCurrentIndex() != trackIndex
					|| !mediaItem.isSameAs(playlist.getCurrentItem())) {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlink();
				} else {
					// The selected track is the one reported by the service
					AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(playbackStateExtra);
					updatePlayPauseButtons(playState == AudioService.PlaybackState.Playing);
					if (playState == AudioService.PlaybackState.Playing) {
						// Initialise or update the synchronized seek bar:
						syncSeekBar();
						startBlink();
						String fileUri = getCurrentFileUri();
						CacheItem.CacheState itemState = resolveCacheState(fileUri, CacheItem.CacheState.PLAYING);
						showCacheStatus(itemState);
					} else if (playState == AudioService.PlaybackState.Paused) {
						stopBlink();
						CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
						showCacheStatus(cacheState);
					} else if (playState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();
						String fileUri = getCurrentFileUri();
						CacheItem.CacheState cacheState = resolveCacheState(fileUri, CacheItem.CacheState.STOPPED);
						showCacheStatus(cacheState);
					} else if (playState == AudioService.PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								if (audioItem.isDownloadable()) {
									boolean alreadyCached = audioCacheService != null
										&& audioCacheService.isCached(audioItem.uri);
									if (!alreadyCached) {
										String buffering = getString(R.string.buffering);
										setStatusMessage(buffering);
									}
								}
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(playbackStateExtra) == AudioService.PlaybackState.Playing) {
						updateGoToCurrentTrackItem();
					}
				}
			} else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {
				// Filter by file
				String seekForFile = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");
				// Position updates are applied only for the displayed track's file, and that
				// file's saved position is updated with them.
				if (isPlayingFile(seekForFile)) {
					final int position = intent.getIntExtra(
						"frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						final String progressText = TimeFormatter.formatTime(position);
						setCurrentTime(progressText);
					}
					if (audioCacheService != null)
						audioCacheService.setProgress(seekForFile, position);
				}
			} else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action)) {
				int changedTrack = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", -1);
				// If the index yields no item, showTrack leaves the display unchanged.
				if (changedTrack != trackIndex && isPlaylistLoaded())
					showTrack(changedTrack);
			} else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			} // end if (got message from audio service)
		} // end method onReceive()
	} // end inner class AudioServiceReceiver
	/**
	 * Listens to messages from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED".equals(action)) {
				String loadedFilename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
				if (loadedFilename != null) {
					boolean isOurCache = loadedFilename
						.equals("audio_cache.dat")
						|| loadedFilename.equals("Podcast30473_cache.dat");
					if (isOurCache)
						updateMenuItems();
				}
			} else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// A download of the selected track is under way
				String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(getCurrentFileUri())) {
					updateMenuItems();
				}
			} else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// The file is downloaded or was already in the cache
				String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// -1 marks that the audio service is not on this track. In that case only the
						// DOWNLOADED status is stored, and any saved position is left as it is.
						final int currentPlayerPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
						if (currentPlayerPosition != -1) {
							audioCacheService.setProgressStatus(
									fromUri, currentPlayerPosition, CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED".equals(action)) {
				// The download of a file was cancelled
				String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED".equals(action)) {
				// A cached file was deleted
				String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (uiHandler != null) {
						// After 4500 ms the deleted message is replaced by the current playback or
						// cache status. This runs on uiHandler even if the activity has stopped,
						// and then audioService and audioCacheService may be null.
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying())
										showCacheStatus(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										showCacheStatus(CacheItem.CacheState.PAUSED);
									else if (audioCacheService != null)
										showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
								} else if (audioCacheService != null)
									showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
								updateMenuItems();
							}
						}, 4500); // After 4.5 seconds
					}
					final String unscheduledMessage = context
						.getString(R.string.downloaded_file_deleted);
					Toast.makeText(Podcast30473_Episode.this,
						unscheduledMessage, Toast.LENGTH_LONG).show();
				}
			} else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
					if (errorMessage == null || errorMessage.length() <= 0)
						showCacheStatus(CacheItem.CacheState.ERROR);
					else {
						final String caption = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(caption);
					}
					updateMenuItems();
				}
			} else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
					String statusExtra = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATUS");
					if (statusExtra == null)
						return;
					// The STATUS extra must be the exact name of a CacheState constant, or valueOf
					// throws.
					CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusExtra);
					showCacheStatus(state);
					updateMenuItems();
				}
			}
		}
	}
	/**
	 * Listens for progress and completion messages from the audio file 
	 * downloading service.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// File download progress update
				String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				// Only update if this is the current track's progress:
				else if (fromUri.equals(getCurrentFileUri())) {
					long progressBytes = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.TOTAL_BYTES", 0);
					// A total of 0 means the length is unknown. Only the byte count is shown, and
					// the progress bar is left untouched.
					if (totalBytes > 0) {
						final String caption = TimeFormatter.formatProgress(context,
								progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(caption);
						// ProgressBar takes int values, so the long byte counts are scaled with
						// the same function before use.
						final int progress = TimeFormatter.scaleBytes(progressBytes);
						final int max = TimeFormatter.scaleBytes(totalBytes);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// The bar hides itself once progress reaches max.
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					} else {
						final String caption = TimeFormatter.formatProgress(context,
								progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(caption);
					}
					updateMenuItems();
				}
			} else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
					if (errorMessage == null || errorMessage.length() <= 0)
						showCacheStatus(CacheItem.CacheState.ERROR);
					else {
						final String caption = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(caption);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
}
