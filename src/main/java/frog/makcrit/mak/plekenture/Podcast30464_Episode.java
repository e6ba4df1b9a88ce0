/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline download.
 * During onStart the screen binds to AudioService for playback and to AudioCacheService for cache
 * status and saved positions, and onStop unbinds both. Three local broadcast receivers, for those
 * two services and the file downloader, keep the seek bar, play/pause buttons, status text and
 * menu items in step. loadTrack fills the views for currentTrackIndex, which every URI lookup and
 * every "is this track active" check compares with the service's own track index. User actions go
 * out as service intents, or as direct calls when a service is bound.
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

import java.util.Date;

public class Podcast30464_Episode extends AndromoActivity
{
	/**
	 * Static and true, so the download entries in both the context menu and the options menu
	 * depend only on the per-item checks.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * -1 means the id has not been looked up yet, and onCreate resolves it once through AppNames.
	 */
	int analyticsId = -1;
	/**
	 * -1 means no track is shown. Only loadTrack sets it, after the playlist lookup succeeds. It
	 * is saved under "Track" and compared with audioService.currentTrackIndex to decide whether
	 * the service is playing this episode.
	 */
	private int currentTrackIndex = -1;
	/**
	 * Read in onCreateOptionsMenu: true pins the share item to the toolbar with an icon, and false
	 * removes it.
	 */
	private boolean showShareItem = true;

	/**
	 * The list this screen shows. When it matches the service's list it is replaced by the
	 * service's own instance, so that current index and player state are read from one object.
	 */
	private Playlist playlist = null;
	/**
	 * The mode the play button uses. onStart overwrites it from PodcastPreferences each time the
	 * screen starts.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Posts the delayed status restore after a cached file is deleted.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * The four menu item fields are filled in onCreateOptionsMenu and stay null until the menu
	 * exists, so every visibility updater null-checks them.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The starting tint, used until applyTintColor replaces it from the toolbar theme or swatch.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int toolbarColor;

	private AudioService audioService;
	/**
	 * audioServiceBound turns true only in onServiceConnected. audioServiceBindRequested is set
	 * before bindService, so that onStart does not bind again while a connection is pending.
	 * onStop clears both.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;

	private AudioCacheService audioCacheService;
	/**
	 * Same pair of flags for the cache service, used the same way by onStart and onStop.
	 */
	private boolean audioCacheBound = false;
	private boolean audioCacheBindRequested = false;

	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Flipped by the blink runnable on each tick, so the current-time text alternates between
	 * visible and invisible.
	 */
	private boolean statusBlinkVisible;

	/**
	 * Static and shared by all instances, used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;


	/**
	 * Looked up lazily by the status setters and cleared in onStop, so the next lookup finds the
	 * view again.
	 */
	private TextView statusText;
	private ProgressBar downloadProgressBar;


	/**
	 * Looks up the seek bar on first use and caches it until onStop clears the field. Callers
	 * null-check the result because the layout may not contain the view.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The cache service's state wins over the playback fallback. The fallback is used only when
	 * the service is unbound or reports NONE. For example, a cached file that is playing shows
	 * DOWNLOADED rather than PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String fileUri, CacheItem.CacheState playingFallback)
	{
		CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(fileUri) : CacheItem.CacheState.NONE;
		if (status != CacheItem.CacheState.NONE) return status;
		return playingFallback;
	}

	/**
	 * A color of -1 means "derive from the theme": the primary color of the toolbar_theme
	 * attribute is used. If that attribute resolves to 0, the previous tintColor is kept. The tint
	 * then recolors the play and pause icons with SRC_IN, which keeps each icon's shape and
	 * replaces its color, and colors the time, status, track and date texts.
	 */
	private void applyTintColor(int color)
	{
		if (color == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				int textColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
				tintColor = textColor;
			}
		}
		else
		{
			tintColor = color;
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null)
			current.setTextColor(tintColor);
		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null)
			status.setTextColor(tintColor);
		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null)
			total.setTextColor(tintColor);
		TextView track = (TextView) findViewById(R.id.track_text);
		if (track != null)
			track.setTextColor(tintColor);
		TextView date = (TextView) findViewById(R.id.date_text);
		if (date != null)
			date.setTextColor(tintColor);
	}

	private void startAndBindAudio(Intent intent)
	{
		// The service is started as well as bound, so it keeps playing after this screen unbinds
		// in onStop.
		startService(intent);
		// A new bind triggers onServiceConnected, which refreshes the UI. When the service is
		// already bound no callback comes, so the refresh is done here instead.
		if (!audioServiceBound)
		{
			audioServiceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshProgressUi();
		}
	}

	/**
	 * onCreateContextMenu can add the same id through several branches, and this guard keeps a
	 * single entry per id.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleResId)
	{
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, titleResId);
	}


	/**
	 * A tap on play starts playback in the preferred mode held in playbackMode.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();
	private class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Reconciles this screen's playlist with the one the service holds once the binding is
	 * established.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			// The binder holds only a reference to the service. If that reference is empty, the
			// method returns before the bound flag is set.
			if (audioService == null) return;

			audioServiceBound = true;
			refreshProgressUi();

			if (playlist != null)
			{
				Playlist playingList = audioService.getPlaylist();
				// A service with no list, or an empty one, simply takes this screen's list with
				// player type 2.
				if (playingList == null || playingList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					// For the same playlist, adopt the service's instance so that its current
					// index and player state are the ones compared.
					if (playlist.isSamePlaylist(playingList))
					{

						playlist = playingList;
					}
					else if (playingList.playerState == AudioService.PlaybackState.Preparing || playingList.playerState == AudioService.PlaybackState.Playing || playingList.playerState == AudioService.PlaybackState.Paused)
					{

					}
					else
					{
						// A different list that is idle is replaced by this screen's list.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Rebuilds the options menu so that go-to-track and the cache items reflect the
				// adopted list.
				supportInvalidateOptionsMenu();


				// After reconnecting to a service that is paused on this same item, the current
				// time starts blinking again to show the pause.
				if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex)
				{
					if (audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
							startStatusBlink();
					}
				}
			}
			else
			{

				// With no playlist of its own, the screen adopts the service's list only when the
				// player type is 2 and the list's owner class name equals this activity's class,
				// or the class name contains the list's name fragment. It then shows that list's
				// current track.
				Playlist playingList = audioService.getPlaylist();
				if (playingList != null && playingList.size() > 0)
				{
					if (audioService.getPlayerType() == 2)
					{
						String activityClassName = Podcast30464_Episode.this.getClass().getName();
						if (activityClassName.equals(playingList.ownerClassName) || activityClassName.contains(playingList.classNameFragment))
						{
							playlist = playingList;
							loadTrack(playlist.getCurrentIndex());

						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// audioServiceBindRequested stays true here, so onStart does not bind again until
			// onStop resets it.
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Once the cache service connects, it selects its file and preloads this podcast's cache file
	 * before any status or progress is read.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			// Set even when the service reference is empty, so onStop still unbinds.
			audioCacheBound = true;
			if (audioCacheService != null)
			{
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preload("Podcast30464_cache.dat");

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(currentTrackIndex);
					if (currentItem != null)
					{
						// Shows the cached status of the displayed track, then restores its saved
						// position. The restore is skipped when the audio service is already on
						// this track, because refreshProgressUi shows the live position instead.
						updateCacheStatus(currentItem.uri);
						boolean isSamePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex;
						if (!isSamePlaylist)
							restoreSavedProgress(currentItem.uri);
					}
					// Menu visibility depends on cache state, which is only known now.
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			audioCacheBound = false;
			audioCacheService = null;
		}
	};


	/**
	 * Each tick hides or shows the current-time text. BlinkController decides the timing, and
	 * startStatusBlink and stopStatusBlink start and stop it.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText == null) return;
			currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
			statusBlinkVisible = !statusBlinkVisible;
		}
	});

	/**
	 * Polls the service once a second while it plays, updating the seek bar and the current time.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar == null || audioService == null)
				return;
			// Stopped or idle playback leaves the display as it is and ends the polling.
			if (!audioService.isPlaying() && !audioService.isPaused())
				return;

			// Only updates the seek bar when the service is on this playlist and this track, so
			// another episode's position is never shown here.
			boolean isThisTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex;
			if (isThisTrack)
			{
				int progress = audioService.getPosition();
				// Zero or negative positions display as 0:00.
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}

			// Reposts itself only while playing. A pause stops the loop, and refreshProgressUi
			// restarts it on resume.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(this, 1000);
			}
		}
	};


	/**
	 * Reacts to cache broadcasts. Apart from LOADED, each branch acts only when the URI extra is
	 * non-empty and equals getCurrentFileUri, so events for other episodes are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
				// LOADED carries a file name rather than a track URI, and it matters only for the
				// two cache files this screen selects and preloads.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast30464_cache.dat")))
					updateCacheMenuItems();
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					updateCacheMenuItems();
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED".equals(action) || "frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					// A finished download, or one already in the cache, hides the progress bar and
					// sets the DOWNLOADED label straight away.
					hideDownloadProgress();
					updateCacheMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);

					if (audioCacheService != null && playlist != null)
					{
						CacheItem.CacheState status = CacheItem.CacheState.DOWNLOADED;
						// Marks the file as downloaded. When the service is on this track and reports
						// a position other than -1, that position is stored with the status so
						// playback can resume from it.
						if (!isCurrentTrackActive())
						{
							// When another track or no track is active in the service there is no
							// live position, so only the status is stored.
							audioCacheService.setStatus(fromUri, status);
						}
						else
						{
							int position = audioService.getPosition();
							if (position == -1)
								audioCacheService.setStatus(fromUri, status);
							else
								audioCacheService.setProgressStatus(fromUri, position, status);
						}
					}
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					// Shows the deleted message first. After 4500 ms the real status comes back:
					// PLAYING or PAUSED when the service reports them, otherwise the cache
					// service's status for the current URI.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (uiHandler != null)
					{
						uiHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										setStatusText(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheItem.CacheState.PAUSED);
									else if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
								}
								else if (audioCacheService != null)
								{
									setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
								}

								updateCacheMenuItems();
							}
						}, 4500);
					}


					// The toast is shown at once, independent of the delayed status restore.
					Toast.makeText(Podcast30464_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateCacheMenuItems();
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					String message = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
					// A non-empty error message extra is shown inside the error_message string;
					// otherwise the generic ERROR label is used.
					if (message != null && message.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, message));
					else
						setStatusText(CacheItem.CacheState.ERROR);

					updateCacheMenuItems();
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE names the file in the FILE extra rather than FROM_URI, and the
				// status as a constant name.
				String fromPath = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");
				boolean isThisTrack = fromPath != null && fromPath.length() > 0 && fromPath.equals(getCurrentFileUri());
				if (isThisTrack)
				{
					String statusValue = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATUS");
					if (statusValue != null)
					{
						// valueOf needs the exact name of a CacheState constant, and any other
						// string throws IllegalArgumentException.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusValue);
						setStatusText(status);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles progress, cancel and error broadcasts from the downloader, again filtered by the
	 * current track's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					long downloaded = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown: only the downloaded amount is shown
					// and the progress bar is left as it is.
					if (total > 0)
					{
						String status = TimeFormatter.formatProgress(context, downloaded, total, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(status);

						// Both byte counts go through TimeFormatter.scaleBytes before reaching the
						// progress bar, whose max and progress are int values.
						int downloadedVal = TimeFormatter.scaleBytes(downloaded);
						int totalVal = TimeFormatter.scaleBytes(total);
						if (downloadProgressBar == null)
						{
							downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null)
						{
							downloadProgressBar.setMax(totalVal);
							downloadProgressBar.setProgress(downloadedVal);
							// The bar hides itself once the downloaded value reaches the total.
							downloadProgressBar.setVisibility(downloadedVal < totalVal ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						String status = TimeFormatter.formatProgress(context, downloaded, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(status);
					}

					updateCacheMenuItems();
				}
			}
			else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
			else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					String message = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, message));
					else
						setStatusText(CacheItem.CacheState.ERROR);

					// Cancel and error both hide the progress bar after setting the status, and
					// refresh the menu items.
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Mirrors the playback service's state, position, track and error broadcasts into this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action))
			{
				String valueStr = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
				int playerType = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("frog.makcrit.mak.plekenture.extra.CURRENT_ITEM");

				// The broadcast concerns this episode only when the player type is 2, this screen
				// has a playlist, the broadcast item is non-null, the playlist's current index
				// equals the displayed index, and the item matches the playlist's current item.
				boolean isThisTrack = (playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == currentTrackIndex) && currentItem.isSameAs(playlist.getCurrentItem());
				if (isThisTrack)
				{
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(valueStr);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					CacheItem.CacheState status;
					// Playing refreshes the progress UI, which restarts the poller, stops blinking
					// and shows the cache status or PLAYING.
					if (state == AudioService.PlaybackState.Playing)
					{
						refreshProgressUi();
						stopStatusBlink();
						status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						// Paused starts the time blinking. Stopped resets the seek bar to 0:00 and
						// shows the cache status or STOPPED.
						startStatusBlink();
						status = CacheItem.CacheState.PAUSED;
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetProgressBar();
						stopStatusBlink();
						status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
					}
					else
					{
						if (state == AudioService.PlaybackState.Preparing)
						{
							// Preparing shows "buffering" only for a downloadable item that is not
							// cached. The return skips setStatusText, so the buffering text is not
							// overwritten. Any other state also returns without a status update.
							stopStatusBlink();
							if (playlist != null)
							{
								AudioItem item = playlist.getItem(currentTrackIndex);
								if (item != null && item.isDownloadable())
								{
									boolean isDownloaded = audioCacheService != null && audioCacheService.isCached(item.uri);
									if (!isDownloaded)
									{
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
						return;
					}

					setStatusText(status);
					// The go-to-track item is re-evaluated only when playback actually starts.
					if (AudioService.PlaybackState.valueOf(valueStr) == AudioService.PlaybackState.Playing)
					{
						updateGoToTrackItem();
					}
				}
				else
				{
					// For another episode this screen drops back to idle: seek bar at zero, play
					// button shown, no blinking.
					resetProgressBar();
					updatePlayPauseButtons(false);
					stopStatusBlink();
				}
			}
			else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action))
			{
				String fromPath = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");
				boolean isThisFile = isCurrentFile(fromPath);
				if (isThisFile)
				{
					// The position is also stored in the cache service, so reopening the episode
					// later restores it.
					int position = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress(fromPath, position);
				}
			}
			else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action))
			{

				// When the service moves to another track, the screen follows only if it shows the
				// same playlist and the index differs.
				int trackIndex = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", -1);
				if (trackIndex != currentTrackIndex && isPlaylistActive())
				{
					loadTrack(trackIndex);
				}
			}
			else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					// Service errors show the ERROR label only while the service is bound.
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}


	@Override
	public void onBackPressed()
	{
		// finish() runs before the default back handling.
		finish();
		super.onBackPressed();
	}

	/**
	 * Wires up the views and listeners. Service binding, receivers and track loading happen in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30464_activity_title);

		ViewStub mainControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (mainControlStub != null)
		{
			// The control layout is inflated into the stub. -1 is View.NO_ID, so the inflated root
			// keeps its own id.
			mainControlStub.setLayoutResource(R.layout.episode_controls);
			mainControlStub.setInflatedId(-1);
			View controls = mainControlStub.inflate();
			if (controls == null)
			{
				mainControlStub.setVisibility(View.GONE);
			}
		}


		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Play, pause and the buttons container all register for the same context menu, so a
			// long press on any of them opens it.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// The analytics id is resolved only while it is still -1.
		if (analyticsId == -1)
			analyticsId = AppNames.getId(this, "frog.makcrit.mak.plekenture.Podcast30464");
		if (savedInstanceState != null)
		{
			// The saved index is read back, and onStart reloads that track because
			// currentTrackIndex is no longer -1.
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrackIndex != -1)
				loadTrack(currentTrackIndex);
		}
		if (playlist != null && currentTrackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast30464_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this,contentAd);

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a color.
		applyTintColor(-1);
	}

	/**
	 * Builds the long-press menu from the current cache and playback state. Without a bound cache
	 * service or a playlist the menu only has its header.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;


		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{

			AudioItem item = playlist.getItem(currentTrackIndex);
			// The item counts as streaming when it is downloadable and its file is not cached.
			boolean isStreaming = (item != null && item.isDownloadable() && ((audioCacheService == null || !audioCacheService.isCached(getCurrentFileUri()))));
			if (isStreaming)
			{

				// "Download and play" (11) and "download" (12) appear only when the cache service
				// is not already queuing, downloading, holding or playing the file.
				if (downloadEnabled && canStartDownload(getCurrentFileUri()))
				{
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}


				if (isDownloading(getCurrentFileUri()))
				{
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
				}


				CacheItem.CacheState status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.NONE);
				// "Play stream" (14) is hidden when the state shows the file is already streaming,
				// downloading, downloaded, playing or paused.
				boolean showPlayStream = !(status == CacheItem.CacheState.STREAMING || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.PAUSED);
				if (showPlayStream)
				{
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
				}


				// Pause (16) needs the service playing this exact track. Stop (17) needs this
				// track playing or paused.
				if (isCurrentTrackActive() && audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}


				if (isCurrentTrackActive())
				{
					if (audioService.isPlaying() || audioService.isPaused())
					{
						addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			else
			{
				// For cached files and items that cannot be downloaded, the plain "play" (15) is
				// offered unless this track is already playing.
				if (audioService == null)
				{
					if (!isCurrentTrackActive() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{

					if (!isCurrentTrackActive() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);


					if (isCurrentTrackActive() && audioService.isPlaying())
					{
						addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
					}


					if (isCurrentTrackActive())
					{
						if (audioService.isPlaying() || audioService.isPaused())
						{
							addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
						}
					}
				}
			}


			// Rewind (18) appears only when the seek bar is past zero, and delete (19) only when
			// the file is cached.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
			}


			if (audioCacheService.isCached(getCurrentFileUri()))
			{
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Dispatches the long-press choice. Pause, stop, rewind, delete, cancel and download return at
	 * once, while the play, stream and download-and-play cases break to the shared call at the
	 * end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 16:
				if (isCurrentTrackActive())
				{
					pausePlayback();
				}
				return true;

			case 17:
				// Stop needs only the same playlist, not the same track, and is sent as a STOP
				// intent to AudioService.
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;

			case 18:
				if (isPlaylistActive())
				{
					// Rewind seeks the service to 0 and clears the saved position. The seek bar is
					// reset only when the service is on this track.
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
								audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

				}
				return true;

			case 15:
				// Play uses the preferred mode, while case 14 forces streaming even if the
				// preference is different.
				startPlayback(playbackMode);
				break;

			case 14:
				startPlayback(PlayerType.STREAM);
				break;

			case 19:
				if (audioCacheService != null)
				{
					// With the cache service bound, deletion is a direct call. Otherwise a DELETE
					// intent starts the service with the URI as an extra.
					audioCacheService.deleteCached(getCurrentFileUri());
				}
				else
				{
					Intent deleteIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				return true;

			case 13:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;

			case 11:
			{
				// Download-and-play needs both a playlist and an item at the displayed index, and
				// returns quietly without them.
				if (playlist == null)
					return true;

				AudioItem audioItem = playlist.getItem(currentTrackIndex);
				if (audioItem == null)
					return true;

				// Each request gets a fresh code from IdGenerator, so each PendingIntent is kept
				// as a separate one instead of overwriting an earlier one. The cache service
				// receives this intent together with the download request.
				int requestCode = IdGenerator.next();
				PendingIntent startPlayingIntent = Podcast30464.createPlayIntent(this, playlist, currentTrackIndex, audioItem.title, requestCode);
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFileUri(), false, true, startPlayingIntent);
				}
				else
				{
					// Unbound fallback: the same request goes as a DOWNLOAD intent with AUTOPLAY
					// true and the play intent attached.
					Intent downloadIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
					downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", startPlayingIntent);
					startService(downloadIntent);
				}

			}
			break;

			case 12:
			{
				if (audioCacheService != null)
				{
					// "Download" only (case 12) passes false to downloadAudio, or AUTOPLAY false
					// in the fallback intent.
					audioCacheService.downloadAudio(getCurrentFileUri(), false);
				}
				else
				{
					Intent downloadIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			return true;

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Inflates the episode menu and keeps references to the items whose visibility changes at run
	 * time.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{

				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{

					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{

			menu.removeItem(R.id.share);
		}

		// Calls the AndromoActivity overload that takes the inflater, the menu and a flag.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{

			case R.id.share:
				// Builds "title (artist, category, date) uri". Empty parts are left out along with
				// their comma, and the parentheses appear only when at least one part is present.
				// For example, only a category C gives "T (C) U". The date is parsed and shown
				// abbreviated, and an unparseable date is dropped. With no playlist the activity
				// title is shared, and with a playlist but no item the text is empty.
				String message = "";
				String audioUri = getTitle().toString();
				if (playlist != null)
				{

					AudioItem audioItem = playlist.getItem(currentTrackIndex);
					if (audioItem != null)
					{
						String audioTitle = audioItem.title;
						String audioArtist = audioItem.artist;
						String audioCategory = audioItem.album;
						String audioDate = audioItem.year;

						boolean hasArtist = (audioArtist != null && audioArtist.length() > 0);
						boolean hasCategory = (audioCategory != null && audioCategory.length() > 0);
						boolean hasDate = (audioDate != null && audioDate.length() > 0);

						message = audioTitle;
						if (hasArtist || hasCategory || hasDate)
						{
							message += " (";
							if (hasArtist)
							{
								message += audioArtist;
								if (hasCategory)
								{
									message += ", " + audioCategory;
								}
								if (hasDate)
								{
									Date dt = DateParser.parse(audioDate);
									if (dt != null)
									{
										message += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}

								}
							}
							else if (hasCategory)
							{
								message += audioCategory;
								if (hasDate)
								{
									Date dt = DateParser.parse(audioDate);
									if (dt != null)
									{
										message += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date dt = DateParser.parse(audioDate);
								if (dt != null)
								{
									message += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}

							}

							message += ")";
						}

						message += " ";
						message += audioItem.uri;
					}
					audioUri = message;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The text is wrapped in the listening_to string and sent through a plain-text
				// ACTION_SEND intent.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, audioUri));
				startActivity(shareIntent);
				break;

			case R.id.stop:
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;
			case R.id.rewind:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
								audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				break;
			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.downloadAudio(getCurrentFileUri(), false);
				else
				{
					Intent downloadIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				break;
			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteCached(getCurrentFileUri());
				else
				{
					Intent deleteIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				break;
			// Jumps to the playlist's current index. A toast explains the case with no current
			// track (-1) or no playlist. The inner break leaves the switch and skips the toast.
			case R.id.goto_current_track:
			{
				String resultText = null;
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex == -1)
						resultText = getString(R.string.no_current_track);
					else
					{
						loadTrack(currentIndex);
						break;
					}
				}
				else
					resultText = getString(R.string.error_no_playlist);
				Toast.makeText(this, resultText, Toast.LENGTH_LONG).show();
			}
			break;
			case R.id.preferences:
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Recomputes visibility each time the menu is shown. Go-to-track is visible only when this
	 * playlist is the service's and its current index is set and differs from the displayed one.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goToTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean playlistEquals = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				goToTrackItem.setVisible(playlistEquals && currentTrack != -1 && currentTrack != currentTrackIndex);
			}
			else
				goToTrackItem.setVisible(false);
		}

		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String fileUri = getCurrentFileUri();

			AudioItem item = playlist.getItem(currentTrackIndex);
			// Download and cancel need a downloadable item that is not cached. Download also needs
			// canStartDownload, and cancel needs a queued or downloading state. Delete needs a
			// downloadable item that is cached.
			boolean canDownload = (item != null && item.isDownloadable() && ((audioCacheService == null || !audioCacheService.isCached(fileUri))));

			if (downloadItem != null)
			{
				boolean show = canDownload && canStartDownload(fileUri);
				downloadItem.setVisible(show);
			}

			if (cancelDownloadItem != null)
			{
				boolean show = canDownload && isDownloading(fileUri);
				cancelDownloadItem.setVisible(show);
			}

			if (deleteItem != null)
			{
				boolean show = item != null && item.isDownloadable() && (audioCacheService.isCached(getCurrentFileUri()));
				deleteItem.setVisible(show);
			}
		}
		else
		{
			// Without downloads enabled, a bound cache service and a playlist, all three cache
			// items are hidden.
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * A new intent adopts the manager's current playlist, if there is one, and shows the given
	 * track. Without a TRACK_INDEX extra the displayed track stays.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist playingList = Podcast30464_PlaylistManager.getCurrentPlaylist();
			if (playingList != null)
			{
				playlist = playingList;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	protected void onPause()
	{

		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{

		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored under "Track", the key onCreate reads back.
		outState.putInt("Track", currentTrackIndex);
	}

	/**
	 * The order matters. The playlist and track are set up first, then the play mode is read, then
	 * the services are bound, then the receivers are registered, and finally the progress UI is
	 * refreshed. That last refresh does nothing until the audio service is bound.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast30464_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			// A restored or previously shown index takes priority over the index in the launch
			// intent.
			if (currentTrackIndex != -1)
			{
				int trackIndex = currentTrackIndex;
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound)
		{
			if (!audioServiceBindRequested)
			{
				audioServiceBindRequested = true;
				Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, getApplicationContext(), AudioService.class);
				// The bind intent carries player type 2 but is not started, so binding alone
				// creates the service if needed.
				serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!audioCacheBound)
		{
			if (!audioCacheBindRequested)
			{
				audioCacheBindRequested = true;
				Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				startService(serviceIntent);
				// The cache service is started and then bound with BIND_IMPORTANT. If it is
				// already bound from an earlier start, only its file selection and preload are
				// repeated.
				bindService(serviceIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		}
		else
		{
			if (audioCacheService != null)
			{
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preload("Podcast30464_cache.dat");
			}
		}

		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters it and sets the field back to null, so registrations never pile up.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS");
			filter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED");
			filter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		refreshProgressUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The cache service is asked to save before unbinding. The reference may be null if it
		// never connected.
		AudioCacheService.requestSave(this, audioCacheService);
		if (audioServiceBound)
		{

			// Unbinding does not trigger onServiceDisconnected, so the fields are reset by hand,
			// which also allows the next onStart to bind again.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
			audioService = null;
		}

		if (audioCacheBound)
		{

			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}



		// Cached views are dropped so the next lookup finds them again.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Shows the episode at trackIndex and syncs the controls with the service. Nothing changes
	 * when there is no playlist or no item at that index.
	 */
	private void loadTrack(int trackIndex)
	{
		if (playlist == null) return;
		AudioItem audio = playlist.getItem(trackIndex);
		if (audio == null) return;

		currentTrackIndex = trackIndex;

		String title = audio.title;
		String description = audio.description;
		String time = "";
		// The date string is shown relative to now, at minute resolution, with abbreviated months.
		// If it cannot be parsed, the raw string is shown. An empty or null date hides the date
		// view.
		if (audio.year != null && audio.year.length() > 0)
		{
			Date published = DateParser.parse(audio.year);
			Date now = new Date();
			if (published != null)
				time = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			else
				time = audio.year;
		}


		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);


		String trackText = null;
		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (currentTrackIndex != -1 && playlist != null)
		{
			// The position is shown 1-based: index 2 in a 10-item playlist reads as "3 of 10".
			trackText = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
			if (trackTextView != null)
			{
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackTextView != null)
			{
				trackTextView.setVisibility(View.GONE);
			}
		}

		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (time != null && time.length() > 0)
		{
			if (dateTextView != null)
			{
				dateTextView.setText(time);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateTextView != null)
			{
				dateTextView.setVisibility(View.GONE);
			}
		}


		// A null description is replaced by the no_description string, while an empty one is shown
		// as is.
		description = (description == null ? getString(R.string.no_description) : description);
		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null)
			descriptionText.setText(description);
		TextView artistHeaderText = (TextView)findViewById(R.id.artist_heading);
		View artistHeaderLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		if ("".length() > 0)
		{
			if (artistHeaderText != null)
				artistHeaderText.setVisibility(View.VISIBLE);
			if (artistHeaderLine != null)
				artistHeaderLine.setVisibility(View.VISIBLE);
			if (artistText != null)
			{
				artistText.setText("");
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeaderText != null)
				artistHeaderText.setVisibility(View.GONE);
			if (artistHeaderLine != null)
				artistHeaderLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}


		// The cache status label comes first. The download progress bar stays visible only while
		// the file is DOWNLOADING, and the saved position then moves the seek bar.
		updateCacheStatus(audio.uri);
		CacheItem.CacheState s = audioCacheService != null ? audioCacheService.getStatus(audio.uri) : CacheItem.CacheState.NONE;
		if (s != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();
		restoreSavedProgress(audio.uri);

		int duration = audio.duration;
		// The item duration is scaled by 1000 for the seek bar, so a duration of 90 gives a max of
		// 90000. A duration of 0 or less leaves the total time and max unchanged.
		if (duration > 0)
		{
			setTotalTimeText(TimeFormatter.formatDuration(duration));
			if (getSeekBar() != null)
				seekBar.setMax(duration * 1000);
		}

		updateGoToTrackItem();
		updateCacheMenuItems();

		// With the service bound, buttons, blinking and status follow its current state, using the
		// same rules as the STATE_CHANGED broadcast.
		if (audioService != null)
		{
			boolean active = audioService.isPlaying();
			updatePlayPauseButtons(active);
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing)
			{
				refreshProgressUi();
				stopStatusBlink();
				CacheItem.CacheState status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
				setStatusText(status);
			}
			else
			{
				if (state == AudioService.PlaybackState.Paused)
				{
					startStatusBlink();
					CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
					setStatusText(status);
				}
				else if (state == AudioService.PlaybackState.Stopped)
				{
					resetProgressBar();
					stopStatusBlink();
					CacheItem.CacheState status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
					setStatusText(status);
				}
				else if (state == AudioService.PlaybackState.Preparing)
				{
					stopStatusBlink();
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(currentTrackIndex);
						if (item != null && item.isDownloadable())
						{
							boolean isDownloaded = audioCacheService != null && audioCacheService.isCached(item.uri);
							if (!isDownloaded)
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}

		String analyticsText = getActivityTitleForAnalytics();
		analyticsText = "Podcast (" + AppNames.getName(this, analyticsId) + ")";
	}

	/**
	 * A swatch color other than -1 colors the controls and the header. The text color is always
	 * passed to applyTintColor, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}

			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null)
			{
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyTintColor(textColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this,contentAd);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast30464_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	/**
	 * Pauses only when the service is on this playlist and track. PAUSED is written to the cache
	 * before the PAUSE intent is sent.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			boolean isThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex;
			if (isThisTrack)
			{
				if (audioCacheService != null)
				{
					String fileUri = getCurrentFileUri();
					audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
				}
				Intent pauseIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	/**
	 * Puts the seek bar at zero and the current time at 0:00, looking the seek bar up if the field
	 * is empty.
	 */
	private void resetProgressBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		String formattedTime = "0:00";
		setCurrentTimeText(formattedTime);
	}

	private void setCurrentTimeText(String format)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(format);
	}

	private void setTotalTimeText(String format)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(format);
	}

	/**
	 * True when the service is bound and playing from this playlist at the displayed index.
	 * isPlaylistActive drops the index check.
	 */
	private boolean isCurrentTrackActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex;
	}

	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * An empty or null URI never counts as the current file.
	 */
	private boolean isCurrentFile(String fileUri)
	{
		return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()));
	}

	/**
	 * Both checks return false without a cache service. isDownloading covers QUEUED and
	 * DOWNLOADING, and canStartDownload also rules out DOWNLOADED and PLAYING.
	 */
	private boolean isDownloading(String fileUri)
	{
		if (audioCacheService == null) return false;
		CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean canStartDownload(String fileUri)
	{
		if (audioCacheService == null) return false;
		CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
		return !(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING);
	}

	/**
	 * Needs a valid displayed index. When the service is bound it first gets this playlist, player
	 * type 2 and autoplay.
	 */
	private void startPlayback(PlayerType playerType)
	{
		if (playlist == null || !playlist.isValidIndex(currentTrackIndex))
			return;

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

		AudioItem item = playlist.getItem(currentTrackIndex);
		if (item == null)
			return;

		// Local and asset items are always played directly, starting from the seek bar position,
		// which is also saved in the cache.
		if (item.isLocal() || item.isAsset())
		{
			Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", currentTrackIndex);
			serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(item.uri, seekPosition);

			setStatusText(CacheItem.CacheState.PLAYING);

			startAndBindAudio(serviceIntent);
			return;
		}
		else if (!item.isStreamOnly() && item.isDownloadable())
		{
			if (audioCacheService == null)
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}

			// A cached file plays directly. The label reads STREAMING only when the service is
			// already streaming this same file.
			boolean isDownloaded = audioCacheService.isCached(item.uri);
			if (isDownloaded)
			{
				Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", currentTrackIndex);
				serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(item.uri, seekPosition);

				CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
				if (audioService != null)
					if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
						status = CacheItem.CacheState.STREAMING;
				setStatusText(status);

				startAndBindAudio(serviceIntent);
				return;
			}
			// In stream mode an uncached file plays from its URI. The label reads PLAYING when the
			// service is already playing this file from a local copy.
			if (playerType == PlayerType.STREAM)
			{

				Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", currentTrackIndex);
				serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(item.uri, seekPosition);

				CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
				if (audioService != null)
					if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
						status = CacheItem.CacheState.PLAYING;
				setStatusText(status);

				startAndBindAudio(serviceIntent);
				return;
			}

			// Otherwise the file is downloaded with autoplay, if a download can start. The seek
			// position is saved first so playback resumes there. Failure to start, or downloads
			// not allowed, shows a toast.
			if (canStartDownload(item.uri))
			{
				String fromUri = item.uri;
				if (fromUri == null || fromUri.length() <= 0) return;
				if (NetworkUtils.isDownloadAllowed())
				{


					audioCacheService.setProgress(item.uri, getSeekPosition());

					boolean result = audioCacheService.downloadAudio(fromUri, true);
					if (!result)
					{
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Only a positive saved position moves the seek bar. Zero leaves it where it is.
	 */
	private void restoreSavedProgress(String fileUri)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(fileUri);
			if (progress <= 0) return;
			if (getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatTime(progress));
			}
		}
	}

	/**
	 * Shows the live service position when the service is prepared and on this track, otherwise
	 * the saved position. It also installs the seek listener and sets the buttons.
	 */
	private void refreshProgressUi()
	{

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) return;

		boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean isServiceActive = isSamePlaylist && audioService.currentTrackIndex == currentTrackIndex;
		if (audioService.isPrepared() && isServiceActive)
		{
			// The max and progress come from the service here, unlike loadTrack, which uses the
			// item duration times 1000.
			seekBar.setMax(audioService.getDuration());

			String currentTimeText = "0:00";
			int progress = audioService.getPosition();
			if (progress > 0)
			{
				seekBar.setProgress(progress);
				currentTimeText = TimeFormatter.formatTime(progress);
			}
			else
			{
				seekBar.setProgress(0);
			}
			setCurrentTimeText(currentTimeText);

			String totalTimeText = "0:00";
			int duration = audioService.getDuration();
			if (duration > 0)
				totalTimeText = TimeFormatter.formatTime(duration);
			setTotalTimeText(totalTimeText);

			if (audioService.isPlaying())
			{
				// Restarts the one-second poller only while playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			AudioItem currentItem = playlist != null ? playlist.getItem(currentTrackIndex) : null;
			if (audioCacheService != null && currentItem != null)
			{
				int savedProgress = audioCacheService.getProgress(currentItem.uri);
				if (savedProgress > 0)
				{
					seekBar.setProgress(savedProgress);
					setCurrentTimeText(TimeFormatter.formatTime(savedProgress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
		}

		// The listener is installed again on each refresh. Only user drags act on it: they seek
		// the service when it plays this track, and always update the time text and the saved
		// position.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					boolean isRunningThisAudio = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex;
					if (isRunningThisAudio)
					{
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.formatTime(progress));
					if (audioCacheService != null)
					{
						String uri = getCurrentFileUri();
						audioCacheService.setProgress(uri, progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		// The pause button shows only when the service is playing this exact track.
		boolean playing = audioService.isPlaying() && isServiceActive;
		updatePlayPauseButtons(playing);
	}

	/**
	 * Keeps the go-to-track item in sync. It should be visible when the service plays this
	 * playlist but its current index differs from the displayed track. The menu is invalidated
	 * only when visibility actually changes.
	 */
	private void updateGoToTrackItem()
	{
		if (goToTrackItem == null) return;
		boolean show = goToTrackItem.isVisible();
		boolean update = false;
		if (audioService != null && currentTrackIndex != -1)
		{
			boolean playlistEquals = isPlaylistActive();

			if (playlistEquals)
			{
				boolean showTrackExists = playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
				if (!showTrackExists)
					update = true;
			}
		}
		if (show != update)
		{
			goToTrackItem.setVisible(update);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Exactly one of play and pause is visible. A tap on the container does the opposite of the
	 * current state.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			View.OnClickListener listener = isPlaying ? pauseClickListener : playClickListener;
			buttonsView.setOnClickListener(listener);
		}

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	// Stops the blinking of the current time and leaves it visible.
	private void stopStatusBlink()
	{
		// The blink is stopped only once the time view is known, and that view is then forced
		// visible so it cannot stay hidden mid-blink.
		if (blinkController != null && currentTimeText != null)
		{
			blinkController.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startStatusBlink()
	{
		if (blinkController != null)
		{
			blinkController.start();
		}
	}

	private void setStatusText(CacheItem.CacheState status)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY clear the status line, and every other state shows its label.
			if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY)
			{
				statusText.setText(status.getLabel(this));
			}
			else
			{
				statusText.setText("");
			}
		}
	}

	/**
	 * Shows free text instead of a state label, used for buffering, progress, error and deleted
	 * messages.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgressBar == null)
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgressBar != null)
			downloadProgressBar.setVisibility(View.GONE);
	}

	/**
	 * The seek bar position used when starting playback, or 0 when there is no seek bar.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Updates the three cache items without rebuilding the menu unless one actually changes.
	 * Without a cache service or a playlist all three are hidden.
	 */
	private void updateCacheMenuItems()
	{
		if (audioCacheService == null || playlist == null)
		{
			boolean changed = false;
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					changed = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					changed = true;
				}
			}

			if (changed)
				supportInvalidateOptionsMenu();
			return;
		}

		String fileUri = getCurrentFileUri();
		AudioItem item = playlist.getItem(currentTrackIndex);
		boolean canDownload = item != null && item.isDownloadable() && ((audioCacheService == null || !audioCacheService.isCached(fileUri)));

		boolean changed = false;

		if (downloadItem != null)
		{
			boolean alreadyVisible = downloadItem.isVisible();
			if (canDownload && canStartDownload(fileUri))
			{
				if (!alreadyVisible)
				{
					downloadItem.setVisible(true);
					changed = true;
				}
			}
			else
			{
				if (alreadyVisible)
				{
					downloadItem.setVisible(false);
					changed = true;
				}
			}
		}

		if (cancelDownloadItem != null)
		{
			boolean alreadyVisible = cancelDownloadItem.isVisible();
			// Cancel is shown only while the status is DOWNLOADING.
			if (canDownload && audioCacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING)
			{
				if (!alreadyVisible)
				{
					cancelDownloadItem.setVisible(true);
					changed = true;
				}
			}
			else
			{
				if (alreadyVisible)
				{
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
		}

		if (deleteItem != null)
		{
			boolean alreadyVisible = deleteItem.isVisible();
			if (item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFileUri()))
			{
				if (!alreadyVisible)
				{
					deleteItem.setVisible(true);
					changed = true;
				}
			}
			else
			{
				if (alreadyVisible)
				{
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}

		// Invalidation makes onPrepareOptionsMenu run again with the new state.
		if (changed)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Shows the cache state for the given URI, and does nothing when the cache service is not
	 * bound.
	 */
	private void updateCacheStatus(String fileUri)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
			setStatusText(status);
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at the displayed index. Receivers require a
	 * non-empty URI, so an empty string never matches a broadcast.
	 */
	private String getCurrentFileUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}
		return "";
	}
}
