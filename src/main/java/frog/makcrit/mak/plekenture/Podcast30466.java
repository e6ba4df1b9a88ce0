/*
 * Shows a podcast's episodes in a list and drives playback, downloads and ringtone setting for
 * them by sending intents to separate services. The playlist comes either straight from resource
 * arrays or, when those arrays make it expandable, from a playlist manager service that loads or
 * expands it and answers with local broadcasts. onStart binds the audio service and the audio
 * cache service and registers four local receivers; onStop saves, cancels the background sync,
 * unbinds and unregisters, so the service fields are usable only between the two. The shared
 * playlist field is replaced whenever the manager reports a new one, then handed to the list
 * adapter and the audio service. A background sync task reconciles cache entries with files on
 * disk and with the player's state, and redraws the list when anything changed.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as click listener for the player buttons and as the adapter's row-click and context-menu
 * listener, so list rows report only a position back here; fields are declared between the methods
 * further down.
 */
public class Podcast30466 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast30466_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Runs again each time supportInvalidateOptionsMenu is called, which the service connection
	 * and the playlist receivers do, so the go-to-current-track item appears only once the service
	 * is bound, plays this same playlist and the playlist has a current index other than -1.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean enabled = false;
			if (playlist != null && audioService != null)
			{
				boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int idx = playlist.getCurrentIndex();
				if (thisPlaylist && idx != -1)
				{
					enabled = true;
				}
			}
			
			item.setVisible(enabled);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is removed when shareMenuVisible is false; otherwise it is pinned to the
		// action bar with the share icon.
		if (shareMenuVisible)
		{
			MenuItem miShare = menu.findItem(R.id.share);
			if (miShare != null)
			{
				miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (miShare != null)
				{
					miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					miShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when a refresh action is needed; keeping refreshMenuItem
		// null otherwise makes startRefreshAnimation only record the request.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh started before the menu was inflated left startProgressWhenReady set, so
			// the spinner is started now that the item exists.
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.share:
				// Share text is built in order of preference: the service's now-playing text plus
				// the current item's URI, else listeningToText for the playlist's current track,
				// else the app name. For example now-playing 'Ep 4' with URI 'ep4.mp3' fills
				// listening_to with 'Ep 4' and then appends ' ep4.mp3'.
				String shareBody = "";
				if (audioService != null
					&& audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track text counts as nothing playing, so it is not put into the share
					// text.
					if (nowPlaying != null
						&& nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareBody = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null)
					{
						if (shareBody.length() > 0)
						{
							shareBody += " ";
						}
						
						shareBody += item1.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem track = playlist.getCurrentItem();
						shareBody = listeningToText(track);
					}
				}
				if (shareBody.length() == 0)
				{
					shareBody = getString(R.string.listening_to,
						AppNames.getName(this, themeColor));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					shareBody);
				startActivity(sharingIntent);
				handled = true;
				break;
			
			case R.id.goto_current_track:
				// Opening the episode screen needs the service to be on this playlist with a
				// current index; the playlist is stored as the manager's current one before the
				// launch, and FLAG_ACTIVITY_CLEAR_TOP brings an episode screen already in the task
				// to the top, closing those above it.
				if (playlist != null && audioService != null)
				{
					boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int idx = playlist.getCurrentIndex();
					if (thisPlaylist && idx != -1)
					{
						Intent intent = new Intent(this,
							Podcast30466_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", idx);
						Podcast30466_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						handled = true;
						// This break leaves the switch, so the toast below is shown only when the
						// checks above fail.
						break;
					}
				}
				Toast toast = Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG);
				toast.show();
				handled = true;
				break;
			
			case R.id.repeat_mode_off:
				// Repeat changes from the menu apply only when a playlist exists and pass a null
				// message, so setRepeatMode shows no toast.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
						null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						null);
					handled = true;
				}
				break;
			
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			
			case R.id.refresh:
				// The scroll position is saved first, then the manager re-expands the playlist
				// from the resource arrays and the refresh spinner starts; the result arrives as a
				// PLAYLIST_EXPANDED broadcast.
				savePosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			
			case R.id.stop:
				// Stop is sent as an intent through startService to the bound service's own class
				// with its stop action, rather than as a direct call.
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			
			case R.id.preferences:
				Intent pIntent = new Intent(this, PodcastPreferences.class);
				startActivity(pIntent);
				handled = true;
				break;
		}
		
		// Ids not handled above go to the base class, whose result is returned.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			// Play hands this playlist to the service first, then sends the play action with the
			// playlist's current index, or 0 when there is no playlist, and the same player type
			// value 2 that every play path in this class passes.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(),
					null,
					this,
					audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(),
					null,
					this,
					audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is already playing this playlist it moves to the previous track
			// itself; otherwise only the local playlist's index moves and the list is redrawn to
			// show the new current row, and with no playlist a toast is shown.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(),
					null,
					this,
					audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(),
					null,
					this,
					audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				// A MANUAL advance moves only the local index; as with previous, the service is
				// told only when it is on this playlist.
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
				return;
			}
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			getString(R.string.audio_shuffle_is_off);
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int tbSwatch, int btnSwatch)
	{
		// A swatch of -1 leaves the earlier toolbar colour in place; the button swatch is not used
		// here.
		if (tbSwatch != -1)
		{
			toolbarSwatch = tbSwatch;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The broadcast manager is fetched here because onStart, which runs after onCreate,
		// registers all four receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast30466_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// themeColor starts at -1 from the constructor and is then read from AppNames; the share
		// actions use it to look up the app name.
		if (themeColor == -1)
		{
			themeColor = AppNames.getId(this);
		}
		boolean shouldResume = false;
		// A non-null bundle means recreation: the track info dialog's fields, the status text and
		// the refresh flags come back under the same keys onSaveInstanceState writes. A saved
		// GettingTrackInfo item means a fetch was in progress, which sets shouldResume.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				shouldResume = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
				0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean(
				"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
				"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
				"PlaylistIsExpandable");
		}
		
		Intent startIntent = getIntent();
		boolean restarted = false;
		if (startIntent != null)
		{
			// AutoPlayTrack is read only on a fresh launch, so a recreation does not replay the
			// track; -1 means none.
			if (savedInstanceState == null)
			{
				autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			}
			restarted = startIntent.getBooleanExtra("fromNotification",
				false);
		}
		// Track 0 plays at startup only on a fresh launch that did not come from the notification;
		// for example a launch with fromNotification true leaves startupAutoPlay false.
		startupAutoPlay = (savedInstanceState == null && !restarted);
		
		// When the manager reports it is still loading, no new load or build is started here; the
		// playlist arrives later through the manager's broadcast.
		boolean configChanged = Podcast30466_PlaylistManager.isLoading(this);
		if (!configChanged)
		{
			
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast30466_track_types,
				R.array.Podcast30466_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The manager may use a cached playlist up to 86400000 ms (24 hours) old, but 0 is
				// passed when a track info dialog is showing or a fetch was pending on restore.
				boolean allowCache = !showingTrackInfo && !shouldResume;
				long cacheAge = allowCache
					? 86400000L
					: 0L;
				requestPlaylistLoad(cacheAge);
			}
			else
			{
				// A playlist that cannot expand is built right here from the resource arrays, so
				// no manager broadcast follows and the adapter is filled at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The folder is also used later as the asset path prefix when a track's info is
				// read from assets.
				expander.folder = "Podcast30466/podcast_playlist_388441_341420_30466";
				expander = expander.addTracks(this,
						R.array.Podcast30466_track_files,
						R.array.Podcast30466_track_titles,
						R.array.Podcast30466_track_descriptions,
						R.array.Podcast30466_track_types);
				
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getPlayOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = "frog.makcrit.mak.plekenture.Podcast30466_Episode";
				playlist = expander.build();
				
				refreshAdapter();
			}
		}
		else
		{
			// While loading continues, a fresh instance recomputes the refresh flags, whereas a
			// recreated one already restored them from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast30466_track_types,
					R.array.Podcast30466_track_files);
				
				needRefreshAction = playlistExpandable;
			}
			
			// If an expand is still running the spinner is shown again; with no menu yet this only
			// sets startProgressWhenReady.
			if (Podcast30466_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		
		// The volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout llayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, llayout);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}
	
	/**
	 * Loads the ad into the same container that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Track whose info is being fetched; non-null only while a fetch is pending, and saved as
	 * GettingTrackInfo so a recreated screen knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's URL in isNewBadHtml; a fetch for that same URL is skipped and
	 * empty stream info is shown instead.
	 */
	volatile String lastBadHtml;
	/**
	 * These six strings hold what the track info dialog (id 2) shows; they are saved and restored
	 * with the instance state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * True when the resource arrays make the playlist expandable, which brings in the manager's
	 * load, expand and save steps and the refresh action.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch and cleared once startup play has been tried, by either the service
	 * connection or refreshAdapter, whichever finds both playlist and service.
	 */
	private boolean startupAutoPlay;
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The track index and the ringtone group (1 ringtone, 2 notification, 3 alarm) kept while
	 * permission prompts are open; -1 in either means no request is pending.
	 */
	private int pendingRequestId = -1;
	private int pendingRequestGroup = -1;
	/**
	 * Null until the options menu is built, and also when no refresh action is needed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before refreshMenuItem existed.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * The list's playlist; replaced when the manager broadcasts a loaded or expanded playlist, or
	 * by the service's own instance when both are the same playlist.
	 */
	private Playlist playlist;
	private CacheSource adapterSource;
	private SeekBar seekBar;
	private PlayerType playerType;
	private TextView trackTitleView;
	private int toolbarSwatch;
	private String statusText;
	/**
	 * Track index from the launching intent, or -1; reset to -1 once it has been tried.
	 */
	private int autoPlayTrack;
	private Toast toast;
	private boolean notificationAllowed;
	private int ringtoneAllowedFlags;
	private int shareFlags;
	private AudioCacheService audioCacheService;
	/**
	 * audioCacheBound follows the connection, while audioCacheStarted keeps onStart from starting
	 * and binding a second time before the connection arrives.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private TextView currentTimeView;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set when the audio service connects and cleared on disconnect or on unbind in onStop.
	 */
	private boolean audioBound;
	private boolean ringtoneAllowed;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean shareAllowed;
	private boolean shareMenuVisible;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private PlaylistSyncTask syncTask;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy.
	 */
	private AudioService audioService;
	int themeColor;
	/**
	 * Static switch checked before download items are offered in the context menu; the static
	 * initializer sets it true.
	 */
	private static boolean downloadEnabled;
	private boolean alarmAllowed;
	private static AndromoActivity.ParentChecker themeHelper;

	static
	{
		themeHelper = new AndromoActivity.ParentChecker();
		downloadEnabled = true;
	}
	
	/**
	 * The connections and runnables are built here because they capture this activity and its
	 * fields; the Handler is bound to the thread that constructs the activity, and the track info
	 * callbacks post to it.
	 */
	public Podcast30466()
	{
		themeColor = -1;
		pendingRequestGroup = -1;
		pendingRequestId = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		ringtoneAllowedFlags = 0xdfffffff;
		shareFlags = 0xdfffffff;
		audioBound = false;
		audioStartRequested = false;
		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;
		shareAllowed = true;
		shareMenuVisible = true;
		blinkOn = false;
		handler = new Handler();
		displayRotation = -1;
		autoPlayTrack = -1;
		audioConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// The binder's serviceRef gives the service instance. A missing or empty service
				// playlist takes this one, while the same playlist means the service's own
				// instance replaces the local one, so list and player share one object with one
				// current index and state.
				audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
				audioBound = true;
				if (playlist != null && audioService != null)
				{
					Playlist p = audioService.getPlaylist();
					
					if (p == null || p.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
					}
					else if (playlist.isSamePlaylist(p))
					{
						playlist = p;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						
						PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(p);
						}
					}
					// A sync pass runs once the service is bound, since the player's state decides
					// which cache entries show as playing, streaming or paused.
					syncTask = new PlaylistSyncTask();
					if (syncTask != null)
					{
						syncTask.execute();
					}
					boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Autoplay is allowed only when the service is stopped, or paused on another
					// playlist. A launch track from the intent wins over startup track 0, and both
					// requests are cleared so they run at most once; for example AutoPlayTrack 3
					// with a stopped service calls playTrack(3).
					boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !thisPlaylist);
					if (autoPlayTrack >= 0)
					{
						if (canAutoPlay)
						{
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						startupAutoPlay = false;
					}
					else if (startupAutoPlay)
					{
						if (canAutoPlay)
						{
							playTrack(0);
						}
						startupAutoPlay = false;
					}
				}
				// The menu is rebuilt so the go-to-current-track item reflects the new binding.
				supportInvalidateOptionsMenu();
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Only the flag is cleared; the audioService reference stays until onDestroy.
				audioBound = false;
			}
		};
		audioCacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name,
				IBinder service)
			{
				audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
				audioCacheBound = true;
				// Selects the shared cache file and preloads this podcast's own one; a LOADED
				// broadcast naming either file later triggers another sync.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preload("Podcast30466_cache.dat");
				if (audioService != null)
				{
					if (playlist != null)
					{
						Playlist p = audioService.getPlaylist();
						if (playlist.isSamePlaylist(p))
						{
							audioService.setAutoPlay(true);
						}
					}
				}
				
				// The adapter gets the cache service as its cache source, then a sync pass
				// reconciles entries now that the cache is reachable.
				PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setCacheSource(audioCacheService);
				}
				
				syncTask = new PlaylistSyncTask();
				if (syncTask != null)
				{
					syncTask.execute();
				}
				
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				audioCacheBound = false;
				// The adapter loses its cache source when the service goes away.
				adapterSource = null;
				PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setCacheSource((CacheSource)null);
				}
			}
		};
		// Each run flips the current-time label between visible and invisible, giving a blink; how
		// often it runs is up to BlinkController.
		progressTimer = new BlinkController(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility((blinkOn ? View.VISIBLE
						: View.INVISIBLE));
					blinkOn = !blinkOn;
				}
			}
		});
		positionUpdater = new Runnable()
		{
			@Override
			public void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						// A position of -1 is shown as 0:00 but is still passed to the seek bar.
						int pos = audioService.getPosition();
						String posText;
						if (pos != -1)
						{
							seekBar.setProgress(pos);
							posText = TimeFormatter.formatTime(pos);
						}
						else
						{
							seekBar.setProgress(pos);
							posText = "0:00";
						}
						if (currentTimeView == null)
						{
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null)
						{
							currentTimeView.setText(posText);
						}
						// The updater reposts itself every 1000 ms through the seek bar only while
						// the service is playing, so a pause ends the loop until it is posted
						// again.
						if (audioService.isPlaying())
						{
							seekBar.postDelayed(positionUpdater, 1000L);
						}
					}
				}
			}
		};
	}
	
	/**
	 * True only when the service is bound, a playlist exists and the service's playlist is the
	 * same one; the player buttons and the audio receiver use it to decide whether the service or
	 * the local playlist handles an event.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Builds 'title (artist, album, date) uri' from the fields that are non-empty and fills the
	 * listening_to string with it; for example title 'Ep 1', artist 'Ann', album 'Live', no year
	 * and URI 'ep1.mp3' give 'Ep 1 (Ann, Live) ep1.mp3'. Without a title only the URI is used, and
	 * with neither an empty string is passed.
	 */
	private String listeningToText(AudioItem track)
	{
		String trackType = "";
		if (track != null)
		{
			String trackTitle = track.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				String songInfo = trackTitle;
				if (hasArtist || hasAlbum || hasYear)
				{
					songInfo += " (";
					if (hasArtist)
					{
						songInfo += artist;
					}
					if (hasAlbum)
					{
						if (hasArtist)
						{
							songInfo += ", ";
						}
						songInfo += album;
					}
					if (hasYear)
					{
						// The comma is added only when artist or album came before, so the
						// bracketed list never starts with a separator.
						if (hasArtist || hasAlbum)
						{
							songInfo += ", ";
						}
						// The year text is parsed into a date and shown as an abbreviated locale
						// date rather than as stored.
						Date date = DateParser.parse(year);
						String formattedDate = DateUtils.formatDateTime(this,
							date.getTime(),
							DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
						songInfo += formattedDate;
					}
					songInfo += ")";
				}
				if (songInfo.length() > 0)
				{
					songInfo += " ";
				}
				songInfo += track.uri;
				trackType = songInfo;
			}
			else
			{
				String uri = track.uri;
				if (uri != null && uri.length() > 0)
				{
					trackType = track.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, trackType);
	}
	
	/**
	 * Sets the index locally, takes the row's track from the adapter, and does nothing more unless
	 * both that track and the service exist. The play intent carries SEEK_TO with the cache
	 * service's saved progress when that is 0 or more, so an episode resumes where it stopped.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null)
		{
			track = (AudioItem)adapter.getItem(position);
		}
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent intent = new Intent(audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", position);
			if (audioCacheService != null)
			{
				int resume = audioCacheService.getProgress(track.uri);
				if (resume >= 0)
				{
					intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", resume);
				}
			}
			startService(intent);
			// The title view is looked up again the next time setStatusText runs.
			trackTitleView = null;
			// When not yet bound, the same intent is used to bind, and audioStartRequested stops
			// onStart from binding again before the connection arrives.
			if (!audioBound)
			{
				audioStartRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Pending group and index are stored first so the permission callbacks can finish the job.
	 * With permission already granted the ringtone is set at once and the pending values cleared;
	 * otherwise the request code passed to the system is the group itself, so
	 * onRequestPermissionsResult receives 1, 2 or 3.
	 */
	private void requestStorageThenSetRingtone(final int requestGroup,
		final int position)
	{
		pendingRequestGroup = requestGroup;
		pendingRequestId = position;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast30466.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestGroup);
								// dont reset pendingRequestGroup yet
								break;
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// A negative or any other dismissal drops the pending request, as
								// does cancelling the dialog below.
								pendingRequestGroup = -1;
								pendingRequestId = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestGroup = -1;
						pendingRequestId = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			}
			else
			{
				
				// No explanation needed, we can request the permission.
				
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestGroup);
			}
		}
		else
		{
			// Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
			// group sets nothing but still clears the pending values.
			switch (requestGroup)
			{
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestGroup = -1;
			pendingRequestId = -1;
		}
	}
	
	/**
	 * Asks the manager to load the saved playlist file, accepting a cached copy up to maxCacheAge
	 * ms old; the answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
	 * an expand.
	 */
	private void requestPlaylistLoad(long maxCacheAge)
	{
		Intent intent = new Intent("frog.makcrit.mak.plekenture.Podcast30466.PlaylistManager.action.LOAD",
			null,
			this,
			Podcast30466_PlaylistManager.class);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Podcast30466_playlist.json");
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxCacheAge);
		startService(intent);
	}
	
	private void setStatusText(String text)
	{
		// The text is kept in statusText so it survives recreation under StatusText, even when the
		// title view cannot be found.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for TYPE_RINGTONE only, that the device has a phone radio;
	 * each failed check shows its own toast. On success SetRingtoneService gets the track, the
	 * playlist folder and the type, and its result comes back as a local broadcast.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		String sdState = android.os.Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdState))
		{
			if (playlist != null)
			{
				AudioItem track = playlist.isValidIndex(position)
					? (AudioItem)playlist.getItem(position)
					: null;
				if (track != null)
				{
					if (!track.trackType.isLiveStream())
					{
						TelephonyManager telephonyManager = (TelephonyManager)
							getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a phone, and only PHONE_TYPE_NONE
						// blocks a call ringtone; notification and alarm sounds skip this check.
						boolean isGSM = telephonyManager == null
							|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if (isGSM || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this,
								frog.makcrit.mak.plekenture.SetRingtoneService.class);
							intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM",
								(Parcelable)track);
							intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
							startService(intent);
						}
						else
						{
							String message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast t = Toast.makeText(this,
								message,
								Toast.LENGTH_LONG);
							t.show();
						}
					}
					else
					{
						String message = getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName(ringtoneType));
						Toast t = Toast.makeText(this,
							message,
							Toast.LENGTH_LONG);
						t.show();
					}
				}
				else
				{
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast t = Toast.makeText(this,
						message,
						Toast.LENGTH_LONG);
					t.show();
				}
			}
			else
			{
				String message = getString(R.string.error_no_playlist);
				Toast t = Toast.makeText(this,
					message,
					Toast.LENGTH_LONG);
				t.show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
				ringtoneTypeName(ringtoneType));
			Toast t = Toast.makeText(this,
				message,
				Toast.LENGTH_LONG);
			t.show();
		}
	}
	
	/**
	 * Gives 'podcast_event'.
	 */
	private static String analyticsEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}
	
	/**
	 * Builds a playlist carrying only metadata (folder, source, modes, owner), adds no tracks
	 * itself and stores it as the manager's current playlist, then passes the track array resource
	 * ids so the manager fills in the tracks and saves the result to the JSON file. Completion
	 * arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("frog.makcrit.mak.plekenture.Podcast30466.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Podcast30466_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Podcast30466/podcast_playlist_388441_341420_30466";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = "frog.makcrit.mak.plekenture.Podcast30466_Episode";
		Playlist playlistMetaData = expander.build();
		Podcast30466_PlaylistManager.setCurrentPlaylist(playlistMetaData);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast30466_track_files);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast30466_track_titles);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast30466_track_descriptions);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast30466_track_types);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Podcast30466_playlist.json");
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on the first call with this activity as both listeners, and afterwards
	 * only swaps in the new playlist and, when bound, the cache service. It then scrolls to the
	 * row saved as listIndex and runs the same autoplay choice as the service connection, so
	 * autoplay happens whichever of playlist and service arrives second.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			PodcastListAdapter adapter = new PodcastListAdapter(this,
				this,
				this,
				playlist,
				audioCacheService,
				R.layout.podcast_list_row_podcast30466);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PodcastListAdapter trackActionListeners = (PodcastListAdapter)recyclerView.getAdapter();
			if (trackActionListeners != null)
			{
				trackActionListeners.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					trackActionListeners.setCacheSource(audioCacheService);
				}
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex",
				0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
		if (playlist != null)
		{
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					boolean thisPlaylist = playlist.isSamePlaylist(audioPlaylist);
					if (audioService.isStopped()
						|| (audioService.isPaused() && !thisPlaylist))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (!startupAutoPlay)
				{
					// Without a pending launch track or startup play there is nothing to do, and
					// startupAutoPlay is already false.
					return;
				}
				else
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					boolean thisPlaylist = playlist.isSamePlaylist(audioPlaylist);
					if (audioService.isStopped()
						|| (audioService.isPaused() && !thisPlaylist))
					{
						playTrack(0);
					}
				}
				// Reached after either autoplay attempt, so startup play is tried at most once.
				startupAutoPlay = false;
			}
		}
	}
	
	private Playlist.ShuffleMode getPlayOrder()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE with a
	 * synchronous commit, and shows the message if one is given. One Toast is reused, so quick
	 * taps replace its text instead of queueing new toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String listenerMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("frog.makcrit.mak.plekenture.SoundBoardActivity",
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE",
					repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (listenerMessage != null && listenerMessage.length() > 0)
		{
			if (listenerMessage != null && listenerMessage.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(listenerMessage);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Stores the first fully visible row as listIndex, using 0 when none is fully visible,
	 * together with the playlist's player state and current track; refreshAdapter scrolls back to
	 * listIndex.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex",
						position);
					if (playlist != null)
					{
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
	
	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored; otherwise the episode screen opens for the row, with the
		// playlist stored in the manager first and the launch going through the interstitial ad
		// helper.
		if (position < 0)
		{
			return;
		}
		Intent intent = new Intent(this, Podcast30466_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast30466_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.showInterstitial(this,
			new ActivityLauncher(this, intent));
	}
	
	/**
	 * Each item's id is the row position and its group id the action, which onContextItemSelected
	 * reads back. With a cache service, downloadable remote tracks not yet cached get download,
	 * stream and transport items, while other tracks get play, transport and delete items; without
	 * one only share can appear.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}
		AudioItem track = playlist.getItem(position);
		if (track != null)
		{
			menu.setHeaderTitle(track.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCacheService != null)
		{
			if (track != null && track.isDownloadable() && !track.isLocal()
				&& !audioCacheService.isCached(track.uri))
			{
				if (Podcast30466.downloadEnabled)
				{
					CacheItem.CacheState downloadState;
					// Download is offered unless the entry is queued, downloading, downloaded or
					// playing; download-and-play additionally needs it not to be streaming.
					boolean isDownloadable = audioCacheService != null
						&& (downloadState = audioCacheService.getStatus(track.uri)) != CacheItem.CacheState.QUEUED
						&& downloadState != CacheItem.CacheState.DOWNLOADING
						&& downloadState != CacheItem.CacheState.DOWNLOADED
						&& downloadState != CacheItem.CacheState.PLAYING;
					
					if (isDownloadable)
					{
						if (audioCacheService.getStatus(track.uri) != CacheItem.CacheState.STREAMING)
						{
							menu.add(11,
								position,
								0,
								R.string.audio_context_menu_download_and_play);
						}
						menu.add(12,
							position,
							0,
							R.string.audio_context_menu_download);
					}
				}
				// Cancel is offered only while the download is running.
				boolean isDownloading = audioCacheService != null
					&& audioCacheService.getStatus(track.uri) == CacheItem.CacheState.DOWNLOADING;
				if (isDownloading)
				{
					menu.add(13,
						position,
						0,
						R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState streamState;
				// Streaming is offered unless the entry is already streaming, downloading,
				// downloaded or playing.
				boolean isStreamable = audioCacheService != null
					&& (streamState = audioCacheService.getStatus(track.uri)) != CacheItem.CacheState.STREAMING
					&& streamState != CacheItem.CacheState.DOWNLOADING
					&& streamState != CacheItem.CacheState.DOWNLOADED
					&& streamState != CacheItem.CacheState.PLAYING;
				if (isStreamable)
				{
					menu.add(14,
						position,
						0,
						R.string.audio_context_menu_stream);
				}
				
				// The player counts as active on this row only when the service is on this
				// playlist and this row is its current index.
				boolean playerActive = audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position);
				if (playerActive && audioService.isPlaying())
				{
					menu.add(16,
						position,
						0,
						R.string.audio_context_menu_pause);
				}
				
				// Stop appears while playing or paused, and rewind when the player position is
				// past 0; for an inactive row rewind appears when the cache holds saved progress
				// above 0.
				if (playerActive && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(17,
						position,
						0,
						R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(18,
							position,
							0,
							R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(track.uri) > 0)
				{
					menu.add(18,
						position,
						0,
						R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				boolean playerActive = audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position);
				// This branch reads the playlist's stored playerState rather than asking the
				// service; for example an active row in Preparing state gets play, pause and stop.
				AudioService.PlaybackState playerState = playlist.playerState;
				if (!playerActive
					|| playerState != AudioService.PlaybackState.Playing)
				{
					menu.add(15,
						position,
						0,
						R.string.audio_context_menu_play);
				}
				if (playerActive)
				{
					if (playerState == AudioService.PlaybackState.Playing
						|| playerState == AudioService.PlaybackState.Preparing)
					{
						menu.add(16,
							position,
							0,
							R.string.audio_context_menu_pause);
					}
					if (playerState != AudioService.PlaybackState.Stopped)
					{
						menu.add(17,
							position,
							0,
							R.string.audio_context_menu_stop);
					}
					if (audioService != null)
					{
						if (audioService.getPosition() > 0)
						{
							menu.add(18,
								position,
								0,
								R.string.audio_context_menu_rewind);
						}
					}
				}
				else
				{
					int resumePosition = audioCacheService.getProgress(track.uri);
					if (resumePosition > 0)
					{
						menu.add(18,
							position,
							0,
							R.string.audio_context_menu_rewind);
					}
				}
				// Delete appears only for tracks whose file is in the cache.
				if (track != null && audioCacheService.isCached(track.uri))
				{
					menu.add(19,
						position,
						0,
						R.string.audio_context_menu_delete);
				}
			}
		}
		// Share is added whenever sharing is allowed, whether or not a cache service is bound.
		if (shareAllowed)
		{
			menu.add(4,
				position,
				0,
				R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * The item id is the row position and the group id the action, as set in onCreateContextMenu;
	 * -1 and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 records the track and shows progress dialog 3, whose onPrepareDialog starts the
		// info fetch.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(position);
				if (track != null)
				{
					track.trackType.isLiveStream();
					trackInfoItem = track;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId)
		{
			// Groups 1 to 3 proceed only when their allowed flag is set; without the
			// write-settings permission that is requested first, and the storage step follows from
			// onActivityResult.
			case 1:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestStorageThenSetRingtone(1, position);
					}
					else
					{
						requestWriteSettingsThenSetRingtone(1, position);
					}
				}
				return true;
			
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestStorageThenSetRingtone(2, position);
					}
					else
					{
						requestWriteSettingsThenSetRingtone(2, position);
					}
				}
				return true;
			
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestStorageThenSetRingtone(3, position);
					}
					else
					{
						requestWriteSettingsThenSetRingtone(3, position);
					}
				}
				return true;
			
			case 4:
				if (shareAllowed)
				{
					Intent sharingIntent = null;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						if (track != null)
						{
							// The same text as the options-menu share, built for this row's track.
							String shareBody = listeningToText(track);
							if (shareBody.length() == 0)
							{
								shareBody = getString(R.string.listening_to,
									AppNames.getName(this, themeColor));
							}
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
						}
						else
						{
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (sharingIntent != null)
					{
						startActivity(sharingIntent);
					}
				}
				return true;
			
			case 11:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.trackType.isLiveStream())
					{
						// A fresh request code from IdGenerator keeps this PendingIntent separate
						// from earlier ones, so their extras are not reused.
						int requestCode = IdGenerator.next();
						PendingIntent playIntent = buildPlayIntent(this, playlist, position, track.title, requestCode);
						if (playIntent == null)
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service starts the download directly with the play intent;
						// otherwise a DOWNLOAD intent with AUTOPLAY true and the same play intent
						// starts the service.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(track.uri, false, true, playIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
							downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			
			case 12:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.trackType.isLiveStream())
					{
						// A plain download uses the direct call when bound, else a DOWNLOAD intent
						// with AUTOPLAY false.
						if (audioCacheService != null)
						{
							audioCacheService.downloadAudio(track.uri, false);
							return true;
						}
						Intent downloadIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", track.uri);
						downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				return true;
			
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						audioCacheService.cancelDownload(track.uri);
					}
				}
				return true;
			
			case 14:
			case 15:
				// Stream and play both go through playTrack, which resumes from saved progress.
				playTrack(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			
			case 16:
				// Pause, like stop below, acts only when this row is the service's current track
				// on this playlist.
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					startService(new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()));
				}
				return true;
			
			case 17:
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					startService(new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
				}
				return true;
			
			case 18:
				// Rewind on the playing row seeks the service to 0 and clears saved progress; on
				// any other row only the saved progress is cleared, and the list is redrawn after
				// either.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			
			case 19:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						// Delete goes through the bound cache service, or through a DELETE intent
						// when it is not bound; the DELETED broadcast then shows a toast.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(track.uri);
							return true;
						}
						Intent deleteIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						deleteIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", track.uri);
						startService(deleteIntent);
					}
				}
				return true;
			
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	private BlinkController progressTimer;
	private boolean audioStartRequested;
	private boolean blinkOn;
	private final Handler handler;
	private int displayRotation;
	private ServiceConnection audioCacheConnection;
	private ServiceConnection audioConnection;
	private Runnable positionUpdater;
	
	/**
	 * Expands the refresh item's action view when it exists; otherwise startProgressWhenReady
	 * records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		boolean startOnly = true;
		if (refreshMenuItem != null)
		{
			startOnly = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = startOnly;
	}
	
	/**
	 * Collapses the action view and drops any recorded request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent, which names the
	 * JSON file to write.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("frog.makcrit.mak.plekenture.Podcast30466.PlaylistManager.action.SAVE",
			null,
			this,
			Podcast30466_PlaylistManager.class);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Podcast30466_playlist.json");
		Podcast30466_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Before API 23 (M) there is no separate write-settings permission, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}
	
	/**
	 * Request code 50 is the one requestWriteSettingsThenSetRingtone uses when opening the system
	 * write-settings screen; on return, a granted permission continues to the storage step with
	 * the pending values, and a refusal clears them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// check for the request code, we are going to pass it when
		// starting the actual activity
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (this.pendingRequestGroup != -1
					&& this.pendingRequestId != -1)
				{
					requestStorageThenSetRingtone(this.pendingRequestGroup,
						this.pendingRequestId);
				}
			}
			else
			{
				pendingRequestGroup = -1;
				pendingRequestId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Stores the pending group and index, then asks the user to open the write-settings screen for
	 * this package; only the positive button keeps the pending values for onActivityResult.
	 */
	private void requestWriteSettingsThenSetRingtone(final int requestCode,
		final int position)
	{
		pendingRequestGroup = requestCode;
		pendingRequestId = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:frog.makcrit.mak.plekenture"));
						startActivityForResult(intent,
							50);
						// dont reset pendingRequestGroup and
						// pendingRequestId yet
						break;
					
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestGroup = -1;
						pendingRequestId = -1;
						break;
					
					default:
						pendingRequestGroup = -1;
						pendingRequestId = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				pendingRequestGroup = -1;
				pendingRequestId = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}
	
	/**
	 * Both buttons share the one listener, which tells them apart by the which argument; a cancel
	 * by back or an outside touch goes to cancelListener.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Maps a RingtoneManager type to its display string for the error toasts; any other value
	 * throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		int resId = 0;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
		}
		
		return getString(resId);
	}
	
	/**
	 * The request codes are the ringtone groups 1 to 3 passed by requestStorageThenSetRingtone,
	 * and the track index comes from pendingRequestId. The pending values are cleared after every
	 * result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[],
		int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is granted, save the ringtone
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2:
			{
				// If request is granted, save the ringtone
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRequestId,
						RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3:
			{
				// If request is granted, save the ringtone
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRequestId, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode,
					permissions,
					grantResults);
				break;
		}
		pendingRequestGroup = -1;
		pendingRequestId = -1;
	}
	
	/**
	 * Builds the PendingIntent that plays trackIndex once a download finishes. Besides index,
	 * player type, playlist id, manager action prefix and optional title, it carries a second
	 * PendingIntent that starts the manager's load of the saved playlist file. The outer
	 * PendingIntent uses the caller's requestCode and the inner one its own IdGenerator code.
	 */
	static PendingIntent buildPlayIntent(Context context,
		Playlist playlist,
		int trackIndex,
		String trackTitle,
		int requestCode)
	{
		Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY",
			null,
			context,
			AudioService.class);
		intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE",
			2);
		if (playlist != null)
		{
			intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID",
				playlist.id);
		}
		String prefix = Podcast30466_PlaylistManager.getActionPrefix();
		intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX", prefix);
		if (trackTitle != null && !trackTitle.isEmpty())
		{
			intent.putExtra("frog.makcrit.mak.plekenture.extra.TITLE",
				trackTitle);
		}
		Intent loadIntent = Podcast30466_PlaylistManager.createLoadIntent(context,
			"Podcast30466_playlist.json");
		PendingIntent plIntent = PendingIntent.getService(context,
			IdGenerator.next(),
			loadIntent,
			0);
		intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT", plIntent);
		PendingIntent pi = PendingIntent.getService(context,
			requestCode,
			intent,
			0);
		return pi;
	}
	
	// Moves the audio service over to a freshly loaded or expanded playlist,
	// keeping its current track selected where possible.
	private void syncServicePlaylist(Playlist playlistMetaData)
	{
		// Nothing happens without a bound service or a new playlist; when the service has no
		// playlist, the new one is handed over as is.
		if (audioService != null && playlistMetaData != null)
		{
			Playlist p = audioService.getPlaylist();
			if (p != null)
			{
				Playlist.prepare();
				if (!p.isEqualTo(playlist))
				{
					// A service playing some other playlist is left alone.
					if (!p.isSamePlaylist(playlistMetaData))
					{
						return;
					}
					// The service's current index is kept when it still points at the item the
					// service is playing; otherwise that item is looked up in the new playlist by
					// identity, then by URI, and -1 results when neither finds it or nothing is
					// playing. For example a current item whose URI is at index 5 of the new list
					// selects 5.
					int idx = p.getCurrentIndex();
					if (idx == -1
						|| !AudioItem.areSame(p.getItem(idx),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							idx = playlistMetaData.indexOf(currentItem);
							if (idx == -1)
							{
								idx = playlistMetaData.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							idx = -1;
						}
					}
					if (playlistMetaData.isValidIndex(idx))
					{
						playlistMetaData.setCurrentIndex(idx);
					}
				}
				// The player state is copied so the context menu, which reads
				// playlist.playerState, matches the service.
				playlistMetaData.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlistMetaData);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Reacts to cache service broadcasts registered in onStart: status changes redraw the list,
	 * deletion of a track in this playlist shows a toast, a LOADED broadcast for either cache file
	 * used here starts a sync and redraws, and errors carrying a message show it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (fromUri != null
					&& fromUri.length() > 0
					&& playlist != null)
				{
					playlist.indexOfUri(fromUri);
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (fromUri != null
					&& fromUri.length() > 0
					&& playlist != null)
				{
					int idx = playlist.indexOfUri(fromUri);
					if (idx != -1)
					{
						Toast toast = Toast.makeText(Podcast30466.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
				// Only the two files selected and preloaded on connect count; LOADED for any other
				// file is ignored.
				if (filename != null
					&& (filename.equals("audio_cache.dat") || filename.equals("Podcast30466_cache.dat")))
				{
					syncTask = new PlaylistSyncTask();
					if (syncTask != null)
					{
						syncTask.execute();
					}
					
					RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED".equals(action))
			{}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
				if (message != null
					&& message.length() > 0)
				{
					Toast toast = Toast.makeText(Podcast30466.this,
						message,
						Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Player broadcasts are ignored unless the service is playing this playlist, so
			// playback started elsewhere does not touch this list.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
				int sourceType = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE",
					0);
				RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Position updates move the seek bar and time label only when a seek bar
					// exists.
					int pos = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION",
						0);
					seekBar.setProgress(pos);
					String posText = TimeFormatter.formatTime(pos);
					if (currentTimeView == null)
					{
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText(posText);
					}
				}
			}
			else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action))
			{
				// Player errors show in the title area through setStatusText.
				String message = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setStatusText(message);
				}
			}
		}
	}
	
	/**
	 * Handles the manager's answers to the load, expand and save requests sent from this activity.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("frog.makcrit.mak.plekenture.Podcast30466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether the service follows this screen is worked out before the playlist is
				// replaced: it must be bound and have either no playlist or the old one.
				boolean tracked = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist()
						.isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist playlistMetaData = Podcast30466_PlaylistManager.getCurrentPlaylist();
				if (playlistMetaData != null)
				{
					// The loaded playlist replaces the local one with repeat reset to OFF, is
					// synced into the service, shown, and written back to the JSON file.
					playlist = playlistMetaData;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (tracked)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("frog.makcrit.mak.plekenture.Podcast30466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist leads to an expand from the resource arrays.
				expandPlaylist();
			}
			else if ("frog.makcrit.mak.plekenture.Podcast30466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean tracked = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist()
						.isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist playlistMetaData = Podcast30466_PlaylistManager.getCurrentPlaylist();
				if (playlistMetaData != null)
				{
					playlist = playlistMetaData;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (tracked)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner stops whether or not a playlist arrived.
				stopRefreshAnimation();
			}
			else if ("frog.makcrit.mak.plekenture.Podcast30466.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{}
			else if ("frog.makcrit.mak.plekenture.Podcast30466.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// STATUS must name a PlaylistStatus constant, since valueOf throws otherwise;
					// only ERROR_EXPANDING needs action, stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Background pass over the playlist that reconciles each cache entry with its file and with
	 * the player, returning whether any entry changed. onStop cancels it, and the loop checks
	 * isCancelled before each track.
	 */
	final class PlaylistSyncTask
		extends AsyncTask<Object, Object, Object>
	{
		public PlaylistSyncTask()
		{
		}
		
		@Override
		protected Object doInBackground(Object... params)
		{
			int index;
			boolean changed = false;
			CacheItem cacheItem;
			boolean keepFlag;
			boolean keepingFiles = false;
			boolean autoDownlodOn = false;
			CacheItem.CacheState cacheItemState;
			AudioItem currentTrackInUI;
			int count;
			// A local copy keeps the pass on one service instance even if onStop clears the field
			// meanwhile.
			final AudioCacheService audioCacheService = Podcast30466.this.audioCacheService;
			if (playlist != null && audioCacheService != null)
			{
				// canUseCache decides whether downloaded files may be kept, and isDownloadAllowed
				// whether queued entries start downloading.
				keepingFiles = NetworkUtils.canUseCache();
				autoDownlodOn = NetworkUtils.isDownloadAllowed();
				if (audioService != null)
				{
					boolean audioActive = playlist.isSamePlaylist(audioService.getPlaylist());
					currentTrackInUI = audioActive ? audioService.getCurrentItem()
						: AudioItem.empty();
					count = playlist.size();
					for (index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							String uri = track.uri;
							boolean isPlaying = track.isSameAs(currentTrackInUI);
							boolean cached = audioCacheService.hasItem(uri);
							if (cached)
							{
								cacheItem = audioCacheService.getCacheItem(uri);
								keepFlag = true;
								// A kept entry stays kept only when caching is allowed and its
								// file name is non-empty and names an existing file; otherwise the
								// keep flag is cleared.
								if (cacheItem.keep)
								{
									keepFlag = keepingFiles
										&& audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(audioCacheService.getCachePath(cacheItem.fileName))).exists();
									
									if (!keepFlag)
									{
										audioCacheService.setKeepFlag(uri,
											false);
										changed = true;
										
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									keepFlag = keepingFiles
										&& audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(audioCacheService.getCachePath(cacheItem.fileName))).exists();

									if (keepFlag)
									{
										audioCacheService.setKeepFlag(uri,
											true);
									}
									else
									{
										audioCacheService.setStatus(uri,
											CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								cacheItemState = cacheItem.state;
								// Queued entries start downloading when auto-download is on and
								// the track is downloadable and not live; playing or streaming
								// entries that are not the active current track are set to
								// STOPPED.
								if (autoDownlodOn && cacheItemState == CacheItem.CacheState.QUEUED)
								{
									if (track.isDownloadable() && !track.trackType.isLiveStream())
									{
										audioCacheService.downloadAudio(track.uri,
											false);
									}
								}
								else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
									&& (!audioActive || !isPlaying))
								{
									audioCacheService.setStatus(uri,
										CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The active current track's entry mirrors the player: STREAMING or
							// PLAYING while playing, PAUSED when paused.
							if (audioActive && isPlaying)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(uri,
											CacheItem.CacheState.STREAMING);
									}
									else
									{
										audioCacheService.setStatus(uri,
											CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(uri,
										CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run, and playing states
					// are left as they are.
					count = playlist.size();
					for (index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							String uri = track.uri;
							boolean cached = audioCacheService.hasItem(uri);
							if (cached)
							{
								cacheItem = audioCacheService.getCacheItem(uri);
								keepFlag = true;
								if (cacheItem.keep)
								{
									keepFlag = keepingFiles
										&& audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(audioCacheService.getCachePath(cacheItem.fileName))).exists();
									
									if (!keepFlag)
									{
										audioCacheService.setKeepFlag(uri,
											false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									keepFlag = keepingFiles
										&& audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(audioCacheService.getCachePath(cacheItem.fileName))).exists();
									
									if (keepFlag)
									{
										audioCacheService.setKeepFlag(uri,
											true);
									}
									else
									{
										audioCacheService.setStatus(uri,
											CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The list is redrawn only for an uncancelled pass that changed something.
			if (!isCancelled())
			{
				if (changed.booleanValue() && recyclerView != null)
				{
					RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Cancels a running track info fetch and drops the item and service references; unbinding is
	 * done in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved every time the screen leaves the foreground; configRetained
		// goes back to false and is set only by onRetainCustomNonConfigurationInstance.
		savePosition();
		configRetained = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is refilled each time it shows: the title falls back to track_has_no_title, and
		// each optional section (artist, album, year, stream info, description) shows its heading,
		// divider and text only when the text is non-empty.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				String s;
				TextView t;
				
				t = (TextView)trackInfoView
					.findViewById(R.id.title_text);
				if (t != null)
				{
					s = trackTitle != null && trackTitle.length() > 0 ? trackTitle
						: getString(R.string.track_has_no_title);
					t.setText(s);
				}
				
				View hdrArtist = trackInfoView.findViewById(R.id.artist_heading);
				View lnArtist = trackInfoView.findViewById(R.id.artist_line);
				t = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (hdrArtist != null)
					{
						hdrArtist.setVisibility(View.VISIBLE);
					}
					if (lnArtist != null)
					{
						lnArtist.setVisibility(View.VISIBLE);
					}
					if (t != null)
					{
						t.setText(trackArtist);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (hdrArtist != null)
					{
						hdrArtist.setVisibility(View.GONE);
					}
					if (lnArtist != null)
					{
						lnArtist.setVisibility(View.GONE);
					}
					if (t != null)
					{
						t.setVisibility(View.GONE);
					}
				}
				
				View hdrAlbum = trackInfoView.findViewById(R.id.album_heading);
				View lnAlbum = trackInfoView.findViewById(R.id.album_line);
				t = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (hdrAlbum != null)
					{
						hdrAlbum.setVisibility(View.VISIBLE);
					}
					if (lnAlbum != null)
					{
						lnAlbum.setVisibility(View.VISIBLE);
					}
					if (t != null)
					{
						t.setText(trackAlbum);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (hdrAlbum != null)
					{
						hdrAlbum.setVisibility(View.GONE);
					}
					if (lnAlbum != null)
					{
						lnAlbum.setVisibility(View.GONE);
					}
					if (t != null)
					{
						t.setVisibility(View.GONE);
					}
				}
				
				View hdrYear = trackInfoView.findViewById(R.id.year_heading);
				View lnYear = trackInfoView.findViewById(R.id.year_line);
				t = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (hdrYear != null)
					{
						hdrYear.setVisibility(View.VISIBLE);
					}
					if (lnYear != null)
					{
						lnYear.setVisibility(View.VISIBLE);
					}
					if (t != null)
					{
						t.setText(trackYear);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (hdrYear != null)
					{
						hdrYear.setVisibility(View.GONE);
					}
					if (lnYear != null)
					{
						lnYear.setVisibility(View.GONE);
					}
					if (t != null)
					{
						t.setVisibility(View.GONE);
					}
				}
				
				View hdrShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
				View lnShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
				t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (hdrShoutcast != null)
					{
						hdrShoutcast.setVisibility(View.VISIBLE);
					}
					if (lnShoutcast != null)
					{
						lnShoutcast.setVisibility(View.VISIBLE);
					}
					if (t != null)
					{
						t.setText(trackShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (hdrShoutcast != null)
					{
						hdrShoutcast.setVisibility(View.GONE);
					}
					if (lnShoutcast != null)
					{
						lnShoutcast.setVisibility(View.GONE);
					}
					if (t != null)
					{
						t.setVisibility(View.GONE);
					}
				}
				
				View hdrDescription = trackInfoView.findViewById(R.id.description_heading);
				View lnDescription = trackInfoView.findViewById(R.id.description_line);
				t = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (hdrDescription != null)
					{
						hdrDescription.setVisibility(View.VISIBLE);
					}
					if (lnDescription != null)
					{
						lnDescription.setVisibility(View.VISIBLE);
					}
					if (t != null)
					{
						t.setText(trackDescription);
						t.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The saved scroll offset is applied in a posted runnable so it runs
							// after the new text is laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0,
										trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (hdrDescription != null)
					{
						hdrDescription.setVisibility(View.GONE);
					}
					if (lnDescription != null)
					{
						lnDescription.setVisibility(View.GONE);
					}
					if (t != null)
					{
						t.setVisibility(View.GONE);
					}
				}
			}

		}
		else if (id == 3)
		{
			// Dialog 3 starts the fetch for trackInfoItem: a live stream fetches stream metadata
			// unless its URL equals lastBadHtml, in which case empty info is shown at once; an
			// asset is read through a file descriptor under the playlist folder; any other track
			// is read by URI. The task is kept in trackInfoTask so cancelling the dialog or
			// onDestroy can stop it.
			AudioItem track = trackInfoItem;
			if (track != null)
			{
				String fileName = track.uri;
				if (track.trackType.isLiveStream())
				{
					if (isNewBadHtml(fileName))
					{
						trackInfoItem = track;
						ItemActionListener originator = new ItemActionListener(this,
							track);
						MetadataFetchTask callback = new MetadataFetchTask(originator);
						trackInfoTask = callback;
						callback.execute(fileName);
					}
					else
					{
						showTrackInfo(track, StreamInfo.empty());
					}
				}
				else
				{
					trackInfoItem = track;
					TrackInfoCallback callback = new TrackInfoCallback(this,
						track);
					if (track.isAsset())
					{
						AssetInfoTask localTask;
						trackInfoTask = localTask = new AssetInfoTask(callback);
						try
						{
							String filePath = fileName;
							if (playlist.folder != null && !"".equals(playlist.folder))
							{
								filePath = playlist.folder + "/" + fileName;
							}
							localTask.execute(getAssets()
								.openFd(filePath));
						}
						catch (IOException exc)
						{
							// If the asset cannot be opened the pending state is cleared and a
							// refresh task is posted to the handler.
							exc.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new TrackInfoRefreshTask(this, track));
							}
						}
					}
					else
					{
						MetadataTask streamTask;
						trackInfoTask = streamTask = new MetadataTask(callback);
						streamTask.execute(fileName);
					}
				}
			}
			else
			{
				// With no pending item an error task is posted instead.
				if (handler != null)
				{
					handler.post(new TrackInfoErrorTask(this));
				}
			}
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml, so a null URL is never fetched.
	 */
	private boolean isNewBadHtml(String htmlUrl)
	{
		return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
	}

	// The track info callbacks: the fetch is over, the new text shows from its top, and the
	// options menu is rebuilt.
	void hideTrackInfoProgress()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	void updateTrackDescription()
	{
		trackInfoScrollY = 0;
	}

	void updateOptionsMenu()
	{
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * Dialog 2 inflates the track info layout and keeps it in trackInfoView for onPrepareDialog
	 * and onSaveInstanceState; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
	 * progress dialog whose cancel stops the fetch and removes the dialog, so the next
	 * showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				Context context = this;
				LayoutInflater inflater = LayoutInflater.from(context);
				trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				
				return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Clears the pending fetch and posts the dialog work to the handler created with the activity.
	 * The title gets the stream's song title after two line separators when there is one; for
	 * example title 'Radio' and song 'Hit' give 'Radio', two separators, 'Hit'. Artist, album and
	 * year are emptied, so those sections hide in onPrepareDialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed before the info dialog is shown.
					removeDialog(3);
					String streamInfo;
		
					// The stream section is filled only when real info arrived. info.status being
					// non-zero means the stream is on air.
					if (info != null && info != StreamInfo.empty())
					{
						String sLineSeparator = System.getProperty("line.separator");
						trackTitle = info.getSongTitle().length() > 0
							? item.title + sLineSeparator + sLineSeparator + info.getSongTitle()
							: item.title;
		
						streamInfo = getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline);
						streamInfo += sLineSeparator + getString(
							R.string.metadata_current_listeners,
							info.currentListeners,
							info.uniqueListeners);
						streamInfo += sLineSeparator + getString(
							R.string.metadata_peak_listeners,
							info.peakListeners);
						streamInfo += sLineSeparator + getString(
							R.string.metadata_max_listeners,
							info.maxListeners);
						streamInfo += sLineSeparator
							+ getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					else
					{
						trackTitle = item.title;
						streamInfo = "";
					}
		
					trackShoutcast = streamInfo;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * On return to the screen, an expandable playlist is refreshed according to the manager's
	 * stored status: EXPANDED re-runs the expand, SAVED reloads accepting a cached copy up to 24
	 * hours old, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.onActivityRestart();
			PlaylistStatus status = Podcast30466_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000L);
			}
		}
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
	
	/**
	 * Marks that the instance is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the keys onCreate reads back; the dialog's scroll offset is taken from the live view
	 * only while the track info dialog is showing, otherwise no offset is saved and onCreate falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo",
				trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",
			showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View pScroll = trackInfoView.findViewById(R.id.scrollview);
				if (pScroll != null)
				{
					trackInfoScrollY = pScroll.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
			startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
			needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
			playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The default play mode is re-read from preferences each time the screen starts.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// The audio service is bound once per start; audioStartRequested covers the time until
		// onServiceConnected sets audioBound, and onStop resets both.
		if (!audioBound && !audioStartRequested)
		{
			audioStartRequested = true;
			Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE",
				2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is started as well as bound so it keeps running after unbinding, and
		// BIND_IMPORTANT raises its priority while bound; when it is already bound, the two cache
		// files are just selected and preloaded again.
		if (!audioCacheBound && !audioCacheStarted)
		{
			audioCacheStarted = true;
			Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.START",
				null,
				this.getApplicationContext(),
				AudioCacheService.class);
			this.startService(intent);
			this.bindService(intent,
				audioCacheConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null)
		{
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Podcast30466_cache.dat");
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so no receiver is registered twice.
		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		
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
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
			filter.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.Podcast30466.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("frog.makcrit.mak.plekenture.Podcast30466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("frog.makcrit.mak.plekenture.Podcast30466.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("frog.makcrit.mak.plekenture.Podcast30466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("frog.makcrit.mak.plekenture.Podcast30466.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable playlist is written to its JSON file unless the manager is already saving.
		if (playlistExpandable && !Podcast30466_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioStartRequested = false;
		}
		// The adapter drops its cache source before the cache service is unbound.
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			
			adapter.setCacheSource((CacheSource)null);
		}
		// A cache save is requested before unbinding, while the service reference is still set.
		AudioCacheService.requestSave(this, audioCacheService);
		if (audioCacheBound)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped so they are looked up again after a restart, and the spinner is
		// stopped.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
}
