/*
 * Runs a screen that lists audio tracks and controls playback through a bound AudioService. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio47040_PlaylistManager. In that case the Playlist object passes through the
 * manager's static slot and results come back by local broadcast. onStart binds the service and
 * registers three receivers, onStop undoes both, and the connection callback reconciles playlists
 * and runs any pending auto-play. Shuffle and repeat modes persist in preferences. Context menus
 * set system sounds after permission round trips, share text, show track information and manage
 * downloads through AudioCacheService.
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
 * Serves as its own click listener for the control buttons and as the PlaylistAdapter's item-click
 * and context-menu listener. Taps on a row go to onItemClick and playTrack, and long presses go to
 * onCreateContextMenu and then onContextItemSelected.
 */
public class Audio47040 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean configured = true;
    /**
     * Static, so one ParentChecker is shared by every instance; isParentReachable asks it about
     * the "material" key for this activity.
     */
    private static AndromoActivity.ParentChecker libraryHelper = new AndromoActivity.ParentChecker();

    /**
     * Holds -1 until onCreate resolves it through AppNames.getId. The resolved value is passed to
     * AppNames.getName to build the fallback share text.
     */
    int themeId = -1;
    /**
     * Set from a body colour other than -1 in onToolbarSwatchReady and painted as the music
     * controls' background.
     */
    private int toolbarColor;

    /**
     * Context menu group of the sound awaiting permission: 1 ringtone, 2 notification, 3 alarm, or
     * -1 for none. It doubles as the runtime permission request code, and the paths that finish or
     * abandon the request reset it to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index paired with pendingPermissionType, -1 when nothing waits; onActivityResult
     * continues the request only when both fields are set.
     */
    private int pendingItemIndex = -1;

    /**
     * Replaced on every onStart with the stored default play mode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;

    // Service broadcast receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers a receiver only when its field is null, and onStop unregisters it and nulls
     * the field, so repeated start and stop cycles do not register a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Playlist
    private Playlist playlist;
    /**
     * Must exist in the audio_main layout: onCreate, the broadcast receivers and playTrack use it
     * without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * refreshPlaylistAdapter scrolls it to the saved "listIndex", and savePlaybackState reads the
     * first completely visible row from it.
     */
    protected LinearLayoutManager layoutManager;

    // Menu item for Refresh button
    private MenuItem refreshItem;

    // The download/cache service
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSource playbackSession;

    // Status toast
    private Toast toast = null;

    // Error/status text
    private String statusText;

    // Colors
    private int tintColor = -536870913;
    /**
     * Muted colour for the inactive shuffle and repeat indicators. applyToolbarTheme recomputes it
     * from the toolbar theme, or copies tintColor when no theme resolves.
     */
    private int secondaryTintColor = -536870913;

    // Audio service
    private AudioService audioService;
    /**
     * True from the bindService call until onStop unbinds. Together with serviceBound it keeps
     * onStart from binding again while a connection is still pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and after unbindService in
     * onStop. playTrack binds with its play intent while this is false.
     */
    private boolean serviceBound = false;
    /**
     * Remembers a refresh animation that was requested before the Refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is inflated. The flag is saved across
     * recreation.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the Refresh item in the options menu. It is set only for an expandable playlist, since
     * only then can a refresh re-expand it.
     */
    private boolean needRefresh;

    /**
     * These flags gate both the creation of the matching context menu entries and their handling
     * in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share item stays in the options menu, always shown as an action with its
     * icon; when false it is removed.
     */
    private boolean shareInOptionsMenu = true;

    // Download/cache service
    private boolean cacheServiceBound;

    // Track information dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the track information dialog. It is captured in onSaveInstanceState while
     * that dialog shows, restored by a posted scrollTo in onPrepareDialog, and reset to 0 whenever
     * fresh information is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings fill dialog 2; onPrepareDialog hides a section's heading, divider and text
     * whenever its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while progress dialog 3 shows. A restored non-null
     * value makes onCreate treat the dialog as active and load the playlist with a zero max age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running information task. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by showTrackInfo.
     */
    TrackInfoTask infoTask;
    /**
     * True while dialog 2 is meant to be visible; both its OK button and its cancellation clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * isNewTrackUrl compares a stream URL against this to choose between fetching stream metadata
     * and showing empty stream information. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastUrl;

    // Playlist expansion
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none. Whichever of
     * refreshPlaylistAdapter and onServiceConnected first sees both a playlist and the service
     * plays it once, then resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from the notification. It asks for track 0 to
     * be played once, under the same conditions as autoPlayTrack.
     */
    private boolean autoPlayPending;

    // UI controls
    private ImageButton playButton, pauseButton;
    /**
     * Play and pause are kept in fields because updatePlayPauseButtons switches which of the two
     * is visible.
     */
    private SeekBar seekBar;
    /**
     * The time and title views are looked up lazily by their setters; onStop nulls trackTitleView
     * so the next setTrackTitle looks it up again.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Current phase of the blinking elapsed time, flipped on each titleBlinker tick.
     */
    private boolean blinkVisible = false;

    // Handler
    private final Handler handler = new Handler();

    // Display
    private int displayRotation = -1;

    /**
     * Tells the base class not to handle a custom window colour for this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return libraryHelper.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Configures the layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before any receiver work, because onStart registers all three receivers through
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio47040_activity_title);

        // Music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The controls live in a ViewStub. setInflatedId(View.NO_ID) lets the inflated layout keep
        // its own id, and the stub is hidden if inflation yields no view.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null)
                musicControls.setVisibility(View.GONE);
        }

        // Listen for button clicks
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        // Every control button sends its clicks to onClick. Prev, next, shuffle and repeat are
        // only wired here, while play and pause are also kept in fields; buttons missing from the
        // layout are skipped.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Configure RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, so it need not
        // relayout itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Cache theme ID
        if (themeId == -1) themeId = AppNames.getId(this);

        // Set when the track information dialog was open or a fetch was pending at recreation. It
        // makes the playlist load below use a zero max age instead of one day.
        boolean isShowingTrack = false;
        // Restores the keys written by onSaveInstanceState; missing strings come back null and the
        // scroll offset defaults to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isShowingTrack = showingTrackInfo;
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) isShowingTrack = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status line is written straight back to the title view, so the text shown
            // before recreation survives it.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read only on a fresh creation, so a rotation does not replay
            // the requested track.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch without a true "fromNotification" extra gives true. Then, as
        // soon as both a playlist and the service exist, track 0 plays if the service is stopped
        // or paused on another playlist. A launch from the notification or any recreation gives
        // false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Configure the playlist unless the playlist manager is already loading it.
        if (!Audio47040_PlaylistManager.isLoading(this)) {
            // Check if playlist needs expansion
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio47040_track_types, R.array.Audio47040_track_files);
            // Runs only when the playlist manager is not already loading, and expandability is
            // decided from the track types and files arrays. Expandable playlists are fetched
            // asynchronously from the manager and enable the Refresh action.
            if (playlistExpandable) {
                needRefresh = true;
                // Max age is 0 when track information was showing. Otherwise it is 24*60*60*1000 =
                // 86,400,000 ms, one day, and it travels to the manager as the MAX_AGE_MILLISECS
                // extra.
                long maxAge = isShowingTrack ? 0 : (24 * 60 * 60 * 1000); // one day in milliseconds
                loadPlaylist(maxAge);
            } else {
                // Load tracks from resource files
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable playlists are built synchronously. They take assets under this
                // folder, files, titles, descriptions and types from parallel resource arrays, and
                // shuffle and repeat modes from preferences.
                expander.folder = "Audio47040/playlist_388441_341420_47040";
                expander = expander.addTracks(this, R.array.Audio47040_track_files,
                        R.array.Audio47040_track_titles,
                        R.array.Audio47040_track_descriptions,
                        R.array.Audio47040_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Attaches the new playlist to the list and runs the auto-play check; if no
                // service is bound yet, auto-play waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // Runs when the manager is still loading for an earlier instance. A fresh start
            // recomputes expandability and the Refresh flag, a recreation keeps the restored
            // values, and the result arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio47040_track_types, R.array.Audio47040_track_files);
                needRefresh = playlistExpandable;
            }
            // Start progress display if we were expanding the playlist at startup
            if (Audio47040_PlaylistManager.isExpanding(this)) {
                // Resumes the spinner while the manager is expanding. With no menu yet, this only
                // sets refreshAnimating for onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // This activity is set to be volume-controlled
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Cache display
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is captured once, here.
        if (display != null) displayRotation = display.getRotation();

        // -1 means no swatch colour has arrived yet, so the tints come from the toolbar theme
        // attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Instance state is already restored in onCreate; this only defers to the superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the playback service, if not already bound
        if (!serviceBound && !serviceBindRequested) {
            // Binding is requested only when the activity is neither bound nor waiting on a bind.
            // BIND_AUTO_CREATE creates the service if needed, and the result arrives in
            // playbackConnection.onServiceConnected.
            serviceBindRequested = true;
            // The START action and a player type of 0 travel in the binding intent.
            Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, this, AudioService.class);
            intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the playback service broadcast receiver
        if (audioReceiver == null) {
            // AudioServiceReceiver listens for state, now-playing text, position, track change and
            // error broadcasts from the playback service.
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

        // Set up the ringtone broadcast receiver
        if (ringtoneReceiver == null) {
            // SetRingtoneReceiver gets the ringtone service's success and error broadcasts.
            IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
            filter.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Set up the playlist manager broadcast receiver
        if (playlistReceiver == null) {
            // PlaylistManagerReceiver gets the manager's loaded, not-loaded, saved, expanded and
            // error broadcasts. These complete the work started by loadPlaylist and
            // requestPlaylistExpand.
            IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.Audio47040.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("frog.makcrit.mak.plekenture.Audio47040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("frog.makcrit.mak.plekenture.Audio47040.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("frog.makcrit.mak.plekenture.Audio47040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("frog.makcrit.mak.plekenture.Audio47040.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Redraws the controls right away; with no service reference yet it shows the disabled
        // no-track state. onServiceConnected calls it again after binding.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are synchronised again on restart.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            // The manager's persisted status decides the action: EXPANDED starts a new expansion,
            // SAVED a reload with a one-day max age, and any other status does nothing.
            PlaylistStatus status = Audio47040_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // one day in milliseconds
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Written only while a fetch is pending, so a restored null means no fetch was running.
        if (pendingTrackItem != null)
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        state.putString("LastBad7Html", lastUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is refreshed only while the information dialog is showing. Otherwise
        // it is not written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        // The animation request, the Refresh visibility and expandability survive recreation, so
        // onCreate and onCreateOptionsMenu can restore them.
        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio47040_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onPause() {
        super.onPause();

        // List position and playlist state go to preferences each time the activity leaves the
        // foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the expanded playlist
        if (playlistExpandable && !Audio47040_PlaylistManager.isSaving(this)) {
            // Expanded playlists are saved on stop unless the manager is already saving one.
            savePlaylist();
        }

        // Cancel the task that updates the cache flags
        if (activeTask != null) {
            // Cancelling ends the cache task's loop at its next isCancelled check and suppresses
            // its list redraw.
            activeTask.cancel(true);
            activeTask = null;
        }

        // Unbind the playback service
        if (serviceBound) {
            // Both binding flags reset so the next onStart binds again; the audioService reference
            // itself is kept until onDestroy.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Unregister broadcast receivers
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

        // Release view references
        trackTitleView = null;
        // Dropping the cached views makes setTrackTitle and refreshPlaybackUi look them up again
        // after a restart. It also ends progressUpdater's repost chain, which needs a seek bar.
        seekBar = null;

        // Collapses the refresh action and forgets any pending animation request.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bodyTextColor, int titleTextColor) {
        // -1 means no body colour, and then only the title colour is applied.
        if (bodyTextColor != -1) {
            toolbarColor = bodyTextColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        // A title colour of -1 makes applyToolbarTheme fall back to the toolbar theme.
        applyToolbarTheme(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same container onCreate used.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running information task is cancelled, and the fetch and service references are
        // dropped, before the superclass tears down the activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles clicks on the playback controls.
     */
    @Override
    public void onClick(View target) {
        // A null view is ignored. Each recognised button id maps to one action, and unknown ids do
        // nothing.
        if (target == null) return;

        if (target.getId() == R.id.play) {
            // Play needs a service reference; without one the click is dropped.
            if (audioService == null) {
                return;
            }

            // The service receives this activity's playlist first. Then a play intent goes out
            // whose TRACK_INDEX is the playlist's current index, or 0 when there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int i = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", i);
            intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
            startService(intent);

            // Analytics
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (target.getId() == R.id.pause) {
            if (audioService == null) {
                return;
            }

            // Pause and stop are plain action intents to the service class and carry no track
            // index.
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (target.getId() == R.id.stop) {
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (target.getId() == R.id.prev) {
            // When the service runs this playlist, the service steps back itself. Otherwise only
            // the local cursor moves and the list is redrawn, without starting playback; with no
            // playlist a toast explains.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (target.getId() == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Works like previous, with the advance marked MANUAL.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (target.getId() == R.id.indicator_shuffle) {
            // Toggles the mode: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // each with a confirmation toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (target.getId() == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onCreateDialog builds each managed dialog once, but this runs on every showDialog. So it
        // refreshes dialog 2's contents, and starts the fetch for dialog 3, each time.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // Track information
                // Filled only while showingTrackInfo is set and the view inflated by
                // onCreateDialog exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows as track_has_no_title instead.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title)));
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section below hides its heading, divider and text when its string is
                    // null or empty, and shows all three otherwise. Views missing from the layout
                    // are skipped.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The saved offset is applied in a posted runnable so it runs after
                            // the view is laid out. It is restored only when a description is
                            // shown.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3: // Getting track information
                // Dialog 3's fetch starts here for the pendingTrackItem set in
                // onContextItemSelected.
                if (pendingTrackItem != null) {
                    AudioItem item = pendingTrackItem;
                    // Live streams take a separate path from files and assets.
                    if (item.trackType.isLiveStream()) {
                        // A stream URL that differs from lastUrl starts a MetadataFetchTask on
                        // that URL. An unchanged or null URL skips the network and shows the
                        // dialog with StreamInfo.empty(). Example: with lastUrl null, any non-null
                        // stream URL counts as new.
                        if (isNewTrackUrl(item.uri)) {
                            pendingTrackItem = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio47040$16(this, item));
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // Files and assets build an InfoCallback first, and the same callback goes
                        // to whichever task is chosen below.
                        InfoCallback cb = new Audio47040$17(this, item);
                        // Asset items are read from an opened file descriptor; other items are
                        // read by URI through MetadataTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(cb);
                            infoTask = assetTask;

                            try {
                                String filename = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // The asset path gets the playlist folder as a prefix when the
                                // folder is non-empty. For example, item "a.mp3" in folder
                                // "Audio47040/playlist_388441_341420_47040" opens
                                // "Audio47040/playlist_388441_341420_47040/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();

                                // If the asset cannot be opened, the fetch state is cleared and
                                // the follow-up is posted to the handler instead of running inside
                                // this dialog callback.
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio47040$18(this, item));
                                }
                            }
                        } else {
                            MetadataTask metadataTask = new MetadataTask(cb);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, the follow-up is also posted to the handler.
                    handler.post(new Audio47040$19(this));
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track information dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated layout is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                break;
            case 3: // Working...
                // Dialog 3 is an indeterminate progress dialog shown while track information is
                // fetched.
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes dialog 3, so the next
                        // showDialog(3) builds a fresh one. The removal happens only when a task
                        // was running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pdialog;
                break;
            default:
                // Unknown ids go to the superclass.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    // Call to update the data
    private void refreshPlaylistAdapter() {
        // Without the list view there is nothing to attach to, and auto-play is not attempted
        // either.
        if (recyclerView == null) return;

        // The first call creates the adapter with this activity as all three of its listeners;
        // later calls only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio47040));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row that savePlaybackState stored as "listIndex", or to row 0 when
            // none was stored.
            int currentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(currentIndex);
        }

        // Auto-play needs both a playlist and a service reference. It plays only when the service
        // is stopped, or paused on a different playlist, so a track playing or paused on this
        // playlist is not interrupted. Example: autoPlayTrack 3 with a stopped service plays track
        // 3. With a playing service nothing plays, but the request is still consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Without an explicit track, a pending fresh-launch request plays track 0 under
                // the same conditions and is consumed in the same way.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the menu item that corresponds to the current shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // One radio item in each submenu is checked to match the modes stored in preferences.
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem menuItem = shuffleMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on));
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        // Check the menu item that corresponds to the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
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
                MenuItem menuItem = repeatMenu.findItem(id);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add the options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is promoted to an always-visible action with its icon, or removed when
        // shareInOptionsMenu is false.
        if (shareInOptionsMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The Refresh item is kept only while needRefresh is set. An animation requested earlier
        // starts now that the item exists; without the item, later requests only set
        // refreshAnimating.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle options menu item clicks
        boolean handled;
        // handled decides the return value: false passes the item to the superclass, true consumes
        // it.
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle choices apply without a toast and still report unhandled, so the
                // superclass also sees them.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists; otherwise they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position and playlist state are saved before the manager re-expands the
                // playlist and the spinner starts.
                savePlaybackState();
                requestPlaylistExpand();

                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                // Share text is chosen in this order: the service's now-playing text and shareable
                // URI when it has a prepared track, then a description of the playlist's current
                // item, then listening_to with the app name.
                String message = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The now-playing title is used only if it is non-empty and is not the
                    // no_track placeholder.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        // A shareable URI is appended, after a space when a title comes before it.
                        if (message.length() > 0) message += " ";
                        message += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(currentItem);
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppNames.getName(this, themeId));

                // Sent as plain text through ACTION_SEND.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                // Stop is sent only with a service reference, but the item is consumed either way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(menuItem);

        // Eat the event.
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // onCreateContextMenu stores the track index as the item id and the action as the group
        // id. An id of -1 carries no track and goes to the superclass.
        int track = menuItem.getItemId();
        if (track != -1) {
            Intent intent;
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound. System settings must
                // be writable first; if they are not, the user is asked to open the write-settings
                // screen, and onActivityResult resumes the chain with the stored type and index.
                case 1:
                    if (!ringtoneMenuEnabled) break;
                    if (canWriteSettings())
                        checkPermissionAndSetRingtone(1, track);
                    else
                        requestWriteSettingsPermission(1, track);
                    break;
                case 2:
                    if (!notificationMenuEnabled) break;
                    if (canWriteSettings())
                        checkPermissionAndSetRingtone(2, track);
                    else
                        requestWriteSettingsPermission(2, track);
                    break;
                case 3:
                    if (!alarmMenuEnabled) break;
                    if (canWriteSettings())
                        checkPermissionAndSetRingtone(3, track);
                    else
                        requestWriteSettingsPermission(3, track);
                    break;
                case 4:
                    // Share track URL.
                    if (!shareMenuEnabled) break;
                    // The share intent starts only if a playlist item was found; a missing
                    // playlist and a missing item each show their own toast.
                    intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            String message = buildNowPlayingText(item);

                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppNames.getName(this, themeId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                // Stores the item whose information is wanted and shows progress dialog 3;
                // onPrepareDialog then starts the fetch for it.
                case 6:
                    // Show track info dialog
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            item.trackType.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-and-play applies only to downloadable items that are not live streams;
                // other items are ignored without a message.
                case 11:
                    // Download and play this track (not available to live streams).
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep this PendingIntent and the
                            // load PendingIntent below distinct from earlier ones. Otherwise a
                            // matching older PendingIntent with its old extras could be returned.
                            int requestID = IdGenerator.next();
                            Playlist srcPlaylist = playlist;
                            String altTitle = item.title;
                            // The PLAY intent names the track, player type, playlist id and
                            // manager prefix, plus the title when it is non-empty. Below it is
                            // wrapped as the autoplay intent handed to the download.
                            intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", track);
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                            if (srcPlaylist != null)
                                intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", srcPlaylist.id);
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX", Audio47040_PlaylistManager.getActionPrefix());
                            if (altTitle != null && !altTitle.isEmpty())
                                intent.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", altTitle);
                            // A pending LOAD intent for the saved playlist file travels along as
                            // PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Audio47040_PlaylistManager.createLoadIntent(this, "Audio47040_playlist.json");
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, requestID, intent, 0);
                            // If no PendingIntent comes back, a toast reports that the audio
                            // service could not start.
                            if (pending != null) {
                                // A bound cache service starts the download directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the pending play intent
                                // goes to AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false, true, pending);
                                } else {
                                    Intent downloadIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", pending);
                                    startService(downloadIntent);
                                }

                                // Analytics
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download-only uses the same eligibility check, and AUTOPLAY is false on the
                // intent path.
                case 12:
                    // Download only (not available to live streams).
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(item.uri, false);
                            } else {
                                intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", item.uri);
                                intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one the selection is consumed
                // with no effect.
                case 13:
                    // Cancel Download
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected track.
                case 14:
                case 15:
                    playTrack(track);

                    // Analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the selected row is the current index of the
                // playlist the service is running. Auto-play is switched off first.
                case 16:
                    // Pause this track if the service is playing it.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // Stop this track if the service is playing it.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewinding a track playing in the service seeks to 0 and resets its cached
                // progress. Any other track only has its cached progress reset, which needs a
                // bound cache service. The list is redrawn only if something changed.
                case 18:
                    // Rewind this track to the start.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(track), 0);
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(track), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // A download is removed through the bound cache service when there is one, or else
                // through a DELETE intent to AudioCacheService.
                case 19:
                    // Remove download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(item.uri);
                            } else {
                                intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sends the manager a LOAD request for the playlist JSON file with the given max age. The
     * outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
     * ERROR.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio47040.PlaylistManager.action.LOAD", null, this, Audio47040_PlaylistManager.class);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio47040_playlist.json");
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Sends an intent to start playback.
     */
    @Override
    public void onItemClick(int track) {
        // Negative indexes are ignored.
        if (track < 0) return;
        playTrack(track);

        // Analytics
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Populates an item's context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int track) {
        // Builds the menu only for a valid index. The group ids here are the ones
        // onContextItemSelected dispatches on, and every item's id is the track index.
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track information is offered only when the item exists.
                menu.add(6, track, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony, the same check setRingtone
            // applies to ringtones.
            if (ringtoneMenuEnabled && isCellularPhone())
                menu.add(1, track, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, track, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, track, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns the shared audio preferences.
     */
    private SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE. Shuffle and repeat modes live in this named file, apart from the
        // per-activity preferences that hold the list position.
        return getSharedPreferences("frog.makcrit.mak.plekenture.AudioActivity", 0);
    }

    /**
     * Returns the stored shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name is parsed with valueOf, which throws for a name that no ShuffleMode has;
        // with no stored value SEQUENTIAL is used. The playlist and service fallbacks are reached
        // only when no preferences object comes back.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode != null) return mode;
        if (playlist != null)
            return playlist.shuffleMode;
        if (audioService != null)
            return audioService.getShuffleMode();
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Returns the stored repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Same scheme as getShuffleMode, under REPEAT_MODE with OFF as the default.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        if (mode != null) return mode;
        if (playlist != null)
            return playlist.repeatMode;
        if (audioService != null)
            return audioService.getRepeatMode();
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the local playlist, reshuffling it for SHUFFLE, then to the service's
     * playlist. It then redraws the indicator, stores the name with a synchronous commit, and
     * shows the message if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Set the shuffle mode and save it in the preferences
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is reshuffled only when there is no local playlist or
            // hasSameOrder reports a different order, so it is not shuffled again when its order
            // matches the local one.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // And show a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SEQUENTIAL and unknown modes restore the shuffle icon with the muted colour. SHUFFLE only
     * switches the tint to tintColor and leaves the drawable as it is.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator, commits the
     * name under REPEAT_MODE and shows any non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set the repeat mode and save it in the preferences
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // And show a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // Active modes keep tintColor, while OFF and unknown modes switch to
            // secondaryTintColor. The SRC_IN filter after the switch is applied in every case.
            int color = tintColor;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryTintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryTintColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the cache flags of the playlist items in the background.
     */
    private PlaybackCacheTask activeTask;
    /**
     * Matches cache records against files on disk and against the playback state. The activity
     * field must be set before execution, since doInBackground reads it without a check.
     */
    final class PlaybackCacheTask extends AsyncTask {
        Audio47040 activity;

        @Override
        protected final Object doInBackground(Object[] paramArrayOfParams) {
            // Any flag or status change sets this, and onPostExecute redraws the list only when it
            // is true.
            boolean changedCacheFlags = false;

            // Nothing is reconciled unless there is both a playlist and a bound cache service.
            if (activity.playlist != null && activity.cacheService != null) {
                // canUseCache decides whether cached files are kept, and isDownloadAllowed decides
                // whether queued downloads start.
                boolean wifi = NetworkUtils.canUseCache();
                boolean online = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service runs another playlist, each item is compared against
                    // AudioItem.empty() instead of the service's current item.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled for every item, so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem ci = activity.cacheService.getCacheItem(url);
                            // A kept item loses its keep flag unless the cache is usable and the
                            // file still exists.
                            if (ci.keep) {
                                if (!(wifi && activity.cachedFileExists(ci.fileName))) {
                                    activity.cacheService.setKeepFlag(url, false);
                                    changedCacheFlags = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded item that is not yet kept becomes kept when the
                                // cache is usable and the file exists; otherwise it falls back to
                                // NONE. Example: DOWNLOADED with keep false and the file missing
                                // gives status NONE and counts as a change.
                                if (wifi && activity.cachedFileExists(ci.fileName))
                                    activity.cacheService.setKeepFlag(url, true);
                                else
                                    // There was no file, so mark it as not downloaded.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                changedCacheFlags = true;
                            }

                            CacheItem.CacheState cs = ci.state;
                            // A queued download starts only when downloads are allowed and the
                            // item is downloadable and not a live stream.
                            if (online && cs == CacheItem.CacheState.QUEUED) {
                                // Start queued downloads.
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.cacheService.downloadAudio(item.uri, false);
                                }
                            } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !isCurrent)) {
                                // An item still marked PLAYING or STREAMING that is not the
                                // current item of the service's playlist is marked STOPPED.
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changedCacheFlags = true;
                            }
                        }

                        // Reflect the service's state on the current item.
                        if (samePlaylist && isCurrent) {
                            // The current item then mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, unchanged while it is
                            // stopped.
                            AudioCacheService ccs;
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    ccs = activity.cacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    ccs = activity.cacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                                ccs.setStatus(url, newState);
                                changedCacheFlags = true;
                            } else if (activity.audioService.isPaused()) {
                                ccs = activity.cacheService;
                                ccs.setStatus(url, CacheItem.CacheState.PAUSED);
                                changedCacheFlags = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the keep-flag and missing-file pass runs; queued,
                    // playing and paused states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem ci = activity.cacheService.getCacheItem(url);
                            if (ci.keep) {
                                if (!(wifi && activity.cachedFileExists(ci.fileName))) {
                                    activity.cacheService.setKeepFlag(url, false);
                                    changedCacheFlags = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifi && activity.cachedFileExists(ci.fileName))
                                    activity.cacheService.setKeepFlag(url, true);
                                else
                                    // There was no file, so mark it as not downloaded.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                changedCacheFlags = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changedCacheFlags);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object ret) {
            // Runs on the main thread. The list is redrawn only if the task was not cancelled,
            // something changed and the list still exists.
            Boolean changedCache = (Boolean) ret;
            if (!isCancelled() &&
                    changedCache &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns whether the cached file exists.
     */
    private boolean cachedFileExists(String filename) {
        // False without a cache service or with a null or empty name; otherwise the name is
        // resolved through getCachePath and checked on disk.
        return cacheService != null && filename != null && filename.length() > 0 &&
                new File(cacheService.getCachePath(filename)).exists();
    }

    /**
     * Plays the specified track if the service is currently connected.
     *
     * @param track zero-based track index
     */
    private void playTrack(int track) {
        // The playlist cursor moves first, even when nothing can be played.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        // The item is taken from the adapter, so playback needs the adapter to hold an item at
        // that index as well as a service reference.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;

        if (item != null && audioService != null) {
            // Pass new playlist settings to the audio service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            // Start playback.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", track);
            startService(intent);
            // Forgets the cached title view so the next setTrackTitle looks it up again.
            trackTitleView = null;

            if (!serviceBound) {
                // Binding happens asynchronously; the connection refreshes the UI.
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist and save it afterwards.
     */
    private void requestPlaylistExpand() {
        // Builds a playlist that holds only folder, modes and owner name, and stores it in the
        // manager's static slot before starting the EXPAND request. That request names the four
        // resource arrays and the JSON file, and asks for a save afterwards.
        Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio47040.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio47040_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio47040/playlist_388441_341420_47040";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio47040_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", R.array.Audio47040_track_files);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio47040_track_titles);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio47040_track_descriptions);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio47040_track_types);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio47040_playlist.json");
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stops when PLAYLIST_EXPANDED arrives, or when an ERROR broadcast carries
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Records the request, then checks storage permission. If it is missing, the system request
     * uses the sound type 1 to 3 as its request code, after a rationale dialog when Android asks
     * for one, and onRequestPermissionsResult maps the code back. If it is granted, the sound is
     * set at once and the pending fields are cleared.
     */
    private void checkPermissionAndSetRingtone(int type, int item) {
        pendingPermissionType = type;
        pendingItemIndex = item;
        boolean permissionNeeded =
                ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (permissionNeeded) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission with the stored type; any other
                                // button clears the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio47040.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Sets the pending sound once the storage permission is granted.
     *
     * @param requestCode The request code passed in {@link ActivityCompat#requestPermissions(android.app.Activity, String[], int)}.
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Request codes 1 to 3 are the sound types from checkPermissionAndSetRingtone. An
            // empty result array means the request was cancelled, and then nothing is set.
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                // Other codes go to the superclass. The pending fields are cleared after every
                // outcome.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
        // writing is now allowed and a request is pending, the chain goes on to the storage
        // permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1)
                    checkPermissionAndSetRingtone(pendingPermissionType, pendingItemIndex);
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }

        // Every result still reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Start the animation on the menu's Refresh item.
     */
    private void startRefreshAnimation() {
        // If the menu item does not exist yet, the request is remembered in refreshAnimating so
        // onCreateOptionsMenu can start it.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Stop the animation on the menu's Refresh item.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating = false;
    }

    /**
     * Requests permission to write to system settings.
     *
     * @param type the context menu group of the sound to set.
     * @param item the index of the playlist item to apply the setting to.
     */
    private void requestWriteSettingsPermission(int type, int item) {
        // Stores the request, then asks the user to allow writing system settings. OK opens
        // MANAGE_WRITE_SETTINGS for this package with request code 50, and Cancel or dismissal
        // clears the stored request.
        pendingPermissionType = type;
        pendingItemIndex = item;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:frog.makcrit.mak.plekenture"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Shows a permission dialog with OK and Cancel buttons.
     *
     * @see #requestWriteSettingsPermission(int, int)
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing the dialog calls onCancel.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Shows a toast if the parameter is not an empty string.
     */
    private void showToast(String text) {
        // One Toast is created lazily and reused, with its text replaced for each message; null or
        // empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The current time view is looked up once and cached.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Also records the text as statusText. That value is saved across recreation and compared with
     * no_track by the receivers and refreshPlaybackUi.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Stops the blinking of the current time and shows it.
     */
    private void stopBlinking() {
        // Stops the blinker and forces the elapsed time visible, since the blinker may have left
        // it hidden. It does nothing while the time view is not cached yet.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the current time blink while paused.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        // Each tick shows or hides the elapsed time according to blinkVisible and then flips it;
        // BlinkController sets the tick timing.
        @Override
        public void run() {
            // Toggle the current time
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the progress bar on the UI thread.
     */
    private Runnable progressUpdater = new Runnable() {
        // Updates only when there is a service and a cached seek bar. A position of -1 labels the
        // time 0:00; otherwise the bar and label take the position. It reposts itself after 1000
        // ms only while the service plays, so pausing, stopping, or onStop nulling the seek bar
        // ends the chain.
        @Override
        public void run() {
            // Update the progress bar.
            if (audioService != null && seekBar != null) {
                int audioPosition = audioService.getPosition();
                if (audioPosition != -1) {
                    seekBar.setProgress(audioPosition);
                    setCurrentTime(TimeFormatter.formatTime(audioPosition));
                } else {
                    seekBar.setProgress(audioPosition);
                    setCurrentTime("0:00");
                }

                // Wait to send the next progress updater runnable.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Handles changes in playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service is running this activity's
            // playlist.
            if (!isServicePlayingPlaylist()) return;

            if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {
                // Extract the new state.
                String stateString = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                // The STATE extra names a PlaybackState constant; valueOf throws if the extra is
                // missing or names no constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets progress to
                    // 0:00.
                    case Preparing:
                        // Update now-playing title
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;
                    case Stopped:
                        // Reset controls.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        // Stopped looks up the seek bar again if onStop released it, resets
                        // progress and time, and shows play. It also blanks the title unless the
                        // title already reads no_track.
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    // Playing runs a full refresh, which also restarts the progress updater.
                    case Playing:
                        // Update now-playing title and begin displaying progress.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and makes the elapsed time blink.
                    case Paused:
                        // Update pause/play buttons, and start blinking.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    default:
                        break;
                }

                // After any state change the list is redrawn so its rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress bar.
                if (seekBar != null) {
                    // Position updates reach the UI only while the seek bar is cached.
                    int pos = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                }
            } else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String currentText = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked when the service is
                // stopped and the title does not read no_track. Example: a stopped service,
                // current title "Song" and new text "Song" give an empty title.
                if (currentText == null || currentText.length() == 0) {
                    currentText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playState = audioService.getState();
                    if (playState == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        currentText = "";
                }
                setTrackTitle(currentText);
            } else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {
                // Show error text.
                String msg = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                // Errors are shown in the title line.
                if (msg != null) setTrackTitle(msg);
            }
        }
    }

    /**
     * Receives the results of the ringtone setting service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone results are received but cause no UI change.
            if ("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here.
            } else if ("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here.
            }
        }
    }

    /**
     * Receives broadcasts of the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles completion of playlist tasks.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The new playlist comes from the manager's static slot, not from the intent.
            if ("frog.makcrit.mak.plekenture.Audio47040.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced. It is true when a service exists and holds
                // either no playlist or one matching this activity's current playlist, so the
                // loaded copy then replaces what the service had.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Copy the settings to the new playlist object.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read from preferences before the replacement and then copied onto the
                // loaded playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio47040_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's cursor and state are merged into the new object, the list and
                    // indicators are refreshed, and the loaded playlist is saved back through the
                    // manager.
                    mergeIntoService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // If the service is paused on this playlist, the elapsed time starts blinking
                    // again.
                    refreshPlaybackUi();
                    if (audioService != null && isServicePlayingPlaylist()) {
                        AudioService.PlaybackState playState = audioService.getState();
                        if (playState == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            } else if ("frog.makcrit.mak.plekenture.Audio47040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Go ahead and expand.
                requestPlaylistExpand();
            } else if ("frog.makcrit.mak.plekenture.Audio47040.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here, since the
                // expansion was requested with SAVE_AFTER_EXPANDING.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Copy the settings to the new playlist object.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio47040_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeIntoService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist.
                stopRefreshAnimation();
            } else if ("frog.makcrit.mak.plekenture.Audio47040.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            } else if ("frog.makcrit.mak.plekenture.Audio47040.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING acts, by stopping the spinner. A status name that no
                    // PlaylistStatus has makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Updates the image buttons.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing flag counts only while the service runs this playlist. One of play and pause
        // stays visible, and buttons not yet cached are looked up again.
        isPlaying = isPlaying && isServicePlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handles binding to the playback service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get the AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The service instance was read from the ServiceBinder's serviceRef just above.
            serviceBound = true;

            // Refreshes first so the controls reflect the service, then resumes blinking if the
            // service is paused on this playlist.
            refreshPlaybackUi();
            if (audioService != null && isServicePlayingPlaylist()) {
                AudioService.PlaybackState playState = audioService.getState();
                if (playState == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has a non-empty playlist that is this playlist, the activity
                // adopts the service's object so both share cursor and modes. A different playlist
                // is left alone, and an empty or missing one is replaced by this activity's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of the same playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service is not running a playlist. Send this one over.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play may start only when the service is stopped, or paused on another
                // playlist. A pending explicit track wins over track 0, and either request is
                // consumed even when playback is not allowed.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    // Play this track.
                    if (mayAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play the first track.
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Set shuffle mode according to stored value
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles binding to the download/cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get the AudioCacheService instance.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // The cache service selects its shared cache file before preloading this activity's
            // own cache file.
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Audio47040_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playbackSession = null;
        }
    };

    /**
     * Sets the ringtone after requesting any necessary permissions.
     */
    private void setRingtone(int position, int type) {
        // Get the item from the playlist.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            // Runs only with external storage in the mounted state; otherwise a toast names the
            // sound type.
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // A live stream cannot become a sound, and a ringtone also needs a phone
                    // device; notification and alarm sounds do not.
                    if (item.trackType.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        // Verify network type.
                        if (!isCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Complete the processing in a service.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, its folder and the RingtoneManager type go to
                            // SetRingtoneService, whose result broadcast reaches
                            // SetRingtoneReceiver.
                            intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the indicator icons, play/pause buttons, and other items with
     * current audio service information.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call; without it nothing below runs.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service runs this playlist. Duration, title,
            // times and the progress updater need a prepared track; an unprepared one just shows
            // zero progress.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no text is stored, or the title reads no_track, so a title already
                    // shown stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int audioPosition = audioService.getPosition();
                    // A position or duration of -1 shows as 0:00.
                    if (audioPosition != -1) {
                        seekBar.setProgress(audioPosition);
                        String elapsed = TimeFormatter.formatTime(audioPosition);
                        setCurrentTime(elapsed);
                    } else {
                        seekBar.setProgress(0);
                        String elapsed = "0:00";
                        setCurrentTime(elapsed);
                    }
                    int duration = audioService.getDuration();
                    String dstr = duration != -1 ? TimeFormatter.formatTime(duration) : "0:00";
                    setTotalTime(dstr);

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second updater, which reposts itself while the
                        // service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. User drags seek the service only while it
                // runs this playlist, but the time label follows the thumb anyway.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist())
                                audioService.seekTo(progress);
                            String elapsed = TimeFormatter.formatTime(progress);
                            setCurrentTime(elapsed);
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
            } else {
                // Without a matching service every control is reset, the title reads no_track,
                // blinking stops and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String elapsed = "0:00";
                setCurrentTime(elapsed);
                setTotalTime(elapsed);
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Persists state other than the playlist.
     */
    private void savePlaybackState() {
        // Save index of first visible item
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list, is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    // Save configuration
                    if (playlist != null) {
                        // Player state name and current index are stored only when there is a
                        // playlist; commit writes synchronously.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        // The playlist object goes to the manager's static slot and the intent carries only the
        // file name; PLAYLIST_SAVED or ERROR reports back.
        Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio47040.PlaylistManager.action.SAVE", null, this, Audio47040_PlaylistManager.class);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio47040_playlist.json");
        Audio47040_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns a print string for the sound type specified by the type constant.
     *
     * @param type one of the {@link RingtoneManager} sound constants.
     * @return a string describing the sound type
     */
    private String getSoundTypeLabel(int type) {
        // Any other type throws IllegalArgumentException; setRingtone passes only the three
        // RingtoneManager types.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    private boolean canWriteSettings() {
        // Before Android M (API 23) there is no separate write-settings grant, so writing counts
        // as allowed; from M on, Settings.System.canWrite decides.
        boolean isGoodToGo =
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                        Settings.System.canWrite(this);
        return isGoodToGo;
    }

    /**
     * Checks this device for cellular telephony support. If phone type is not
     * <code>PHONE_TYPE_NONE</code>, then this device is considered to be a
     * phone.
     *
     * @return <code>true</code> if this device is a phone handset.
     */
    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
        // manager also counts as a phone.
        return !(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns <code>true</code> if the service is active and has the same
     * playlist.
     *
     * @return <code>true</code> if the service is active and shares this
     *     activity's playlist.
     */
    private boolean isServicePlayingPlaylist() {
        // Compares playlists only, so a service that is paused or stopped on this playlist also
        // yields true.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands the target playlist to the service, keeping the current track and
     * playback state of the service's matching playlist.
     *
     * @param targetPlaylist the playlist to hand to the service
     */
    private void mergeIntoService(Playlist targetPlaylist) {
        // Does nothing without a service or a target; when the service has no playlist, the target
        // is handed over as is.
        if (audioService != null && targetPlaylist != null) {
            Playlist sourcePlaylist = audioService.getPlaylist();
            if (sourcePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not equal to the activity's playlist field, it
                // must at least be the same playlist as the target. Otherwise the method returns
                // without handing anything over.
                if (!sourcePlaylist.isEqualTo(playlist)) {
                    if (!sourcePlaylist.isSamePlaylist(targetPlaylist))
                        return;

                    // The service's cursor is trusted when its item matches the service's current
                    // item. Otherwise the current item is searched for in the target, first as an
                    // item and then by URI, and the result is -1 when the service has no current
                    // item. Example: service cursor 4, but the current item found at 2 in the
                    // target, gives 2.
                    int index = sourcePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(sourcePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = targetPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = targetPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index leaves the target's cursor unchanged.
                    if (targetPlaylist.isValidIndex(index))
                        targetPlaylist.setCurrentIndex(index);
                }
                // Player state is copied from the service whenever the service had a playlist,
                // whether the two were equal or merged.
                targetPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(targetPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * A colour other than -1 becomes the tint directly. -1 takes the primary colour of the theme
     * named by the toolbar_theme attribute, and keeps the current tint if the attribute does not
     * resolve. The muted colour comes from that theme, given the tint as its second argument, or
     * equals the tint. Main controls and times take the tint; shuffle and repeat take the muted
     * colour.
     */
    private void applyToolbarTheme(int default_color) {
        int toolbarTheme;
        if (default_color != -1) {
            tintColor = default_color;
        } else {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }

        // Get the secondary color.
        secondaryTintColor = tintColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), tintColor);
        }

        // Play
        ImageView playButtonColor = (ImageView) findViewById(R.id.play);
        if (playButtonColor != null)
            playButtonColor.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // Pause
        ImageView pauseButtonColor = (ImageView) findViewById(R.id.pause);
        if (pauseButtonColor != null)
            pauseButtonColor.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // Track title
        TextView trackTitleColor = (TextView) findViewById(R.id.track_title);
        if (trackTitleColor != null)
            trackTitleColor.setTextColor(tintColor);

        // Track time
        TextView timeCurrentColor = (TextView) findViewById(R.id.time_current);
        if (timeCurrentColor != null)
            timeCurrentColor.setTextColor(tintColor);

        // Previous
        ImageView prevColor = (ImageView) findViewById(R.id.prev);
        if (prevColor != null)
            prevColor.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // Next
        ImageView nextColor = (ImageView) findViewById(R.id.next);
        if (nextColor != null)
            nextColor.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // Shuffle
        ImageView indicatorShuffleColor = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleColor != null)
            indicatorShuffleColor.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);

        // Repeat
        ImageView indicatorRepeatColor = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatColor != null)
            indicatorRepeatColor.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);

        // Total time
        TextView timeTotalColor = (TextView) findViewById(R.id.time_total);
        if (timeTotalColor != null)
            timeTotalColor.setTextColor(tintColor);
    }

    /**
     * Formats the title with artist, album and year in parentheses, skipping absent parts, adds
     * any shareable URI, and wraps the result in the listening_to string. Example: title "Song",
     * artist "A", year "1999" and no album give "Song (A, 1999)". With no title, the URI alone is
     * used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String ttlTrack = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist, album = item.album, year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Title
            ttlTrack = item.title;

            // Artist, album, year
            if (hasArtist || hasAlbum || hasYear) {
                // Section open paren
                ttlTrack += " (";

                if (hasArtist) {
                    ttlTrack += artist;

                    if (hasAlbum) ttlTrack += ", " + album;
                    if (hasYear) ttlTrack += ", " + year;
                } else if (hasAlbum) {
                    ttlTrack += album;
                    if (hasYear) ttlTrack += ", " + year;
                } else if (hasYear) {
                    ttlTrack += year;
                }

                // Section close paren
                ttlTrack += ")";
            }

            // URL
            if (item.hasShareableUri()) {
                if (ttlTrack.length() > 0)
                    ttlTrack += " ";
                ttlTrack += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            ttlTrack = item.uri;
        }

        return getString(R.string.listening_to, ttlTrack);
    }

    /**
     * Fills the track information fields for the given item and stream information.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
        // Fills the dialog fields for a live stream. StreamInfo.empty() is recognised by identity
        // and gives the bare title with no status text. Otherwise the song title follows the item
        // title after two line separators, and online status, listener counts and bitrate fill the
        // shoutcast section. Artist, album and year are cleared so their sections hide, and the
        // description comes from the item.
        String displayText;
        if (info != null && info != StreamInfo.empty()) {
            String endl = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + endl + endl + info.getSongTitle();
            else
                trackInfoTitle = item.title;

            // A non-zero status reads as online and zero as offline.
            displayText = info.status != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            displayText += endl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            displayText += endl + getString(R.string.metadata_peak_listeners, info.peakListeners);
            displayText += endl + getString(R.string.metadata_max_listeners, info.maxListeners);
            displayText += endl + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            displayText = "";
        }
        trackInfoShoutcast = displayText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once and posts the UI work to the handler. That work removes
     * progress dialog 3 so it is rebuilt next time, fills the fields, resets the scroll to the top
     * and shows dialog 2.
     */
    void showTrackInfo(AudioItem pendingItem, StreamInfo currentInfo) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem item = pendingItem;
            final StreamInfo info = currentInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastUrl; a null URL is never new.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(lastUrl);
    }
}
