/*
 * Drives a podcast episode list screen: it loads or builds a playlist, shows it in a RecyclerView
 * through PodcastListAdapter, and sends play, download, share and ringtone requests to background
 * services. onStart binds AudioService and AudioCacheService and registers four local broadcast
 * receivers, and onStop saves the playlist, cancels the cache sync, unbinds both services and
 * unregisters the receivers, so the service fields can be null outside that window. New playlists
 * arrive as broadcasts from Podcast30464_PlaylistManager, are merged with whatever list the audio
 * service holds, and are then pushed to the adapter. A background CacheSyncTask matches each
 * item's cache record to the files on disk and to the service's playback, and track info is
 * fetched by asynchronous tasks and shown in dialogs.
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

import frog.makcrit.mak.plekenture.AudioService.PlaybackState;
import frog.makcrit.mak.plekenture.CacheItem.CacheState;
import frog.makcrit.mak.plekenture.Playlist.PlaylistExpander;
import frog.makcrit.mak.plekenture.Playlist.PlaylistSource;
import frog.makcrit.mak.plekenture.Playlist.RepeatMode;
import frog.makcrit.mak.plekenture.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast30464 extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
	 * on these two values.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Static, so it is shared by every instance; it gates the Download and Download and Play
	 * entries in the row context menu.
	 */
	private static boolean allowDownload = true;
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	/**
	 * Set in audioServiceConnection.onServiceConnected and cleared in onDestroy; it is null until
	 * the first bind completes, so every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connection arrives and set back to null in onStop after
	 * unbinding; rows and the sync task read cache state through it.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver field is non-null only between onStart and onStop; a null value means the
	 * receiver is not registered, and onStart uses that to avoid registering it twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Inflated content of the track info dialog; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, saved across recreation and applied again after
	 * the dialog's content is set.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the track info dialog sections, set by showTrackInfo or AssetInfoListener and
	 * restored from the saved bundle; an empty or null value hides the matching heading, rule and
	 * text.
	 */
	String trackInfoTitle;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	/**
	 * True while the track info dialog should be visible; cleared by the dialog's OK and cancel
	 * handlers and by the fetch listeners' onCancelled.
	 */
	boolean showingTrackInfo;
	/**
	 * URL of the last stream page whose fetch failed with a bad page or an exception; isNewHtml
	 * compares against it so that page is not fetched again. volatile makes a write from any
	 * thread visible to later reads.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched. It is set before the progress dialog is shown, read by
	 * onPrepareDialog to start the fetch, and cleared when a result, cancel or error arrives; it
	 * is saved as a parcelable so the fetch can restart after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Latest cache sync task; onStop cancels it so no sync runs after the services are unbound.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Running track info task; the progress dialog's cancel handler and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private CacheSource cacheProvider;

	/**
	 * Last toolbar swatch passed to onToolbarSwatchReady; a value of -1 is ignored and leaves the
	 * previous one.
	 */
	private int toolbarSwatch;
	/**
	 * -1 means unset; onCreate fills it from AppNames.getId, and it is passed to AppNames.getName
	 * when building the fallback share text.
	 */
	int accentColor = -1;

	/**
	 * Reloaded from PodcastPreferences.getDefaultPlayMode on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Playlist shown by the list. When the service already holds a list with the same items, this
	 * field is switched to the service's own instance, so both then refer to the same object.
	 */
	private Playlist playlist;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when none; it is consumed
	 * and reset to -1 the first time both the playlist and the service are available.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh start that did not come from a notification; the first moment both the
	 * playlist and the service exist, track 0 is played if the service is idle.
	 */
	private boolean autoPlayPending;
	/**
	 * Last error text shown in the track title view, saved in onSaveInstanceState so it survives
	 * recreation.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * audioServiceStarting is set when bindService is called and audioServiceBound when the
	 * connection arrives; together they keep onStart from binding a second time while a bind is
	 * under way.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarting = false;

	private Toast toast = null;
	private int unusedWindowFlag = 0xdfffffff;
	private int unusedWindowFlagCopy = 0xdfffffff;
	/**
	 * Same pairing for the cache service: audioCacheStarted is set when it is started and bound,
	 * audioCacheBound when the connection arrives, and onStop clears both.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	/**
	 * True when the track resources describe a playlist the manager must expand; it chooses
	 * between loading the saved file and building the list directly, and decides whether onStop
	 * saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * View fields are looked up lazily by setStatusText and setTimeText; onStop and playTrack
	 * clear trackTitleView so it is found again in the current layout.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Switches read by both menus; with these values the ringtone, notification and alarm actions
	 * are off while row sharing and the toolbar share action are on.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;
	private boolean showShareAction = true;

	/**
	 * Lower-cases the activity type and adds a suffix, giving "podcast_event".
	 */
	private static String analyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a refresh spinner requested before the menu item existed, so onCreateOptionsMenu
	 * can show it; also saved across recreation.
	 */
	private boolean refreshProgressShown;
	private MenuItem refreshMenuItem;
	/**
	 * Rotation of the default display captured in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Carry a pending ringtone request across permission dialogs and the system settings screen:
	 * the code is 1 for ringtone, 2 for notification and 3 for alarm, and the setting is the list
	 * position. -1 in either means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestSetting = -1;

	/**
	 * Builds a PendingIntent that makes AudioService play trackIndex of this screen's playlist,
	 * and embeds a second PendingIntent that asks the playlist manager to load the saved playlist
	 * file. It is used as the autoplay callback for Download and Play. reqCode keeps each
	 * PendingIntent distinct, since PendingIntents that differ only in their extras are treated as
	 * the same one.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int reqCode) {
		Intent i = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, context, AudioService.class);
		i.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
		i.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
		// The playlist id is optional; without a playlist only the track index identifies what to
		// play.
		if (playlist != null) {
			i.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", playlist.id);
		}
		i.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX", Podcast30464_PlaylistManager.getActionPrefix());
		// An empty title is left out of the intent instead of being sent as an empty extra.
		if (title != null && !title.isEmpty()) {
			i.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", title);
		}
		Intent piIntent = Podcast30464_PlaylistManager.createLoadIntent(context, "Podcast30464_playlist.json");
		i.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), piIntent, 0));
		return PendingIntent.getService(context, reqCode, i, 0);
	}

	/**
	 * Builds the text used to share a track, wrapped in the listening_to string. Without a title
	 * the URI alone is used; with a title a parenthesised list of artist, album and date is
	 * appended, then the URI. Example: title "Ep 1", artist "Host", no album, a year that
	 * DateParser reads as a date, and URI u give "Ep 1 (Host, <abbreviated date>) u" inside the
	 * template.
	 */
	private String buildTrackTitle(AudioItem m) {
		String title = "";
		if (m != null) {
			title = m.title;
			// A missing title falls back to the URI; when the URI is empty too, the title part is
			// an empty string.
			if (title == null || title.length() <= 0) {
				title = m.uri;
				if (title != null && title.length() > 0) {
					title = m.uri;
				}
				else {
					title = "";
				}
			}
			else {
				String artist = m.artist;
				String album = m.album;
				String year = m.year;
				boolean hasArtist, hasAlbum, hasYear;
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				// The parenthesised part lists whichever of artist, album and year are present, in
				// that order and separated by commas; with none present no parentheses are added.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							// The year text goes through DateParser and is shown as an abbreviated
							// date, so DateParser.parse must return a Date for it; getTime is
							// called on the result directly.
							Date d = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							Date d = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasYear) {
						Date d = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}
				// A space separates the text from the URI, which ends every titled entry.
				if (title.length() > 0) title += " ";
				title += m.uri;
			}
		}
		// Every path, including a null item, ends here, so the result is always the listening_to
		// template even when its argument is empty.
		title = getString(R.string.listening_to, title);
		return title;
	}

	/**
	 * Handles local broadcasts from the playlist manager service. A loaded or expanded playlist
	 * replaces the shown one, takes this screen's repeat and shuffle modes, is merged into the
	 * audio service and refreshed in the adapter; a failed load starts a fresh expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			final PlaylistStatus plstat;
			if ("frog.makcrit.mak.plekenture.Podcast30464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The check runs against the old playlist, before it is replaced below: the new
				// list goes to the service only when the service has none or is already playing
				// this screen's list, so another screen's playback is left alone.
				boolean autoPlay = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.isSamePlaylist(playlist))
						autoPlay = true;
				}
				final RepeatMode repeatMode = RepeatMode.OFF;
				final ShuffleMode shuffleMode = currentShuffleMode();
				// The manager publishes its result through a static current playlist rather than
				// inside the broadcast intent; a null value leaves the screen unchanged.
				Playlist p = Podcast30464_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					updateAdapter();
					// A loaded list is written back right away, unlike an expanded one, which the
					// manager saves itself when asked to save after expanding.
					savePlaylist();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Keeps the repeat menu in step with the new playlist.
					supportInvalidateOptionsMenu();
				}
			}
			else if ("frog.makcrit.mak.plekenture.Podcast30464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the track resources are expanded instead;
				// the PLAYLIST_EXPANDED broadcast then delivers the list.
				refreshPlaylist();
			}
			else if ("frog.makcrit.mak.plekenture.Podcast30464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoPlay = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.isSamePlaylist(playlist))
						autoPlay = true;
				}
				final RepeatMode repeatMode = RepeatMode.OFF;
				final ShuffleMode shuffleMode = currentShuffleMode();
				Playlist p = Podcast30464_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					updateAdapter();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Keeps the repeat menu and the refresh item in step with the new playlist.
					supportInvalidateOptionsMenu();
				}
				// Stops the refresh spinner whether or not the manager produced a playlist.
				hideRefreshProgress();
			}
			else if ("frog.makcrit.mak.plekenture.Podcast30464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("frog.makcrit.mak.plekenture.Podcast30464.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds the name of a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for any other text.
				String status = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");
				if (status != null) {
					plstat = PlaylistStatus.valueOf(status);
					switch (plstat) {
					// Only an expansion error needs handling here, to stop the spinner started by
					// refreshPlaylist.
					case ERROR_EXPANDING:
						hideRefreshProgress();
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

	/**
	 * Reacts to AudioService broadcasts only while the service is playing this screen's playlist;
	 * broadcasts about any other playlist are dropped at the top.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {
				String state;
				int playerType;
				state = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
				playerType = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
				// The whole list is redrawn so every row shows the new player state.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
			else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position in the SEEK_POSITION extra drives both the seek bar and the
					// time label, formatted by TimeFormatter.
					final int pos = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.formatTime(pos));
				}
			}
			else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {
				// Service errors replace the text in the track title view; setStatusText also
				// stores it so it survives recreation.
				String msg = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
				if (msg != null) {
					setStatusText(msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Keeps the list in step with the cache service: status changes and a finished cache file load
	 * redraw the rows, deleting a file that belongs to this playlist shows a toast, and errors
	 * show their message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String from = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(from);
					}
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED".equals(action)) {
				String from = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (playlist != null) {
						// Only deletions of files that belong to this playlist produce the toast;
						// indexOfUri returns -1 for any other URI.
						final int ix = playlist.indexOfUri(from);
						if (ix != -1) {
							Toast.makeText(Podcast30464.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
				if (filename != null) {
					// These are the two files selected and preloaded when the cache connects; once
					// either finishes loading, item states may differ from the files on disk, so a
					// sync runs before the rows are redrawn.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast30464_cache.dat")) {
						startCacheSync();
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
				// Empty messages are skipped so no blank toast appears.
				if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast30464.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Walks the playlist on a background thread and corrects each item's cache record: a kept file
	 * that is gone or unusable loses its keep flag, a DOWNLOADED entry is kept or reset to NONE
	 * depending on its file, queued downloads are started, and PLAYING or STREAMING marks are
	 * moved to the item the service is really playing. It returns whether anything changed so
	 * onPostExecute redraws the list at most once. The activity's fields are read directly while
	 * it runs.
	 */
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Copied to a local so a null written by onStop during the walk does not affect this
			// pass.
			final AudioCacheService audioCacheService = Podcast30464.this.audioCacheService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				// allow decides whether cached files may be used at all; canDownload decides
				// whether queued items may start downloading now.
				final boolean allow = NetworkUtils.canUseCache();
				final boolean canDownload = NetworkUtils.isDownloadAllowed();
				if (audioService != null) {
					// When the service is playing another playlist, rows are compared against
					// AudioItem.empty() instead of the service's current item.
					boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem serviceItem = (playlistIsPlaying ?
							audioService.getCurrentItem() : AudioItem.empty());
					final int numItems = playlist.size();
					for (int ix = 0; ix < numItems; ix++) {
						// Checked before each item so a cancel from onStop ends the walk between
						// items.
						if (isCancelled()) break;
						AudioItem m = playlist.getItem(ix);
						if (m != null) {
							final String uri = m.uri;
							final boolean isPlayingItem = m.isSameAs(serviceItem);
							if (audioCacheService.hasItem(uri)) {
								CacheItem item = audioCacheService.getCacheItem(uri);
								// A kept entry stays kept only while cached files may be used and
								// its file name is non-empty and exists in the cache path;
								// otherwise the flag is dropped.
								if (item.keep) {
									boolean canUseFile = allow;
									canUseFile = canUseFile && audioCacheService != null
											&& item.fileName != null && item.fileName.length() > 0
											&& new File(audioCacheService.getCachePath(item.fileName)).exists();
									if (!canUseFile) {
										audioCacheService.setKeepFlag(uri, false);
										changed = true;
									}
								}
								else if (item.state == CacheState.DOWNLOADED) {
									boolean canUseFile = allow;
									canUseFile = canUseFile && audioCacheService != null
											&& item.fileName != null && item.fileName.length() > 0
											&& new File(audioCacheService.getCachePath(item.fileName)).exists();
									if (canUseFile) {
										audioCacheService.setKeepFlag(uri, true);
									}
									else {
										audioCacheService.setStatus(uri, CacheState.NONE);
									}
									changed = true;
								}
								// Queued items start downloading only when downloads are allowed,
								// and only for downloadable items that are not live streams.
								CacheState state = item.state;
								if ((canDownload) && (state == CacheState.QUEUED)) {
									if (m.isDownloadable() && !m.trackType.isLiveStream()) {
										audioCacheService.downloadAudio(m.uri, false);
									}
								}
								else if (state == CacheState.PLAYING
									|| state == CacheState.STREAMING) {
									if (!playlistIsPlaying || !isPlayingItem) {
										audioCacheService.setStatus(uri, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The item the service is playing gets STREAMING or PLAYING from the
							// service's live state, or PAUSED when paused; this runs even for an
							// item that had no cache record.
							if (playlistIsPlaying && isPlayingItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheState.STREAMING);
									}
									else {
										audioCacheService.setStatus(uri, CacheState.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					final int numItems = playlist.size();
					for (int ix = 0; ix < numItems; ix++) {
						if (isCancelled()) break;
						AudioItem m = playlist.getItem(ix);
						if (m != null) {
							final String uri = m.uri;
							if (audioCacheService.hasItem(uri)) {
								CacheItem item = audioCacheService.getCacheItem(uri);
								if (item.keep) {
									boolean canUseFile = allow;
									canUseFile = canUseFile && audioCacheService != null
											&& item.fileName != null && item.fileName.length() > 0
											&& new File(audioCacheService.getCachePath(item.fileName)).exists();
									if (!canUseFile) {
										audioCacheService.setKeepFlag(uri, false);
										changed = true;
										continue;
									}
								}
								else if (item.state == CacheState.DOWNLOADED) {
									boolean canUseFile = allow;
									canUseFile = canUseFile && audioCacheService != null
											&& item.fileName != null && item.fileName.length() > 0
											&& new File(audioCacheService.getCachePath(item.fileName)).exists();
									if (canUseFile) {
										audioCacheService.setKeepFlag(uri, true);
									}
									else {
										audioCacheService.setStatus(uri, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Boxed so onPostExecute can cast the Object result back to Boolean.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean b = (Boolean) result;
			// A cancelled task's result is discarded and the list is not redrawn.
			if (!isCancelled()) {
				if (b.booleanValue() && recyclerView != null) {
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Runs the ringtone action for requestCode once write access to external storage is held: 1
	 * sets a ringtone, 2 a notification sound and 3 an alarm sound for the item at setting.
	 * Without the permission it shows a rationale dialog or asks the system directly and returns,
	 * and onRequestPermissionsResult finishes the work using the stored fields. The pending fields
	 * are reset to -1 on every exit except while a request is outstanding.
	 */
	private void requestWritePermission(int requestCode, int setting) {
		permissionRequestCode = requestCode;
		permissionRequestSetting = setting;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String s = getString(R.string.file_save_permission_request);
				// The OK path asks again with the stored permissionRequestCode, because the
				// listener runs later and the parameter is not final, so the anonymous class
				// cannot capture it.
				showConfirmDialog(s, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast30464.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionRequestSetting = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestSetting = -1;
					}
				});
				return;
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
				return;
			}
		}
		// The permission is already held, so the action runs immediately.
		switch (requestCode) {
		case 1: setAsRingtone(setting, RingtoneManager.TYPE_RINGTONE); break;
		case 2: setAsRingtone(setting, RingtoneManager.TYPE_NOTIFICATION); break;
		case 3: setAsRingtone(setting, RingtoneManager.TYPE_ALARM); break;
		}
		permissionRequestCode = -1;
		permissionRequestSetting = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing request_age_ms as
	 * its maximum age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long request_age_ms) {
		Intent i = new Intent("frog.makcrit.mak.plekenture.Podcast30464.PlaylistManager.action.LOAD", null, this, Podcast30464_PlaylistManager.class);
		i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Podcast30464_playlist.json");
		i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", request_age_ms);
		startService(i);
	}

	// Fills the track info fields from the stream metadata and shows the track info dialog.
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// The pending fetch is cleared first so a recreation does not start it again; the dialog
		// work is posted to the handler so it runs on the main thread.
		trackInfoTask = null;
		trackInfoItem = null;
		Handler h = handler;
		if (h != null) {
			h.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// An empty StreamInfo, as passed when the URL failed before, gives only the
					// item title and no stream statistics.
					if (info != null && info != StreamInfo.empty()) {
						final String eol = System.getProperty("line.separator");
						String title;
						// A current song title is added below the item title after a blank line.
						if (info.getSongTitle().length() > 0) {
							title =
									item.title
									+ eol + eol
									+ info.getSongTitle();
						}
						else {
							title = item.title;
						}
						trackInfoTitle = title;
						// Builds the statistics block one line each: online or offline status,
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate.
						String fmt =
								getString(info.status != 0 ?
										R.string.metadata_status_online
										: R.string.metadata_status_offline)
										+ eol
										+ getString(R.string.metadata_current_listeners,
												info.currentListeners, info.uniqueListeners)
										+ eol
										+ getString(R.string.metadata_peak_listeners,
												info.peakListeners)
										+ eol
										+ getString(R.string.metadata_max_listeners,
												info.maxListeners)
										+ eol
										+ getString(R.string.metadata_bitrate,
												info.bitrate);
						trackInfoShoutcast = fmt;
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Live streams carry no tag data here, so the artist, album and year sections
					// stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shows an OK/Cancel dialog. Both buttons go to acceptListener, which tells them apart by its
	 * which argument, and cancelListener handles the dialog being cancelled, for example with
	 * Back.
	 */
	private void showConfirmDialog(String msg,
			DialogInterface.OnClickListener acceptListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(msg)
		.setPositiveButton(android.R.string.ok, acceptListener)
		.setNegativeButton(android.R.string.cancel, acceptListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Moves the seek bar and time label to the service's position and reschedules itself every
	 * second while the service is playing, so it stops by itself when playback stops. A position
	 * of -1 shows "0:00" as the time.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.formatTime(pos));
				}
				else {
					seekBar.setProgress(pos);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Looks the label up on first use and does nothing when the layout has none.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * True when the URL is non-null and differs from the last one that failed, so a page known to
	 * be bad is not fetched again.
	 */
	private boolean isNewHtml(String htmlUrl) {
		return htmlUrl != null
				&& !htmlUrl.equals(lastBadHtml);
	}

	/**
	 * Explains why access is needed, then opens the system screen for modifying system settings
	 * for this package. Request code 50 ties the return to onActivityResult, which goes on to
	 * requestWritePermission if access was granted; Cancel or dismissing the dialog drops the
	 * pending request.
	 */
	private void requestWriteSettings(final int requestCode, final int setting) {
		permissionRequestCode = requestCode;
		permissionRequestSetting = setting;
		String s = getString(R.string.write_settings_permission_request);
		showConfirmDialog(s, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:frog.makcrit.mak.plekenture"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					permissionRequestSetting = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionRequestSetting = -1;
			}
		});
	}

	// Hands a newly loaded playlist to the audio service, keeping its current track where possible.
	private void mergeWithServicePlaylist(Playlist newPlaylist) {
		// Does nothing when the service or the new list is missing; otherwise the service always
		// ends up holding newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// The comparison uses the playlist field, which callers have already set to
				// newPlaylist. A service list for a different playlist returns early and leaves
				// the service untouched; a different instance of the same playlist has its current
				// track carried over.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The service list's index is used only while it still points at the item
					// being played; otherwise that item is looked up in the new list, first as the
					// same item and then by URI. Example: the service is at index 3, but the
					// playing item now sits at 5 in the new list, so 5 is used.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index that was not found, -1, leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's player state so rows and the context menu show the right
				// play and pause choices.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Handles the return from the write-settings screen started with code 50: if access is now
	 * granted and a request is pending, the storage permission step runs next; if not, the pending
	 * request is dropped. Every result still reaches the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 &&
						permissionRequestSetting != -1) {
					requestWritePermission(permissionRequestCode,
							permissionRequestSetting);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionRequestSetting = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the row context menu built in onCreateContextMenu. It returns true for every known
	 * group, even when the action was skipped because its switch is off, the playlist is missing
	 * or no service is bound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int pos = item.getItemId();
		// An item id of -1 is not a list position, so the item goes to the base class.
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		// Group ids are the ones set in onCreateContextMenu; the item id carries the list
		// position.
		switch (groupId)
		{
		case 1:
			// The ringtone-type actions need system settings write access first; without it the
			// settings screen is requested and the flow resumes in onActivityResult with the same
			// code and position.
			if (allowRingtone) {
				if (canWriteSettings()) {
					requestWritePermission(1, pos);
				}
				else {
					requestWriteSettings(1, pos);
				}
			}
			break;
		case 2:
			if (allowNotificationSound) {
				if (canWriteSettings()) {
					requestWritePermission(2, pos);
				}
				else {
					requestWriteSettings(2, pos);
				}
			}
			break;
		case 3:
			if (allowAlarmSound) {
				if (canWriteSettings()) {
					requestWritePermission(3, pos);
				}
				else {
					requestWriteSettings(3, pos);
				}
			}
			break;
		case 4:
			// Shares the row's title text; when the playlist or the item is missing, a toast
			// explains why instead.
			if (allowShare) {
				String title = "";
				Intent share = null;
				int toastId = 0;
				if (playlist != null) {
					AudioItem m = playlist.getItem(pos);
					if (m != null) {
						title = buildTrackTitle(m);
						if (title.length() == 0) {
							title = getString(R.string.listening_to, AppNames.getName(this, accentColor));
						}
						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, title);
					}
					else {
						toastId = R.string.error_could_not_get_selected_item;
					}
				}
				else {
					toastId = R.string.error_no_playlist;
				}
				if (share != null) {
					startActivity(share);
				}
				else {
					Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 11:
			// Download and Play
			if (playlist != null) {
				AudioItem m = playlist.getItem(pos);
				// Items that are not downloadable, and live streams, are ignored.
				if (m != null && m.isDownloadable() && !m.trackType.isLiveStream()) {
					// A new request code for each call keeps this play PendingIntent apart from
					// earlier ones.
					final int reqCode = IdGenerator.next();
					PendingIntent playIntent = createPlayIntent(this, playlist, pos, m.title, reqCode);
					if (playIntent != null) {
						// With the cache service bound the download starts directly; otherwise an
						// intent starts the service with the URI and the autoplay intent, and the
						// download runs there.
						if (audioCacheService != null) {
							audioCacheService.startDownload(m.uri, false, true, playIntent);
						}
						else {
							Intent i = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", m.uri);
							i.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
							i.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", playIntent);
							startService(i);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Download
			if (playlist != null) {
				AudioItem m = playlist.getItem(pos);
				if (m != null && m.isDownloadable() && !m.trackType.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadAudio(m.uri, false);
					}
					else {
						Intent i = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", m.uri);
						i.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
						startService(i);
					}
				}
			}
			break;
		case 13:
			// Cancel Download
			if (playlist != null && audioCacheService != null) {
				AudioItem m = playlist.getItem(pos);
				if (m != null) {
					audioCacheService.cancelDownload(m.uri);
				}
			}
			break;
		case 14:
		case 15:
			// Stream / Play
			playTrack(pos);
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause
			if (audioService != null && playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				boolean selected = playlist.isSamePlaylist(serviceList);
				selected = selected && playlist.isCurrentIndex(pos);
				if (selected) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			break;
		case 17:
			// Stop
			if (audioService != null && playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				boolean selected = playlist.isSamePlaylist(serviceList);
				selected = selected && playlist.isCurrentIndex(pos);
				if (selected) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			break;
		case 18:
			// Rewind
			if (audioService != null && playlist != null) {
				boolean changed = false;
				Playlist serviceList = audioService.getPlaylist();
				boolean selected = playlist.isSamePlaylist(serviceList);
				selected = selected && playlist.isCurrentIndex(pos);
				if (selected) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					// Rewinding the playing row seeks the service to 0 and clears its stored
					// progress; for any other row only the stored progress is cleared, which
					// playTrack reads as the next start position.
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(pos), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(pos), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Delete download
			if (playlist != null) {
				AudioItem m = playlist.getItem(pos);
				if (m != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(m.uri);
					}
					else {
						Intent i = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", m.uri);
						startService(i);
					}
				}
			}
			break;
		case 6:
			// Track info
			if (playlist != null) {
				AudioItem m = playlist.getItem(pos);
				if (m != null) {
					m.trackType.isLiveStream();
					trackInfoItem = m;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the list, restores dialog and refresh state after recreation, then either asks the
	 * manager to load the saved playlist, when it is expandable, or builds the playlist directly
	 * from resources. When the manager is already loading, only the flags are set and a running
	 * expansion shows the spinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast30464_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppNames.getId(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean invokedFromNotification = false;
		if (intent != null) {
			if (savedInstanceState == null) {
				// The autoplay index is read only on a fresh start, so a recreation does not play
				// the track again.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			invokedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A launch from a notification does not autoplay.
		autoPlayPending = savedInstanceState == null && !invokedFromNotification;
		if (!Podcast30464_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast30464_track_types, R.array.Podcast30464_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long request_age_ms;
				// A saved playlist up to a day old is accepted, 24 * 60 * 60 * 1000 = 86,400,000
				// ms; while track info is shown or pending, 0 is passed as the maximum age
				// instead.
				if (!showingTrackInfo && trackInfoItem == null) {
					request_age_ms = 24 * 60 * 60 * 1000;
				}
				else {
					request_age_ms = 0;
				}
				loadPlaylist(request_age_ms);
			}
			else {
				// A list that needs no expansion is built synchronously from the four resource
				// arrays in the given asset folder.
				PlaylistExpander pe = new PlaylistExpander(this);
				pe.folder = "Podcast30464/podcast_playlist_388441_341420_30464";
				pe = pe.addTracks(this,
						R.array.Podcast30464_track_files, R.array.Podcast30464_track_titles,
						R.array.Podcast30464_track_descriptions, R.array.Podcast30464_track_types);
				pe.source = PlaylistSource.MANUAL;
				pe.shuffleMode = currentShuffleMode();
				pe.repeatMode = RepeatMode.OFF;
				pe.ownerClassName = "frog.makcrit.mak.plekenture.Podcast30464_Episode";
				playlist = pe.build();
				updateAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast30464_track_types, R.array.Podcast30464_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast30464_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * On connect the playlists are reconciled: if the service already holds a non-empty list with
	 * the same items, this screen adopts the service's instance; if it holds none or an empty one,
	 * it is given this screen's list. Then a cache sync runs and any pending autoplay fires, but
	 * only when the service is stopped or paused on another playlist, so a track that is playing
	 * is not interrupted.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName cn, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					// Take over the service's playlist when it holds the same items.
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						// The adapter is switched to the same instance so rows show changes the
						// service makes to it.
						PodcastListAdapter a = (PodcastListAdapter) recyclerView.getAdapter();
						if (a != null) {
							a.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else {
					// A missing or empty service list is replaced by this screen's list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				startCacheSync();
				boolean playlistIsPlaying =
						playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: a service paused on another screen's playlist gives true; paused on
				// this playlist gives false, so the user's paused track stays as it is.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlistIsPlaying);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					// Autoplay fires at most once: both flags are cleared even when playback was
					// not started.
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// Rebuilds the menu so the go-to-current-track item matches the bound service.
			supportInvalidateOptionsMenu();
		}
		public void onServiceDisconnected(ComponentName cn) {
			// Only the bound flag is reset; audioService keeps its last reference until onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * On connect it selects the shared cache file, preloads this screen's cache file, gives the
	 * adapter the cache source and starts a sync; the LOADED broadcast for those files starts
	 * another sync once they are read.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName cn, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Podcast30464_cache.dat");
			if (audioService != null && playlist != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(audioServicePlaylist)) {
					audioService.setAutoPlay(true);
				}
			}
			PodcastListAdapter a = (PodcastListAdapter) recyclerView.getAdapter();
			if (a != null) {
				a.setCacheSource(audioCacheService);
			}
			startCacheSync();
		}
		public void onServiceDisconnected(ComponentName cn) {
			audioCacheBound = false;
			cacheProvider = null;
			PodcastListAdapter a = (PodcastListAdapter) recyclerView.getAdapter();
			if (a != null) {
				// Detaches the cache from the adapter so rows stop reading from the disconnected
				// service.
				a.setCacheSource((CacheSource) null);
			}
		}
	};

	/**
	 * Flipped on each blink tick; it starts false, so the first tick hides the label and the next
	 * shows it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created along with the activity on its thread; fetch callbacks post dialog changes through
	 * it.
	 */
	private final Handler handler = new Handler();
	// Toggles the visibility of the current time on each tick.
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		public void run() {
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Creates each dialog once; onPrepareDialog fills it each time it is shown. Cancelling the
	 * progress dialog stops the running fetch and forgets the item, and the info dialog clears
	 * showingTrackInfo when closed with OK or cancelled.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface cancelDialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			// Kept in a field because onPrepareDialog and onSaveInstanceState read views inside
			// it.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Inflates the menu, keeps Share as an always-visible action when it is enabled, and keeps
	 * Refresh only for expandable playlists. A refresh started before the menu existed is shown
	 * now through refreshProgressShown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (!showShareAction) {
			menu.removeItem(R.id.share);
		}
		else {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Supplies the shuffle mode given to every playlist this screen loads, expands or builds, and
	 * decides which message the shuffle indicator picks.
	 */
	private ShuffleMode currentShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, the player state name and the current track index in
	 * this activity's private preferences; updateAdapter later scrolls back to listIndex. commit
	 * writes synchronously, so the values are stored before the method returns.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int lastCompletelyVisiblePosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example on an empty list, so 0 is stored.
			if (lastCompletelyVisiblePosition == -1) {
				lastCompletelyVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", lastCompletelyVisiblePosition);
					if (playlist != null) {
						// playlist.playerState must be non-null here or name() throws.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels any track info fetch and drops the item and service references before the
		// activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the toolbar menu; b records whether the item was consumed, and unhandled items,
	 * including the repeat items when there is no playlist, fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			boolean playlistIsPlaying = false;
			int currentTrackIndex = -1;
			// Going to the current track needs the service to play this playlist with a current
			// index; the episode screen gets the index in the intent and the playlist through the
			// manager's static slot.
			if (playlist != null && audioService != null) {
				playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				currentTrackIndex = playlist.getCurrentIndex();
			}
			if (playlistIsPlaying && currentTrackIndex != -1) {
				Intent i = new Intent(this, Podcast30464_Episode.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("TRACK_INDEX", currentTrackIndex);
				Podcast30464_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(i);
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		case R.id.refresh: {
			// The scroll position is saved first so updateAdapter can return to it when the
			// refreshed playlist arrives.
			savePosition();
			refreshPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
		break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			else {
				b = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			}
			else {
				b = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			else {
				b = false;
			}
			break;
		case R.id.share: {
			String title = "";
			// Prefers what the service reports as now playing, dropping its no_track placeholder,
			// and appends the current item's URI; without a prepared service the playlist's
			// current item is described instead. An empty result falls back to the app name.
			if (audioService != null && audioService.isPrepared()) {
				title = audioService.getNowPlayingText();
				if (title == null || title.length() <= 0
						|| title.equals(getString(R.string.no_track))) {
					title = "";
				}
				else {
					title = getString(R.string.listening_to, title);
				}
				AudioItem m = audioService.getCurrentItem();
				if (m != null) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + m.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem m = playlist.getCurrentItem();
				title = buildTrackTitle(m);
			}
			if (title.length() == 0) {
				title = getString(R.string.listening_to, AppNames.getName(this, accentColor));
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(share);
		}
		break;
		case R.id.shuffle_mode_on: {
			ShuffleMode mode = ShuffleMode.SHUFFLE;
			b = false;
		}
		break;
		case R.id.shuffle_mode_off: {
			ShuffleMode mode = ShuffleMode.SEQUENTIAL;
			b = false;
		}
		break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		default:
			b = false;
			break;
		}
		if (!b) {
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}

	@Override
	protected void onPause() {
		// Saves the list position every time the screen loses focus, and clears retainingInstance.
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Applies the mode to the service and to the shown playlist, stores its name under REPEAT_MODE
	 * in the shared preferences file, and shows msg when one is given. A single Toast is reused,
	 * so quick taps replace its text instead of stacking toasts.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("frog.makcrit.mak.plekenture.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			if (msg != null && msg.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view as a spinner; when the menu item does not exist yet,
	 * refreshProgressShown records the request so onCreateOptionsMenu can show it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressShown = false;
		}
		else {
			refreshProgressShown = true;
		}
	}

	/**
	 * Collapses the spinner if the item exists and always clears a pending request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressShown = false;
	}

	/**
	 * For the info dialog it fills each section from the trackInfo fields, hiding its heading,
	 * rule and text when the value is empty. For the progress dialog it starts the fetch that fits
	 * trackInfoItem: stream metadata for live streams, tags read from the asset file for bundled
	 * items, or tags from the URI otherwise; with no item the dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)
							trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or null title shows the track_has_no_title text.
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistUnderscore = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)
							trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistUnderscore != null) {
							artistUnderscore.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistUnderscore != null) {
							artistUnderscore.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumUnderscore = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)
							trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumUnderscore != null) {
							albumUnderscore.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumUnderscore != null) {
							albumUnderscore.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearUnderscore = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)
							trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearUnderscore != null) {
							yearUnderscore.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearUnderscore != null) {
							yearUnderscore.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastUnderscore = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)
							trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastUnderscore != null) {
							shoutcastUnderscore.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastUnderscore != null) {
							shoutcastUnderscore.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionUnderscore = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)
							trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionUnderscore != null) {
							descriptionUnderscore.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The saved scroll is applied through post, so it runs after this call
							// has returned and the view has taken the new text.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionUnderscore != null) {
							descriptionUnderscore.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem m = trackInfoItem;
			if (m != null) {
				if (m.trackType.isLiveStream()) {
					// A URL that failed before is not fetched again; the dialog then shows the
					// item with no stream statistics.
					if (isNewHtml(m.uri)) {
						trackInfoItem = m;
						MetadataListener listener = new MetadataListener(m);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{m.uri});
					}
					else {
						showTrackInfo(m, StreamInfo.empty());
					}
				}
				else {
					trackInfoItem = m;
					AssetInfoListener listener = new AssetInfoListener(m);
					if (m.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String path = m.uri;
							String folder = playlist.folder;
							// Asset paths are relative to the playlist folder when it has one,
							// giving folder + "/" + uri.
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch is given up and the
							// progress dialog removed; the removal is posted because this code
							// runs while that dialog is being prepared.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							Handler h = handler;
							if (h != null) {
								h.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					}
					else {
						MetadataTask task = new MetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{m.uri});
					}
				}
			}
			else {
				// No item to fetch, so the progress dialog is closed through the handler.
				Handler h = handler;
				if (h != null) {
					h.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Shows the go-to-current-track item only when the service plays this playlist and it has a
	 * current index, the same test onOptionsItemSelected applies.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean playlistIsPlaying = false;
			int currentTrackIndex = -1;
			if (playlist != null && audioService != null) {
				playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				currentTrackIndex = playlist.getCurrentIndex();
			}
			boolean showGotoCurrentTrackMenu =
					playlistIsPlaying && currentTrackIndex != -1;
			menuItem.setVisible(showGotoCurrentTrackMenu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Completes a storage permission request: codes 1 to 3 run the matching ringtone action on the
	 * stored position when the first result is a grant. The pending fields are reset for every
	 * code, including those passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionRequestSetting, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionRequestSetting, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionRequestSetting, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionRequestSetting = -1;
	}

	/**
	 * For expandable playlists it picks up work the manager finished while the screen was stopped:
	 * an EXPANDED status expands again, and a SAVED status reloads the file, accepting up to a day
	 * of age, 1000*60*60*24 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus s = Podcast30464_PlaylistManager.readStatus(this);
			if (s == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (s == PlaylistStatus.SAVED) {
				loadPlaylist(1000*60*60*24);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Stores the text for onSaveInstanceState and shows it in the track title view when the layout
	 * has one.
	 */
	private void setStatusText(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state, the status text and the refresh flags under the keys
	 * onCreate reads back. The scroll offset is read from the live view only while the dialog is
	 * showing; otherwise the stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AudioItem item = trackInfoItem;
		if (item != null) {
			outState.putParcelable("GettingTrackInfo", item);
		}
		outState.putString("LastBad7Html",
				lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// Receives the metadata of a live stream.
	private class MetadataListener implements MetadataFetchTask.DownloadCallback {

		/**
		 * Item the fetch was started for; the callbacks use it even after trackInfoItem has been
		 * cleared.
		 */
		private AudioItem savedItem;

		public MetadataListener (AudioItem item) {
			super();
			savedItem = item;
		}

		/**
		 * Clears all fetch state and closes the progress dialog through the handler.
		 */
		public void onCancelled() {
			showingTrackInfo = false;
			trackInfoTask = null;
			trackInfoItem = null;
			Handler h = handler;
			if (h != null) {
				h.post(new Runnable() {
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}

		@Override
		public void onStreamInfo(StreamInfo result) {
			showTrackInfo(savedItem, result);
		}

		@Override
		public void onError(String url, int code) {
			// Only a bad page or an exception marks the URL, so isNewHtml skips it next time;
			// other error codes leave it free to be tried again.
			if (code == MetadataFetchTask.ERROR_BAD_PAGE || code == MetadataFetchTask.ERROR_EXCEPTION)
				lastBadHtml = url;
		}

		public void onPreExecute() {
		}

		public void onProgressUpdate(Integer... progress) {
		}
	}

	// Receives the tags of a bundled asset or a remote file.
	private class AssetInfoListener implements InfoCallback {

		/**
		 * Item the fetch was started for, used for the fallback title and the description.
		 */
		private AudioItem savedItem;

		public AssetInfoListener (AudioItem item) {
			super();
			savedItem = item;
		}

		/**
		 * Clears all fetch state and closes the progress dialog through the handler.
		 */
		public void onCancelled() {
			showingTrackInfo = false;
			trackInfoTask = null;
			trackInfoItem = null;
			Handler h = handler;
			if (h != null) {
				h.post(new Runnable() {
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}

		@Override
		public void onTrackInfo(TrackInfo result) {
			// Clears the fetch first, then on the handler closes the progress dialog and either
			// fills the dialog fields or shows an error toast for a null result. Missing tags
			// become empty strings so their sections hide, and a missing title falls back to the
			// item's title.
			trackInfoTask = null;
			trackInfoItem = null;
			Handler h = handler;
			if (h != null) {
				final TrackInfo info = result;
				h.post(new Runnable() {
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						if (info != null) {
							String t = info.title;
							trackInfoTitle = (t == null || t.length() == 0) ? savedItem.title : t;
							String a = info.album;
							trackInfoAlbum = (a == null) ? "" : a;
							String ar = info.artist;
							trackInfoArtist = (ar == null) ? "" : ar;
							String y = info.year;
							trackInfoYear = (y == null) ? "" : y;
							trackInfoShoutcast = "";
							trackInfoDescription = savedItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
						else {
							Toast.makeText(Podcast30464.this,
									R.string.getting_track_info_error,
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}

		public void onPreExecute() {
		}

		public void onProgressUpdate(Integer... progress) {
		}
	}

	/**
	 * Starts, binds and registers everything onStop tears down. The audio service is only bound,
	 * while the cache service is also started, which keeps it running after unbinding; if the
	 * cache is already bound its files are selected and preloaded again. Each receiver is
	 * registered only when its field is null, keeping registration and unregistration paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !audioServiceStarting) {
			audioServiceStarting = true;
			Intent i = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, this, AudioService.class);
			i.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
			// The bind result arrives in audioServiceConnection; until then audioService stays as
			// it was.
			bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent i = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(i);
			bindService(i, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (audioCacheBound) {
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preload("Podcast30464_cache.dat");
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.Podcast30464.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("frog.makcrit.mak.plekenture.Podcast30464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("frog.makcrit.mak.plekenture.Podcast30464.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("frog.makcrit.mak.plekenture.Podcast30464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("frog.makcrit.mak.plekenture.Podcast30464.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A save is skipped while the manager is already saving; non-expandable lists are rebuilt
		// from resources and are never saved.
		if (playlistExpandable && !Podcast30464_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
		}
		PodcastListAdapter a = (PodcastListAdapter) recyclerView.getAdapter();
		if (a != null) {
			a.setCacheSource((CacheSource) null);
		}
		// requestSave runs before the field is cleared below, so it receives the bound cache
		// service, or null when none is bound.
		AudioCacheService.requestSave(this, audioCacheService);
		if (audioCacheBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int titleColor) {
		if (swatch != -1) {
			toolbarSwatch = swatch;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Makes pos current in the shown playlist, gives that playlist to the service and asks it to
	 * play pos, starting from the cache's stored progress when it is 0 or more. Nothing is sent
	 * when the adapter has no item at pos or no service is bound yet; if the binding was lost, the
	 * same intent is used to bind again.
	 */
	private void playTrack(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		PodcastListAdapter a =
				(PodcastListAdapter) recyclerView.getAdapter();
		AudioItem m = null;
		if (a != null) {
			m = (AudioItem) a.getItem(pos);
		}
		if (m != null && audioService != null) {
			// Attach our playlist to the service
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", pos);
			if (audioCacheService != null)  {
				int playProgress = audioCacheService.getProgress(m.uri);
				// A negative stored progress sends no SEEK_TO, so the service starts the track
				// without a seek position.
				if (playProgress >= 0) {
					i.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", playProgress);
				}
			}
			startService(i);
			trackTitleView = null;
			if (!audioServiceBound) {
				audioServiceStarting = true;
				bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks the preconditions and hands the item to SetRingtoneService: external storage must be
	 * mounted, the position valid and the item not a live stream, and a ringtone, unlike a
	 * notification or alarm sound, needs a device with phone capability. Each failure shows a
	 * toast that names the sound type.
	 */
	private void setAsRingtone(int pos, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem m = null;
			if (playlist.isValidIndex(pos)) {
				m = playlist.getItem(pos);
			}
			if (m != null) {
				if (m.trackType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeRingtoneType(type)), Toast.LENGTH_LONG).show();
					return;
				}
				boolean mayBeCellular = true;
				TelephonyManager tm =
						(TelephonyManager) getSystemService(
								Context.TELEPHONY_SERVICE);
				// A missing TelephonyManager counts as possibly cellular, so only a device
				// reporting PHONE_TYPE_NONE is refused.
				mayBeCellular = tm == null
						|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
				boolean allowSelectRingtone = true;
				if (!mayBeCellular) {
					if (type == RingtoneManager.TYPE_RINGTONE) {
						allowSelectRingtone = false;
					}
				}
				if (!allowSelectRingtone) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
					return;
				}
				Intent i = new Intent(this, SetRingtoneService.class);
				i.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", m);
				i.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				i.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", type);
				startService(i);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String describeRingtoneType(int type) {
		int stringId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist and cache source,
	 * then scrolls to the saved listIndex. It is the second place where a pending autoplay fires,
	 * covering the case where the service connected before the playlist arrived.
	 */
	void updateAdapter() {
		if (recyclerView == null) return;
		RecyclerView.Adapter a =
				recyclerView.getAdapter();
		if (a == null) {
			recyclerView.setAdapter(new PodcastListAdapter(this, this,
					this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30464));
		}
		else {
			a = recyclerView.getAdapter();
			PodcastListAdapter listAdapter =
					(PodcastListAdapter) a;
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
				// The cache source is replaced only when one is bound.
				if (audioCacheService != null) {
					listAdapter.setCacheSource(audioCacheService);
				}
			}
		}
		{
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Start playing here if we were started by an intent
				boolean playlistIsPlaying =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistIsPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean playlistIsPlaying =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistIsPlaying)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30464_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Opens the episode screen for the tapped row after any interstitial; the playlist travels
	 * through the manager's static slot, not the intent. Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;
		Intent i = new Intent(this, Podcast30464_Episode.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("TRACK_INDEX", position);
		Podcast30464_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.showInterstitial(this, new ActivityLauncher(this, i));
	}

	/**
	 * Builds a row's context menu: each entry uses a group id that onContextItemSelected
	 * dispatches on, with the row position as its item id. Remote downloadable items not yet
	 * cached get download, stream and transport entries chosen by their cache state; other items
	 * get play, pause, stop and rewind chosen by the playlist's player state, plus delete when
	 * cached. Share is added last for any valid row.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem m = playlist.getItem(position);
			if (m != null) {
				menu.setHeaderTitle(m.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				boolean isCurrent = true;
				if (m != null && m.isDownloadable() && !m.isLocal() && !audioCacheService.isCached(m.uri)) {
					if (allowDownload) {
						CacheState state;
						// Download is offered only when the item is not queued, downloading,
						// downloaded or playing; Download and Play is also left out while it
						// streams.
						boolean canDownload = audioCacheService != null
								&& (state = audioCacheService.getStatus(m.uri)) != CacheState.QUEUED
								&& state != CacheState.DOWNLOADING
								&& state != CacheState.DOWNLOADED
								&& state != CacheState.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(m.uri) != CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService != null && audioCacheService.getStatus(m.uri) == CacheState.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheState streamState;
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = audioCacheService != null
							&& (streamState = audioCacheService.getStatus(m.uri)) != CacheState.STREAMING
							&& streamState != CacheState.DOWNLOADING
							&& streamState != CacheState.DOWNLOADED
							&& streamState != CacheState.PLAYING;
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// isCurrent stays true only when the service plays this playlist with this row
					// current, so audioService is non-null wherever isCurrent is used below.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							|| !playlist.isCurrentIndex(position)) {
						isCurrent = false;
					}
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(m.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							|| !playlist.isCurrentIndex(position)) {
						isCurrent = false;
					}
					PlaybackState state = playlist.playerState;
					// Play is offered unless this row is current and already playing.
					if (!isCurrent || state != PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(m.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					if (m != null && audioCacheService.isCached(m.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (allowShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles the transport buttons. Play hands this playlist to the service and plays its current
	 * index, or 0 with no playlist. Previous and Next go to the service when it plays this
	 * playlist; otherwise they only move the playlist's current index and redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.pause) {
				if (audioService != null) {
					startService(
							new Intent(
									audioService.getPauseAction(),
									null,
									this, audioService.getClass()));
				}
			}
			else if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent i = new Intent(
							audioService.getPlayAction(),
							null,
							this, audioService.getClass());
					i.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
					startService(i);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(
							new Intent(
									audioService.getPreviousAction(),
									null,
									this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter rva = recyclerView.getAdapter();
					if (rva != null) {
						rva.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(
							new Intent(audioService.getNextAction(), null,
									this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter rva = recyclerView.getAdapter();
					if (rva != null) {
						rva.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(
							new Intent(audioService.getStopAction(), null,
									this, audioService.getClass()));
				}
			}
			else if (id == R.id.indicator_shuffle) {
				String msg = "";
				if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
					ShuffleMode mode = ShuffleMode.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				}
				else {
					ShuffleMode mode = ShuffleMode.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				String msg = "";
				RepeatMode rpMode = RepeatMode.OFF;
				switch (rpMode) {
					case OFF:
						RepeatMode mode = RepeatMode.ONE_TRACK;
						msg = getString(R.string.repeating_current_song);
						setRepeatMode(mode, msg);
						break;
					case ONE_TRACK:
						mode = RepeatMode.ALL_TRACKS;
						msg = getString(R.string.repeating_all_songs);
						setRepeatMode(mode, msg);
						break;
					case ALL_TRACKS:
						mode = RepeatMode.OFF;
						msg = getString(R.string.repeat_is_off);
						setRepeatMode(mode, msg);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * True when the bound service holds a playlist with the same items as the one shown.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From Android 6.0, API 23, writing system settings needs a separate grant; older versions
	 * always allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else return true;
	}

	/**
	 * Starts a new sync on each call; the field keeps only the latest task, which is the one
	 * onStop cancels.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * Asks the manager to expand the playlist from the four track resource arrays and to save the
	 * result to the playlist file. A playlist built from an expander with only the folder and
	 * modes set is placed in the manager's static slot before the request is sent. The spinner
	 * stays until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void refreshPlaylist() {
		Intent i = new Intent("frog.makcrit.mak.plekenture.Podcast30464.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30464_PlaylistManager.class);
		PlaylistExpander pe = new PlaylistExpander(this);
		pe.folder = "Podcast30464/podcast_playlist_388441_341420_30464";
		pe.source = PlaylistSource.MANUAL;
		pe.shuffleMode = currentShuffleMode();
		pe.repeatMode = RepeatMode.OFF;
		pe.ownerClassName = "frog.makcrit.mak.plekenture.Podcast30464_Episode";
		Playlist expanded = pe.build();
		Podcast30464_PlaylistManager.setCurrentPlaylist(expanded);
		i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast30464_track_files);
		i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast30464_track_titles);
		i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast30464_track_descriptions);
		i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast30464_track_types);
		i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME",
				"Podcast30464_playlist.json");
		i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshProgress();
	}

	/**
	 * The playlist is handed over through the manager's static slot; the intent carries only the
	 * action and the file name.
	 */
	private void savePlaylist() {
		Intent i = new Intent("frog.makcrit.mak.plekenture.Podcast30464.PlaylistManager.action.SAVE", null, this, Podcast30464_PlaylistManager.class);
		i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME",
				"Podcast30464_playlist.json");
		Podcast30464_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

}
