/*
 * Shows one audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is either built
 * at once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio51673_PlaylistManager, which broadcasts its result and hands the playlist over through its
 * static getCurrentPlaylist. onStart binds the service and registers three local receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so service callbacks and broadcasts
 * only reach the UI between those two calls. Track details come from managed dialog 3, which
 * fetches metadata, and then dialog 2, which shows it. Context-menu actions set tracks as
 * ringtone, notification or alarm sounds after write-settings and storage permission steps, share
 * them, or control caching and playback.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener; refreshListAdapter passes this instance to PlaylistAdapter for all three
 * roles.
 */
public class Audio51673 extends AndromoActivity implements
View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener
{
	// State variables
	private String statusText;

	// Dialog variables
	int themeColor = -1;
	/**
	 * Holds the context-menu request code (1, 2 or 3) and the playlist index while a rationale
	 * dialog, the system permission prompt or the write-settings screen is open; -1 means nothing
	 * is pending, and every outcome path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	// Toast variables
	private Toast toast = null;

	// Color variables
	private int normalColor = 0xDFFFFFFF;
	/**
	 * Colour for the shuffle and repeat indicators in their off state; applyThemeColor recomputes
	 * it from the toolbar theme's secondary colour, falling back to normalColor when no toolbar
	 * theme resolves.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Set by onToolbarSwatchReady and used as the background of the music controls bar.
	 */
	private int toolbarColor;

	// Options variables
	private boolean ringtoneEnabled = true;
	/**
	 * Together with ringtoneEnabled these decide which entries onCreateContextMenu adds and
	 * whether onContextItemSelected acts on them; shareMenuEnabled decides whether the toolbar
	 * share action is kept or removed.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Playlist variables
	private Playlist playlist;
	/**
	 * True when the track arrays need the playlist manager; the playlist then arrives later
	 * through PlaylistManagerReceiver instead of being built in onCreate. It is kept in the saved
	 * instance state so a recreated activity keeps the same path.
	 */
	private boolean playlistExpandable;

	// Service variables
	private boolean serviceBound = false;
	/**
	 * Set before bindService so that onStart does not request a second binding while the first
	 * connection is still pending; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder in serviceConnection and nulled in onDestroy, so almost every use
	 * checks it for null first.
	 */
	private AudioService audioService;

	// Cache service variables
	private boolean cacheBound;
	/**
	 * Both fields are only written by the cacheConnection callbacks; when audioCacheService is
	 * null, the cache actions in onContextItemSelected start AudioCacheService with intents
	 * instead of calling it directly.
	 */
	private CacheSource cacheConnectionHandle;
	private AudioCacheService audioCacheService;

	// Receiver variables
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate; all three receivers are registered on it, so they only get broadcasts
	 * sent inside this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// UI variables
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The inflated content of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the text of the track info dialog; they are written to the saved state so
     * dialog 2 can be rebuilt with the same contents after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

	// Menu variables
    private MenuItem refreshMenuItem;
    /**
     * refreshSpinning records a spinner request made before the refresh menu item existed, which
     * onCreateOptionsMenu then honours; refreshNeeded decides whether the refresh item is kept in
     * the menu at all.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;

    // Track info dialog variables
    boolean showingTrackInfo;
    /**
     * The track whose details are being fetched while dialog 3 is shown; it is saved and restored
     * so a recreated activity can fetch them again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, cancelled when dialog 3 is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose metadata fetch ended in an exception or a bad page;
     * isNotLastBadUri uses it to skip fetching that URL again. Being volatile, a write from
     * whatever thread runs the fetch callback is seen by the UI thread.
     */
    volatile String lastBadHtml;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * True only on a fresh launch that did not come from the notification; it is consumed by
     * refreshListAdapter or onServiceConnected, whichever first runs with both a playlist and a
     * service.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" launch extra; -1 means none, and it takes precedence
     * over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;
    /**
     * Set to true when the activity is handing over state for a configuration change and back to
     * false in onPause.
     */
    private boolean retainedInstance;

    /**
     * Created with the activity, so it posts to the main thread's looper; the dialog switches
     * after metadata fetches are posted through it.
     */
    private final Handler handler = new Handler();

	/**
	 * Static, so its value is shared by every instance of this activity in the process.
	 */
	private static boolean firstRun = true;

    // Parent activity detection
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Builds "audio_event": "Audio" lower-cased gives "audio", then "_" and "event" are appended.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio51673_activity_title);
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected boolean isDetailActivity() {
    	return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

	@Override
	public String[] getParentClassNamesArray() {
		// The allowed parent activity classes come from a string array resource rather than from
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Overridden with an empty body, so the superclass handling of this callback does not run.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

    // LIFECYCLE /////////////////////////////////////////////////////////

    private boolean isPlaylistPlaying() {
    	// True only when a service is bound, a playlist is shown, and the service's playlist is
    	// the same playlist; the controls, the seek bar and AudioServiceReceiver all use it to
    	// decide whether service state belongs to this screen.
    	return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
      * Called when the activity is created
      *
      * Initialize the activity
      *
      **/
    @Override
    public void onCreate(Bundle b) {

        super.onCreate(b);

        // Create local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set from the "fromNotification" extra; a launch from the notification never auto-plays.
		boolean fromNotification = false;

        // Set title
        setToolbarTitle(R.string.Audio51673_activity_title);

		// Inflate the music controls
        final ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        // Inflates the controls layout into the stub; an inflated id of -1 leaves the inflated
        // root with the id from its own layout. If inflation yields nothing, the stub is hidden.
        if (controlStub != null) {
        	controlStub.setLayoutResource(R.layout.music_controls);
        	controlStub.setInflatedId(-1);
        	if (controlStub.inflate() == null) {
        		controlStub.setVisibility(View.GONE);
        	}
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // often; the lookup only runs while the field is still null.
        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);

        // The remaining buttons only need a listener; onClick tells them apart by view id.
        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Fixed size is declared because playlist updates change row contents, not the size of the
        // RecyclerView itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get theme color
        if (this.themeColor == -1) {
        	// Only fetched while themeColor still has its initial -1.
        	this.themeColor = AppNames.getId(this);
    	}

		// Becomes true when a pending track-info fetch is restored, which forces the saved
		// playlist to be loaded with a maximum age of 0.
		boolean needTrackInfo = false;

        // Check whether we're recreating a previously destroyed instance
        if (b != null) {

            // Restore value of members from saved state
            this.showingTrackInfo = b.getBoolean("ShowingTrackInfo");
    		this.lastBadHtml = b.getString("LastBad7Html");
    		this.pendingItem = (AudioItem) b.getParcelable("GettingTrackInfo");
    		if (this.pendingItem != null)
    			needTrackInfo = true;
            this.trackInfoTitle = b.getString("TrackInfoTitle");
            this.trackInfoAlbum = b.getString("TrackInfoAlbum");
            this.trackInfoArtist = b.getString("TrackInfoArtist");
            this.trackInfoYear = b.getString("TrackInfoYear");
            this.trackInfoShoutcast = b.getString("TrackInfoShoutcast");
            this.trackInfoDescription = b.getString("TrackInfoDescription");
            this.trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
            this.statusText = b.getString("StatusText");
            // Restoring through setTrackTitle shows the saved status text at once and writes it
            // back to statusText.
            if (this.statusText != null)
            	setTrackTitle(this.statusText);

            this.refreshSpinning = b.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = b.getBoolean("NeedRefreshAction");

        	// The restored flag can still be replaced below when the playlist manager is idle.
        	this.playlistExpandable = b.getBoolean("PlaylistIsExpandable");
        }

        // Parse any intent parameters
    	Intent intent = this.getIntent();
    	if (intent != null) {
    		// The auto-play index is only read on first creation, so a rotation does not start the
    		// same track again.
    		if (b == null) {
    			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    		}
    		fromNotification = intent.getBooleanExtra("fromNotification", false);
    	}

        // Saved instance state doesn't restore player state
        this.autoPlayPending = b == null && !fromNotification;

    	// Is playlist manager still working?
        if (!Audio51673_PlaylistManager.isLoading(this)) {

            // Detect whether playlist is expandable
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio51673_track_types, R.array.Audio51673_track_files);

	        // Expandable playlists are loaded from the saved JSON file; a result of
	        // PLAYLIST_NOT_LOADED later makes PlaylistManagerReceiver call expandPlaylist.
	        if (this.playlistExpandable) {

	        	// Load the saved playlist, in case it still exists
	        	long maxAgeMsecs;
	        	if (!this.showingTrackInfo && !needTrackInfo) {
	        		// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; when a track info dialog is
	        		// showing or about to be fetched, 0 is passed instead.
	        		maxAgeMsecs = 86400000L; // One day
	        	} else {
	        		maxAgeMsecs = 0L;
	        	}

	        	// Keeps the refresh action in the options menu for expandable playlists.
	        	this.refreshNeeded = true;
	        	loadPlaylist(maxAgeMsecs);

	        } else {

	        	// Create default playlist
	    		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    		expander.folder = "Audio51673/playlist_388441_341420_51673";
	    		expander = expander.addTracks(this,
	    				R.array.Audio51673_track_files,
	    				R.array.Audio51673_track_titles,
	    				R.array.Audio51673_track_descriptions,
	    				R.array.Audio51673_track_types);
	    		expander.source = Playlist.PlaylistSource.AUTOMATIC;
	    		expander.shuffleMode = getShuffleMode();
	    		expander.repeatMode = getRepeatMode();
	    		expander.ownerClassName = this.getClass().getName();
	    		this.playlist = expander.build();

	    		// Refresh
	    		this.refreshListAdapter();
	        }

        } else {

        	// Might be about to start expanding playlist

        	// Restore expandable flag
        	if (b == null) {
        		// On first creation the flags are computed here, since there is no saved state to
        		// restore them from.
        		this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio51673_track_types, R.array.Audio51673_track_files);
        		this.refreshNeeded = this.playlistExpandable;
        	}

	        // The options menu does not exist yet, so this only sets refreshSpinning for
	        // onCreateOptionsMenu to act on.
	        if (Audio51673_PlaylistManager.isExpanding(this)) {
	        	startRefreshSpinner();
	        }

        }

        // Volume controls change device volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and show ads
        LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ll);

		// Get current rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The current display rotation is recorded when a display is available.
		if (display != null)
			rotation = display.getRotation();

		// -1 asks applyThemeColor to derive the colours from the toolbar theme instead of taking a
		// given colour.
		applyThemeColor(-1);
    }

	//////////////////////////////////////////////////////////////////////
	// STATE
	//////////////////////////////////////////////////////////////////////

	@Override
	protected void onStart() {

		super.onStart();

		// Initialize stream mode
		this.streamType = PodcastPreferences.getDefaultPlayMode(this);

		// Start and bind audio service
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, this, AudioService.class);
			intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen to playback events
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
		}

		// Listen to ringtone setting events
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
			filter.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
		}

		// Register the local broadcast receiver to receive playlist loading notifications
		if (this.playlistManagerReceiver == null) {
			// Listens for the playlist manager's load, save, expand and error results, handled by
			// PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.Audio51673.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("frog.makcrit.mak.plekenture.Audio51673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("frog.makcrit.mak.plekenture.Audio51673.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("frog.makcrit.mak.plekenture.Audio51673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("frog.makcrit.mak.plekenture.Audio51673.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
		}

		// Update play buttons and track title and position
		refreshPlaybackUi();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// Only expandable playlists are refreshed on restart: an EXPANDED status starts a new
		// expansion, a SAVED status reloads the file with a one-day maximum age, and any other
		// status leaves the playlist as it is.
		if (this.playlistExpandable) {

			AdHelper.onActivityRestart();

	    	// Refresh the playlist if needed
	    	PlaylistStatus status = Audio51673_PlaylistManager.readStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    	} else if (status == PlaylistStatus.SAVED) {

				long maxAgeMsecs = 86400000L; // One day
	    		loadPlaylist(maxAgeMsecs);
	    	}
		}
	}

	@Override
	protected void onStop() {

		super.onStop();

		// Save the playlist
    	if (this.playlistExpandable && !Audio51673_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
    	}

		// Stop cache synchronizer
		if (this.cacheSyncTask != null) {
			// cancel(true) also interrupts doInBackground if it is running.
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbind audio service
		if (this.serviceBound) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		// Unregister audio broadcast receiver
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		// Unregister ringtone service broadcast receiver
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		// Unregister playlist manager broadcast receiver
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Forget UI widgets
		this.titleView = null;
		this.seekBar = null;

		// Also clears refreshSpinning, so a restarted activity does not show a stale spinner.
		stopRefreshSpinner();
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Remember where we are in the list
		savePlaybackPosition();

		retainedInstance = false;
	}

	@Override
    public void onSaveInstanceState (Bundle b) {

		super.onSaveInstanceState(b);

        // Only stored when a fetch is pending; onCreate treats a restored item as a fetch to
        // repeat.
        if (this.pendingItem != null) {
        	b.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        b.putString("LastBad7Html", this.lastBadHtml);

        b.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read live from the open dialog; when no dialog is open the key is
        // not written and onCreate reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
        	View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
            	this.trackInfoScrollY = scrollView.getScrollY();
            	b.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        b.putString("TrackInfoTitle", this.trackInfoTitle);
        b.putString("TrackInfoAlbum", this.trackInfoAlbum);
        b.putString("TrackInfoArtist", this.trackInfoArtist);
        b.putString("TrackInfoYear", this.trackInfoYear);
        b.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        b.putString("TrackInfoDescription", this.trackInfoDescription);

        // Playlist cog action retention
        b.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        b.putBoolean("NeedRefreshAction", this.refreshNeeded);

    	b.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    	b.putString("StatusText", this.statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is handing over state for a configuration change; onPause resets
		// it.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the ad into the same container used in onCreate.
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {

		// Stops the metadata fetch so its callback does not touch this destroyed activity's
		// dialogs.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}

		this.pendingItem = null;

		// Unbinding happened in onStop; here only the reference is dropped.
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the return from the write-settings screen opened by
		// requestWriteSettingsPermission. If permission is now granted and a request is pending,
		// the flow moves on to the storage-permission step; otherwise the pending request is
		// discarded.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					setAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Maps request codes to sound types: 1 → 1 (ringtone), 2 → 2 (notification), 3 → 4
		// (alarm), matching getSoundTypeName. A grant result of 0 is PERMISSION_GRANTED, and an
		// empty array means the request was interrupted.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setItemAsSound(this.pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setItemAsSound(this.pendingTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setItemAsSound(this.pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after every result, including codes passed on to the
		// superclass.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

    // DIALOGS ///////////////////////////////////////////////////////////

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress dialog;
		// removeDialog is used after each so the next showDialog builds a fresh one.
		switch (id) {
		case 2:
			// Reinflated on each creation, so onPrepareDialog fills the view of the dialog
			// actually shown.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(this.trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Audio51673.this.showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio51673.this.showingTrackInfo = false;
					}
				})
				.create();
		case 3: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling dialog 3 stops the fetch and removes the dialog, so no info
					// dialog follows.
					if (Audio51673.this.infoTask != null) {
						Audio51673.this.infoTask.cancel(true);
						Audio51673.this.infoTask = null;
						Audio51673.this.pendingItem = null;
						Audio51673.this.removeDialog(3);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title falls back to the track_has_no_title string.
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				// Each optional field hides its heading, divider and text when empty, so the
				// dialog only lists values that exist.
				showTrackInfoField(this.trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
				showTrackInfoField(this.trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
				showTrackInfoField(this.trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
				showTrackInfoField(this.trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
				showTrackInfoField(this.trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);

				// Restore the scroll position once the description is shown
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0
						&& this.trackInfoView.findViewById(R.id.description_text) != null) {
					final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, Audio51673.this.trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			final AudioItem pending = this.pendingItem;
			if (pending != null) {
				// Live streams ask MetadataFetchTask for stream details unless the URI is the one
				// that failed last time, in which case the dialog opens at once with empty stream
				// info.
				if (pending.trackType.isLiveStream()) {
					if (isNotLastBadUri(pending.uri)) {
						this.pendingItem = pending;
						MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DownloadCallback() {
							@Override
							public void onStreamInfo(StreamInfo metadata) {
								onStreamInfoReady(pending, metadata);
							}

							@Override
							public void onError(String url, int code) {
								// Only exceptions and bad pages record the URL; other error codes
								// leave lastBadHtml unchanged.
								if (code == MetadataFetchTask.ERROR_EXCEPTION || code == MetadataFetchTask.ERROR_BAD_PAGE) {
									Audio51673.this.lastBadHtml = url;
								}
							}
						});
						this.infoTask = task;
						task.execute(new String[]{pending.uri});
						return;
					}
					onStreamInfoReady(pending, StreamInfo.empty());
					return;
				}
				this.pendingItem = pending;
				InfoCallback listener = new InfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// A null result is replaced with empty info, so the dialog still opens.
						// The tag title is preferred over the playlist title, the stream block is
						// cleared, and the description comes from the playlist item.
						final TrackInfo tags = info != null ? info : TrackInfo.empty();
						Audio51673.this.infoTask = null;
						Audio51673.this.pendingItem = null;
						Audio51673.this.removeDialog(3);
						Audio51673.this.trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : pending.title;
						Audio51673.this.trackInfoAlbum = tags.album;
						Audio51673.this.trackInfoArtist = tags.artist;
						Audio51673.this.trackInfoYear = tags.year;
						Audio51673.this.trackInfoShoutcast = "";
						Audio51673.this.trackInfoDescription = pending.description;
						Audio51673.this.trackInfoScrollY = 0;
						Audio51673.this.showingTrackInfo = true;
						Audio51673.this.showDialog(2);
					}
				};
				// Asset tracks are read through a file descriptor. Example: folder
				// "Audio51673/playlist_388441_341420_51673" and uri "a.mp3" give
				// "Audio51673/playlist_388441_341420_51673/a.mp3"; with no folder the uri is used
				// alone.
				if (pending.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					this.infoTask = task;
					try {
						String uri = pending.uri;
						String folder = (this.playlist != null) ? this.playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.infoTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public void run() {
									Audio51673.this.removeDialog(3);
									setStreamTrackInfo(pending, null);
									Audio51673.this.trackInfoScrollY = 0;
									Audio51673.this.showingTrackInfo = true;
									Audio51673.this.showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Any other track has its tags read from its URI by MetadataTask, reporting to the
				// same listener.
				MetadataTask task = new MetadataTask(listener);
				this.infoTask = task;
				task.execute(new String[]{pending.uri});
				return;
			}
			// With nothing to fetch, the progress dialog is removed on the next handler turn.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						Audio51673.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Looks up the heading, divider and text views by id and shows or hides all three together;
	 * missing views are skipped.
	 */
	private void showTrackInfoField(String text, int headingId, int lineId, int textId) {
		View heading = this.trackInfoView.findViewById(headingId);
		View line = this.trackInfoView.findViewById(lineId);
		TextView textView = (TextView)this.trackInfoView.findViewById(textId);
		boolean visible = text != null && text.length() > 0;
		int visibility = visible ? View.VISIBLE : View.GONE;
		if (heading != null)
			heading.setVisibility(visibility);
		if (line != null)
			line.setVisibility(visibility);
		if (textView != null) {
			if (visible)
				textView.setText(text);
			textView.setVisibility(visibility);
		}
	}

	/**
	 * Clears the task state at once, then posts the dialog switch to the handler, so the UI work
	 * runs on the main thread whichever thread delivers the callback.
	 */
	private void onStreamInfoReady(final AudioItem item, final StreamInfo metadata) {
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio51673.this.removeDialog(3);
					setStreamTrackInfo(item, metadata);
					Audio51673.this.trackInfoScrollY = 0;
					Audio51673.this.showingTrackInfo = true;
					Audio51673.this.showDialog(2);
					isNotLastBadUri(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the info for a live stream. Example: item title "Radio" and song "Tune" give "Radio",
	 * two line separators, then "Tune". The stream block has five lines: online or offline (status
	 * 0 is offline), current and unique listeners, peak listeners, maximum listeners and bitrate.
	 */
	private void setStreamTrackInfo(AudioItem item, StreamInfo metadata) {
		String shoutcast;
		// StreamInfo.empty() is compared by reference, so only that exact instance counts as no
		// metadata.
		if (metadata != null && metadata != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			this.trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + separator + separator + metadata.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutcast = "";
		}
		this.trackInfoShoutcast = shoutcast;
		// Streams have no tag data, so artist, album and year are cleared and those rows hide.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	private boolean isNotLastBadUri(String uri) {
		// A null URI counts as bad, so no fetch is started for it.
		return uri != null && !uri.equals(this.lastBadHtml);
	}

    // MENU //////////////////////////////////////////////////////////////

	@Override
	protected void onToolbarSwatchReady(int titleColor, int themeColor) {

		// A title colour of -1 means none was extracted, so the controls bar keeps its background;
		// the theme colour is always passed on, where -1 again means derive from the theme.
		if (titleColor != -1) {

			this.toolbarColor = titleColor;

			LinearLayout ml = (LinearLayout)findViewById(R.id.music_controls);
			if (ml != null) {
				ml.setBackgroundColor(toolbarColor);
			}
		}

		this.applyThemeColor(themeColor);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	// Adds the share action as an always-visible icon, or removes it when sharing from the
    	// toolbar is disabled.
    	MenuInflater inflater = this.getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show share icon
		if (this.shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {

			// Remove item from menu
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; if a spinner was requested
		// before the menu existed, it starts now that the item can be found.
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) startRefreshSpinner();
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio item that matches the stored shuffle and repeat modes each time the
		// menu opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checked = subMenu.findItem(id);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Cases that leave result false, such as the shuffle items, are also passed to the
        // superclass.
        boolean result = false;
        switch (item.getItemId()) {
	        case R.id.goto_current_track:
	        	// This item only shows a toast saying there is no current track.
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	result = true;
	        	break;
	        case R.id.stop:
				if (this.audioService != null)
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
	        	result = true;
	        	break;
	        case R.id.shuffle_mode_on:
	        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	        	break;
	        case R.id.shuffle_mode_off:
	        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        	break;
	        case R.id.repeat_mode_off:
	        	// Without a playlist the repeat items fall through to the superclass without
	        	// changing the mode.
	        	if (this.playlist == null) {
		        	break;
	        	}
	        	setRepeatMode(Playlist.RepeatMode.OFF, null);
	        	result = true;
	        	break;
	        case R.id.repeat_mode_single:
	        	if (this.playlist == null) {
		        	break;
	        	}
	        	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        	result = true;
	        	break;
	        case R.id.repeat_mode_all:
	        	if (this.playlist == null) {
		        	break;
	        	}
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        	result = true;
	        	break;
	        case R.id.refresh:
	        	// The list position is saved before the playlist is rebuilt, so refreshListAdapter
	        	// can scroll back to it.
	        	savePlaybackPosition();
				expandPlaylist();
	        	getEventName();
	        	this.getActivityTitleForAnalytics();
	        	result = true;
	        	break;
	        case R.id.share: {
	        	// Prefers the service's now-playing text (unless it is the no_track text) plus the
	        	// current item's URI when shareable; otherwise describes the playlist's current
	        	// item; if nothing came out, falls back to the app name in the listening_to
	        	// format.
	        	String message = "";
	        	if (this.audioService != null && this.audioService.isPrepared()) {
	        		String nowPlaying = this.audioService.getNowPlayingText();
	        		if (nowPlaying != null && nowPlaying.length() > 0
	        				&& !nowPlaying.equals(getString(R.string.no_track))) {
	        			message = getString(R.string.listening_to, nowPlaying);
	        		}
	        		AudioItem current = this.audioService.getCurrentItem();
	        		if (current != null && current.hasShareableUri()) {
	        			if (message.length() > 0) {
	        				message = message + " ";
	        			}
	        			message = message + current.uri;
	        		}
	        	} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
	        		message = describeTrack(this.playlist.getCurrentItem());
	        	}
	        	if (message.length() == 0) {
	        		message = getString(R.string.listening_to, AppNames.getName(this, this.themeColor));
	        	}
	        	Intent intent = new Intent(Intent.ACTION_SEND);
	        	intent.setType("text/plain");
	        	intent.putExtra(Intent.EXTRA_TEXT, message);
	        	startActivity(intent);
				result = true;
				break;
	        }
        }

        return result ? true : super.onOptionsItemSelected(item);
    }

    // VIEW HANDLING /////////////////////////////////////////////////////

    private void playTrackAt(int index) {

    	// The playlist's current index is set first so the list shows the selection even when no
    	// service is connected; nothing else happens without an item or a service.
    	if (this.playlist != null)
    		this.playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null) {
        	if (this.audioService != null) {

        		// Set playlist to play
    			this.audioService.setPlaylist(this.playlist);
    			// Hands the playlist to the service with auto-play off, then starts it with the
    			// PLAY action and the chosen TRACK_INDEX.
    			this.audioService.playerType = 0;
        		this.audioService.setAutoPlay(false); // Don't autoplay here

				// Start service
        		Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
    			intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", index);
    			startService(intent);

    			// Reset this title so track will be shown below in refreshPlaybackUi()
    			this.titleView = null;

    			// Create or refresh connection to service to start playing new track
    			if (!this.serviceBound) {
	    			this.serviceBinding = true;
    				bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
	    		} else {

	    			// Just update UI
	    			refreshPlaybackUi();
	    		}
    		}
    	}
	}

	/**
	 * The time and title setters look up their view lazily and quietly do nothing when the layout
	 * lacks it.
	 */
	private void setCurrentTimeText(String text) {
    	if (this.currentTimeView == null)
    		this.currentTimeView = (TextView)findViewById(R.id.time_current);
    	if (this.currentTimeView != null)
    		this.currentTimeView.setText(text);
    }

	private void setTotalTimeText(String text) {
    	if (this.totalTimeView == null)
    		this.totalTimeView = (TextView)findViewById(R.id.time_total);
    	if (this.totalTimeView != null)
    		this.totalTimeView.setText(text);
    }

	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so onSaveInstanceState still keeps
		// it.
		this.statusText = text;
    	if (this.titleView == null)
    		this.titleView = (TextView)findViewById(R.id.track_title);
    	if (this.titleView != null)
    		this.titleView.setText(text);
    }

	/**
	 * Example: title "Song", artist "Band", year "1999" gives "Song (Band, 1999)"; album only
	 * gives "Song (Album)". A shareable URI is appended after a space, a missing title falls back
	 * to the URI, and the result always goes through the listening_to format, even with an empty
	 * description.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String text = title + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum)
							text = text + ", " + album;
						if (hasYear)
							text = text + ", " + year;
					} else if (!hasAlbum) {
						if (hasYear)
							text = text + year;
					} else {
						text = text + album;
						if (hasYear)
							text = text + ", " + year;
					}
					title = text + ")";
				}
				description = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	// PLAYLIST //////////////////////////////////////////////////////////

    private void loadPlaylist(long maxAgeMsecs) {
    	// Asks the manager to load the saved JSON playlist if it is younger than maxAgeMsecs; the
    	// answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    	Intent intent =
        		new Intent("frog.makcrit.mak.plekenture.Audio51673.PlaylistManager.action.LOAD", null, this, Audio51673_PlaylistManager.class);
    	intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio51673_playlist.json");
    	intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
    	startService(intent);
    }

	private void expandPlaylist() {

		// Playlist status will be set when expansion is done
		Intent intent =
				new Intent("frog.makcrit.mak.plekenture.Audio51673.PlaylistManager.action.EXPAND",
						null, this.getApplicationContext(), Audio51673_PlaylistManager.class);

		// The template playlist with folder, source and modes is handed to the manager through
		// setCurrentPlaylist before the service starts, and the resource ids tell it which arrays
		// to expand.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio51673/playlist_388441_341420_51673";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio51673_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51673_track_files);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51673_track_titles);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51673_track_descriptions);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51673_track_types);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio51673_playlist.json");
		// The manager saves the file itself after expanding, which is why the PLAYLIST_EXPANDED
		// handler does not save.
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshSpinner();

	}

    private void refreshListAdapter() {

        // Create the list adapter
        if (this.recyclerView == null)
        	return;

        // The adapter is created once; later calls only swap in the current playlist.
        if (this.recyclerView.getAdapter() == null) {
	        PlaylistAdapter adapter = new PlaylistAdapter(this,
	        												this,
	        												this,
	        												this.playlist,
	        												R.layout.audio_list_row_audio51673);
	        this.recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Get the last index for screen rotation
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
			int saved = settings.getInt("listIndex", 0);

			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(saved);
		}

		if (this.playlist != null && this.audioService != null) {
			// An explicit auto-play track wins over the generic auto-play. Either one only plays
			// when the service is stopped, or paused on another playlist; a service playing
			// anything is left alone.
			if (this.autoPlayTrack >= 0) {

				boolean play = false;

				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				// Start playing if stopped, or if paused on another playlist
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					play = true;
				}

				if (play) {
			        playTrackAt(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1; // Forget any pending track

			} else if (this.autoPlayPending) {

				boolean play = false;

				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				// Start playing if stopped, or if paused on another playlist
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					play = true;
				}

				if (play) {
			        playTrackAt(0);
				}

			} else {
				// With neither request pending, autoPlayPending is left as it is.
				return;
			}

			this.autoPlayPending = false;
		}
    }

	private SharedPreferences getAppPreferences() {

    	// A named preferences file, separate from the activity's getPreferences store, holding
    	// PLAYLIST_MODE and REPEAT_MODE.
    	SharedPreferences settings = this.getSharedPreferences("frog.makcrit.mak.plekenture.AudioActivity", Context.MODE_PRIVATE);

    	return settings;
	}

    private Playlist.ShuffleMode getShuffleMode() {

    	// Get mode in preferences, defaulting to SEQUENTIAL
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			// The stored name goes through valueOf, so a string that is not a ShuffleMode name
			// throws; the stored default keeps the result non-null, leaving the fallback below for
			// a null settings object.
			mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// If mode wasn't found in preferences, get it from the playlist or audio service
		if (mode == null) {

			if (this.playlist != null)
				mode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				mode = this.audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		// Update the playlist
    	if (this.playlist != null) {
    		this.playlist.shuffleMode = mode;

    		// Only the displayed playlist is reshuffled here.
    		if (mode == Playlist.ShuffleMode.SHUFFLE)
    			this.playlist.shuffle();
    	}

    	// Update the audio service
    	Playlist servicePlaylist = null;
    	if (this.audioService != null)
    		servicePlaylist = this.audioService.getPlaylist();
    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = mode;

    		// The service's playlist is shuffled only if its order differs from the displayed one;
    		// when both are the same object, it was already shuffled above and is not shuffled
    		// twice.
    		if (mode == Playlist.ShuffleMode.SHUFFLE
    			&& (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)
    		) {
    			servicePlaylist.shuffle();
    		}
    	}

    	// Update indicator icon
    	updateShuffleIcon(mode);

		SharedPreferences settings = this.getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// commit writes synchronously, so getShuffleMode sees the new value at once.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL draws the plain shuffle icon in the dim tint colour, SHUFFLE keeps the icon and
	 * uses normalColor, and any other mode gets the tinted plain icon.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int modeColor;
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				modeColor = tintColor;
				break;
			case SHUFFLE:
				modeColor = this.normalColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			indicator.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon tinted, ONE_TRACK the repeat-one icon in normalColor, and
	 * ALL_TRACKS the repeat icon, ending with normalColor from the setColorFilter after the
	 * switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int modeColor;
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				modeColor = tintColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				modeColor = this.normalColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				modeColor = this.normalColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			indicator.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

    /**
     * Same lookup as getShuffleMode: the stored name via valueOf, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {

    	// Get mode in preferences, defaulting to OFF
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// If mode wasn't found in preferences, get it from the playlist or audio service
		if (mode == null) {

			if (this.playlist != null)
				mode = this.playlist.repeatMode;
			else if (this.audioService != null)
				mode = this.audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {

    	// Update the audio service
		if (this.audioService != null) {
			// The service, the displayed playlist, the icon and the stored preference are all
			// updated, so each reader of the repeat mode agrees.
			this.audioService.setRepeatMode(newMode);
		}

		// Update the playlist
    	if (this.playlist != null) {
    		this.playlist.repeatMode = newMode;
    	}

    	// Update indicator icon
    	updateRepeatIcon(newMode);

		SharedPreferences settings = this.getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Merges a freshly loaded playlist with what the service is playing. If the service's playlist
	 * is the same playlist but not equal to the displayed one, the index of the service's current
	 * track is found in the loaded copy and set there; a different playlist is left untouched.
	 */
	private void syncWithServicePlaylist(Playlist loaded) {
		if (this.audioService != null && loaded != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(loaded)) {
						return;
					}

					// Find the index of the track the service is playing
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if its item is still the service's
					// current item; otherwise the item is searched in the loaded playlist, first
					// as an item and then by URI. Example: the playing track moved from index 3 to
					// 5 in the new file, so indexOf returns 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							index = loaded.indexOf(current);
							if (index == -1) {
								index = loaded.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The loaded playlist takes over the service's player state before it replaces the
				// service's playlist.
				loaded.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(loaded);
			this.audioService.playerType = 0;
		}
	}

    // SAVING PLAYBACK POSITION //////////////////////////////////////////

	private void savePlaybackPosition() {

	    // Get the index of the first completely visible list item
        if (this.layoutManager != null) {
    	    // The first fully visible row is stored; NO_POSITION, as with an empty list, is stored
    	    // as 0.
    	    int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    	    if (index == RecyclerView.NO_POSITION)
    	    {
    	    	index = 0;
    	    }

    		// Get settings manager
    		SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
    		if (settings != null) {
    			SharedPreferences.Editor editor = settings.edit();
    			if (editor != null) {
    				editor.putInt("listIndex", index);

    				// Save state of playlist
    				if (this.playlist != null) {
    					// Also stores the player state name and the current track index of the
    					// displayed playlist.
    					editor.putString("playerState", this.playlist.playerState.name());
    					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
    				}

    				editor.commit();
    			}
    		}
    	}
	}

    ///////////////////////////////////////////////////////////////////////
    // CALLBACKS
    ///////////////////////////////////////////////////////////////////////

    private void setItemAsSound(int index, int type) {

		// Indicate error if external storage is not present
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			Toast.makeText(this,
							this.getString(R.string.unable_to_set_no_external_storage,
											getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();

			return;
		}

    	// If we have a playlist
    	if (this.playlist != null) {

    		// Get selected AudioItem from playlist
    		AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
    		if (item != null) {

    			// Warn if streaming
    			if (item.trackType.isLiveStream()) {

    				Toast.makeText(this,
									this.getString(R.string.unable_to_set_live_stream,
													getSoundTypeName(type)),
									Toast.LENGTH_LONG).show();
    				return;

    			} else if (hasPhoneService() || type != 1) {

    				// Get service intent
					Intent intent = new Intent(this, SetRingtoneService.class);

					// Add AudioItem
					intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", item);

					// Add AudioFolder from playlist
					intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);

					// Add ringtone type
					intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", type);

					// Start ringtone setting service with required parameters
					startService(intent);

    			} else {

    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    			}
    		} else {

    			// Show toast message for getting selected item
    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		}
    	} else {

    		// Show toast message for no playlist
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	}
    }

	/**
	 * The same listener handles both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener newClickListener, DialogInterface.OnCancelListener newCancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, newClickListener)
            .setNegativeButton(android.R.string.cancel, newClickListener)
            .setOnCancelListener(newCancelListener)
            .create()
            .show();
	}

    /**
     * One Toast is reused, so quick repeated toggles replace the text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {

    	if (message != null && message.length() > 0) {

	    	if (this.toast == null) {
	    		this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}

	    	if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
    	}
	}

	private void applyThemeColor(int newThemeColor) {

		// -1 derives normalColor from the primary colour of the toolbar theme; if that theme does
		// not resolve, the previous normalColor stays.
		if (newThemeColor == -1) {
			int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				this.normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, styleId));
			}
		} else {
			this.normalColor = newThemeColor;
		}

		this.tintColor = this.normalColor; // Default
		int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, styleId), this.normalColor);
		}

		// Play, pause, previous, next and the title and time texts use normalColor; the shuffle
		// and repeat indicators use tintColor until their update methods recolour them.
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(this.normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(this.normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(this.normalColor);
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(this.normalColor);

		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(this.normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(this.normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(this.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(this.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);

		timeView = (TextView)findViewById(R.id.time_total);
		if (timeView != null)
			timeView.setTextColor(this.normalColor);
	}

    private String getSoundTypeName(int type) {

    	int resid;
    	// Only 1, 2 and 4 are valid; callers convert request code 3 to type 4 before calling.
    	switch (type) {
    	case 1:
    		resid = R.string.ringtone;
    		break;
		case 2:
    		resid = R.string.notification_sound;
    		break;
		case 4:
    		resid = R.string.alarm_sound;
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}

    	return this.getString(resid);
	}

	private void setAsSoundWithPermission(int requestCode, int trackIndex) {

		// Store parameters while we're asking for permission
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		// A result other than 0 means storage permission is missing: if a rationale is due, the
		// dialog asks first and OK requests permission with the stored code; otherwise it is
		// requested at once. Both paths finish in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(this.getString(R.string.file_save_permission_request),

					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio51673.this.pendingRequestCode = -1;
								Audio51673.this.pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio51673.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										Audio51673.this.pendingRequestCode);
								break;
							default:
								Audio51673.this.pendingRequestCode = -1;
								Audio51673.this.pendingTrackIndex = -1;
								break;
							}
						}
					},

					// Clear any stored parameters
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							Audio51673.this.pendingRequestCode = -1;
							Audio51673.this.pendingTrackIndex = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// With permission already granted, the sound is set at once using the same code-to-type
		// mapping as onRequestPermissionsResult.
		switch (requestCode) {
		case 1:
			setItemAsSound(trackIndex, 1);
			break;
		case 2:
			setItemAsSound(trackIndex, 2);
			break;
		case 3:
			setItemAsSound(trackIndex, 4);
			break;
		default:
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50, which onActivityResult handles on return; any other answer discards the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestCode,
			int trackIndex) {

    	// Store parameters while we're asking for permission
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		// Open dialog asking whether user wants to authorize this
		showPermissionDialog(this.getString(R.string.write_settings_permission_request),

			// If authorized, go to permissions screen and store parameters while doing this
			new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                switch (which) {
	                case DialogInterface.BUTTON_POSITIVE:
	                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                    intent.setData(Uri.parse("package:frog.makcrit.mak.plekenture"));
	                    startActivityForResult(intent, 50);
	                    break;

	                // Clear any stored parameters
	                case DialogInterface.BUTTON_NEGATIVE:
	                	Audio51673.this.pendingRequestCode = -1;
	                	Audio51673.this.pendingTrackIndex = -1;
	                    break;

	                // Clear any stored parameters
	                default:
	                	Audio51673.this.pendingRequestCode = -1;
	                	Audio51673.this.pendingTrackIndex = -1;
	                    break;
	                }
	            }
	        },

	        // Clear any stored parameters
	        new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					Audio51673.this.pendingRequestCode = -1;
					Audio51673.this.pendingTrackIndex = -1;
				}
			});
	}

	private boolean canWriteSettings() {

		// For M and up, returns whether app can write settings
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * PHONE_TYPE_NONE, as on devices without a phone radio, means no phone service; a missing
	 * TelephonyManager is treated as having one.
	 */
	private boolean hasPhoneService() {

		boolean hasPhoneService;

		TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		if (tm == null) {
			hasPhoneService = true;
		} else {
			hasPhoneService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasPhoneService;
	}

	private void startRefreshSpinner() {

    	// With the menu item present its action view is expanded now; otherwise the request is
    	// recorded for onCreateOptionsMenu.
    	if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshSpinning = false;
		} else {
			this.refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {

		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.refreshSpinning = false;
	}

    private void refreshPlaybackUi() {

    	// The seek bar is looked up on every call, since onStop clears the field.
    	this.seekBar = (SeekBar)findViewById(R.id.seekbar);

    	if (this.seekBar != null) {
    		// When this playlist is playing, the seek bar is enabled with the track duration as
    		// its maximum and the current position; a position or duration of -1 shows "0:00".
    		if (this.audioService != null && isPlaylistPlaying()) {

                // Seek to the position indicated by the listener
	        	this.seekBar.setEnabled(true);
    			if (this.audioService.isPrepared()) {

	       			this.seekBar.setMax(this.audioService.getDuration());
    				// The title is only replaced when no view is cached, no status exists, or the
    				// status is the no_track text, so an error message shown by the ERROR
    				// broadcast is kept.
    				if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
    					setTrackTitle(this.audioService.getNowPlayingText());
    				int position = this.audioService.getPosition();
	        		if (position != -1) {
	        			this.seekBar.setProgress(position);
	        			setCurrentTimeText(TimeFormatter.formatTime(position));
	        		} else {
	        			this.seekBar.setProgress(0);
	        			setCurrentTimeText("0:00");
	        		}
	    			int duration = this.audioService.getDuration();
	        		if (duration != -1) {
	        			setTotalTimeText(TimeFormatter.formatTime(duration));
	        		} else {
	        			setTotalTimeText("0:00");
	        		}
	    			if (this.audioService.isPlaying()) {
	        			// While playing, progressUpdater takes over and advances the bar once per
	        			// second.
	        			this.seekBar.postDelayed(this.progressUpdater, 1000L);
	        		}
	            } else {
	    			this.seekBar.setProgress(0);
    			}
        		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio51673.this.audioService != null) {

                        	// User drags seek the service only when it plays this playlist, but
                        	// the time text follows the thumb in any case.
                        	if (Audio51673.this.isPlaylistPlaying())
                        		Audio51673.this.audioService.seekTo(progress);

                			setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
        		});

	            // Update play buttons
	            updatePlayPauseButtons(this.audioService.isPlaying());

    		} else {
    			// Without a matching service playlist everything returns to the empty no-track
    			// state and the list is redrawn to drop stale titles.
    			this.seekBar.setEnabled(false);
    			this.seekBar.setProgress(0);
    			updatePlayPauseButtons(false);
    			setCurrentTimeText("0:00");
    			setTotalTimeText("0:00");
    			setTrackTitle(getString(R.string.no_track));
    			stopBlinking();

    	    	// Refresh list of items to update any title changes
    	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	        if (adapter != null) {
    	        	adapter.notifyDataSetChanged();
    	        }
    		}
    	}
    }

    // CLICK LISTENER ////////////////////////////////////////////////////

    @Override
	public void onClick(View view) {
    	if (view != null) {
    		int resId = view.getId();
    		// Play hands the displayed playlist to the service and starts it at the playlist's
    		// current index, or 0 without a playlist.
    		if (resId == R.id.play) {
    			if (this.audioService != null) {
	    			this.audioService.setPlaylist(this.playlist);
	    	    	this.audioService.playerType = 0;
	    			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
	    			intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX",
	    					this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
	    			startService(intent);
	    			getEventName();
	    			this.getActivityTitleForAnalytics();
    			}
    		} else if (resId == R.id.pause) {
    			if (this.audioService != null) {
    				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    			}
    		} else if (resId == R.id.stop) {
    			if (this.audioService != null) {
    				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    			}
    		} else if (resId == R.id.prev) {
		    	// Previous and next go to the service while it plays this playlist; otherwise they
		    	// only move the playlist's current index and redraw the list.
		    	if (isPlaylistPlaying()) {
	                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
		    	} else {
			    	if (this.playlist != null) {
			    		this.playlist.previous();
			            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			            if (adapter != null) {
			            	adapter.notifyDataSetChanged();
			            }
			    	} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    	}
		    	}
    		} else if (resId == R.id.next) {
		    	if (isPlaylistPlaying()) {
	                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
		    	} else {
			    	if (this.playlist != null) {
			    		this.playlist.next(Playlist.AdvanceReason.MANUAL);
			            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			            if (adapter != null) {
			            	adapter.notifyDataSetChanged();
			            }
			    	} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    	}
		    	}
    		} else if (resId == R.id.indicator_shuffle) {
    			// Toggle shuffle mode
    			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
    				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
    			} else {
    				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
    						getString(R.string.audio_shuffle_is_off));
    			}
    		} else if (resId == R.id.indicator_repeat) {
    			// Cycle repeat mode: Off -> One track -> All tracks
    			Playlist.RepeatMode mode = getRepeatMode();
    			switch (mode) {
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
    }

    // RECEIVERS /////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Accepts both ringtone results without updating the UI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

        	// Get action from intent
	        String action = intent.getAction();

			if ("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action)) {
			}
        }
    }

    /**
     * Handles the playlist manager's results: loaded and expanded playlists replace the displayed
     * one, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        	// Get action from intent
	        String action = intent.getAction();

			// Notification that playlist was loaded and ready to be retrieved
			boolean syncPlaying;
			if ("frog.makcrit.mak.plekenture.Audio51673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

		    	// Computed before the displayed playlist is replaced, so it compares the service's
		    	// playlist with the old one; true also when the service has no playlist.
		    	syncPlaying = Audio51673.this.audioService != null
		    			&& (Audio51673.this.audioService.getPlaylist() == null
		    			|| Audio51673.this.audioService.getPlaylist().isSamePlaylist(Audio51673.this.playlist));

		        Playlist.RepeatMode mode = getRepeatMode();
		        Playlist.ShuffleMode shuffle = getShuffleMode();
	            Playlist p = Audio51673_PlaylistManager.getCurrentPlaylist();
	            if (p != null) {

	            	// Save reloaded playlist
	            	Audio51673.this.playlist = p;
	    			// The stored modes override those saved in the file, so the user's latest
	    			// choice wins.
	    			Audio51673.this.playlist.repeatMode = mode;
			    	Audio51673.this.playlist.shuffleMode = shuffle;

			    	// Sync reloaded playlist with the one that could be still playing in the background
			    	syncWithServicePlaylist(Audio51673.this.playlist);

		    		refreshListAdapter();

		            // Set shuffle and repeat indicators
		    		updateModeIndicators();

	            	// Saves the reloaded playlist again so the mode overrides reach the file.
	            	savePlaylistFile();

			    	if (syncPlaying) {
			    		Audio51673.this.audioService.setPlaylist(Audio51673.this.playlist);
			    		Audio51673.this.audioService.playerType = 0;
			    	}

		            // Update start/pause, track title and seek points
			    	refreshPlaybackUi();
		        	// A service paused on this playlist makes the current time blink.
		        	if (Audio51673.this.audioService != null && isPlaylistPlaying()
		        			&& Audio51673.this.audioService.getState() == AudioService.PlaybackState.Paused) {
		        		startBlinking();
		        	}
	            }

			} else if ("frog.makcrit.mak.plekenture.Audio51673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Must generate playlist from scratch
		        expandPlaylist();

			} else if ("frog.makcrit.mak.plekenture.Audio51673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

		    	// Same steps as for a loaded playlist, except that saving is left to the manager
		    	// and the spinner stops even when no playlist came back.
		    	syncPlaying = Audio51673.this.audioService != null
		    			&& (Audio51673.this.audioService.getPlaylist() == null
		    			|| Audio51673.this.audioService.getPlaylist().isSamePlaylist(Audio51673.this.playlist));

		        Playlist.RepeatMode mode = getRepeatMode();
		    	Playlist.ShuffleMode shuffle = getShuffleMode();
	            Playlist p = Audio51673_PlaylistManager.getCurrentPlaylist();
	            if (p != null) {

	            	// Save reloaded playlist
	            	Audio51673.this.playlist = p;
	    			Audio51673.this.playlist.repeatMode = mode;
			    	Audio51673.this.playlist.shuffleMode = shuffle;

			    	// Sync reloaded playlist with the one that could be still playing in the background
			    	syncWithServicePlaylist(Audio51673.this.playlist);

		    		refreshListAdapter();

		            // Set shuffle and repeat indicators
		    		updateModeIndicators();

			    	if (syncPlaying) {
			    		Audio51673.this.audioService.setPlaylist(Audio51673.this.playlist);
			    		Audio51673.this.audioService.playerType = 0;
			    	}
	            }

        		// Stop progress cog on action
	        	stopRefreshSpinner();

	        } else if ("frog.makcrit.mak.plekenture.Audio51673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("frog.makcrit.mak.plekenture.Audio51673.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The status extra is parsed with valueOf; only ERROR_EXPANDING changes the UI, by
				// stopping the spinner.
				String statusString = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");
				if (statusString != null) {

			    	PlaylistStatus status = PlaylistStatus.valueOf(statusString);

			    	switch(status) {

			    	case ERROR_LOADING:
						break;

			    	case ERROR_SAVING:
						break;

			    	case ERROR_EXPANDING:

			    		// Stop progress cog on action
			        	stopRefreshSpinner();

			        	break;

			    	default:
			    		break;
			    	}
				}
			}
        }
    }

    /**
     * Updates the controls from the service's broadcasts, ignoring all of them while the service
     * plays some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        	// Get action from intent
	        String action = intent.getAction();

    		// If not playing the playlist we are displaying, do nothing
    		if (!isPlaylistPlaying()) return;

			// Notification that playback state changed
			if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {

				String stateString = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
				intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);

				// Update UI based on playback state
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// Preparing already shows the pause button and resets progress, so the user can
				// stop a track that is still loading.
				case Preparing:
		    		if (Audio51673.this.audioService != null) {
		    			setTrackTitle(Audio51673.this.audioService.getNowPlayingText());
		    		}
		            updatePlayPauseButtons(true);
		            stopBlinking();
		            if (Audio51673.this.seekBar != null) {
		            	Audio51673.this.seekBar.setProgress(0);
		            }
		            setCurrentTimeText("0:00");
					break;
				case Playing:
		    		refreshPlaybackUi();

		            // Update play buttons
		            updatePlayPauseButtons(true);
		            stopBlinking();
					break;
				// Stopped resets progress and buttons and blanks the title, unless it already
				// shows the no_track text.
				case Stopped:

		    		if (Audio51673.this.seekBar == null) {
		    			Audio51673.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		    		}
		    		if (Audio51673.this.seekBar != null) {
			            Audio51673.this.seekBar.setProgress(0);
		    		}

					setCurrentTimeText("0:00");
		            updatePlayPauseButtons(false);
		            stopBlinking();
		            if (Audio51673.this.statusText != null && !Audio51673.this.statusText.equals(getString(R.string.no_track))) {
		            	setTrackTitle("");
		            }
					break;
				// Paused shows the play button and makes the current time blink.
				case Paused:

		            // Update play buttons
		            updatePlayPauseButtons(false);

		            startBlinking();
					break;
				default:
					break;
				}

		        // Refresh list to update any current track title
		        RecyclerView.Adapter adapter = Audio51673.this.recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }

			} else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {

				// Set track position
				if (Audio51673.this.seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
					Audio51673.this.seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}

			} else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String text = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; while the service is stopped and a title
				// is shown, the title is blanked instead, in line with the Stopped case.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (Audio51673.this.audioService != null && Audio51673.this.audioService.getState() == AudioService.PlaybackState.Stopped
						&& Audio51673.this.statusText != null && !Audio51673.this.statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
	    		setTrackTitle(text);

			} else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title.
				String message = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
		}
    }

    // SERVICE CONNECTION ////////////////////////////////////////////////

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Takes the service from the binder's serviceRef, then selects the active cache file and
        // preloads this screen's cache file.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

			// Get the service
        	Audio51673.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			Audio51673.this.cacheBound = true;

			// Set active cache
			Audio51673.this.audioCacheService.selectFile("audio_cache.dat");
			Audio51673.this.audioCacheService.preload("Audio51673_cache.dat");
		}

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {

			// Clears the bound flag and the connection handle when the cache service connection
			// drops.
			Audio51673.this.cacheBound = false;
			Audio51673.this.cacheConnectionHandle = null;
        }
    };

	private ServiceConnection serviceConnection = new ServiceConnection() {

        // Refreshes the UI first, then reconciles playlists: a non-empty service playlist that is
        // the same playlist replaces the displayed one, keeping its order and position; an empty
        // or missing one receives the displayed playlist; a different non-empty one is left alone.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

			// Get the service
        	Audio51673.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			Audio51673.this.serviceBound = true;

			// Show current state
			refreshPlaybackUi();

			// If paused
	        if (audioService != null && isPlaylistPlaying()
	        		&& Audio51673.this.audioService.getState() == AudioService.PlaybackState.Paused) {
	        	startBlinking();
			}

        	if (Audio51673.this.playlist != null && Audio51673.this.audioService != null) {

    			Playlist playlist = Audio51673.this.audioService.getPlaylist();
    			if (playlist != null && playlist.size() != 0) {

	    			if (Audio51673.this.playlist.isSamePlaylist(playlist)) {
	    				Audio51673.this.playlist = playlist;
	    		    	Audio51673.this.audioService.playerType = 0;
		            	Audio51673.this.audioService.setAutoPlay(false);

		    	        PlaylistAdapter adapter = (PlaylistAdapter)Audio51673.this.recyclerView.getAdapter();
		    	        if (adapter != null) {
		    	        	adapter.setPlaylist(playlist);
						}
	    			}

    			} else {

    				// Set new playlist in service
    				Audio51673.this.audioService.setPlaylist(Audio51673.this.playlist);
	    			Audio51673.this.audioService.playerType = 0;
    				Audio51673.this.audioService.setAutoPlay(false); // Don't autoplay here
	    		}

        		// Start playing if stopped, or if paused on another playlist
        		boolean samePlaylist = Audio51673.this.playlist.isSamePlaylist(Audio51673.this.audioService.getPlaylist());
        		boolean play = Audio51673.this.audioService.isStopped()
        				|| (Audio51673.this.audioService.isPaused() && !samePlaylist);
        		if (Audio51673.this.autoPlayTrack >= 0) {
        			if (play)
			        	playTrackAt(Audio51673.this.autoPlayTrack);
	    			Audio51673.this.autoPlayTrack = -1;
	    			Audio51673.this.autoPlayPending = false;
        		} else if (Audio51673.this.autoPlayPending) {
        			if (play)
			        	playTrackAt(0);
	    			Audio51673.this.autoPlayPending = false;
        		}
	    	}

            updateModeIndicators();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {

			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			Audio51673.this.serviceBound = false;
        }
    };

    /**
     * Re-posts itself on the seek bar every 1000 ms while the service plays and stops when
     * playback stops or the views are gone; a position of -1 is clamped to 0 by ProgressBar and
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
        	if (Audio51673.this.audioService == null) return;
        	if (Audio51673.this.seekBar == null) return;
            int position = Audio51673.this.audioService.getPosition();
            if (position != -1) {
        		Audio51673.this.seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
            } else {
        		Audio51673.this.seekBar.setProgress(position);
				setCurrentTimeText("0:00");
            }
            if (Audio51673.this.audioService.isPlaying()) {
            	Audio51673.this.seekBar.postDelayed(Audio51673.this.progressUpdater, 1000L);
            }
        }
    };

    // Blinks the current time while paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
        	if (Audio51673.this.currentTimeView != null) {
	        	if (blinkVisible) {
	        		currentTimeView.setVisibility(View.VISIBLE);
	        	} else {
	        		currentTimeView.setVisibility(View.INVISIBLE);
	        	}
	        	blinkVisible = !blinkVisible;
        	}
        }
    });

    private boolean blinkVisible = false;

    private void savePlaylistFile() {

    	// The playlist goes to the manager through the static setCurrentPlaylist before the SAVE
    	// request, so the manager saves this instance.
    	Intent intent =
        		new Intent("frog.makcrit.mak.plekenture.Audio51673.PlaylistManager.action.SAVE",
        					null, this, Audio51673_PlaylistManager.class);
    	intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio51673_playlist.json");
    	Audio51673_PlaylistManager.setCurrentPlaylist(this.playlist);
    	startService(intent);
	}

	private void updatePlayPauseButtons(boolean updatedIsPlaying) {

    	// The pause button shows only while the service plays this playlist; in every other case
    	// the play button shows, so exactly one of them is visible.
    	boolean isPlaying = updatedIsPlaying && isPlaylistPlaying();

    	if (this.playButton == null)
    		this.playButton = (ImageButton)findViewById(R.id.play);
    	if (this.playButton != null) {
        	if (isPlaying) {
        		this.playButton.setVisibility(View.GONE);
        	} else {
        		this.playButton.setVisibility(View.VISIBLE);
        	}
    	}
    	if (this.pauseButton == null)
    		this.pauseButton = (ImageButton)findViewById(R.id.pause);
    	if (this.pauseButton != null) {
        	if (isPlaying) {
        		this.pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		this.pauseButton.setVisibility(View.GONE);
        	}
    	}
    }

	@Override
	protected void setContentView() {
		// Supplies the layout that the superclass installs as the content view.
		this.setContentView(R.layout.audio_main);
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	private void stopBlinking() {
    	// Does nothing until setCurrentTimeText has looked up the time view; stopping also leaves
    	// the time visible.
    	if (this.blinker != null && this.currentTimeView != null) {
    		this.blinker.stop();
        	this.currentTimeView.setVisibility(View.VISIBLE);
    	}

	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only with a bound cache service, a non-empty file name and an existing file at the
		// cache path.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getCachePath(fileName)).exists();
	}

	@Override
    public final void onItemClick(int index) {
    	// Negative indexes are ignored.
    	if (index < 0) return;
    	playTrackAt(index);
    	getEventName();
    	this.getActivityTitleForAnalytics();
    }

	@Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {

    	// The item id is the playlist index and the group id selects the action, which
    	// onContextItemSelected decodes; the info entry needs a non-null item, and the ringtone
    	// entry also needs a phone radio.
    	if (this.playlist != null && this.playlist.isValidIndex(index)) {

    		// Get selected track
    		AudioItem item = this.playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
    	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

    	// Use context menu ordering as hardcoded item IDs
        int index = item.getItemId();
        if (index == -1) {
			return super.onContextItemSelected(item);
        }

		AudioItem audioItem;
		boolean playingItemIsCurrentItem;
		int backgroundId;

        int groupId = item.getGroupId();
    	switch (groupId) {

		// Groups 1 to 3 pass the group as request code: on M and later write-settings permission
		// comes first, then storage permission, then setItemAsSound. A disabled group falls
		// through to the final return true.
		case 1:
			if (this.ringtoneEnabled) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(1, index);
					return true;
				} else {
					requestWriteSettingsPermission(1, index);
					return true;
				}
			}
			break;
		case 2:
			if (this.notificationEnabled) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(2, index);
					return true;
				} else {
					requestWriteSettingsPermission(2, index);
					return true;
				}
			}
			break;
		case 3:
			if (this.alarmEnabled) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(3, index);
					return true;
				} else {
					requestWriteSettingsPermission(3, index);
					return true;
				}
			}
			break;
		case 4:
			// Shares the item described by describeTrack as plain text, with a toast when there is
			// no playlist or item.
			if (this.shareEnabled) {

				Intent intent = null;

				if (this.playlist != null) {

					AudioItem i = this.playlist.getItem(index);
					if (i != null) {

						String message = describeTrack(i);
						if (message.length() == 0) {
							message = this.getString(R.string.listening_to,
													AppNames.getName(this, this.themeColor));
						}

				        intent = new Intent(Intent.ACTION_SEND);
				        intent.setType("text/plain");
				        intent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
		case 6:
			if (this.playlist != null) {

				AudioItem i = this.playlist.getItem(index);
				if (i != null) {

					i.trackType.isLiveStream();
					// Dialog 3's onPrepareDialog starts the fetch for this item.
					this.pendingItem = i;

					showDialog(3);
				}
			}
			return true;

        // Download then play: builds a PLAY intent carrying index, player type, playlist id,
        // manager prefix, title and a PendingIntent to reload the playlist, and gives it to the
        // cache download to fire on completion. Fresh IdGenerator request codes keep the
        // PendingIntents distinct, as extras do not count in PendingIntent matching.
        case 11:
        	if (this.playlist != null) {
	        	audioItem = this.playlist.getItem(index);
	        	if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
	           		backgroundId = IdGenerator.next();
	           		Playlist current = this.playlist;
	           		String title = audioItem.title;
					Intent playIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", index);
					playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
					if (current != null) {
						playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", current.id);
					}
					playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX",
							Audio51673_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", title);
					}
					Intent loadIntent = Audio51673_PlaylistManager.createLoadIntent(this, "Audio51673_playlist.json");
					playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
	    			PendingIntent pending = PendingIntent.getService(this, backgroundId, playIntent, 0);
					if (pending != null) {

						// Start download and pass intent to start playback service when completed
						if (this.audioCacheService != null) {
							// A bound cache service gets the request directly; otherwise
							// AudioCacheService is started with a DOWNLOAD intent carrying the
							// same PendingIntent.
							this.audioCacheService.startDownload(audioItem.uri, false, true, pending);
						} else {

							// Start the service to cache the item
							Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD",
											null, Audio51673.this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
							intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
							intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", pending);
							startService(intent);
						}
						getEventName();
						this.getActivityTitleForAnalytics();
						return true;
					}
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
	        	}
        	}
        	return true;

		// Downloads without playback, directly or through a DOWNLOAD intent; live streams and
		// non-downloadable items are skipped.
		case 12:
			if (this.playlist != null) {
		       	audioItem = this.playlist.getItem(index);
		    	if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
	        		if (this.audioCacheService != null) {
	        			this.audioCacheService.downloadAudio(audioItem.uri, false);
	        			return true;
	        		}

	        		// Start the service to cache the item
	        		Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD",
	        				null, this.getApplicationContext(), AudioCacheService.class);
	        		intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
	        		intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
	        		startService(intent);
	        		return true;
		    	}
			}
			return true;

        // Cancelling only works through a bound cache service.
        case 13:
        	if (this.playlist != null && this.audioCacheService != null) {
        		audioItem = this.playlist.getItem(index);
		    	if (audioItem != null) {
		    		this.audioCacheService.cancelDownload(audioItem.uri);
		    		return true;
				}
        	}
			return true;

        case 14:
        case 15:

        	// Play from beginning
        	playTrackAt(index);
        	getEventName();
        	this.getActivityTitleForAnalytics();
        	return true;

        // Pause and stop only act when the row is the current item of the playlist the service
        // plays.
        case 16:
        	playingItemIsCurrentItem = this.audioService != null && this.playlist != null
        			&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
        	if (playingItemIsCurrentItem) {
        		this.audioService.playerType = 0;
        		this.audioService.setAutoPlay(false);
				Intent intent = new Intent(this.audioService.getPauseAction(), null, Audio51673.this, this.audioService.getClass());
        		startService(intent);
        		return true;
        	}
			return true;

        case 17:
        	playingItemIsCurrentItem = this.audioService != null && this.playlist != null
        			&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
        	if (playingItemIsCurrentItem) {
        		this.audioService.playerType = 0;
        		this.audioService.setAutoPlay(false);
				Intent intent = new Intent(this.audioService.getStopAction(), null, Audio51673.this, this.audioService.getClass());
        		startService(intent);
        		return true;
        	}
			return true;

        // Restart seeks the current item to 0 and resets its cache progress; for other rows only
        // the cached progress is reset, and only with a bound cache service.
        case 18:
	       	if (this.audioService != null && this.playlist != null) {
	        	playingItemIsCurrentItem = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);

	        	boolean restart = false;
	        	if (playingItemIsCurrentItem) {
	        		this.audioService.playerType = 0;
	        		this.audioService.setAutoPlay(false);
	        		this.audioService.seekTo(0);
	        		if (this.audioCacheService != null) {
	        			this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
	        		}
	        		restart = true;
	        	} else if (this.audioCacheService != null) {

	        		// Start new download from beginning
	        		this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
	        		restart = true;
	        	}
	        	if (restart) {
			        RecyclerView.Adapter adapter = Audio51673.this.recyclerView.getAdapter();
			        if (adapter != null) {
			        	adapter.notifyDataSetChanged();
			        	return true;
			        }
	        	}
        	}
        	return true;

        // Deletes the cached copy directly or by starting AudioCacheService with a DELETE intent.
        case 19:
        	if (this.playlist != null) {
		        audioItem = this.playlist.getItem(index);
		    	if (audioItem != null) {
		        	if (this.audioCacheService != null) {
		        		this.audioCacheService.deleteCached(audioItem.uri);
		        		return true;
		        	}

	    			// Start the service to delete the cached item
	    			Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE",
	    					null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
					startService(intent);
					return true;
		    	}
        	}
			return true;

        default:
        	return super.onContextItemSelected(item);
        }

		// Reached when a disabled group breaks out of the switch; the item still counts as
		// handled.
		return true;
	}

    /**
     * Reconciles the cache service's entry for each playlist item with the cache settings and
     * playback state off the UI thread, returning whether any entry changed; onPostExecute then
     * redraws the list. All state is read through activity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

    	Audio51673 activity;

    	@Override
    	protected final void onCancelled() {
    	}

    	@Override
    	protected final Object doInBackground(Object[] params) {

    		Playlist playlist = this.activity.playlist;
    		boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {

        		// Get settings at time refresh starts
        		boolean cacheEnabled = NetworkUtils.canUseCache();
        		boolean cacheAutodownloadEnabled = NetworkUtils.isDownloadAllowed();

    			if (this.activity.audioService != null) {

    				// Only the service's current item counts as active when it plays this
    				// playlist; otherwise AudioItem.empty() matches no row.
    				boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
	    			AudioItem playingItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

	    			// Synchronize with cache
	    			int n = this.activity.playlist.size();
	    			for (int i = 0; i < n && !isCancelled(); i++) {

	    	    		AudioItem item = this.activity.playlist.getItem(i);
	    	    		if (item != null) {

	    					String itemId = item.uri;
	    	    			boolean activeItem = item.isSameAs(playingItem);

	    	    			if (this.activity.audioCacheService.hasItem(itemId)) {
	    	    				CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemId);
	    	    				// A kept entry loses its keep flag when caching is off or its file
	    	    				// is gone; a downloaded entry without the flag gains it if the
	    	    				// file exists, or else drops to NONE. Example: a kept file deleted
	    	    				// from disk gives keep false and changed true.
	    	    				if (cacheItem.keep) {
	    	    					if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
	    	    						this.activity.audioCacheService.setKeepFlag(itemId, false);
	    	    						changed = true;
	    	    					}
	    	    				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	    	    					if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
	    	    						this.activity.audioCacheService.setKeepFlag(itemId, true);
	    	    					} else {
	    	    						this.activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.NONE);
	    	    					}
	    	    					changed = true;
	    	    				}

	    	    				CacheItem.CacheState state = cacheItem.state;
			    	    		// Queued downloads start when auto-download is allowed; entries
			    	    		// marked playing or streaming that are not the active row become
			    	    		// STOPPED.
			    	    		if (cacheAutodownloadEnabled && state == CacheItem.CacheState.QUEUED) {

			    	    			// Start queued downloads
		    	    				if (item.isDownloadable() && !item.trackType.isLiveStream())
			    	    				this.activity.audioCacheService.downloadAudio(item.uri, false);

		    					} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
		    							&& (!playingThisPlaylist || !activeItem)) {

		    						// Item isn't playing, so set it to stopped
		    						this.activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.STOPPED);
		    						changed = true;
		    					}
	    	    			}

		    	    		// The active row mirrors the service: STREAMING or PLAYING while
		    	    		// playing, PAUSED while paused.
		    	    		if (playingThisPlaylist && activeItem) {
		    		            if (this.activity.audioService.isPlaying()) {
		    		            	if (this.activity.audioService.isStreaming()) {
		    		 					this.activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.STREAMING);
		    		            	} else {
		    		 					this.activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.PLAYING);
		    		            	}
		    		            	changed = true;
		    		            } else if (this.activity.audioService.isPaused()) {
		    		 				this.activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.PAUSED);
		    		 				changed = true;
		    		            }
		    	    		}
	    				}
	                }
    			} else {

	    			// Without a service only the keep and downloaded checks run; continue skips
	    			// entries that need no change, so they leave changed untouched.
	    			int n = this.activity.playlist.size();
	    			for (int i = 0; i < n && !isCancelled(); i++) {

	    	    		AudioItem item = this.activity.playlist.getItem(i);
	    	    		if (item != null) {
	    	    			String itemId = item.uri;
	    	    			if (this.activity.audioCacheService.hasItem(itemId)) {
	    	    				CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemId);
	    	    				if (cacheItem.keep) {
	    	    					if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
	    	    						continue;
	    	    					}
	    	    					this.activity.audioCacheService.setKeepFlag(itemId, false);
	    	    				} else {
	    	    					if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
	    	    						continue;
	    	    					}
	    	    					if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
	    	    						this.activity.audioCacheService.setKeepFlag(itemId, true);
	    	    					} else {
	    	    						this.activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.NONE);
	    	    					}
	    	    				}
	    	    				changed = true;
	    	    			}
	    	    		}
	    			}
    			}
            } else if (this.activity.playlist != null) {
            	AudioCacheService service = this.activity.audioCacheService;
            }

            // Whether anything was synchronized
            return new Boolean(changed);
    	}

        @Override
        protected final void onPostExecute(Object result) {

            // The list is redrawn only when the task finished uncancelled, something changed and
            // the RecyclerView still exists.
            Boolean changed = (Boolean)result;

        	if (!isCancelled() && changed && this.activity.recyclerView != null) {
        		RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        		if (adapter != null)
        			adapter.notifyDataSetChanged();
        	}
        }
    }
}
