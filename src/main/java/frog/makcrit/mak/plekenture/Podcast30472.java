/*
 * Shows a podcast's episodes in a RecyclerView and drives their playback, downloads, sharing,
 * track info and ringtone use through services. The activity binds to AudioService for playback
 * and to AudioCacheService for downloaded files. Four local broadcast receivers are registered in
 * onStart and unregistered in onStop, and they keep the rows, seek bar and status text in step
 * with those services and with Podcast30472_PlaylistManager. The playlist is either built at once
 * from resource arrays or loaded or expanded by the playlist manager service, which hands the
 * result back through its static current-playlist slot and a broadcast. Auto-play requests taken
 * from the launch intent wait in fields until the audio service connects or the list is refreshed.
 * Row context menus encode the action in the item's group id and the track in its item id, and
 * onContextItemSelected dispatches on that pair.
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
 * Lists the episodes of a podcast and controls their playback and download.
 */
public class Podcast30472 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Looked up in onCreate before anything else uses it. Many methods read its adapter without a
     * null check, so it must be set before any receiver or service callback can run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when cacheServiceConnection connects and cleared in onStop. While it is null, download
     * and delete actions fall back to starting AudioCacheService with an intent instead of calling
     * it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Set when audioServiceConnection connects and cleared in onDestroy. A disconnect only resets
     * serviceBound, so this reference stays set between a disconnect and onDestroy.
     */
    private AudioService audioService;
    /**
     * The list shown in the rows. It is replaced by the service's instance when that service
     * already plays the same playlist, and by the manager's result after a load or an expand.
     */
    private Playlist playlist;
    /**
     * Static gate for the download and download-and-play entries of the row context menu.
     */
    private static boolean downloadEnabled = true;
    private CacheSource cacheItems;
    /**
     * True when the resource arrays must be expanded by the playlist manager. When true, onStop
     * saves the playlist and onRestart reloads or re-expands it; the value is kept across
     * recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that does not come from a notification. It asks for track 0 to be
     * played once the audio service is bound, and it is cleared whether or not that play actually
     * happens.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It takes
     * precedence over autoPlayPending and is reset to -1 after its first use.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text shown in the title view, restored in onCreate so an error message survives
     * rotation.
     */
    private String statusText;
    private int lastFlags = -536870913;
    private int lastUiFlags = -536870913;
    /**
     * True while the audio service connection is live. serviceBinding marks a bind that was
     * requested; onStart checks both flags so a second bind is not requested while the first is
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * cacheStarted marks that the cache service was started and a bind was requested; cacheBound
     * turns true only when the connection arrives. onStop resets both together.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    /**
     * These flags gate which entries the options menu and row context menu add: share, and the
     * three "set as" sound types.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Whether the options menu keeps its refresh item. It is true when the playlist comes from the
     * manager service instead of being built directly.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress that arrived before the refresh menu item
     * existed. onCreateOptionsMenu replays it, and it is saved with the instance state.
     */
    private boolean refreshProgressActive;
    /**
     * Content and scroll position of the track info dialog (id 2). These fields are saved and
     * restored so the dialog can be rebuilt with the same text after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Request code and row index of a ringtone request that waits for a permission. Both are -1
     * when nothing is pending, and every branch of the permission flow resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Row whose track info is being fetched by the progress dialog (id 3). It is saved as a
     * parcelable so the fetch restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Default play mode read from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * The refresh menu item whose action view shows refresh progress. It is null when the menu has
     * not been built yet or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * One Toast is created lazily and reused by setRepeatMode, so repeated clicks replace its text
     * instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * A URL that isNewHtml treats as already tried. It is volatile so a value written from another
     * thread is seen by the main thread; it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Created as the activity is constructed on the main thread, so posted runnables, such as
     * those from showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Stays -1 until onCreate fills it from AppNames.getId. The share fallback passes it to
     * AppNames.getName.
     */
    int themeColor = -1;
    /**
     * Last primary color reported by onToolbarSwatchReady; a reported -1 leaves the previous
     * value.
     */
    private int toolbarSwatch;
    /**
     * Toggled by blinkTask each time it runs, so the current time view alternates between shown
     * and hidden.
     */
    private boolean timeVisible = false;

    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager. onStart
     * registers only the null ones, and onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Latest cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Registered for the two results that SetRingtoneService broadcasts after a setAsRingtone
     * request; it is active between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives load, expand, save and error results from Podcast30472_PlaylistManager. The new
     * playlist itself is read from the manager's static current-playlist slot, not from the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // wasPlayingCurrent is computed before the field is replaced, so it compares the
            // service with the old list. A service with no playlist counts as playing this one, so
            // that service is handed the new list.
            if ("frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlayingCurrent = false;
                if (audioService != null) {
                    wasPlayingCurrent = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                // Repeat and shuffle modes are captured before the swap so the loaded list keeps
                // them instead of whatever it was saved with.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Podcast30472_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first moves the new list's current index onto the track the service
                    // is playing, so refreshList then draws the right row as current.
                    syncWithAudioService(playlist);
                    refreshList();
                    // Writes the loaded list back to "Podcast30472_playlist.json" through the
                    // manager service.
                    savePlaylist();
                    if (wasPlayingCurrent) {
                        // wasPlayingCurrent can only be true when audioService was non-null above,
                        // so this call does not run on a null service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    showsPlaylistNotice();
                    hasPlayerControls();
                    usesAudioCache();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingCurrent = false;
                if (audioService != null) {
                    wasPlayingCurrent = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Podcast30472_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithAudioService(playlist);
                    refreshList();
                    if (wasPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    usesAudioCache();
                    supportInvalidateOptionsMenu();
                }
                // Progress is hidden even when the manager slot holds no playlist, so the refresh
                // spinner does not stay up.
                hideRefreshProgress();
            }
            else if ("frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a
                // constant of that enum, so the extra must hold an exact constant name.
                final String statusString = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Of the error statuses, only ERROR_EXPANDING changes the UI, by ending the
                    // refresh progress that expandPlaylist started.
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioCacheService broadcasts by redrawing rows whose download state changed or by
     * showing a message about this list's files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            usesAudioCache();
            final String action = intent.getAction();
            if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action)) {
                // A status change of any cached item can alter any row's icons, so the whole
                // adapter is redrawn.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED"
                    .equals(action)
                    || "frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                final String fromUri = intent
                        .getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted file's URI belongs to a track of this
                // playlist, so deletions made for other lists stay silent.
                final String fromUri = intent
                        .getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    if (playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast30472.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent
                        .getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
                // Both cache files selected in onStart count. Once either is loaded, the playlist
                // is reconciled against the cache and the rows are redrawn.
                if (fileName != null
                        && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast30472_cache.dat"))) {
                    startCacheSync();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing messages are ignored instead of showing a blank toast.
                final String errorMsg = intent
                        .getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                if (errorMsg != null && errorMsg.length() > 0) {
                    Toast.makeText(Podcast30472.this, errorMsg,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles the audio service's broadcasts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Receives player broadcasts, but only while the service plays this activity's playlist;
         * otherwise it returns at once.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (isPlayingCurrentPlaylist() == false) {
                // ignore broadcasts about a playlist other than the one shown here
                return;
            }

            if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED"
                    .equals(action)) {
                final String stateName = intent
                        .getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                final int playerType = intent.getIntExtra(
                        "frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);

                // Any player state change redraws every row, since the current row and its icons
                // depend on the state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The position extra defaults to 0 when absent, which shows 0:00 on the seek bar's
                // time label.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
                else {
                    hasPlayerControls();
                }
            }
            else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                showsNowPlayingText();
            }
            else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            }
            else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {
                // The error text is stored in statusText as well as displayed, so it survives
                // recreation through the saved state.
                final String errorMsg = intent
                        .getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setStatusText(errorMsg);
                }
            }
        }
    }

    /**
     * Bind callbacks for AudioService. On connect, the activity reconciles its playlist with the
     * one the service holds, starts a cache sync, and applies any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                final IBinder service) {
            // The binder carries a reference to the service. The fetched value is null-checked
            // below before it is used for playlist work.
            final ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            hasPlayerControls();

            // There are three cases. If the service has no list or an empty list, it is given this
            // one. If it already plays the same playlist, this activity adopts the service's
            // instance so index and state match. If it plays a different list, that list is left
            // alone.
            if (playlist != null && audioService != null) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null
                        || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    // usesAudioCache returns true, so auto play is switched on here.
                    audioService.setAutoPlay(usesAudioCache());
                }
                else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // the service already plays this playlist, so take over its state
                    playlist = audioPlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(usesAudioCache());
                    usesAudioCache();
                    final PodcastListAdapter adapter = (PodcastListAdapter)recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                usesAudioCache();

                // Reconciling the cache runs on every connect, because the current item's playing
                // or paused state may have changed while unbound.
                startCacheSync();
                final boolean isPlayingCurrentList = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                // Auto-play does not interrupt playback. It proceeds when the service is stopped,
                // or when it is paused on another list. For example, a service paused on this same
                // list keeps its paused track and position.
                final boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingCurrentList);
                // Both pending flags are cleared even when playback was not allowed, so a later
                // connect does not retry the launch request.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else {
                    if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            supportInvalidateOptionsMenu();
        }

        // Only the flag is reset; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Bind callbacks for AudioCacheService. On connect, it selects and preloads the cache files,
     * hands the service to the adapter as its cache source, and starts a reconciliation.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                final IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The LOADED broadcast that later answers this names one of these two files, which is
            // what AudioCacheServiceReceiver checks before syncing.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Podcast30472_cache.dat");
            usesAudioCache();

            // When the service is already playing this playlist, auto play is switched on for it.
            if (audioService != null) {
                if (playlist != null) {
                    if (playlist
                            .isSamePlaylist(audioService
                            .getPlaylist())) {
                        audioService.setAutoPlay(true);
                    }
                }
            }

            final PodcastListAdapter adapter = (PodcastListAdapter)recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }

            startCacheSync();
        }

        // Clearing the adapter's cache source stops rows from querying a service that is gone.
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            cacheItems = null;
            usesAudioCache();
            final PodcastListAdapter adapter = (PodcastListAdapter)recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource)null);
            }
        }
    };

    /**
     * Flips the current-time view's visibility on each run. The view is set from the old flag
     * before the flag is inverted, so the first run with timeVisible false hides the view.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE
                        : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time label. It re-posts itself every
     * 1000 ms on the seek bar while the service is playing, so it stops by itself after a pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();
                    // A position of -1 is still passed to the seek bar, but the label shows "0:00"
                    // instead of a formatted negative time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                hasPlayerControls();
            }
        }
    };

    /**
     * These four helpers return constants. Callers that ignore the return value get no side effect
     * from calling them.
     */
    private static boolean hasPlayerControls() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    private static boolean showsPlaylistNotice() {
        return false;
    }

    /**
     * Returns true, so every setAutoPlay(usesAudioCache()) call in this class enables auto play.
     */
    private static boolean usesAudioCache() {
        return true;
    }

    private static String formatTime(final int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * The view is looked up on first use and cached. onStop does not drop this cache, unlike
     * titleView and seekBar. If the layout lacks the view, the text is dropped.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The field is read once into a local because CacheSyncTask calls this from a background
     * thread while onStop may clear the field. A missing service or an empty file name yields
     * false before any file check.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        final AudioCacheService cacheService = this.cacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Each call builds and runs a new task and overwrites the stored reference. onStop cancels the
     * one that was stored last.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Takes over the audio service's current track and state when it plays the
     * same playlist, then hands the playlist to the service.
     */
    private void syncWithAudioService(final Playlist newPlaylist) {
        // Nothing happens without a bound service. When the service holds no list, it simply
        // receives newPlaylist.
        if (audioService != null && newPlaylist != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the service's list is not equal to the shown one and is not the same
                // playlist either, the method returns and the service keeps its own list.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // the list order may have changed, so look up the playing track again
                    int audioTrack = audioPlaylist.getCurrentIndex();
                    // The stored index is trusted only when the item at that index is still the
                    // service's current item. Otherwise the current item is searched by identity
                    // and then by URI. For example, if the playing episode moved from index 3 to
                    // index 5, this finds 5.
                    if (audioTrack == -1 || !AudioItem.areSame(audioPlaylist.getItem(audioTrack), audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            audioTrack = newPlaylist.indexOf(audioItem);
                            if (audioTrack == -1) {
                                audioTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            audioTrack = -1;
                        }
                    }
                    // An index that could not be found stays -1 and fails this check, so
                    // newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(audioTrack)) {
                        newPlaylist.setCurrentIndex(audioTrack);
                    }
                }
                // Copying the player state lets rows and menus built from playlist.playerState
                // match the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Builds the share text for the given item.
     * 
     * @param item
     *            The audio item to describe
     */
    private String buildNowPlayingText(final AudioItem item) {
        // Builds "title (album, artist, date) uri", leaving out empty parts. For example, title
        // "Ep 1", album "Show", no artist and a year yields "Ep 1 (Show, <formatted date>) <uri>".
        // Without a title, the URI alone is used. The result is wrapped in the listening_to
        // string.
        String artistAlbumDate = "";
        if (item != null) {
            artistAlbumDate = item.title;
            if (artistAlbumDate == null || artistAlbumDate.length() <= 0) {
                artistAlbumDate = item.uri;
                if (artistAlbumDate != null && artistAlbumDate.length() > 0) {
                    artistAlbumDate = item.uri;
                }
                else {
                    artistAlbumDate = "";
                }
            }
            else {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a title with no metadata is followed directly by the URI.
                if (hasAlbum || hasArtist || hasYear) {
                    artistAlbumDate += " (";
                    if (hasAlbum) {
                        artistAlbumDate += album;
                        if (hasArtist) {
                            artistAlbumDate += ", " + artist;
                        }
                        if (hasYear) {
                            // The year text is parsed into a Date and shown as an abbreviated
                            // localized date, not as raw text.
                            final Date date = DateParser.parse(year);
                            artistAlbumDate += ", ";
                            artistAlbumDate += DateUtils
                                    .formatDateTime(
                                            this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else {
                        if (hasArtist) {
                            artistAlbumDate += artist;
                            if (hasYear) {
                                final Date date = DateParser.parse(year);
                                artistAlbumDate += ", ";
                                artistAlbumDate += DateUtils
                                        .formatDateTime(
                                                this,
                                                date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else {
                            if (hasYear) {
                                final Date date = DateParser.parse(year);
                                artistAlbumDate += DateUtils
                                        .formatDateTime(
                                                this,
                                                date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    artistAlbumDate += ")";
                }

                // In this branch the title is non-empty, so the separator space before the URI is
                // added every time.
                if (artistAlbumDate.length() > 0) {
                    artistAlbumDate += " ";
                }

                artistAlbumDate += item.uri;
            }
        }
        return getString(R.string.listening_to, artistAlbumDate);
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist; player broadcasts and prev/next depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The playlist is published in the manager's static slot before the SAVE intent is sent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.action.SAVE", null, this,
                Podcast30472_PlaylistManager.class);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME",
                "Podcast30472_playlist.json");
        Podcast30472_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The local starts as SEQUENTIAL, so the null branch is not taken and SEQUENTIAL is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * With a menu item, the action view is expanded and the flag cleared. Without one, the flag
     * stays true so onCreateOptionsMenu can show the progress once the item exists.
     */
    private void showRefreshProgress() {
        refreshProgressActive = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        }
        else {
            refreshProgressActive = true;
        }
    }

    /**
     * Clears the pending flag even when there is no menu item, so a later menu build does not show
     * stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Publishes an empty template playlist, with folder, source, modes and the owning episode
     * class, in the manager's slot. It then asks the manager service to fill that template from
     * four resource arrays and to save the result. The outcome arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast30472_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = ""
                + "Podcast30472/podcast_playlist_388441_341420_30472";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = Podcast30472_Episode.class.getCanonicalName();
        Podcast30472_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast30472_track_files);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast30472_track_titles);
        intent.putExtra(
                "frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast30472_track_descriptions);
        intent.putExtra(
                "frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast30472_track_types);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME",
                "Podcast30472_playlist.json");
        intent.putExtra(
                "frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Progress starts after the request is sent. PLAYLIST_EXPANDED, ERROR_EXPANDING and onStop
        // end it.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use with this activity as click and context-menu listener;
     * later calls swap in the current playlist and cache. It then restores the saved scroll row
     * and applies any pending auto-play if the audio service is already bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast30472));
        }
        else {
            final PodcastListAdapter adapter = (PodcastListAdapter)recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }
        // "listIndex" is written by savePreferences on pause and refresh, so the list reopens at
        // the first row that was fully visible.
        final SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            final int index = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // apply the pending auto-play once the service is connected
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentList = playlist
                        .isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this reads: stopped, or paused on a different list;
                // the same rule the service connection uses.
                if (audioService.isStopped() || audioService.isPaused()
                        && !isPlayingCurrentList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (autoPlayPending) {
                    boolean isPlayingCurrentList = playlist
                            .isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || audioService.isPaused() && !isPlayingCurrentList) {
                        playTrack(0);
                    }
                }
                else {
                    // With nothing pending there is no flag to clear.
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first completely visible row, using 0 when none is fully visible, plus the player
     * state and current index. commit writes synchronously, so the values exist before the
     * activity goes further into the background.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                final SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Fills the track info fields that onPrepareDialog reads for dialog 2. Artist, album and year
     * are cleared here, which hides their sections.
     */
    private void setTrackInfo(final AudioItem item, final StreamInfo info) {
        String shoutcastInfo;
        // An empty StreamInfo counts as no metadata; only the item's title is shown.
        if (info != null && info != StreamInfo.empty()) {
            final String nl = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // A live song title is appended under the item title after two line separators,
                // for example "Morning Show", a blank line, then "Song A".
                trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // A non-zero status shows the station as online. Each listener figure and the bitrate
            // get their own line.
            shoutcastInfo = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners,
                            info.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners,
                            info.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with the result of a metadata fetch. The UI work is posted to the main-thread
     * handler, which removes the progress dialog, fills the fields, resets the scroll and shows
     * the info dialog.
     */
    void showTrackInfo(final AudioItem item,
            final StreamInfo info) {
        // The task and pending item are cleared at once, so onSaveInstanceState no longer saves a
        // fetch that has finished.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or for the URL stored in lastBadHtml; onPrepareDialog then shows empty
     * stream info instead of fetching.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Applies the mode to the service and the playlist and persists it as "REPEAT_MODE" in the
     * "frog.makcrit.mak.plekenture.SoundBoardActivity" preferences. A null or empty message shows
     * no toast; menu selections pass null.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
            final String toastMsg)

    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences p = getSharedPreferences(
                "frog.makcrit.mak.plekenture.SoundBoardActivity", Context.MODE_PRIVATE);
        if (p != null) {
            final SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0
                && toastMsg != null && toastMsg.length() > 0) {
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
     * The title view is looked up lazily, because playTrack and onStop set the cached reference to
     * null.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Sets the current index first, then reads the row item from the adapter. Without a bound
     * service, only the index changes. With one, the service gets the playlist and a play intent,
     * plus a SEEK_TO extra when the cache holds a saved position of 0 or more.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        final PodcastListAdapter adapter = (PodcastListAdapter)recyclerView
                .getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
                final Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                startIntent.putExtra(
                        "frog.makcrit.mak.plekenture.extra.TRACK_INDEX",
                        trackIndex);
                if (cacheService != null) {
                    final int i = cacheService.getProgress(audioItem.uri);
                    if (i >= 0) {
                        startIntent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", i);
                    }
                }
                startService(startIntent);
                // Dropping the cached title view makes the next setStatusText look it up again.
                titleView = null;

                // Binding through the same play intent lets a play request made while unbound
                // deliver the service connection afterwards.
                if (serviceBound == false) {
                    serviceBinding = true;
                    bindService(startIntent,
                            audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Hands the chosen track to SetRingtoneService after several checks: external storage is
     * mounted, a playlist exists, the index is valid and the track is not a live stream. Each
     * failed check shows its own toast.
     */
    private void setAsRingtone(final int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        // isGsm is true when no telephony manager is returned or the phone type is
                        // anything but NONE. A plain ringtone is refused on a device reporting no
                        // phone radio, while notification and alarm sounds still pass.
                        boolean isGsm = false;
                        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager == null || telephonyManager
                                .getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
                        {
                            isGsm = true;
                        }
                        if (isGsm || type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues from there. Cancel,
     * the negative button and back press clear the pending request.
     */
    private void requestWriteSettingsPermission(final int request, final int trackIndex) {
        pendingRequestCode = request;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:frog.makcrit.mak.plekenture"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * When storage is already granted, request 1, 2 or 3 maps straight to ringtone, notification
     * or alarm. Otherwise the system permission dialog is shown, after a rationale dialog when the
     * platform asks for one. Its answer goes to onRequestPermissionsResult, which reads
     * pendingTrackIndex.
     */
    private void requestStoragePermission(final int request, final int trackIndex) {
        pendingRequestCode = request;
        pendingTrackIndex = trackIndex;
        final int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is taken from pendingRequestCode, which holds
                                // the request stored just above.
                                ActivityCompat.requestPermissions(Podcast30472.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, request);
            }
        }
        else {
            int ringtoneType = 0;
            switch (request) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(trackIndex, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(trackIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(trackIndex, ringtoneType);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException, including inside the toasts of setAsRingtone.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Asks the manager to load the saved playlist file, with a maximum age in milliseconds.
     * onCreate and onRestart pass either 0 or 24 * 3600 * 1000 = 86,400,000, that is one day.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent(
                "frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.action.LOAD",
                null, Podcast30472.this,
                Podcast30472_PlaylistManager.class);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME",
                "Podcast30472_playlist.json");
        intent.putExtra(
                "frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier versions have no such runtime grant and
     * return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The same click listener serves both buttons, so it must tell them apart by the button
     * argument.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds a PendingIntent that makes AudioService play a track of this playlist, with player
     * type 2, the playlist id, the manager prefix and an optional title. The embedded load
     * PendingIntent lets the service reload the playlist file if needed. Each PendingIntent uses
     * its own request code, so different requests are not merged into one.
     */
    static PendingIntent createPlayIntent(final Context context, final Playlist playlist,
                                          final int trackIndex, final String trackTitle, int playResultRequestCode) {
        final Intent playIntent = new Intent(
                "frog.makcrit.mak.plekenture.audio.action.PLAY",
                null,
                context, AudioService.class);
        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30472_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", trackTitle);
        }
        final Intent loadIntent = Podcast30472_PlaylistManager.createLoadIntent(context,
                "Podcast30472_playlist.json");

        int loadResultRequestCode = IdGenerator.next();
        // A fresh request code from IdGenerator keeps this load intent distinct from earlier ones,
        // because with flags 0 an existing matching PendingIntent would be reused with its old
        // extras.
        final PendingIntent loadPendingIntent = PendingIntent
                .getService(context, loadResultRequestCode,
                        loadIntent, 0);

        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return PendingIntent.getService(context, playResultRequestCode,
                playIntent, 0);
    }

    /**
     * Returns OFF; the playlist receiver and expander both use this value.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        return repeatMode;
    }

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Reconciles each playlist item with its cache entry on a worker thread and reports whether
     * anything changed. onPostExecute then redraws the rows on the main thread. It reads the
     * playlist and both services while the main thread may change them.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            // A local copy keeps the service reference stable even if onStop clears the field
            // during the run.
            final AudioCacheService cacheService = Podcast30472.this.cacheService;
            if (playlist != null && cacheService != null) {
                // preferCache decides whether a cached file may stay marked as kept; autoDownload
                // decides whether queued items start downloading.
                final boolean preferCache = NetworkUtils.canUseCache();
                final boolean autoDownload = NetworkUtils.isDownloadAllowed();

                if (audioService != null) {
                    final boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, the current item is replaced by
                    // AudioItem.empty() for the isSameAs checks.
                    final AudioItem audioItem = playingCurrentList ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int count = playlist.size();
                    // The isCancelled check ends the loop early after onStop cancels the task.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem pi = playlist.getItem(i);
                        if (pi == null) {
                            continue;
                        }
                        final String s = pi.uri;
                        final boolean isCurrent = pi.isSameAs(audioItem);
                        if (cacheService.hasItem(s)) {
                            final CacheItem ci = cacheService.getCacheItem(s);
                            // A kept entry loses its keep flag when the cache is not preferred or
                            // its file is gone. A downloaded, unkept entry becomes kept when its
                            // file is usable, or drops back to NONE when it is not.
                            if (ci.keep) {
                                if (!(preferCache && isCachedFileAvailable(ci.fileName))) {
                                    cacheService.setKeepFlag(s, false);
                                    changed = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (preferCache && isCachedFileAvailable(ci.fileName)) {
                                    cacheService.setKeepFlag(s, true);
                                }
                                else {
                                    cacheService.setStatus(s, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            final CacheItem.CacheState state = ci.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // download queued files when automatic downloading is on
                                if (pi.isDownloadable() && !pi.trackType.isLiveStream()) {
                                    cacheService.downloadAudio(pi.uri, false);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // tracks that are no longer playing get the stopped state
                                if (playingCurrentList == false || isCurrent == false) {
                                    cacheService.setStatus(s, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item of the playing list gets STREAMING, PLAYING or PAUSED
                        // from the live service state, whether or not the cache had an entry for
                        // it.
                        if (playingCurrentList && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(s, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    cacheService.setStatus(s, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setStatus(s, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service there is no current item, so only the keep
                    // flag and download state are reconciled.
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem pi = playlist.getItem(i);
                        if (pi == null) {
                            continue;
                        }
                        final String s = pi.uri;
                        if (cacheService.hasItem(s)) {
                            final CacheItem ci = cacheService.getCacheItem(s);
                            if (ci.keep) {
                                if (preferCache && isCachedFileAvailable(ci.fileName)) {
                                    continue;
                                }
                                cacheService.setKeepFlag(s, false);
                            }
                            else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (preferCache && isCachedFileAvailable(ci.fileName)) {
                                    cacheService.setKeepFlag(s, true);
                                }
                                else {
                                    cacheService.setStatus(s, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (playlist != null) {
                final AudioCacheService cs = cacheService;
            }
            // The result is boxed as a Boolean because the raw AsyncTask works on Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // A cancelled task or an unchanged cache skips the redraw.
            if (isCancelled() == false && changed && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared checker with the "material" key.
        final boolean isReachable = parentHelper.isReachable(this,
                "material");
        return isReachable;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        final boolean handleCustomWindowColor = false;
        return handleCustomWindowColor;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A reported color of -1 is ignored, so the previous swatch stays.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int brightness) {
        if (primaryColor != -1) {
            toolbarSwatch = primaryColor;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        final String title = getString(R.string.Podcast30472_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        final String type = "Podcast";
        return type;
    }

    /**
     * Sets up the list, restores dialog and progress state, and reads the auto-play request. It
     * then builds the playlist directly from resources, or asks the manager to load it, or joins a
     * load already in progress.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30472_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so this runs on every new instance.
        if (themeColor == -1) {
            themeColor = AppNames.getId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A track info dialog that was open, or a fetch that was running, counts as getting
            // track info; the playlist load below then uses a maximum age of 0.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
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
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track is read only on a fresh create, so a rotation does not start the
            // track again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch that did not come from a notification asks to play the first track once
        // the service is bound.
        autoPlayPending = savedInstanceState == null && fromNotification == false;

        // With no load running, a list that needs no expansion is built straight from the four
        // resource arrays. An expandable list is loaded from the saved file, which brings the
        // refresh action into the menu.
        if (!Podcast30472_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30472_track_types, R.array.Podcast30472_track_files);
            if (!playlistExpandable) {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = ""
                        + "Podcast30472/podcast_playlist_388441_341420_30472";
                final Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Podcast30472_track_files,
                        R.array.Podcast30472_track_titles,
                        R.array.Podcast30472_track_descriptions,
                        R.array.Podcast30472_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = Podcast30472_Episode.class.getCanonicalName();
                playlist = trackBuilder.build();
                refreshList();
            }
            else {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 24 * 3600 * 1000L : 0L);
            }
        }
        else {
            // A load already running is left alone. On a fresh create the expandable flag is
            // computed again, and refresh progress is shown if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30472_track_types, R.array.Podcast30472_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast30472_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // The window manager's default display supplies the rotation; a null display leaves -1.
        final Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the dialog, status and progress fields that onCreate restores. The keys must match
     * those read there, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view, so the restored dialog opens at
        // the same place in the description.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds AudioService with a START intent and starts and binds AudioCacheService, unless a bind
     * is already in place or pending. It then registers each receiver that is not yet registered.
     * Everything set up here is torn down in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            final Intent startIntent = new Intent(
                    "frog.makcrit.mak.plekenture.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // create the cache service and restore the cache when we start
        if (cacheBound == false && cacheStarted == false) {
            cacheStarted = true;
            final Intent startServiceIntent = new Intent(
                    "frog.makcrit.mak.plekenture.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT raises its priority while bound.
            startService(startServiceIntent);
            bindService(startServiceIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            // When the cache connection survived, its files are selected and preloaded again
            // instead of binding a second time.
            if (cacheBound) {
                if (cacheService != null) {
                    cacheService.selectFile("audio_cache.dat");
                    cacheService.preload("Podcast30472_cache.dat");
                }
            }
        }

        // Every filter adds CATEGORY_DEFAULT, so the services must send their broadcasts with that
        // category for them to match.
        if (cacheReceiver == null) {
            final IntentFilter cacheListenerIntentFilter = new IntentFilter(
                    "frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED");
            cacheListenerIntentFilter
                    .addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE");
            cacheListenerIntentFilter
                    .addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheListenerIntentFilter
                    .addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED");
            cacheListenerIntentFilter
                    .addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED");
            cacheListenerIntentFilter
                    .addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED");
            cacheListenerIntentFilter
                    .addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR");
            cacheListenerIntentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheListenerIntentFilter);
            }
        }
        if (audioReceiver == null) {
            final IntentFilter playerListenerIntentFilter = new IntentFilter(
                    "frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
            playerListenerIntentFilter
                    .addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerListenerIntentFilter
                    .addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
            playerListenerIntentFilter
                    .addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
            playerListenerIntentFilter
                    .addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
            playerListenerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, playerListenerIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction("frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction("frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter
                    .addAction("frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves the playlist and cache, cancels the sync task, and unbinds both services. It then
     * unregisters every receiver and drops view references, so no callback touches views while the
     * activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // An expandable list is saved unless the manager is already saving, so two saves of
            // the same file are not queued.
            if (!Podcast30472_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true /* interrupt */);
            cacheSyncTask = null;
        }

        if (serviceBound == true) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // save cache settings when we stop
        final PodcastListAdapter adapter = (PodcastListAdapter)recyclerView
                .getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource)null);
        }
        // A save request is issued even when cacheService is already null.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll row and player state are stored on every pause, so they exist even if the process
        // ends without onStop.
        savePreferences();
        configRetained = false;
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled so its callback does not post a dialog to a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * For an expandable list, the manager's stored status decides the refresh. After an expand the
     * arrays are expanded again; after a save the file is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Podcast30472_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 3600 * 1000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // The share item is pinned to the action bar with a share icon when visible, and removed
        // otherwise.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only while the playlist comes from the manager. A progress
        // request that arrived before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true /* include navigation menu items */);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // "Go to current track" is visible only while the service plays this list and the list has
        // a current index.
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean match = false;
            if (playlist != null && audioService != null) {
                final boolean isPlayingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();
                match = isPlayingCurrentList && currentTrack != -1;
            }
            item.setVisible(match);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId()) {
            // Builds share text from the service's now-playing text plus the item URI when the
            // service is prepared and reports a real title. Otherwise it uses the playlist's
            // current item, and it falls back to the app name in the listening_to string.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText
                            .equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppNames.getName(this, themeColor));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            // Preferences are saved before expanding so the scroll row survives the reload of the
            // list.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                intent = null;
                if (playlist != null && audioService != null) {
                    boolean isPlayingCurrentList = playlist
                            .isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isPlayingCurrentList && currentTrack != -1) {
                        // CLEAR_TOP reuses an episode screen already in the back stack. The
                        // playlist is published in the manager slot because the intent carries
                        // only the index.
                        intent = new Intent(this, Podcast30472_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast30472_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null) {
                    Toast.makeText(Podcast30472.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }
                startActivity(intent);
                handled = true;
                break;
            // These shuffle cases leave handled false, so the selection is passed on to the
            // superclass.
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            // Repeat selections need a playlist; without one they also fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled == false) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }

    /**
     * Each row menu item carries the track index as its item id and the action as its group id, as
     * added in onCreateContextMenu. Items with id -1 or an unknown group go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AudioItem audioItem = null;
        Intent menuIntent = null;
        final int trackIndex = item.getItemId();

        // the playlist selection menu item has no ID, so pass that up the chain
        if (trackIndex != -1) {
            final int groupId = item.getGroupId();

            switch (groupId) {
                // Download and play: a play PendingIntent goes along with the download, so
                // playback starts once the file is cached. Without a bound cache service, the same
                // request is sent as a DOWNLOAD intent with AUTOPLAY set.
                case 11: // download and play
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()
                                    && audioItem.trackType.isLiveStream() == false) {
                                final int requestCode = IdGenerator.next();
                                final PendingIntent pendingIntent = createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        final Intent intent = new Intent(
                                                "frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra(
                                                "frog.makcrit.mak.plekenture.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra(
                                                "frog.makcrit.mak.plekenture.extra.AUTOPLAY",
                                                true);
                                        intent.putExtra(
                                                "frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Showing dialog 3 triggers onPrepareDialog, which starts the metadata fetch for
                // pendingTrackItem.
                case 6: // get track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Play and stream share one path; whether the track streams or plays from cache is
                // left to the service.
                case 15: // play
                case 14: // stream
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the current track of the list the service is playing;
                // for other rows the selection does nothing.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            menuIntent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(menuIntent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            menuIntent = new Intent(
                                    audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(menuIntent);
                        }
                    }
                    break;

                // The playing track is rewound in the service and in the cache. Any other track
                // only has its saved cache position reset, which needs the cache service. The rows
                // are redrawn to drop the resume mark.
                case 18: // rewind
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            rewound = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Live streams and tracks that cannot be downloaded are skipped. Without a bound
                // cache, a DOWNLOAD intent with AUTOPLAY false is sent instead.
                case 12: // download
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()
                                    && audioItem.trackType.isLiveStream() == false) {
                                if (cacheService != null) {
                                    cacheService.downloadAudio(audioItem.uri, false);
                                }
                                else {
                                    final Intent intent = new Intent(
                                            "frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "frog.makcrit.mak.plekenture.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "frog.makcrit.mak.plekenture.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the selection does nothing.
                case 13: // cancel download
                    if (playlist != null) {
                        if (cacheService != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 19: // delete download
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            }
                            else {
                                final Intent intent = new Intent(
                                        "frog.makcrit.mak.plekenture.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "frog.makcrit.mak.plekenture.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Sharing a row builds its text from that row's item, not from what is playing.
                case 4: // share
                    if (shareEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(
                                            R.string.listening_to,
                                            AppNames.getName(this, themeColor));
                                }

                                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent
                                        .putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                startActivity(shareIntent);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Each sound type first needs write-settings access, and then the storage
                // permission, before setAsRingtone runs.
                case 1: // set as ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2: // set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3: // set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }
        
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If access was granted, the stored ringtone request moves on to the storage check;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields; dialog 3 is an indeterminate progress
     * dialog shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
        case 2:
            final LayoutInflater inflater = LayoutInflater.from(this);
            // Pass null as the parent view because it's going in the dialog layout
            trackInfoView = inflater.inflate(
                    R.layout.audio_track_info, null);
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog,
                                int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

            final android.support.v7.app.AlertDialog dialog = builder.create();
            return dialog;
        case 3:
            final ProgressDialog dialog2 = new ProgressDialog(this);
            dialog2.setMessage(getString(R.string.getting_track_info));
            dialog2.setIndeterminate(true);
            dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the fetch and removes the dialog, so
                    // the next request creates a fresh one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog2;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Each section's heading, divider and text are hidden when its field is empty and
            // shown with the text otherwise. A missing title falls back to the track_has_no_title
            // string.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    final TextView titleText = (TextView)trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText
                                .setText(trackInfoTitle != null
                                        && trackInfoTitle.length() > 0 ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)trackInfoView
                            .findViewById(R.id.artist_text);
                    final boolean artistHasValue = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (artistHasValue == false) {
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
                    else {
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
                    }

                    final View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    final TextView albumText = (TextView)trackInfoView
                            .findViewById(R.id.album_text);
                    final boolean albumHasValue = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (albumHasValue == false) {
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
                    else {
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
                    }

                    final View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView
                            .findViewById(R.id.year_line);
                    final TextView yearText = (TextView)trackInfoView
                            .findViewById(R.id.year_text);
                    final boolean yearHasValue = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (yearHasValue == false) {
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
                    else {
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
                    }

                    final View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    final boolean shoutcastHasValue = trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0;

                    if (shoutcastHasValue == false) {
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
                    else {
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
                    }

                    final View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView
                            .findViewById(R.id.description_text);
                    final boolean descriptionHasValue = trackInfoDescription != null
                            && trackInfoDescription.length() > 0;
                    if (descriptionHasValue == false) {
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
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; scrolling earlier would have no content to move
                                // within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            break;
        case 3:
            // Starts the fetch that fills dialog 2. A live stream is queried for stream metadata
            // unless its URL matches lastBadHtml, in which case empty info is shown at once. Other
            // tracks are read from the app's assets or from their URI.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        final Podcast30472$15 callback = new Podcast30472$15(Podcast30472.this,
                                item);
                        final MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    final Podcast30472$16 callback = new Podcast30472$16(Podcast30472.this,
                            item);
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            final String url = item.uri;
                            final String folder = playlist.folder;
                            // Asset paths are folder/uri when the playlist has a folder, else the
                            // bare URI.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Podcast30472$17(Podcast30472.this,
                                        item));
                            }
                        }
                    }
                    else {
                        final MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // Without a pending item, Podcast30472$18 is posted to the handler.
                if (handler != null) {
                    handler.post(new Podcast30472$18(Podcast30472.this));
                }
            }
            break;
        default:
            break;
        }
    }    

    /**
     * Handles the player control buttons. Prev and next move the service when it plays this list;
     * otherwise they move the local index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent = null;
            switch (v.getId()) {            
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play request names track 0.
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // The chosen shuffle mode and its text stay local to this case.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    final String shuffleModeText = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    final String shuffleModeText = getString(R.string.audio_shuffle_is_off);
                }
                break;
            case R.id.indicator_repeat:
                // repeatMode starts at OFF, so the switch takes the OFF branch and sets ONE_TRACK
                // with its toast.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem ai = playlist.getItem(index);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                // Downloadable remote tracks not yet cached get download, stream and cancel
                // entries chosen by cache state. Local, cached or non-downloadable tracks get
                // play, pause, stop and delete chosen by the playlist's player state.
                if (ai != null && ai.isDownloadable()
                        && ai.isLocal() == false
                        && cacheService.isCached(ai.uri) == false) {
                    if (downloadEnabled) {
                        boolean expand = false;
                        final String url = ai.uri;
                        if (cacheService != null) {
                            final CacheItem.CacheState state = cacheService.getStatus(url);
                            // Download entries are offered unless the track is already queued,
                            // downloading, downloaded or playing. Download-and-play is also
                            // withheld while it streams.
                            if ((state == CacheItem.CacheState.QUEUED
                                    || state == CacheItem.CacheState.DOWNLOADING
                                    || state == CacheItem.CacheState.DOWNLOADED
                                    || state == CacheItem.CacheState.PLAYING) == false) {
                                expand = true;
                            }
                        }
                        if (expand) {
                            // A track being streamed can still be downloaded, but not downloaded
                            // and played, since it already plays.
                            if (cacheService.getStatus(ai.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    boolean downloading = false;
                    final String url = ai.uri;
                    if (cacheService != null && cacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING) {
                        downloading = true;
                    }
                    if (downloading) {
                        menu.add(13, index, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    final String s = ai.uri;
                    boolean stream = false;
                    if (cacheService != null) {
                        final CacheItem.CacheState state = cacheService.getStatus(s);
                        if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                            stream = true;
                        }
                    }
                    if (stream) {
                        menu.add(14, index, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // only the current track of the playing list can be paused, stopped or rewound
                    boolean isPlayingThisTrack = false;
                    if (audioService != null) {
                        boolean isPlayingCurrentList = playlist
                                .isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingCurrentList
                                && playlist.isCurrentIndex(index)) {
                            isPlayingThisTrack = true;
                        }
                    }
                    if (isPlayingThisTrack
                            && audioService.isPlaying()) {
                        menu.add(16, index, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack
                            && (audioService.isPlaying() || audioService
                            .isPaused())) {
                        menu.add(17, index, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(18, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        // the last position of an inactive track is kept by the cache
                        if (cacheService.getProgress(ai.uri) > 0) {
                            menu.add(18, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    boolean isPlayingThisTrack = false;
                    if (audioService != null) {
                        boolean isPlayingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingCurrentList && playlist.isCurrentIndex(index)) {
                            isPlayingThisTrack = true;
                        }
                    }
                    // Here the menu follows the playlist's stored state instead of live service
                    // calls. Play is offered unless this row is the current track and it is
                    // playing.
                    final AudioService.PlaybackState state = playlist.playerState;
                    if (isPlayingThisTrack == false || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        // the last position of an inactive track is kept by the cache
                        if (cacheService.getProgress(ai.uri) > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for tracks that have a cached file.
                    if (ai != null && cacheService.isCached(ai.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row, after any interstitial ad, through
     * ActivityLauncher. The playlist is published in the manager slot because the intent carries
     * only the index.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast30472_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast30472_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults)
    {
        // Request codes 1, 2 and 3 match the ringtone, notification and alarm requests, and the
        // track comes from pendingTrackIndex.
        switch (requestCode) {
            // If request is cancelled, the result arrays are empty.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final int trackIndex = pendingTrackIndex;
                    final int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(trackIndex, ringtoneType);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final int trackIndex = pendingTrackIndex;
                    final int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(trackIndex, ringtoneType);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final int trackIndex = pendingTrackIndex;
                    final int ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(trackIndex, ringtoneType);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
}
