/*
 * Shows one podcast playlist as a scrolling list and connects it to three services: a bound
 * playback service, a bound download cache service and a playlist manager service. onStart binds
 * both services and registers local broadcast receivers. The connection callbacks hand the
 * activity's Playlist to the playback service, attach the cache to the list adapter and launch a
 * background CacheSyncTask that reconciles each track's cache state. The playlist is either built
 * in place from resource arrays or, when expandable, loaded or expanded by the manager service.
 * The manager's broadcasts then replace the shared playlist field, resync the playback service and
 * refresh the list. onStop reverses onStart by saving state, cancelling the sync task, unbinding
 * both services and unregistering every receiver it registered.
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
 * Activity behind the podcast list screen. It acts as its own button click listener and as both
 * the item click listener and the context menu listener of the list adapter, so a tap and a long
 * press on a row both arrive here with the row's track index.
 */
public class Podcast30467 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{

// ----------------------------------------------------------------------------
//      CONSTANTS
// ----------------------------------------------------------------------------

    private static final String STATUS_TEXT_BUNDLE_KEY = "StatusText";
    /**
     * Bundle key for progressWhenReady. The flag records that a refresh spinner was asked for
     * before the options menu existed, so the request survives recreation and is replayed when the
     * menu is built.
     */
    private static final String PROGRESS_INDICATOR_BUNDLE_KEY = "StartProgressWhenActionReady";
    /**
     * Bundle key for needRefreshAction, which decides whether onCreateOptionsMenu keeps or removes
     * the refresh item.
     */
    private static final String NEED_REFRESH_ACTION_BUNDLE_KEY = "NeedRefreshAction";
    /**
     * Bundle key for playlistExpandable. The value is restored so a recreated activity keeps the
     * same loading path without recomputing it while the manager is still busy.
     */
    private static final String PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY = "PlaylistIsExpandable";

    // Player type this activity hands to the AudioService
    private static final int PODCAST_PLAYER_TYPE = 2;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog. The "getting"
     * dialog is an indeterminate progress dialog shown while a metadata task runs. The track info
     * dialog replaces it once the result arrives.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Preparing this dialog is what starts the metadata fetch, so showing it is the only way a
     * track info lookup begins.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the three sound types. Each is used both as the runtime permission request
     * code and as the key that requestStoragePermission and onRequestPermissionsResult map back to
     * a RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE = 1;
    /**
     * Maps to RingtoneManager.TYPE_NOTIFICATION wherever the request is finished.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    /**
     * Maps to RingtoneManager.TYPE_ALARM wherever the request is finished.
     */
    private static final int REQUEST_ALARM = 3;
    /**
     * Activity result code for the system write-settings screen. It is kept apart from the three
     * permission codes so onActivityResult can tell this return apart from other results passed to
     * the base class.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Maximum playlist age handed to the manager's LOAD action: 86,400,000 ms, which is one day.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // Context menu groups
    private static final int MENU_SET_AS_RINGTONE = 1;
    /**
     * Context menu group ids. Each menu item carries its action in the group id and the track
     * index in the item id, so onContextItemSelected switches on the group and reads the index
     * back from getItemId.
     */
    private static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
    /**
     * Group id for the alarm sound action; it is only acted on when alarmMenuEnabled is true.
     */
    private static final int MENU_SET_AS_ALARM = 3;
    /**
     * Group id for sharing a track label; it is added to the menu and acted on only when
     * shareMenuEnabled is true.
     */
    private static final int MENU_SHARE = 4;
    /**
     * Group id for the track info action, which shows the progress dialog that starts the metadata
     * fetch.
     */
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Group id for downloading a track and playing it when the download completes, through a
     * PendingIntent.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Group id for a plain download with no auto-play.
     */
    private static final int MENU_DOWNLOAD = 12;
    /**
     * Group id offered only while the cache reports the track as DOWNLOADING.
     */
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    /**
     * Group id for streaming the track without caching it; handled the same way as MENU_PLAY.
     */
    private static final int MENU_PLAY_STREAM = 14;
    /**
     * Group id for playing the track; it goes through playTrack.
     */
    private static final int MENU_PLAY = 15;
    /**
     * Group id for pause; acted on only for the current track of the playlist the service is
     * playing.
     */
    private static final int MENU_PAUSE = 16;
    /**
     * Group id for stop; it carries the same current-track condition as pause.
     */
    private static final int MENU_STOP = 17;
    /**
     * Group id for rewind, which resets the live position and/or the saved cache progress to 0.
     */
    private static final int MENU_REWIND = 18;
    /**
     * Group id for deleting a cached file, through the bound cache or a DELETE intent.
     */
    private static final int MENU_DELETE = 19;

// ----------------------------------------------------------------------------
//      MEMBERS
// ----------------------------------------------------------------------------

    private AudioService audioService;
    /**
     * Non-null exactly while registered with localBroadcastManager. onStart creates and registers
     * it once, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in the cache connection callback and cleared in onStop. Every use checks for null
     * because menu actions can run while the service is unbound.
     */
    private AudioCacheService audioCacheService;
    /**
     * True between the cache connection callback and onStop or a disconnect.
     */
    private boolean audioCacheBound;
    /**
     * Set before binding so a second onStart arriving before the connection callback does not
     * start and bind the cache service again. onStop resets it together with audioCacheBound.
     */
    private boolean audioCacheStarted;
    /**
     * Receiver for the cache service's download and status broadcasts. The same create-once,
     * clear-in-onStop rule applies as for audioServiceReceiver.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Receiver for the ringtone service's result broadcasts, registered in onStart and removed in
     * onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receiver for the playlist manager's loaded, expanded, saved and error broadcasts.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Process-local broadcaster used for every receiver here. Only broadcasts sent inside this
     * app's process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Latest cache reconciliation task. Each start replaces the reference, and onStop cancels
     * whichever task is stored at that moment.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the resource arrays say the playlist must be expanded by the manager service. It
     * selects the load path in onCreate, enables the work in onRestart and makes onStop save the
     * playlist.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. It is consumed once, by
     * whichever of onServiceConnected or refreshList first has both a playlist and a service, and
     * it starts track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set when the instance is retained for a configuration change and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Refresh action item, or null when the menu is not built yet or the item was removed.
     * showRefreshSpinner falls back to progressWhenReady in that case.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can
     * show the spinner later.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Last status message, kept so it can be saved and shown again after recreation.
     */
    private String statusText;
    /**
     * List of tracks. Its adapter is created lazily by refreshList and is read in many places, so
     * callers null-check getAdapter.
     */
    protected RecyclerView recyclerView;
    /**
     * Layout manager used to restore and save the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown by this screen. It can be swapped for the playback service's own instance
     * when both describe the same playlist, or replaced by the manager's loaded playlist. Each
     * swap must also reach the adapter and the service.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSource currentPlaylistData;

    /**
     * Last toolbar color reported by the base class; a value of -1 is ignored.
     */
    private int toolbarColor;
    /**
     * Permission flow in progress, or -1 for none. It holds a REQUEST_* code while a rationale
     * dialog, the system permission prompt or the write-settings screen is open.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index that goes with pendingPermissionRequest. Despite its name it is the row position
     * that setAsRingtone receives after the permission is granted.
     */
    private int pendingPermissionCode = -1;

    /**
     * Shared checker that the base class uses to decide whether the parent screen can be reached.
     */
    static private AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    // Preference-related members
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single reusable toast for repeat-mode messages. Reusing it means quick successive changes
     * update one toast instead of queueing several.
     */
    private Toast toast1 = null;

    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * True while connected to the playback service. It is set in the connection callback and
     * cleared on disconnect or unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so that neither onStart nor playTrack binds a second
     * time before the connection arrives. onStop resets it after unbinding.
     */
    private boolean serviceBindRequested = false;

    // Dialog-related members
    boolean showingTrackInfo;
    /**
     * Current phase of the blinking time display; the blinker flips it on every tick.
     */
    private boolean blinkVisible;
    /**
     * Track title view, looked up lazily by setStatusText and nulled in onStop and playTrack so
     * the next use finds it again.
     */
    private TextView titleView;
    /**
     * Current time view, looked up lazily by setCurrentTimeText and toggled by the blinker.
     */
    private TextView currentTimeView;
    /**
     * Seek bar updated by seekBarUpdater and position broadcasts. It is nulled in onStop, and both
     * updaters skip their work while it is null.
     */
    private SeekBar seekBar;

    /**
     * Gates the ringtone action in onContextItemSelected. The notification and alarm flags below
     * work the same way.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Gates both adding the share row to the context menu and handling it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the toolbar share item is pinned as an action or removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Static switch that decides whether the download entries can appear in a track's context
     * menu.
     */
    private static boolean downloadEnabled = true;

    // Handler for posting actions to the main thread
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index requested through the launching intent's AutoPlayTrack extra, or -1. When set it
     * takes precedence over autoPlayPending and is cleared in the same step.
     */
    private int autoPlayTrack = -1;

// ----------------------------------------------------------------------------
//      CUSTOMIZATION
// ----------------------------------------------------------------------------

    int accentColor = -1;

// ----------------------------------------------------------------------------
//     ServiceConnection
// ----------------------------------------------------------------------------

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when the playback service binds. It adopts or supplies the playlist, starts a cache
        // sync and consumes any pending auto-play, and it is the only place where the service and
        // the playlist are first seen together after a bind.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be this app's ServiceBinder; the service instance is read from its
            // serviceRef.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // We MUST share the playlist with the AudioService->
            if (playlist != null && audioService != null) {
                // Better check and see if it's got a playlist running while we were inactive
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // An idle service with no playlist or an empty one gets ours, so playback controls
                // work before anything has played.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // Send the playlist reference to the AudioService->
                    audioService.setPlaylist(playlist);
                    // The player type is set on every hand-off so the service knows which kind of
                    // screen owns the playlist.
                    audioService.playerType = PODCAST_PLAYER_TYPE;

                    // Prepare the service for playing (but don't actually start playing)
                    audioService.setAutoPlay(true);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Audio service is playing our playlist-- use its instance instead of the
                    // one loaded from our saved file.
                    playlist = audioServicePlaylist;

                    // The service is already playing our playlist, so its live instance replaces
                    // the copy loaded from the saved file. That keeps the current index and state
                    // in step with what is actually playing.
                    audioService.playerType = PODCAST_PLAYER_TYPE;

                    // Prepare the service for playing (but don't actually start playing)
                    audioService.setAutoPlay(true);

                    // Give the adapter our new playlist
                    PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                    // The adapter may not exist yet if refreshList has not run; when it does, it
                    // must switch to the same instance.
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Get the cache syncing task running
                cacheSyncTask = new CacheSyncTask();
                // A sync task is started on every playback bind so cache states reflect whether
                // the service is playing or paused.
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // The check is made after the hand-off above, so for an idle service it is
                // normally true.
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play may start only when the service is stopped, or paused on a different
                // playlist. Example: paused on this playlist gives canAutoPlay false and leaves
                // the pause alone; paused on another playlist gives true.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist);
                // An explicit track from the intent wins over the generic pending flag. Both flags
                // are cleared whether or not playback started, so the request runs at most once.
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

            // Rebuilds the options menu so onPrepareOptionsMenu can recompute the
            // go-to-current-track item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

// ----------------------------------------------------------------------------
//     ServiceConnection
// ----------------------------------------------------------------------------

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Runs when the cache service binds. It selects the cache files, nudges auto-play,
            // gives the adapter its cache source and starts a sync.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // Marks the cache as bound so the next onStart reselects files instead of binding
            // again.
            audioCacheBound = true;

            // Selects the shared cache file and then preloads this screen's own cache file. The
            // same pair is repeated in onStart, and the cache LOADED broadcast is only acted on
            // for these two names.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast30467_cache.dat");
            // When the service is already playing this playlist it is put back into auto-play mode
            // after the cache comes up.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            // Pass in the cache data so we can display the state
            // of the tracks in the list.
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            // The adapter uses the cache to draw each row's download and progress state.
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            // A second sync runs here because the cache may connect after the playback service;
            // the sync needs both to reconcile playing states.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Disconnect drops the cache-derived data and detaches the adapter's cache source so
            // rows stop reading from a dead service.
            audioCacheBound = false;
            currentPlaylistData = null;

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

// ----------------------------------------------------------------------------
//     BlinkController
// ----------------------------------------------------------------------------

    private BlinkController blinker = new BlinkController(new Runnable() {
        // Tick action for the blinker. It alternately shows and hides the current time view and
        // flips blinkVisible for the next tick.
        @Override
        public void run() {
            // Nothing happens until the time view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

// ----------------------------------------------------------------------------
//     seekBarUpdater
// ----------------------------------------------------------------------------

    // Keeps the seek bar and the current time in step while the service is playing
    private Runnable seekBarUpdater = new Runnable() {
        // Each run copies the service position into the seek bar and the time text, then schedules
        // itself again.
        @Override
        public void run() {
            // Both the service and the seek bar must be present; otherwise the loop ends without
            // rescheduling.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The bar gets -1 and the text
                    // shows 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The run is reposted after 1000 ms only while playing, so the loop ends by
                    // itself on pause or stop and must be posted again to restart.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast30467.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

// ----------------------------------------------------------------------------
//      setStatusText()
// ----------------------------------------------------------------------------

    private void setStatusText(String newText) {
        // The text is stored first so onSaveInstanceState can keep it even when the view is not
        // found.
        statusText = newText;

        // The title view is looked up lazily because it can be nulled in onStop and playTrack.
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(newText);
    }

// ----------------------------------------------------------------------------
//      setCurrentTimeText()
// ----------------------------------------------------------------------------

    private void setCurrentTimeText(String text) {
        // The time view is looked up lazily on first use.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

// ----------------------------------------------------------------------------
//      playTrack()
// ----------------------------------------------------------------------------

    private void playTrack(int trackIndex) {
        // Makes trackIndex the playlist's current index, then asks the playback service to play
        // it. Any saved position for that track is passed along, and the service is bound if it is
        // not bound yet.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter; without an adapter or an item at that index nothing is
        // played.
        AudioItem item = null;
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        // The playback service and the item are both required; if either is missing the call only
        // moves the playlist's current index.
        if (item != null && audioService != null) {
            // The playlist is handed over again before playing, so the service plays this screen's
            // list even if it held another one.
            audioService.setPlaylist(playlist);
            audioService.playerType = PODCAST_PLAYER_TYPE;
            audioService.setAutoPlay(true);

            // Resume the track from its last saved position, if there is one
            int seekTo = -1;
            // The intent targets the service's own class with the play action it reports, plus the
            // track index.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                // getProgress gives the saved position for the track's URI. Only values of 0 or
                // more are sent as SEEK_TO; a negative value means no saved position and playback
                // starts normally.
                seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekTo);
                }
            }

            // The service is started as well as bound, so it keeps running after this activity
            // unbinds in onStop.
            startService(serviceIntent);

            // Clearing the cached title view makes the next status update find the view again.
            if (titleView != null)
                titleView = null;

            // The bind uses the same intent. serviceBindRequested stops onStart from issuing a
            // second bind before the connection arrives.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

// ----------------------------------------------------------------------------
//      getActivityTitleForAnalytics()
// ----------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to analytics, taken from the activity title resource.
        return getString(R.string.Podcast30467_activity_title);
    }

// ----------------------------------------------------------------------------
//      getActivityTypeForAnalytics()
// ----------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        // Activity type reported to analytics.
        return ("Podcast");
    }

// ----------------------------------------------------------------------------
//      getEventName()
// ----------------------------------------------------------------------------

    private static String getEventName() {
        // Lower-cases "Podcast" and appends a suffix, giving "podcast_event".
        String eventName = "Podcast".toLowerCase();
        return eventName + "_event";
    }

// ----------------------------------------------------------------------------
//      getHandleCustomWindowColor()
// ----------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false, so the base class does not manage the window color for this screen.
        return false;
    }

// ----------------------------------------------------------------------------
//      getParentClassNamesArray()
// ----------------------------------------------------------------------------

    @Override
    public String[] getParentClassNamesArray() {
        // Class names the base class treats as possible parents of this screen, read from a string
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

// ----------------------------------------------------------------------------
//      isDetailActivity()
// ----------------------------------------------------------------------------

    @Override
    protected boolean isDetailActivity() {
        // Returns false: this list is not a detail screen.
        return false;
    }

// ----------------------------------------------------------------------------
//      isParentReachable()
// ----------------------------------------------------------------------------

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent screen is reachable, passing "material".
        return helper.isReachable(this, "material");
    }

// ----------------------------------------------------------------------------
//      isToolbarEnabled()
// ----------------------------------------------------------------------------

    @Override
    protected boolean isToolbarEnabled() {
        // Returns true: this screen shows a toolbar.
        return true;
    }

// ----------------------------------------------------------------------------
//      onActivityResult()
// ----------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from the system write-settings screen. If the permission is now
        // granted and a request is parked, the flow moves on to the storage permission step with
        // the parked code and track index; otherwise the parked request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionCode);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionCode = -1;
                }
                break;
            }

            default:
                break;
        }

        // Every result, including unrelated ones, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

// ----------------------------------------------------------------------------
//      onBackPressed()
// ----------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Plain back navigation handled by the base class.
        super.onBackPressed();
    }

// ----------------------------------------------------------------------------
//      onClick()
// ----------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // Handles the transport buttons. Play, pause and stop need a bound service; previous and
        // next work either through the service or on the local playlist.
        if (v != null) {

            switch (v.getId()) {
                // Play hands over the playlist and sends the service's play action with the
                // current index, or 0 when there is no playlist.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                // Pause and stop only send the matching service action and are ignored while no
                // service is bound.
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // When the service is playing this playlist the service moves back itself.
                // Otherwise only the local index moves and the list is redrawn so the highlighted
                // row changes.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                // Works like previous, but the local move passes AdvanceReason.MANUAL to
                // Playlist.next.
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode;
                    String text;

                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        text = getString(R.string.audio_shuffle_is_on);
                    } else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        text = getString(R.string.audio_shuffle_is_off);
                    }

                    break;
                }
                case R.id.indicator_repeat: {
                    switch (Playlist.RepeatMode.OFF) {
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

                    break;
                }
                default:
                    break;
            }
        }
    }

// ----------------------------------------------------------------------------
//      getShuffleMode()
// ----------------------------------------------------------------------------

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (mode);
    }

// ----------------------------------------------------------------------------
//      getRepeatMode()
// ----------------------------------------------------------------------------

    private static Playlist.RepeatMode getRepeatMode() {
        // Returns OFF. The manager broadcasts apply this value to every loaded or expanded
        // playlist.
        return Playlist.RepeatMode.OFF;
    }

// ----------------------------------------------------------------------------
//      setRepeatMode()
// ----------------------------------------------------------------------------

    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        // Applies a repeat mode to the service and the local playlist, persists it and optionally
        // shows a status toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // The mode is stored under REPEAT_MODE as the enum's name in a named preference file;
        // commit writes it synchronously.
        SharedPreferences prefs = getSharedPreferences("frog.makcrit.mak.plekenture.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty status, which the options menu paths pass, changes the mode silently
        // without a toast.
        if (status != null && status.length() > 0) {
            if (status != null && status.length() > 0) {
                // One toast is created lazily and reused, so each new status replaces the text of
                // the one already shown.
                if (toast1 == null)
                    toast1 = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast1 != null) {
                    toast1.setText(status);
                    toast1.show();
                }
            }
        }
    }

// ----------------------------------------------------------------------------
//      setAsRingtone()
// ----------------------------------------------------------------------------

    private void setAsRingtone(int position, int ringtoneType) {
        // Hands a track to the ringtone service as a ringtone, notification or alarm sound. Each
        // failed precondition shows its own toast: storage not mounted, no playlist, bad index,
        // live stream, or a ringtone on a device with no phone radio.
        boolean external = "mounted".equals(Environment.getExternalStorageState());

        if (external) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null and falls through to the "could not
                // get item" toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams have no file that can be set as a sound; the message names the
                    // requested type through getTypeName.
                    if (item.trackType.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
                        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // A device without a phone radio can't take a ringtone
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // isWifi is true only when a TelephonyManager exists and reports
                        // PHONE_TYPE_NONE. Example: a device without a phone radio gives true,
                        // while a phone or a missing manager gives false.
                        boolean isWifi = (tm == null ||
                            (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) ? false : true;

                        // The no-phone check only blocks TYPE_RINGTONE; notification and alarm
                        // sounds still go ahead on such devices.
                        if (!isWifi || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The ringtone service receives the item, the playlist folder and the
                            // type. Its results come back as broadcasts handled by
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

// ----------------------------------------------------------------------------
//      getTypeName()
// ----------------------------------------------------------------------------

    private String getTypeName(int type) {
        // Maps a RingtoneManager type to its display string. Any other value throws
        // IllegalArgumentException, so callers must pass only the three types.
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

// ----------------------------------------------------------------------------
//      refreshList()
// ----------------------------------------------------------------------------

    private void refreshList() {
        // Creates the adapter on first use or pushes the current playlist and cache into the
        // existing one. It then restores the saved scroll position and finally runs any pending
        // auto-play.
        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            // The activity fills the first three constructor arguments, followed by the playlist,
            // the cache service (possibly null at this point) and the row layout.
            recyclerView.setAdapter(
                new PodcastListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast30467
                )
            );
        } else {

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // An existing adapter gets the new playlist. The cache source is only replaced
                // when the cache service is bound, so an existing source is not cleared here.
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        // Restore the previous list position
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Row index written by savePreferences; it defaults to 0 the first time.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Any pending playback action?
        if (playlist != null && audioService != null) {
            // The same rule as in onServiceConnected: whichever runs first with both a playlist
            // and a service performs the auto-play and clears the flags, so it happens once.
            if (autoPlayTrack >= 0) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean isActivePlaylist = playlist.isSamePlaylist(activePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean isActivePlaylist = playlist.isSamePlaylist(activePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

// ----------------------------------------------------------------------------
//      onCreate()
// ----------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores saved dialog and refresh state, reads auto-play requests from
        // the intent and picks how the playlist is obtained.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30467_activity_title);

        // The layout is expected to contain the recycler; setHasFixedSize tells the view that
        // adapter changes do not resize the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent color is filled once from AppNames when still at its -1 default; it is later
        // passed to AppNames.getName for share text.
        if (accentColor == -1)
            accentColor = AppNames.getId(this);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // A track info dialog that was open is restored from the bundle together with its
            // field texts and scroll offset.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a metadata fetch was under way, so gettingTrackInfo
            // becomes true even if the dialog flag was false.
            if (pendingTrackInfoItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The status text is shown again only if one was saved.
            statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_KEY);
            if (statusText != null)
                setStatusText(statusText);

            // Refresh spinner and menu state come back so the options menu is rebuilt as before.
            progressWhenReady = savedInstanceState.getBoolean(PROGRESS_INDICATOR_BUNDLE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY);
        }

        boolean comingFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh start; after recreation the original
            // intent would otherwise trigger playback again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            comingFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Generic auto-play is armed only for a fresh launch that did not come from a
        // notification, which already represents ongoing playback.
        autoPlayPending = (savedInstanceState == null && !comingFromNotification);
        // When the manager is not busy, the playlist source is decided now; otherwise this screen
        // waits for the manager's broadcasts.
        if (!Podcast30467_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast30467_track_types,
                R.array.Podcast30467_track_files);

            // Expandable playlists get the refresh action and a load request. The one-day age
            // limit applies unless a track info dialog is open or being fetched, in which case 0
            // is passed instead.
            if (playlistExpandable) {
                needRefreshAction = true;
                refreshPlaylist(!showingTrackInfo && !gettingTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Non-expandable playlists are built here from the file, title, description and
                // type arrays with a fixed folder and owner class, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Podcast30467/podcast_playlist_388441_341420_30467";
                expander = expander.addTracks(this,
                    R.array.Podcast30467_track_files,
                    R.array.Podcast30467_track_titles,
                    R.array.Podcast30467_track_descriptions,
                    R.array.Podcast30467_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = "frog.makcrit.mak.plekenture.Podcast30467_Episode";
                playlist = expander.build();

                refreshList();
            }
        } else {
            // The manager is already working. Expandability is recomputed only on a fresh start,
            // and the spinner is shown when the work is an expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast30467_track_types,
                    R.array.Podcast30467_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Podcast30467_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into the content ad container.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // The current rotation is recorded; a missing display leaves it at -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

// ----------------------------------------------------------------------------
//      onCreateDialog()
// ----------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs. The track info dialog keeps its inflated view in
        // trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Dismissing by OK or by cancel clears showingTrackInfo, so a later
                            // save does not bring the dialog back.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress dialog. Cancelling it aborts the fetch, drops the pending
                // item and removes the dialog so the next request builds a fresh one.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default:
                // Unknown ids are left to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

// ----------------------------------------------------------------------------
//      onCreateOptionsMenu()
// ----------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu, then keeps or removes the share and refresh items according to
        // the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem shareAction = null;

        // When kept, the share item is pinned to the toolbar and given the share icon.
        if (showShareAction) {
            shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item reference is stored for the spinner helpers. A spinner asked for before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class overload that takes the inflater and menu, passing true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

// ----------------------------------------------------------------------------
//      onDelayedAdLoad()
// ----------------------------------------------------------------------------

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load from the base class reloads the ad into the same container used in
        // onCreate.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

// ----------------------------------------------------------------------------
//      onDestroy()
// ----------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        // Cancels any running metadata task so its callback does not post to a destroyed screen,
        // and drops the pending item and the service reference. Unbinding has already happened in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

// ----------------------------------------------------------------------------
//      onOptionsItemSelected()
// ----------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options menu dispatch. Handled cases leave result true; anything that ends with result
        // false is offered to the base class.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.preferences: {
                // Opens the podcast preferences screen.
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before the manager expands the playlist again with
                // its spinner shown.
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track: {
                String errorString = "";
                int trackIndex = -1;
                boolean success = true;

                // Going to the current track needs the service to be playing this playlist with a
                // valid current index; otherwise a "no current track" toast is shown.
                if (playlist != null && audioService != null) {
                    boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                    if (thisPlaylist && trackIndex != -1) {
                        Intent intent = new Intent(this, Podcast30467_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        // The playlist is published through the manager's static setter before the
                        // episode screen starts; CLEAR_TOP reuses an existing episode screen in
                        // the task.
                        Podcast30467_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        success = false;
                        errorString = getString(R.string.no_current_track);
                    }
                } else {
                    success = false;
                    errorString = getString(R.string.no_current_track);
                }

                if (!success) {
                    Toast toast = Toast.makeText(this, errorString, Toast.LENGTH_LONG);
                    toast.show();
                }

                break;
            }
            // Stop from the toolbar sends the service's stop action when a service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }
            // Repeat choices need a playlist. Without one the item is left to the base class, and
            // no toast is shown because null status is passed.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            // Builds share text. With a prepared service it uses the now-playing text plus the
            // item URI; otherwise it uses the current playlist item; and if that is still empty it
            // falls back to the app name.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.isPrepared()) {
                    title = audioService.getNowPlayingText();
                    // The "no track" placeholder and empty text are dropped so only real titles
                    // are wrapped in the listening-to string.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    } else {
                        title = "";
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        // A space separates the title from the URI only when a title is present.
                        if (title.length() > 0)
                            title += " ";

                        title += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTrackLabel(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                }

                // Plain-text share through the system chooser for ACTION_SEND.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sharingIntent);
                break;
            }
            default:
                result = false;
                break;
        }

        if (result == false) {
            result = super.onOptionsItemSelected(item);
        }

        return (result);
    }

// ----------------------------------------------------------------------------
//      isPlayingThisPlaylist()
// ----------------------------------------------------------------------------

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the playlist exist and the service's playlist counts
        // as the same one. Several actions choose between controlling the service and moving the
        // local list based on this.
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                result = true;
            }
        }

        return (result);
    }

// ----------------------------------------------------------------------------
//      onPause()
// ----------------------------------------------------------------------------

    @Override
    protected void onPause() {
        // The scroll position and player state are saved whenever the screen leaves the
        // foreground.
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

// ----------------------------------------------------------------------------
//      savePreferences()
// ----------------------------------------------------------------------------

    private void savePreferences() {
        // Saves the first fully visible row, the player state name and the current track index.
        // Without a layout manager nothing is written.
        int listIndex = -1;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, as in an empty list or one mid-scroll, is stored as 0 rather
            // than -1.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Player state is stored by enum name together with the current index. A
                    // playlist with no current track stores -1.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before the method returns.
                    editor.commit();
                }
            }
        }
    }

// ----------------------------------------------------------------------------
//      onPrepareDialog()
// ----------------------------------------------------------------------------

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the dialogs each time they are shown: the track info fields, or the start of the
        // metadata fetch for the progress dialog.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Only acts while the dialog should be visible and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the "no title" string instead.
                        String text = !(trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }

                    // Each optional field has a heading, a divider line and a value view. An empty
                    // value hides all three, and a value shows all three with the text set.
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    } else {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }

                    // The same show or hide rule for the album row.
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    } else {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }

                    // The same show or hide rule for the year row.
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    } else {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }

                    // The same rule for the stream status row, which showTrackInfo fills with
                    // listener and bitrate lines.
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    } else {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }

                    // The same rule for the description row.
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    } else {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is posted so it is applied after the dialog
                            // has laid out its text; scrolling earlier would have no content
                            // height to move through.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }

                }
                break;
            }
            // Starts the right metadata lookup for the pending item. Live streams use
            // MetadataFetchTask, asset files use AssetInfoTask and other files use MetadataTask.
            // Every path ends in showTrackInfo, which removes this dialog.
            case DIALOG_GETTING_TRACK_INFO: {
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    boolean isStream = item.trackType.isLiveStream();

                    if (isStream) {
                        // lastBadHtml holds the URI of the last stream whose fetch returned no
                        // info. The same URI then skips the network and shows empty info directly.
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;

                            MetadataFetchTask.DownloadCallback listener = new MetadataFetchTask.DownloadCallback() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    // A null result marks this URI as failing before the dialog is
                                    // filled.
                                    if (info == null) {
                                        lastBadHtml = item.uri;
                                    }

                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                }
                            };

                            trackInfoTask = new MetadataFetchTask(listener);
                            ((MetadataFetchTask) trackInfoTask).execute(item.uri);
                        } else {
                            // A known failing stream shows the item with empty stream info without
                            // starting a task.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // For file tracks the dialog is filled from the item alone; the callback
                        // passes null rather than the TrackInfo.
                        InfoCallback listener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, null);
                            }
                        };

                        // Asset files are opened through the AssetManager. The descriptor is
                        // handed to the task, which is why opening can throw here.
                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(listener);

                            try {
                                String itemPath = item.uri;
                                String audioFolder = playlist.folder;
                                // The asset path joins folder and URI with "/". Example: folder
                                // "Podcast30467/x" and URI "ep1.mp3" give
                                // "Podcast30467/x/ep1.mp3"; a null or empty folder gives just
                                // "ep1.mp3".
                                String assetPath = (audioFolder == null || "".equals(audioFolder)) ? itemPath : (audioFolder + "/" + itemPath);

                                ((AssetInfoTask) trackInfoTask).execute(getAssets().openFd(assetPath));
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the task and pending item are
                                // dropped and showTrackInfo is posted, so the progress dialog
                                // still closes and shows the item.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset files use MetadataTask with the URI.
                            trackInfoTask = new MetadataTask(listener);
                            ((MetadataTask) trackInfoTask).execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Running metadata task, or null. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is saved in the bundle so a recreated activity can
     * restart the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URI of the last stream whose lookup returned no info. volatile makes a write from any
     * callback thread visible to later reads.
     */
    volatile String lastBadHtml;

// ----------------------------------------------------------------------------
//      onPrepareOptionsMenu()
// ----------------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service plays this playlist and a
        // current index exists, the same test used when the item is selected.
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean enable = false;
            if (playlist != null && audioService != null) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (thisPlaylist && trackIndex != -1) {
                    enable = true;
                }
            }

            gotoCurrent.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

// ----------------------------------------------------------------------------
//      onRequestPermissionsResult()
// ----------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a granted storage permission, setAsRingtone runs for the parked track index with the
        // type matching the request code. A denial does nothing else.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The parked request is cleared after every result, granted or not, including codes passed
        // to the base class.
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

// ----------------------------------------------------------------------------
//      onRestart()
// ----------------------------------------------------------------------------

    @Override
    protected void onRestart() {
        // When coming back to an expandable playlist, the manager's stored status decides whether
        // to expand again or reload the saved file within the one-day limit.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Podcast30467_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

// ----------------------------------------------------------------------------
//      onRestoreInstanceState()
// ----------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

// ----------------------------------------------------------------------------
//      onResume()
// ----------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
    }

// ----------------------------------------------------------------------------
//      onRetainCustomNonConfigurationInstance()
// ----------------------------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; the base class
        // supplies the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

// ----------------------------------------------------------------------------
//      onSaveInstanceState()
// ----------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the track info, dialog and refresh state under the same keys onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            // The pending item is saved only while a lookup is in progress, which lets onCreate
            // tell an ongoing lookup apart.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollerView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollerView != null) {
                trackInfoScrollY = scrollerView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean(PROGRESS_INDICATOR_BUNDLE_KEY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_BUNDLE_KEY, statusText);
    }

// ----------------------------------------------------------------------------
//      onStart()
// ----------------------------------------------------------------------------

    @Override
    protected void onStart() {
        // Binds the playback and cache services, reads the preferred player type and registers
        // four local receivers. Each step is guarded so a repeated onStart does not bind or
        // register twice.
        super.onStart();

        // Cache the player type from preferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The playback service is bound with the START action and this screen's player type, but
        // only when neither bound nor already requested.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, this, AudioService.class);
            intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started before binding so it outlives the binding. It is tied to
        // the application context, and BIND_IMPORTANT is passed with BIND_AUTO_CREATE.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;

            Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);

            int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(intent, audioCacheServiceConnection, flags);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast30467_cache.dat");
        }

        // Cache broadcasts for download results, status changes, deletes, loads, cancels and
        // errors. Registration happens once per start and is removed in onStop.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Playback broadcasts for state, now-playing text, position, track and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone service results, success and error.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
            filter.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager broadcasts for loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.Podcast30467.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("frog.makcrit.mak.plekenture.Podcast30467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("frog.makcrit.mak.plekenture.Podcast30467.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("frog.makcrit.mak.plekenture.Podcast30467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("frog.makcrit.mak.plekenture.Podcast30467.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

// ----------------------------------------------------------------------------
//      onStop()
// ----------------------------------------------------------------------------

    @Override
    protected void onStop() {
        // Saves state and releases everything onStart acquired. It runs in an order where the
        // adapter is detached from the cache before the cache service is unbound.
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Podcast30467_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled so its loop stops between tracks and its result does not
        // redraw a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only the playback binding is released. The service itself was started, so it can keep
        // playing.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Remove cache data from the adapter
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        // The adapter stops reading from the cache before the service goes away.
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }

        // A cache save is requested before unbinding; the service reference passed may be null if
        // it never connected.
        AudioCacheService.requestSave(this, audioCacheService);
        // Resetting both cache flags makes the next onStart start and bind the cache service
        // again.
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and set to null so the next onStart registers a new one.
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped; the lazy lookups will find them again.
        titleView = null;
        seekBar = null;

        // Any refresh spinner is collapsed and the pending spinner flag cleared.
        hideRefreshSpinner();
    }

// ----------------------------------------------------------------------------
//      onToolbarSwatchReady()
// ----------------------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(int color, int percent) {
        // A color of -1 from the base class leaves the stored toolbar color unchanged.
        if (color != -1)
            toolbarColor = color;

    }

// ----------------------------------------------------------------------------
//      onUserLeaveHint()
// ----------------------------------------------------------------------------

    @Override
    protected void onUserLeaveHint() {
    }

// ----------------------------------------------------------------------------
//      setContentView()
// ----------------------------------------------------------------------------

    @Override
    protected void setContentView() {
        // Inflates the shared audio layout that holds the list, the transport controls and the ad
        // container.
        setContentView(R.layout.audio_main);
    }

// ----------------------------------------------------------------------------
//      AudioServiceReceiver
// ----------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to playback broadcasts, but only while the service is playing this playlist;
         * others are ignored so another screen's playback does not redraw this list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A state change redraws every row so play and pause markers follow the service.
            if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                int playerTypeIndex = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {
                // A position update moves the seek bar and time text when the seek bar is present.
                if (seekBar != null) {
                    int position = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {
                // A playback error is shown as the status text when a message is included.
                String error = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

// ----------------------------------------------------------------------------
//      AudioCacheServiceReceiver
// ----------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to cache broadcasts by redrawing rows, telling the user about deletes, resyncing
         * after the cache files load and showing errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any status change in the cache redraws every row.
            if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(url);
                    }
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion toast appears only when the deleted URI belongs to this playlist.
                String url = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        int trackIndex = playlist.indexOfUri(url);
                        if (trackIndex != -1) {
                            Toast.makeText(Podcast30467.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");

                // Only the two files this screen selected and preloaded start a fresh sync and
                // redraw.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30467_cache.dat"))) {

                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR".equals(action)) {
                // Download errors are shown as a long toast when the message is not empty.
                String errorMessage = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast30467.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

// ----------------------------------------------------------------------------
//      requestStoragePermission()
// ----------------------------------------------------------------------------

    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Second step of the sound-type flow after write-settings access. The request is parked
        // first, then the flow either explains and asks, asks directly, or continues at once when
        // storage access is already granted.
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // When the platform advises a rationale, a confirm dialog explains the need. Only OK
            // asks the system, while cancel, dismiss or any other button drops the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_NEGATIVE: {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionCode = -1;
                                    break;
                                }
                                case Dialog.BUTTON_POSITIVE: {
                                    // The request code read here is the parked field at click
                                    // time, so a later flow started in between would replace it.
                                    ActivityCompat.requestPermissions(
                                        Podcast30467.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest
                                    );
                                    break;
                                }
                                default: {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionCode = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionCode = -1;
                        }
                    }
                );
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Permission already held: the sound is set immediately and the parked request is
            // cleared, since no result callback will follow.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

// ----------------------------------------------------------------------------
//      buildTrackLabel()
// ----------------------------------------------------------------------------

    private String buildTrackLabel(AudioItem item) {
        // Builds share text for an item: the title, then album, artist and a formatted date in
        // parentheses, then the URI, wrapped in the listening-to string. Example: title "Ep 1",
        // album "A", no artist, year present gives "Ep 1 (A, <date>) <uri>". With no title it is
        // just the URI, and the wrapper is applied even when the text is empty.
        String title = "";

        if (item != null) {
            boolean gotMetaData = (item.title != null && item.title.length() > 0);

            if (gotMetaData) {
                title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotYear = year != null && year.length() > 0;

                // The parenthesis block is added only when at least one of album, artist or year
                // is present, with ", " between the parts.
                if (gotAlbum || gotArtist || gotYear) {
                    title += " (";
                    Date date;

                    if (gotAlbum) {
                        title += album;
                        if (gotArtist) {
                            title += ", " + artist;
                        }

                        if (gotYear) {
                            date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (gotArtist) {
                        title += artist;
                        if (gotYear) {
                            date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (gotYear) {
                        date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                if (title.length() > 0) title += " ";
                title += item.uri;
            } else {

                // No metadata -- just get the base URL
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

// ----------------------------------------------------------------------------
//      SetRingtoneReceiver
// ----------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

// ----------------------------------------------------------------------------
//      refreshPlaylist()
// ----------------------------------------------------------------------------

    private void refreshPlaylist(long maxAgeMilliseconds) {
        // Asks the manager to load the saved JSON playlist when it is no older than the given age.
        // PlaylistManagerReceiver handles the loaded and not-loaded broadcasts that follow.
        Intent intent = new Intent("frog.makcrit.mak.plekenture.Podcast30467.PlaylistManager.action.LOAD", null, this, Podcast30467_PlaylistManager.class);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Podcast30467_playlist.json");
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

// ----------------------------------------------------------------------------
//      expandPlaylist()
// ----------------------------------------------------------------------------

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays and save it
        // afterwards. A template with the folder, modes and owner class is published through the
        // static setter first, and the spinner runs until an expanded or expansion error broadcast
        // hides it.
        Intent intent = new Intent("frog.makcrit.mak.plekenture.Podcast30467.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30467_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Podcast30467/podcast_playlist_388441_341420_30467";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "frog.makcrit.mak.plekenture.Podcast30467_Episode";

        Podcast30467_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30467_track_files);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30467_track_titles);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30467_track_descriptions);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30467_track_types);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Podcast30467_playlist.json");
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

// ----------------------------------------------------------------------------
//      savePlaylist()
// ----------------------------------------------------------------------------

    private void savePlaylist() {
        // Publishes the current playlist through the manager's static setter and asks the manager
        // to write it to the JSON file.
        Intent intent = new Intent("frog.makcrit.mak.plekenture.Podcast30467.PlaylistManager.action.SAVE", null, this, Podcast30467_PlaylistManager.class);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Podcast30467_playlist.json");

        Podcast30467_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

// ----------------------------------------------------------------------------
//      syncServicePlaylist()
// ----------------------------------------------------------------------------

    // Hands a freshly loaded playlist to the AudioService, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Makes the playback service adopt a new playlist while keeping its place. If the service
        // holds a different playlist that does not count as equal, the new one is not handed over
        // at all.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // An equal playlist skips the index mapping; only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when the item at that index is the one
                    // actually playing. Otherwise the playing item is looked up in the new list,
                    // first as the same item and then by URI. Example: the playing URI at position
                    // 4 of the new list gives index 4; no match gives -1.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An invalid index, including -1, leaves the new playlist's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes the service's playback state so row markers match what is
                // playing.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PODCAST_PLAYER_TYPE;
        }
    }

// ----------------------------------------------------------------------------
//      onTrackSelected()
// ----------------------------------------------------------------------------

    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions are ignored. Otherwise the playlist is published and the episode
        // screen opens after an interstitial, with the launch wrapped in an ActivityLauncher.
        if (trackIndex < 0)
            return;

        Intent intent = new Intent(this, Podcast30467_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast30467_PlaylistManager.setCurrentPlaylist(playlist);

        AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
    }

// ----------------------------------------------------------------------------
//      onCreateTrackContextMenu()
// ----------------------------------------------------------------------------

    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Builds a track's context menu from its download state and the service's state. Play,
        // download and delete entries need the bound cache; without it only share can appear.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (audioCacheService != null) {
                    // Downloadable remote tracks that are not cached get download, cancel and
                    // stream entries based on the cache status.
                    if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
                        boolean notCached;

                        if (downloadEnabled) {
                            String url = item.uri;
                            CacheItem.CacheState status;
                            // Download entries appear when the status is none of QUEUED,
                            // DOWNLOADING, DOWNLOADED or PLAYING. A STREAMING track still gets
                            // Download but not Download and play.
                            notCached = audioCacheService != null &&
                                (status = audioCacheService.getStatus(url)) != CacheItem.CacheState.QUEUED &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING;

                            if (notCached) {
                                CacheItem.CacheState cacheState = audioCacheService.getStatus(item.uri);

                                if (cacheState != CacheItem.CacheState.STREAMING) {
                                    menu.add(MENU_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(MENU_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
                            }
                        }

                        String url = item.uri;
                        // Cancel appears only while the cache reports DOWNLOADING.
                        boolean downloading = audioCacheService != null && audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
                        if (downloading) {
                            menu.add(MENU_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                        }

                        url = item.uri;
                        CacheItem.CacheState status;
                        // Stream appears when the status is none of STREAMING, DOWNLOADING,
                        // DOWNLOADED or PLAYING.
                        notCached = audioCacheService != null &&
                            (status = audioCacheService.getStatus(url)) != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING;

                        if (notCached) {
                            menu.add(MENU_PLAY_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
                        }

                        // Pause, stop and rewind use the live service state, and only for the
                        // current track of the playlist the service is playing.
                        boolean thisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = thisPlaylist && playlist.isCurrentIndex(trackIndex);

                        if (currentTrack && audioService.isPlaying()) {
                            menu.add(MENU_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                        }

                        if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(MENU_STOP, trackIndex, 0, R.string.audio_context_menu_stop);

                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            // Other tracks get rewind when the cache holds a saved position above
                            // 0.
                            int lastPosition = audioCacheService.getProgress(item.uri);
                            if (lastPosition > 0) {
                                menu.add(MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // Local, cached or non-downloadable tracks use the playlist's stored
                        // player state. Play is offered unless this is the current track and it is
                        // Playing.
                        boolean thisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = thisPlaylist && playlist.isCurrentIndex(trackIndex);
                        AudioService.PlaybackState state = playlist.playerState;

                        if (!currentTrack ||
                            state != AudioService.PlaybackState.Playing) {
                            menu.add(MENU_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
                        }

                        if (currentTrack) {
                            // Pause is offered while the current track is Playing or Preparing,
                            // and stop in any state but Stopped.
                            if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                                menu.add(MENU_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                            }

                            if (state != AudioService.PlaybackState.Stopped) {
                                menu.add(MENU_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                            }

                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            int lastPosition = audioCacheService.getProgress(item.uri);
                            if (lastPosition > 0) {
                                menu.add(MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }

                        // Offer to delete the file if we think it is downloaded
                        if (item != null && audioCacheService.isCached(item.uri)) {
                            menu.add(MENU_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }

                // Share is added for any valid index when enabled, even without the cache service.
                if (shareMenuEnabled) {
                    menu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

// ----------------------------------------------------------------------------
//      onContextItemSelected()
// ----------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches context menu choices: the item id is the track index and the group id the
        // action. Choices not handled here go to the base class.
        int trackIndex = -1;

        Intent intent = null;
        boolean handled = false;

        if ((trackIndex = item.getItemId()) != -1) {
            switch (item.getGroupId()) {
                // Track info shows the progress dialog; preparing it starts the fetch for the
                // pending item.
                case MENU_TRACK_INFO: {
                    handled = true;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                }
                // Sound-type actions ask for write-settings access first when missing and then
                // storage permission, and only then set the sound. The notification and alarm
                // cases follow the same path with their own codes.
                case MENU_SET_AS_RINGTONE: {
                    handled = true;

                    if (ringtoneMenuEnabled) {
                        boolean granted = canWriteSettings();

                        if (granted) {
                            requestStoragePermission(REQUEST_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                        }
                    }

                    break;
                }
                case MENU_SET_AS_NOTIFICATION_SOUND: {
                    handled = true;

                    if (notificationMenuEnabled) {
                        boolean granted = canWriteSettings();

                        if (granted) {
                            requestStoragePermission(REQUEST_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
                        }
                    }

                    break;
                }
                case MENU_SET_AS_ALARM: {
                    handled = true;

                    if (alarmMenuEnabled) {
                        boolean granted = canWriteSettings();

                        if (granted) {
                            requestStoragePermission(REQUEST_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
                        }
                    }

                    break;
                }
                // Sharing a row builds the label from the item; a missing playlist or item shows
                // an error toast instead.
                case MENU_SHARE: {
                    handled = true;

                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String status = buildTrackLabel(audioItem);

                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, status);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }
                // Download and play attaches a PendingIntent that starts playback once the file is
                // ready. A fresh IdGenerator request code keeps each request from matching an
                // earlier PendingIntent with the same intent.
                case MENU_DOWNLOAD_AND_PLAY: {
                    handled = true;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            String trackTitle = audioItem.title;
                            int requestCode = IdGenerator.next();
                            PendingIntent autoPlayIntent = createPlayIntent(this, playlist, trackIndex, trackTitle, requestCode);

                            if (autoPlayIntent != null) {
                                // With the cache bound the download starts directly. Otherwise a
                                // DOWNLOAD intent carries the URI, the auto-play flag and the play
                                // intent to the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                                    intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }
                // A plain download goes through the bound cache, or through a DOWNLOAD intent with
                // AUTOPLAY false when it is unbound.
                case MENU_DOWNLOAD: {
                    handled = true;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false);
                            } else {
                                Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs the bound cache; without it the choice is consumed silently.
                case MENU_CANCEL_DOWNLOAD: {
                    handled = true;

                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }
                // Stream and play share one path through playTrack.
                case MENU_PLAY_STREAM:
                case MENU_PLAY:
                    handled = true;
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause applies only to the current track of the playlist the service is playing;
                // other rows consume the choice without effect.
                case MENU_PAUSE:
                    handled = true;
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                        audioService.playerType = PODCAST_PLAYER_TYPE;
                        audioService.setAutoPlay(true);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Stop carries the same current-track condition as pause.
                case MENU_STOP:
                    handled = true;
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                        audioService.playerType = PODCAST_PLAYER_TYPE;
                        audioService.setAutoPlay(true);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the playing track, rewind seeks the service to 0 and resets its saved
                // progress. For other tracks only the saved progress is reset, which needs the
                // cache. A redraw follows when anything changed.
                case MENU_REWIND:
                    handled = true;

                    if (audioService != null && playlist != null) {
                        boolean updateUI = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                            audioService.playerType = PODCAST_PLAYER_TYPE;
                            audioService.setAutoPlay(true);

                            audioService.seekTo(0);

                            // Also reset the saved position of the playing track
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }

                            updateUI = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);

                            updateUI = true;
                        }

                        if (updateUI) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                // Delete uses the bound cache, or a DELETE intent when the cache is unbound; the
                // cache's DELETED broadcast then triggers the toast.
                case MENU_DELETE:
                    handled = true;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Any group not matched above is passed to the base class.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return (handled);
    }

// ----------------------------------------------------------------------------
//      CacheSyncTask
// ----------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Walks every playlist item on a background thread and corrects the cache records. Kept or
         * downloaded entries whose files are gone lose their flags, queued items may start
         * downloading, and PLAYING, STREAMING and PAUSED are set from the service. The result says
         * whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean needRefresh = false;
            // The service is read once, because onStop may clear the field while this runs.
            final AudioCacheService audioCacheService = Podcast30467.this.audioCacheService;

            // Both the playlist and the cache copy read at the start are required; otherwise the
            // task reports no change.
            if (playlist != null && audioCacheService != null) {
                // When cached files may not be used, the file checks below stay false, so every
                // kept item loses its keep flag and every downloaded item falls back to NONE.
                boolean keepCachedFiles = NetworkUtils.canUseCache();
                boolean playAfterCache = NetworkUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Only a track of the playlist the service is playing can be current;
                    // otherwise a placeholder item is compared against.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    CacheItem item;

                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation from onStop is checked before each item, so the loop stops
                        // between tracks.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (audioCacheService.hasItem(url)) {
                                item = audioCacheService.getCacheItem(url);
                                // A kept entry whose file cannot be found has its keep flag
                                // cleared.
                                if (item.keep) {
                                    boolean fileExists = false;
                                    if (keepCachedFiles) {
                                        fileExists = audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
                                            new File(audioCacheService.getCachePath(item.fileName)).exists();
                                    }

                                    if (!fileExists) {
                                        audioCacheService.setKeepFlag(url, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    // A downloaded but unkept entry is marked kept when its file
                                    // exists, or reset to NONE when it does not; either way the
                                    // list needs a redraw.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (keepCachedFiles) {
                                            fileExists = audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
                                                new File(audioCacheService.getCachePath(item.fileName)).exists();
                                        }

                                        if (fileExists) {
                                            audioCacheService.setKeepFlag(url, true);
                                        } else {
                                            audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        needRefresh = true;
                                    }
                                }

                                CacheItem.CacheState status = item.state;
                                // Queued downloadable non-stream items are started when downloads
                                // are allowed.
                                if (playAfterCache && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        audioCacheService.downloadAudio(audioItem.uri, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item that is not the
                                    // service's current item is turned into STOPPED.
                                    if (!isCurrentPlaylist || !isCurrent) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while paused, whether or not the cache had a record.
                            if (isCurrentPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the keep and downloaded file checks run.
                    CacheItem item;

                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (audioCacheService.hasItem(url)) {
                                item = audioCacheService.getCacheItem(url);
                                if (item.keep) {
                                    boolean fileExists = false;
                                    if (keepCachedFiles) {
                                        fileExists = audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
                                            new File(audioCacheService.getCachePath(item.fileName)).exists();
                                    }

                                    if (!fileExists) {
                                        audioCacheService.setKeepFlag(url, false);
                                        needRefresh = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keepCachedFiles) {
                                        fileExists = audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
                                            new File(audioCacheService.getCachePath(item.fileName)).exists();
                                    }

                                    if (fileExists) {
                                        audioCacheService.setKeepFlag(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(needRefresh);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;

            // Rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && needRefresh) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

// ----------------------------------------------------------------------------
//      canWriteSettings()
// ----------------------------------------------------------------------------

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the answer is true.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

// ----------------------------------------------------------------------------
//      requestWriteSettingsPermission()
// ----------------------------------------------------------------------------

    private void requestWriteSettingsPermission(int code, int trackIndex) {
        // Parks the request and explains that system settings access is needed. OK opens the
        // system screen for this package, and the flow continues in onActivityResult with
        // REQUEST_WRITE_SETTINGS.
        pendingPermissionRequest = code;
        pendingPermissionCode = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_NEGATIVE: {
                            pendingPermissionRequest = -1;
                            pendingPermissionCode = -1;
                            break;
                        }
                        case Dialog.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:frog.makcrit.mak.plekenture"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        default: {
                            pendingPermissionRequest = -1;
                            pendingPermissionCode = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionCode = -1;
                }
            }
        );
    }

// ----------------------------------------------------------------------------
//      showConfirmDialog()
// ----------------------------------------------------------------------------

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk,
        DialogInterface.OnCancelListener onCancel) {

        // OK and Cancel share one listener, so callers tell them apart by the which argument; a
        // back press or outside tap goes to the cancel listener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onOk)
            .setNegativeButton(android.R.string.cancel, onOk)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

// ----------------------------------------------------------------------------
//      isNewHtml()
// ----------------------------------------------------------------------------

    private boolean isNewHtml(String html) {
        // True for a non-null URI that differs from the last failing stream.
        return html != null && !html.equals(lastBadHtml);
    }

// ----------------------------------------------------------------------------
//      showTrackInfo()
// ----------------------------------------------------------------------------

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the running task and pending item, then posts the dialog work to the main thread
        // because task callbacks may arrive elsewhere.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the track info dialog is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String description = "";
                    String separator = System.getProperty("line.separator");

                    // No info, or the shared empty info, shows only the item title.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // A song title from the stream is placed under the item title after a
                        // blank line. Example: "Live" and "Song" give "Live", an empty line, then
                        // "Song".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
                        // A nonzero status selects the online string; the remaining lines list
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // The stream text goes into its own field, and artist, album and year are
                    // emptied so their rows are hidden.
                    trackInfoShoutcast = description;
                    description = "";
                    trackInfoArtist = description;
                    trackInfoAlbum = description;
                    trackInfoYear = description;
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills the dialog from these fields when it is shown.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

// ----------------------------------------------------------------------------
//      MEMBERS
// ----------------------------------------------------------------------------

    private View trackInfoView;
    /**
     * Track info dialog state. It is filled by showTrackInfo, read by onPrepareDialog and saved
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

// ----------------------------------------------------------------------------
//      createPlayIntent()
// ----------------------------------------------------------------------------

    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex,
        String name, int requestCode) {

        // Builds the PendingIntent that plays a track once its download finishes. It carries the
        // index, player type, playlist id, manager prefix and title, plus a nested PendingIntent
        // that reloads the saved playlist.
        Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, context, AudioService.class);
        serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
        if (playlist != null) {
            serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", playlist.id);
        }
        serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX", Podcast30467_PlaylistManager.getActionPrefix());

        if (name != null && !name.isEmpty()) {
            serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", name);
        }

        // The nested load intent gets its own IdGenerator request code so it is not matched with
        // other PendingIntents.
        Intent loadIntent = Podcast30467_PlaylistManager.createLoadIntent(context, "Podcast30467_playlist.json");
        serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));

        int flags = 0;
        // The caller's request code, with flags 0, decides which earlier PendingIntent this one
        // could match.
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, serviceIntent, flags);
        return (pendingIntent);
    }

// ----------------------------------------------------------------------------
//      showRefreshSpinner()
// ----------------------------------------------------------------------------

    private void showRefreshSpinner() {
        // Expands the refresh action view when the menu item exists. Otherwise it sets
        // progressWhenReady so onCreateOptionsMenu shows the spinner later.
        boolean indicateProgress = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            indicateProgress = true;
        }

        progressWhenReady = indicateProgress;
    }

// ----------------------------------------------------------------------------
//      hideRefreshSpinner()
// ----------------------------------------------------------------------------

    private void hideRefreshSpinner() {
        // Collapses the refresh action view and clears any pending spinner request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

// ----------------------------------------------------------------------------
//      PlaylistManagerReceiver
// ----------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies manager results. Loaded and expanded playlists replace the field, sync the
            // service and refresh the list; a missing saved file triggers expansion; and expansion
            // errors stop the spinner.
            final String action = intent.getAction();

            if ("frog.makcrit.mak.plekenture.Podcast30467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentPlaylist = false;

                // Whether the service should take the new playlist is decided before the field is
                // replaced: true when the service has no playlist or one that matches ours.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through a static getter; a null result leaves
                // everything unchanged.
                Playlist loadedPlaylist = Podcast30467_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the list is redrawn, and the loaded playlist is
                    // then saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();

                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("frog.makcrit.mak.plekenture.Podcast30467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("frog.makcrit.mak.plekenture.Podcast30467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = false;

                // Expansion follows the same steps as a load, except the result is not saved here;
                // expandPlaylist already asked the manager to save it.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast30467_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner is hidden even when the manager had no playlist to return.
                hideRefreshSpinner();
            } else if ("frog.makcrit.mak.plekenture.Podcast30467.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("frog.makcrit.mak.plekenture.Podcast30467.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner; load and save errors are ignored.
                // valueOf throws IllegalArgumentException for a status name that matches no
                // constant.
                String statusString = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

}
