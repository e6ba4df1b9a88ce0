/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloads through two
 * bound services: an audio service that plays a playlist and a cache service that tracks
 * per-episode download and playback state. onCreate builds the playlist at once or asks the
 * playlist manager service to load or expand it, and results come back as local broadcasts that
 * PlaylistManagerReceiver uses to swap the new playlist into the adapter and the audio service.
 * onStart binds both services and registers four receivers, and onStop saves state, unbinds and
 * unregisters them again. CacheSyncTask reconciles cached entries with what the audio service is
 * playing, and context menu group ids route each row's actions to play, download, rewind, delete,
 * share or set-as-sound handling.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast30462
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so shared by every instance of this screen; when false, onCreateContextMenu offers
     * no download entries (groups 11 and 12) for downloadable rows, though cancel and stream
     * entries can still appear.
     */
    private static boolean downloadActionsEnabled = true;
    /**
     * Static checker used by isParentReachable, which asks it about this activity with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Track info dialog state. These fields are written by fillTrackInfo, read by onPrepareDialog,
     * saved in onSaveInstanceState and read back in onCreate, so an open dialog can be rebuilt
     * with the same text after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description scroll view; captured from the live view in
     * onSaveInstanceState and reapplied with a post in onPrepareDialog, reset to 0 whenever a new
     * dialog is filled.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. Set by context group 6, read when the progress dialog is
     * prepared, cleared once a result is shown or the fetch is cancelled, and parcelled under
     * "GettingTrackInfo" so a restart can resume the request.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch task currently running for the track info dialog; cancelled when the progress
     * dialog is cancelled or the activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last live stream whose metadata fetch reported a bad page or an exception;
     * isNewHtml compares against it so that stream is not fetched again. Declared volatile so a
     * write is visible to any thread that reads it.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Ids for the managed dialogs created in onCreateDialog and shown, prepared and removed
     * through showDialog, onPrepareDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int INDICATOR_DIALOG = 3;
    /**
     * If true, audio service auto-play on start.
     * If AutoPlayTrack is not -1, play that track on start.
     */
    private boolean autoPlayOnStart;
    /**
     * True when the track resources need expanding by the playlist manager service instead of
     * being built here; saved across recreation and checked in onStop (save playlist) and
     * onRestart (reload or re-expand).
     */
    private boolean playlistExpandable;
    /**
     * audioBound is set only by the connection callback; audioBindRequested is set before
     * bindService so onStart does not bind a second time while a bind is still pending. onStop
     * resets both after unbinding.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Most recently started cache sync task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * progressActive records that the refresh spinner was asked for before the menu item existed,
     * so onCreateOptionsMenu can replay it; needRefreshAction decides whether the refresh item
     * stays in the menu at all. Both are saved across recreation.
     */
    private boolean progressActive;
    private boolean needRefreshAction;
    /**
     * The activity's playlist; when the audio service already holds the same playlist it is
     * replaced by the service's instance, and manager broadcasts replace it with the loaded or
     * expanded one.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * -1 means unset; onCreate fills it from AppNames.getId(this), and the share actions pass it
     * to AppNames.getName when building fallback text.
     */
    int accentColor = -1;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission step; -1 means nothing is pending. Every permission path resets both to -1 when
     * it ends.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int statusBarColor = -536870913;
    private int navigationBarColor = -536870913;
    private int toolbarColor;
    /**
     * Last text put on the track title view, saved and restored so an error message shown there
     * survives recreation.
     */
    private String statusText;
    /**
     * One toast reused by setRepeatMode, so a new message replaces the text of the previous one
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Gate the ringtone, notification and alarm context actions; while a flag is false its group
     * in onContextItemSelected does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Control whether the share entry appears in the row context menu (group 4) and in the options
     * menu.
     */
    private boolean shareInContextMenu = true;
    private boolean shareInOptionsMenu = true;
    // Title blinker
    private boolean blinkVisible = false;
    /**
     * Handler bound to the looper of the thread that constructs the activity; task callbacks post
     * dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate; stays -1 if no default display is
     * returned.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh create;
     * consumed once by the audio connection or refreshAdapter and then reset to -1 so later
     * rebinds do not replay it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the audio service. On connect it reconciles the activity's playlist with the
     * service's, starts a cache sync and performs any pending auto-play; on disconnect it only
     * clears the bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioService; take the service instance from the binder.
            ServiceBinder binder = (ServiceBinder)service;
            AudioService svc = (AudioService)binder.serviceRef.get();
            audioService = svc;
            audioBound = true;
            // If the service already holds a non-empty playlist that is the same playlist as ours,
            // the service's instance is adopted so both share current index and state; an empty or
            // missing one is replaced by ours, and a different non-empty one is left in place.
            if (playlist != null && audioService != null) {
                Playlist cp = audioService.getPlaylist();
                if (cp != null && cp.size() != 0) {
                    if (playlist.isSamePlaylist(cp)) {
                        playlist = cp;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PodcastListAdapter taa =
                                (PodcastListAdapter)recyclerView.getAdapter();
                        if (taa != null) {
                            taa.setPlaylist(cp);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                // Cache states depend on what the service is playing, so they are resynced as soon
                // as the service is available.
                startCacheSync();
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play may start only when the service is stopped, or paused on some other
                // playlist; a track of this list that is playing or paused is never restarted.
                // Example: paused on another podcast gives true, paused on this one gives false.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // An explicit auto-play track wins over plain auto-play-on-start (which starts
                // index 0); both are cleared whether or not playback began, so a later reconnect
                // does not start playback again.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // The go-to-current-track item depends on the audio service, so the menu is rebuilt
            // now that it is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it loads the cache files, hands the service to
     * the adapter as its cache source and starts a sync; on disconnect it detaches the adapter
     * from it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioCacheService; take the service instance from the binder.
            ServiceBinder binder = (ServiceBinder)service;
            AudioCacheService svc = (AudioCacheService)binder.serviceRef.get();
            audioCacheService = svc;
            cacheBound = true;
            // The same two calls are repeated in onStart when the service is already bound; the
            // LOADED broadcast for either file name triggers a resync in
            // AudioCacheServiceReceiver.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast30462_cache.dat");
            // Re-enables auto-play in the audio service only when it is playing this screen's
            // playlist.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            // Update context for cache service.
            PodcastListAdapter taa =
                    (PodcastListAdapter)recyclerView.getAdapter();
            // The adapter reads per-row download and progress state from this source.
            if (taa != null) {
                taa.setCacheSource(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Rows must stop reading from the departed service, so the adapter's cache source is
            // set to null.
            cacheBound = false;
            cachePlaylistSource = null;
            // Update context for cache service.
            PodcastListAdapter taa =
                    (PodcastListAdapter) recyclerView.getAdapter();
            if (taa != null) {
                taa.setCacheSource((CacheSource) null);
            }
        }
    };

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSource cachePlaylistSource;
    /**
     * Cache service instance, set on connect and cleared in onStop after unbinding.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Set when onStart starts and binds the cache service, so a second onStart before the
     * connection arrives does not start it again; onStop resets it.
     */
    private boolean cacheStarted;

    /**
     * Each run shows or hides the current time view and then flips blinkVisible, so runs
     * alternate: starting from false, the first run hides the view and the second shows it again.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Pulls the playback position from the service, moves the seek bar and time text, and
     * reschedules itself every 1000 ms only while the service is playing, so it stops on pause or
     * stop; with no seek bar it neither updates nor reschedules.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 still goes to the seek bar, but the time text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds a PendingIntent that starts the audio service with the PLAY action for one track of
     * this podcast: the track index, player type 2, the playlist id when there is a playlist, the
     * playlist manager action prefix, the title when non-empty, and a nested PendingIntent that
     * loads the playlist JSON through the manager service.
     */
    static PendingIntent buildPlayIntent(
            Context context, Playlist currentPlaylist,
            int trackIndex, String trackTitle, int requestCode) {
        // Intent that makes AudioService play the given track.
        Intent intent = new Intent(
                "frog.makcrit.mak.plekenture.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra(
                "frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
        intent.putExtra(
                "frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
        if (currentPlaylist != null) {
            intent.putExtra(
                    "frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", currentPlaylist.id);
        }
        intent.putExtra(
                "frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30462_PlaylistManager.getActionPrefix());
        // A null or empty title is left out instead of being sent as an empty extra.
        if (trackTitle != null && ! trackTitle.isEmpty()) {
            intent.putExtra(
                    "frog.makcrit.mak.plekenture.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast30462_PlaylistManager
                .createLoadIntent(context, "Podcast30462_playlist.json");
        // With flags 0 an existing PendingIntent that matches is returned with its old extras, and
        // request codes are part of that match, so the nested intent gets a fresh id from
        // IdGenerator and the outer one the caller's requestCode.
        PendingIntent pendingIntent = PendingIntent.getService(
                context, IdGenerator.next(), loadIntent, 0);
        intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT",
                pendingIntent);
        PendingIntent pi = PendingIntent.getService(
                context, requestCode, intent, 0);
        return pi;
    }

    /**
     * Builds the share line for an item: title, then an optional bracket of album, artist and
     * formatted year, then the uri, all passed through the listening_to string. Example: title
     * "Ep1", album "Show", artist "Host", no year gives "Ep1 (Show, Host) " plus the uri.
     */
    private String describeItem(AudioItem item) {
        String now = "";
        if (item != null) {
            String title = item.title;
            // Without a title the uri alone is used; with neither, an empty string goes into
            // listening_to.
            if (title != null && title.length() > 0) {
                String album = item.album;
                String genre = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the fields that are present go into the bracket, comma separated, so no
                // empty bracket or stray comma is produced.
                if (hasAlbum || hasGenre || hasYear) {
                    Date dt;
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                        if (hasYear) {
                            dt = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(
                                    this, dt.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        if (hasGenre) {
                            title += genre;
                            if (hasYear) {
                                dt = DateParser.parse(year);
                                title += ", " + DateUtils.formatDateTime(
                                        this, dt.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        } else {
                            if (hasYear) {
                                dt = DateParser.parse(year);
                                title += DateUtils.formatDateTime(
                                        this, dt.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        }
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                // The uri is always appended after the descriptive text so the shared message
                // carries the episode link.
                title += item.uri;
                now = title;
            } else {
                String name = item.uri;
                if (name != null && name.length() > 0) {
                    now = item.uri;
                }
            }
        }
        // The result is always wrapped by the listening_to format string, even when the item text
        // is empty.
        now = getString(R.string.listening_to, now);
        return now;
    }

    /**
     * Second step of setting a track as a system sound: records the pending group and item, then
     * needs WRITE_EXTERNAL_STORAGE. When granted it calls setAsSound at once for groups 1 to 3;
     * otherwise it asks for the permission, possibly after an explanation dialog, and
     * onRequestPermissionsResult finishes the job using pendingItemId.
     */
    private void playWithPermission(int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The system says an explanation should be shown first, so a confirm dialog comes
            // before the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before asking for it.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingGroupId (the same group
                                        // passed in), which is how onRequestPermissionsResult
                                        // knows which sound type to set.
                                        ActivityCompat.requestPermissions(
                                                Podcast30462.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingGroupId);
                                        break;
                                    // Declining the explanation abandons the pending action so a
                                    // later permission result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGroupId = -1;
                                        pendingItemId = -1;
                                        break;
                                    default:
                                        pendingGroupId = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGroupId = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // The request code is the context menu group of the sound type.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        groupId);
            }
        } else {
            // Groups map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any other
            // group does nothing.
            switch (groupId) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The permission was already held, so the pending action is complete and cleared.
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, accepting a cached copy
     * up to maxAge milliseconds old; the outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver expand the playlist from
     * resources.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent load = new Intent(
                "frog.makcrit.mak.plekenture.Podcast30462.PlaylistManager.action.LOAD", null,
                this, Podcast30462_PlaylistManager.class);
        load.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME",
                "Podcast30462_playlist.json");
        load.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(load);
    }

    /**
     * Called with a fetch result: clears the running task and pending item, then posts to the
     * handler so the progress dialog is removed and the info dialog is filled and shown from the
     * handler's thread.
     */
    private void showTrackInfo(final AudioItem item,
                               final StreamInfo info) {
        currentTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // removeDialog discards the progress dialog, and scroll 0 makes the new info dialog
            // open at the top.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(INDICATOR_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from an item and optional stream info. Real stream info (any
     * instance other than StreamInfo.empty(), compared by identity) adds the current song to the
     * title and a status and listener block; otherwise only the item title is used and the stream
     * block is empty.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String s = System.getProperty("line.separator");
            // The song title goes after two line separators. Example: item "Radio" and song "Tune"
            // give "Radio", a blank line, then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + s + s + info.getSongTitle()
                    : item.title;
            // Stream status text is online when status is non-zero, followed by current and unique
            // listeners, peak, max and bitrate, each on its own line.
            shoutcast = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + s +
                    getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) +
                    s +
                    getString(R.string.metadata_peak_listeners,
                            info.peakListeners) +
                    s +
                    getString(R.string.metadata_max_listeners,
                            info.maxListeners) +
                    s +
                    getString(R.string.metadata_bitrate,
                            info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies a repeat mode to the service and the local playlist and stores its enum name under
     * REPEAT_MODE in a private preferences file; commit writes synchronously before the toast. A
     * null or empty message shows no toast, as when called from the options menu.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The preferences file is named by a fixed string, not by this class, so the stored mode
        // is shared with anything else reading that file.
        SharedPreferences prefs = getSharedPreferences(
                "frog.makcrit.mak.plekenture.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(
                            this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The same click listener is attached to both buttons and tells them apart by which
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers back or outside-touch
     * dismissal.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener ok,
                                   DialogInterface.OnCancelListener cancel
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, ok)
                .setOnCancelListener(cancel)
                .create().show();
    }

    /**
     * True for a non-null uri that differs from the last uri whose stream fetch failed;
     * onPrepareDialog uses it to skip fetching a uri that failed last time.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * First step of setting a sound on API 23 and up: writing system settings needs the user to
     * grant it in a system screen. On OK that screen opens for this package with request code 50,
     * and onActivityResult continues with playWithPermission using the pending ids.
     */
    private void requestRingtonePermission(int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        DialogInterface.OnClickListener onClick =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:frog.makcrit.mak.plekenture"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
        // Dismissing the dialog any other way abandons the pending sound action.
        DialogInterface.OnCancelListener onCancel =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                onClick, onCancel);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service while keeping its current
     * track. If the service holds a playlist that is not the same playlist as the new one (and not
     * equal to ours), it returns and leaves the service untouched; otherwise the service's current
     * item is located in the new list and the player state is copied over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist cp = audioService.getPlaylist();
            if (cp != null) {
                Playlist.prepare();
                // An equal playlist needs no index transfer; only the state copy and hand-over
                // below run.
                if (!cp.isEqualTo(playlist)) {
                    if (!cp.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track if it is still in the playlist.
                    int trackIndex = cp.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // being played; otherwise the item is searched in the new list, first by
                    // equality and then by uri. Example: the playing item was at index 1, an
                    // episode was inserted before it, and the search finds it at 2.
                    if (trackIndex == -1 || !AudioItem.areSame(cp.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            trackIndex = newPlaylist.indexOf(ai);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(ai.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A failed lookup (-1) leaves the new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state so rows and menus reflect
                // what is actually playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for saving and shows it on the track title view, looked up lazily because
     * playTrack and onStop clear the cached reference.
     */
    private void setStatusText(String msg) {
        statusText = msg;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(msg);
        }
    }

    /**
     * Starts a track through the audio service: makes it the playlist's current index, hands the
     * playlist to the service and sends its play action with the index. Nothing is sent when the
     * service is not yet known or the adapter has no item at that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem ai = null;
        PodcastListAdapter taa =
                (PodcastListAdapter) recyclerView.getAdapter();
        if (taa != null) {
            ai = (AudioItem)taa.getItem(index);
        }

        if (ai != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", index);
                // Resumes from the cache service's saved progress for this uri when it is 0 or
                // more, so a rewound track (progress 0) starts from the beginning.
                if (audioCacheService != null) {
                    int position = audioCacheService.getProgress(ai.uri);
                    if (position >= 0) {
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", position);
                    }
                }
                startService(intent);
                // Forces setStatusText to look the title view up again.
                titleView = null;
                // If the service is not bound yet, the same play intent is used to bind so events
                // start arriving.
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(intent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Asks SetRingtoneService to install a track as the given sound type after checks: external
     * storage must be mounted, a playlist and a valid item must exist, live streams are refused,
     * and a ringtone needs telephony. Each failed check shows its own toast; the outcome broadcast
     * goes to SetRingtoneReceiver.
     */
    private void setAsSound(int itemId, int ringtoneType) {
        boolean mounted = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem selected = null;
                if (playlist.isValidIndex(itemId)) {
                    selected = playlist.getItem(itemId);
                }
                if (selected != null) {
                    // A live stream has no finite file to install, so it is refused with a toast
                    // naming the sound type.
                    if (selected.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                soundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager tm = (TelephonyManager)getSystemService(
                                Context.TELEPHONY_SERVICE);
                        // A null TelephonyManager counts as telephony present. Example: a device
                        // reporting PHONE_TYPE_NONE cannot set a ringtone but can still set a
                        // notification or alarm sound.
                        boolean hasTelephony = tm == null
                                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (hasTelephony || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(
                                    this, SetRingtoneService.class);
                            intent.putExtra(
                                    "frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM",
                                    selected);
                            intent.putExtra(
                                    "frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();

                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Returns "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to build the playlist from the track resources. The
     * playlist template with folder, source, modes and owner class is handed over through the
     * manager's static current playlist, and the intent carries the ids of the files, titles,
     * descriptions and track types arrays plus the JSON file to save to once expanded.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "frog.makcrit.mak.plekenture.Podcast30462.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast30462_PlaylistManager.class);
        // No tracks are added to this template; the resource array ids sent in the intent describe
        // them instead.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Podcast30462/podcast_playlist_388441_341420_30462";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "frog.makcrit.mak.plekenture.Podcast30462_Episode";
        Playlist playlist = builder.build();
        Podcast30462_PlaylistManager.setCurrentPlaylist(playlist);
        // The template must be in place before startService, because the manager reads it from its
        // static current playlist.
        expandIntent.putExtra(
                "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast30462_track_files);
        expandIntent.putExtra(
                "frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast30462_track_titles);
        expandIntent.putExtra(
                "frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast30462_track_descriptions);
        expandIntent.putExtra(
                "frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast30462_track_types);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME",
                "Podcast30462_playlist.json");
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }

    /**
     * Creates the list adapter on first use or points the existing one at the current playlist and
     * cache service, restores the saved scroll position, then runs pending auto-play. Until the
     * audio service is known the auto-play flags are left untouched, and the service connection
     * handles them instead.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The activity is passed for the first three adapter arguments, covering the item click
        // and context menu listener roles it implements.
        if (recyclerView.getAdapter() == null) {
            PodcastListAdapter adapter = new PodcastListAdapter(
                    Podcast30462.this, Podcast30462.this, Podcast30462.this,
                    playlist, audioCacheService, R.layout.
                    podcast_list_row_podcast30462
            );
            recyclerView.setAdapter(
                    adapter
            );
        } else {
            PodcastListAdapter taa = (PodcastListAdapter)recyclerView.getAdapter();
            if (taa != null) {
                taa.setPlaylist(playlist);
                if (audioCacheService != null) {
                    taa.setCacheSource(audioCacheService);
                }
            }
        }

        // listIndex is written by savePreferences; 0 is used on first launch.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Same rule as the service connection: play only when the service is stopped, or paused on
        // another playlist (&& binds tighter than ||).
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Auto-play-on-start is cleared whenever both playlist and service are present, even
            // if the explicit track path ran.
            autoPlayOnStart = false;
        }
    }

    /**
     * Gives the shuffle mode stamped on each playlist this activity builds or receives from the
     * manager.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode =
                Playlist.ShuffleMode.SEQUENTIAL;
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

    /**
     * Saves the first fully visible row, the playlist's player state name and its current track
     * index to this activity's preferences; runs in onPause and before a refresh so refreshAdapter
     * can scroll back.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 (no row fully visible, or an empty list) is stored as 0 so the restore scroll
            // stays in range.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString(
                                "playerState",
                                playlist.playerState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        edit.putInt(
                                "currentTrack",
                                trackIndex);
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Looks the time view up lazily and ignores the call when the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True only when the audio service is known and holds the same playlist as this screen; it
     * gates the service broadcasts and the prev and next buttons.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write settings permission is granted at install, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records
     * progressActive so onCreateOptionsMenu shows the spinner once the menu is created.
     */
    private void showRefreshAction() {
        boolean progress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        }
        progressActive = progress;
    }

    /**
     * Collapses the spinner and clears the pending flag, so a later menu creation does not show it
     * again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Starts a new sync task on each call; execute queues it on AsyncTask's default executor.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to its JSON file; the playlist goes
     * through the manager's static slot before the service starts. The PLAYLIST_SAVED reply is
     * ignored.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "frog.makcrit.mak.plekenture.Podcast30462.PlaylistManager.action.SAVE", null, this, Podcast30462_PlaylistManager.class);
        saveIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME",
                "Podcast30462_playlist.json");
        Podcast30462_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Opens the episode screen for a tapped row, sharing the playlist through the manager's static
     * slot; AdHelper gets an ActivityLauncher for the intent.
     */
    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast30462_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the back stack instead of stacking
        // another.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        Podcast30462_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds a row's context menu. Group ids select the action in onContextItemSelected, and the
     * item id carries the row position. With no cache service only the header and share entry
     * appear; otherwise remote, not yet cached downloadable rows get download and streaming
     * choices, and the rest get play, pause, stop, rewind and delete choices.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selected = playlist.getItem(position);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // All download, playback and delete entries need the cache service, because their
            // visibility comes from its per-uri state.
            if (audioCacheService != null) {
                boolean currentPlaylist;
                // Add menu items depending on status.
                boolean canDownload = (selected != null) &&
                        selected.isDownloadable() &&
                        !selected.isLocal() &&
                        !audioCacheService.isCached(selected.uri);
                // A remote downloadable item that is not cached yet.
                if (canDownload) {
                    if (downloadActionsEnabled) {
                        // Offer options: download and play,
                        // or download only.
                        String uri = selected.uri;
                        boolean canDownload2 = false;
                        if (audioCacheService != null) {
                            // Download choices appear only when the item is not already queued,
                            // downloading, downloaded or playing. Example: a QUEUED item gets
                            // neither download entry.
                            CacheItem.CacheState ri = audioCacheService.getStatus(uri);
                            canDownload2 = ri != CacheItem.CacheState.QUEUED
                                    && ri != CacheItem.CacheState.DOWNLOADING
                                    && ri != CacheItem.CacheState.DOWNLOADED
                                    && ri != CacheItem.CacheState.PLAYING;
                        }
                        // Download-and-play is hidden while the item is streaming, but a plain
                        // download is still offered.
                        if (canDownload2) {
                            if (audioCacheService.getStatus(selected.uri) !=
                                    CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while a download is running.
                    String uri2 = selected.uri;
                    boolean showCancel = audioCacheService != null
                            && audioCacheService.getStatus(uri2) == CacheItem.CacheState.DOWNLOADING;
                    if (showCancel) {
                        menu.add(13, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    String uri3 = selected.uri;
                    // Stream-only playback is offered unless the item is already streaming,
                    // downloading, downloaded or playing.
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState ri = audioCacheService.getStatus(uri3);
                        canStream = ri != CacheItem.CacheState.STREAMING
                                && ri != CacheItem.CacheState.DOWNLOADING
                                && ri != CacheItem.CacheState.DOWNLOADED
                                && ri != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, position, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and rewind follow the live service state, and only for the row
                    // that is the current track of the service's playlist.
                    currentPlaylist = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (currentPlaylist && audioService.isPlaying()) {
                        menu.add(16, position, 0,
                                R.string.audio_context_menu_pause); // Pause
                    }
                    // Rewind needs a position past 0 in the service; for other rows it appears
                    // when the cache service holds saved progress.
                    if (currentPlaylist &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0,
                                R.string.audio_context_menu_stop); // Stop
                        if (audioService != null &&
                                audioService.getPosition() > 0) {
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind); // Rewind
                        }
                    } else if (audioCacheService.getProgress(selected.uri) > 0) {
                        // A row that is not playing can still be rewound if progress was saved for
                        // it earlier.
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind); // Rewind
                    }
                } else {
                    // Cached, local or non-downloadable rows: controls follow the playlist's
                    // stored player state instead of asking the service.
                    currentPlaylist = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    AudioService.PlaybackState trackState =
                            playlist.playerState;
                    // Play is offered unless this row is the current track and the state is
                    // Playing.
                    if (!currentPlaylist ||
                            trackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0,
                                R.string.audio_context_menu_play); // Play
                    }
                    // For the current row, pause appears while Playing or Preparing and stop in
                    // any state except Stopped.
                    if (currentPlaylist) {
                        if (trackState == AudioService.PlaybackState.Playing ||
                                trackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0,
                                    R.string.audio_context_menu_pause); // Pause
                        }
                        if (trackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0,
                                    R.string.audio_context_menu_stop); // Stop
                        }
                        if (audioService != null &&
                                audioService.getPosition() > 0) {
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind); // Rewind
                        }
                    } else if (audioCacheService.getProgress(selected.uri) > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind); // Rewind
                    }
                    // Delete is offered only for items the cache service reports as cached.
                    if (selected != null &&
                            audioCacheService.isCached(selected.uri)) {
                        menu.add(19, position, 0,
                                R.string.audio_context_menu_delete); // Delete
                    }
                }
            }
            // Share is added for every valid row, with or without the cache service.
            if (shareInContextMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30462_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Possible parent screens for up navigation, taken from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write settings screen opened by requestRingtonePermission. If the
     * permission is now granted and a sound action is pending, it continues into the storage
     * permission step; if not, the pending action is dropped. Other request codes pass straight to
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Returning from the system screen for the write settings permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingGroupId != -1 && pendingItemId != -1) {
                    playWithPermission(pendingGroupId, pendingItemId);
                }
            } else {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands the local playlist to the service and plays its current index, or index 0
            // when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Only the service's play action, index and player type are sent; unlike
                    // playTrack there is no saved-position seek.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist it moves the track itself; otherwise
                // only the local cursor moves and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter ad =
                                recyclerView.getAdapter();
                        if (ad != null) {
                            ad.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Same split as previous: the service advances its own playlist, otherwise the
                // local cursor advances with a manual reason.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter ad =
                                recyclerView.getAdapter();
                        if (ad != null) {
                            ad.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = currentShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    String text = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String text = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = Playlist.RepeatMode.OFF;
                switch (currentMode) {
                    case OFF:
                        String text = getString(
                                R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                        break;
                    case ONE_TRACK:
                        text = getString(
                                R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                        break;
                    case ALL_TRACKS:
                        text = getString(
                                R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, text);
                        break;
                }
            }
        }
    }

    /**
     * Routes context menu choices by group id, with the item id as the row position. Sound groups
     * first check write settings, then storage permission; download groups use the cache service
     * directly or fall back to an intent to it; playback groups act only on the service's current
     * track. Handled groups return true and unknown ones go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: // Ringtone
                // Without write settings permission the settings screen is requested first;
                // playWithPermission then handles the storage permission and the actual install.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        playWithPermission(1, itemId);
                    } else {
                        requestRingtonePermission(1, itemId);
                    }
                }
                break;
            case 2: // Notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        playWithPermission(2, itemId);
                    } else {
                        requestRingtonePermission(2, itemId);
                    }
                }
                break;
            case 3: // Alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        playWithPermission(3, itemId);
                    } else {
                        requestRingtonePermission(3, itemId);
                    }
                }
                break;
            // Shares the describeItem text as plain text through the system chooser; an empty text
            // falls back to the listening_to line with the app name.
            case 4: // Share
                if (shareInContextMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String now = describeItem(selected);
                            if (now.length() == 0) {
                                now = getString(R.string.listening_to,
                                        AppNames.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, now);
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
                }
                break;
            // Download and play: the PendingIntent from buildPlayIntent goes with the download so
            // the cache service can start this track when it has it. Live streams and
            // non-downloadable items are skipped.
            case 11: // Download and Play
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final PendingIntent pi = buildPlayIntent(this,
                                playlist, itemId, selected.title,
                                requestCode);
                        // A null PendingIntent means the play request could not be built; the user
                        // is told and the menu event still counts as handled.
                        if (pi == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(
                                    selected.uri, false, true, pi);
                        } else {
                            // Without a bound cache service the same request goes as a DOWNLOAD
                            // intent carrying the uri, autoplay true and the play PendingIntent.
                            Intent intentDownload = new Intent(
                                    "frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intentDownload.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", selected.uri);
                            intentDownload.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                            intentDownload.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", pi);

                            startService(intentDownload);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download only: the same two routes as above but with autoplay false and no play
            // intent.
            case 12: // Download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(
                                    selected.uri, false);
                        } else {
                            Intent intentDownload = new Intent(
                                    "frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intentDownload.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", selected.uri);
                            intentDownload.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);

                            startService(intentDownload);
                        }
                    }
                }
                break;
            // Cancel needs the bound cache service; there is no intent fallback.
            case 13: // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack, which resumes from saved cache progress.
            case 14:
            case 15: // Play
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause
            case 16:
                // Pause and stop act only when this row is the current track of the playlist the
                // service holds.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Stop
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewind
            case 18:
                // Rewind: the current track is sought to 0 in the service; any row also has its
                // saved cache progress set to 0, so the next playTrack sends a seek to 0. The list
                // is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter ad =
                                recyclerView.getAdapter();
                        if (ad != null) {
                            ad.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service or, when unbound, through a DELETE
            // intent with the uri.
            case 19: // Delete
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selected.uri);
                        } else {
                            Intent intentDelete = new Intent(
                                    "frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intentDelete.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", selected.uri);

                            startService(intentDelete);
                        }
                    }
                }
                break;
            // Track info
            case 6:
                // Track info: remembers the item and shows the progress dialog; the fetch itself
                // starts when onPrepareDialog prepares that dialog.
                if (playlist != null) {
                    AudioItem selected =
                            playlist.getItem(itemId);
                    if (selected != null) {
                        boolean streaming = selected.trackType.isLiveStream();
                        pendingTrackInfoItem = selected;
                        showDialog(INDICATOR_DIALOG);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list and layout manager, restores track-info and refresh state, decides
     * auto-play, then gets the playlist: a manager load or synchronous build when nothing is
     * loading, or re-attachment to a load already running. Services are bound later in onStart, so
     * auto-play waits for the audio connection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts from the services and the playlist manager arrive through this manager,
        // registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30462_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only filled while still unset, keeping a value set earlier.
        if (accentColor == -1) {
            accentColor = AppNames.getId(this);
        }
        boolean trackInfoRequested = false;
        // Restores what onSaveInstanceState wrote; the keys must match those written there. A
        // pending fetch item also counts as a track info request.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            trackInfoRequested = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem)savedInstanceState.getParcelable(
                            "GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressActive = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean fromMainActivityNotification = false;
        if (intent != null) {
            // The launch intent's auto-play track is read only on a fresh create, so recreation
            // does not replay it.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra(
                        "AutoPlayTrack", -1);
            }
            fromMainActivityNotification = intent.getBooleanExtra(
                    "fromNotification", false);
        }
        // Auto-play on start applies only to a fresh create not opened from the notification.
        boolean playOnStart = false;
        if (savedInstanceState == null) {
            if (!fromMainActivityNotification) {
                playOnStart = true;
            }
        }
        autoPlayOnStart = playOnStart;

        // No load or expansion is running, so one is started here or the playlist is built
        // directly.
        if (Podcast30462_PlaylistManager.isLoading(
                this) == false) {
            // Initialize playlist.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast30462_track_types,
                    R.array.Podcast30462_track_files);
            // Expandable playlists are loaded from the saved JSON first and expanded later if that
            // fails; the refresh item is kept for them.
            if (playlistExpandable) {
                // Call service to load the playlist quickly,
                // but expand it later.
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a restored or pending track info
                // dialog forces maxAge 0.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || trackInfoRequested) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Expand playlist synchronously.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                // Non-expandable tracks are built in place from the four resource arrays and shown
                // at once.
                builder.folder = "Podcast30462/podcast_playlist_388441_341420_30462";
                builder = builder.addTracks(this,
                        R.array.Podcast30462_track_files,
                        R.array.Podcast30462_track_titles,
                        R.array.Podcast30462_track_descriptions,
                        R.array.Podcast30462_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = "frog.makcrit.mak.plekenture.Podcast30462_Episode";
                playlist = builder.build();
                // audioService is still null here, so refreshAdapter only sets up the list and
                // leaves auto-play to the connection.
                refreshAdapter();
            }

        } else {
            // A load or expansion is already running: on a fresh create the expandable flag is
            // recomputed, and the spinner is shown if expansion is the running job.
            if (savedInstanceState == null) {
                // Expansion was in progress. Get progress again.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast30462_track_types,
                        R.array.Podcast30462_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast30462_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys control the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ad at bottom of this page.
        final LinearLayout layout = (LinearLayout)findViewById(
                R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
        // Records the display rotation at creation into initialRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Creates the managed dialogs once; their contents are refreshed in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // Closing the info dialog either way clears showingTrackInfo, so it is not
                // restored after recreation.
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            // Indeterminate progress shown while track info is fetched.
            case INDICATOR_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running fetch and drops the pending item so no result opens
                // the info dialog afterwards; without a task it does nothing.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(INDICATOR_DIALOG);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share is pinned as an action with an icon or removed; the refresh
     * item is kept only when needRefreshAction is set, and a spinner requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // setShowAsAction is called twice with the same value.
        if (shareInOptionsMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item reference is kept so the spinner methods can expand and collapse it;
        // without it they only track progressActive.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the bottom ad again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load ad at bottom of this page.
        final LinearLayout layout = (LinearLayout)findViewById(
                R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * Stops any running fetch and drops references; the services were already unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackInfoItem = null;
        // Dropping the service reference keeps onServiceDisconnected and late callbacks from using
        // a stale instance.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items. Any item that leaves result false, including the shuffle entries
     * and repeat entries with no playlist, falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = false;
        switch (item.getItemId()) {
            // Opens the episode screen for the current track only when the service plays this
            // playlist and a track is current; otherwise a toast explains, and the item counts as
            // handled either way.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean state = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (state && index != -1) {
                        Intent intent = new Intent(this, Podcast30462_Episode.class);
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast30462_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        result = true;
                    }
                }
                if (result == false) {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    result = true;
                }
                break;
            case R.id.preferences:
                Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist and pass a null message, so no toast is shown.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            // The scroll position is saved before expansion so refreshAdapter can restore it when
            // the expanded list arrives.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // Builds share text from the best available source: the service's now-playing text and
            // current uri when it is prepared, else the local current item, else a generic line
            // with the app name.
            case R.id.share:
                String now = "";
                // The no_track placeholder text is not shared; the uri is still appended when an
                // item exists.
                if (audioService != null && audioService.isPrepared()) {
                    String songName = audioService.getNowPlayingText();
                    if (songName != null && songName.length() > 0 &&
                            !songName.equals(getString(R.string.no_track))) {
                        now = getString(R.string.listening_to, songName);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null) {
                        if (now.length() > 0) {
                            now += " ";
                        }
                        now += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service the local playlist's current item is described,
                    // provided one is selected.
                    now = describeItem(playlist.getCurrentItem());
                }
                // An empty result falls back to the listening_to line with the app name, so the
                // share text is never empty.
                if (now.length() == 0) {
                    now = getString(R.string.listening_to,
                            AppNames.getName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, now);
                startActivity(intent);
                result = true;
                break;
        }
        if (result == false) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves scroll position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainedInstance = false;
    }

    /**
     * TRACK_INFO: fills the info dialog from the trackInfo fields while showingTrackInfo is set.
     * INDICATOR: starts the fetch for pendingTrackInfoItem and opens the info dialog when it
     * completes.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each optional section (artist, album, year, stream, description) shows its heading,
            // divider and text only when its text is non-empty, and is GONE otherwise; the title
            // row always shows, with a placeholder when empty.
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View text = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (text != null) {
                            text.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    text = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (text != null) {
                            text.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    text = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (text != null) {
                            text.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    text = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (text != null) {
                            text.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    text = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (text != null) {
                            text.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the description text is laid
                            // out; trackInfoScrollY is 0 for a new dialog and the saved offset
                            // after recreation.
                            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, Podcast30462.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            break;
            // Picks a fetch by item kind: live streams read stream metadata from their uri, asset
            // tracks read tags from the packaged file, and other tracks read metadata from their
            // uri. Every path ends in showTrackInfo or a direct dialog swap, except a stream fetch
            // error, which only records the uri.
            case INDICATOR_DIALOG:
                final AudioItem selected = pendingTrackInfoItem;
                if (selected != null) {
                    // A live stream whose uri failed last time skips the fetch and shows the
                    // dialog with empty stream info.
                    if (selected.trackType.isLiveStream()) {
                        if (isNewHtml(selected.uri)) {
                            pendingTrackInfoItem = selected;
                            MetadataFetchTask.DownloadCallback callback = new MetadataFetchTask.DownloadCallback() {
                                @Override
                                public void onStreamInfo(StreamInfo logInfo) {
                                    showTrackInfo(selected, logInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only bad page and exception errors are remembered, so the
                                    // next request for this uri skips the fetch; other error codes
                                    // allow a retry.
                                    if (code == MetadataFetchTask.ERROR_BAD_PAGE || code == MetadataFetchTask.ERROR_EXCEPTION)
                                        lastBadHtml = url;
                                }
                            };
                            // Stored in currentTask so cancelling the progress dialog or
                            // destroying the activity can stop it.
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            currentTask = task;
                            task.execute(new String[] { selected.uri });
                        } else {
                            showTrackInfo(selected, StreamInfo.empty());
                        }
                    } else {
                        // Non-stream tracks show the dialog with null stream info, so the stream
                        // section stays empty.
                        pendingTrackInfoItem = selected;
                        InfoCallback callback = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(selected, null);
                            }
                        };
                        // Asset paths are relative to the playlist folder when it is set. Example:
                        // folder "P" and uri "a.mp3" open "P/a.mp3".
                        if (selected.isAsset()) {
                            AssetFileDescriptor afd = null;
                            AssetInfoTask task = new AssetInfoTask(callback);
                            currentTask = task;
                            try {
                                String path = selected.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the dialog is still shown from
                                // the item's own title and description.
                                ioe.printStackTrace();
                                currentTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(INDICATOR_DIALOG);
                                            fillTrackInfo(selected, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataTask task = new MetadataTask(callback);
                            currentTask = task;
                            String fullPath = selected.uri;
                            task.execute(new String[] { fullPath });
                        }
                    }
                } else {
                    // No pending item: the progress dialog is removed again instead of spinning
                    // with nothing to fetch.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(INDICATOR_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Shows go-to-current-track only when the service holds this playlist and it has a current
     * index; this runs after each supportInvalidateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean state = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (state && index != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission request made by playWithPermission: request codes 1 to 3 are
     * sound types, and the item comes from pendingItemId saved before the request. Pending ids are
     * cleared afterwards in every case, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes are the context menu groups: 1 ringtone, 2 notification, 3 alarm.
        switch (requestCode) {
            // An empty grant array means the request was cancelled, so nothing is set.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }
        // Clearing here keeps a stale item from being used by a later permission result.
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * For expandable playlists, reacts to the status the playlist manager stored: EXPANDED re-runs
     * the expansion, SAVED reloads the JSON with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status =
                    Podcast30462_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live scroll view
     * only while the info dialog is showing; otherwise no offset is written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // The failed-fetch uri is kept so the skip in onPrepareDialog survives recreation.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Saves a spinner request still waiting for the menu, so it is shown again after
        // recreation.
        savedInstanceState.putBoolean(
                "StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * receivers. Each step checks its flag or field so a repeated onStart does not bind or
     * register twice; onStop reverses all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread here so a change in preferences applies when the screen
        // returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding with the START action and BIND_AUTO_CREATE creates the audio service if needed;
        // the connection callback completes the setup.
        if (!audioBound && !audioBindRequested) {
            // Listen to events from the AudioService.
            audioBindRequested = true;
            Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, and a started service keeps running after
        // unbind until it is stopped; BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Already bound: the cache files are selected and preloaded again as on first connect.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast30462_cache.dat");
        }

        // Cache broadcasts drive row redraws, delete toasts, resyncs after cache file loads and
        // error toasts.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast30462.AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver,
                        filter);
            }
        }
        // Audio broadcasts update the list, seek bar and status text; the receiver ignores them
        // unless the service plays this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast30462.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }
        // Sound-setting results from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
            filter.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Podcast30462.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }
        // Playlist manager results for load, save, expand and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "frog.makcrit.mak.plekenture.Podcast30462.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("frog.makcrit.mak.plekenture.Podcast30462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("frog.makcrit.mak.plekenture.Podcast30462.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("frog.makcrit.mak.plekenture.Podcast30462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("frog.makcrit.mak.plekenture.Podcast30462.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Podcast30462.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
    }

    /**
     * Saves and releases everything onStart set up. The playlist is saved unless the manager is
     * already saving; the sync task is cancelled; the adapter is detached from the cache service
     * before the unbind; flags are reset so the next onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (Podcast30462_PlaylistManager.isSaving(
                    this) == false) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Resetting both audio flags lets onStart bind again next time.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter must not read from the cache service after it is unbound.
        PodcastListAdapter taa =
                (PodcastListAdapter) recyclerView.getAdapter();
        if (taa != null) {
            taa.setCacheSource((CacheSource) null);
        }
        // requestSave is called before the unbind, while the service reference may still be set.
        AudioCacheService.requestSave(this, audioCacheService);
        // Resets cacheStarted so the next onStart starts and binds the cache service again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        // Receivers are unregistered here so no broadcast reaches a stopped screen.
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped and looked up again on next use.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Keeps the toolbar container colour unless the swatch is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int containerSwatchRgb, int textSwatchRgb) {
        if (containerSwatchRgb != -1) {
            toolbarColor = containerSwatchRgb;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies playlist manager results. Load and expand install the manager's current playlist
     * with repeat off and the current shuffle mode, sync it to the service, rebuild the adapter
     * and refresh the menu; a failed load falls back to expansion; errors only stop the spinner
     * for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("frog.makcrit.mak.plekenture.Podcast30462.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the local playlist is replaced, so it compares the service's
                // playlist with the old local one; it is true when the service has none or holds
                // the same playlist.
                boolean afterStart = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The loaded playlist comes through the manager's static slot, not the intent; a
                // null slot ignores the broadcast.
                Playlist p = Podcast30462_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Tell audio service about updates to playlist.
                    syncServicePlaylist(playlist);
                    // Rebuilding the adapter here also runs any pending auto-play now that the
                    // playlist exists.
                    refreshAdapter();
                    // The loaded playlist is written back so the JSON holds the current modes.
                    savePlaylist();
                    // The service gets the new instance when it had no playlist or this same one,
                    // after syncServicePlaylist moved the current track over.
                    if (afterStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("frog.makcrit.mak.plekenture.Podcast30462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built from the track resources.
                expandPlaylist();
            } else if ("frog.makcrit.mak.plekenture.Podcast30462.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install as for a load, but no save, since the expand request already asked
                // the manager to save afterwards; the spinner is hidden when done.
                boolean afterStart = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist p = Podcast30462_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Tell audio service about updates to playlist.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (afterStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if ("frog.makcrit.mak.plekenture.Podcast30462.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("frog.makcrit.mak.plekenture.Podcast30462.PlaylistManager.broadcast.ERROR".equals(action)) {
                // For error saving, loading, expanding
                String statusString = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");
                // The status arrives as an enum name and is parsed with valueOf, which throws
                // IllegalArgumentException on an unknown name; only ERROR_EXPANDING changes the
                // UI.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the result broadcasts of SetRingtoneService; both actions currently take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw rows, a deleted file in this
     * playlist shows a toast, a reload of either cache file this screen preloads triggers a resync
     * and redraw, and error messages are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any cache state change can alter row badges and the context menu, so the whole list
            // is redrawn.
            if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter ad =
                        recyclerView.getAdapter();
                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast is shown only when the deleted uri belongs to this playlist.
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast30462.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "frog.makcrit.mak.plekenture.extra.FILENAME");
                // Only the two cache files this screen selects and preloads trigger a resync.
                if (filename != null && (
                        filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast30462_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter ad =
                            recyclerView.getAdapter();
                    if (ad != null) {
                        ad.notifyDataSetChanged();
                    }
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing error messages are not shown.
                String errorString = intent.getStringExtra(
                        "frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                if (errorString != null && errorString.length() > 0) {
                    Toast.makeText(Podcast30462.this, errorString,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors audio service events onto this screen: state changes redraw rows, position changes
     * move the seek bar and time text, and errors replace the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so they cannot move this screen's
            // seek bar or status.
            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                int playerMode = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter ad =
                        recyclerView.getAdapter();
                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            } else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar reference exists.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not needed
            } else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action)) {
                // For now do nothing.
            } else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {
                // The service's error text replaces the status line and is saved with it across
                // recreation.
                String errorString = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setStatusText(errorString);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry in the background and reports whether anything
     * changed; onPostExecute then redraws the list. Activity fields are read from the background
     * thread as they stand when the loop reaches them.
     */
    final class CacheSyncTask
            extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object []args) {
            // The service is read once into a local, so it stays the same object for this pass
            // even if onStop clears the field.
            final AudioCacheService audioCacheService = Podcast30462.this.audioCacheService;
            boolean added = false;
            // Offline saving and auto-download permission are read once per pass from
            // NetworkUtils.
            if (playlist != null && audioCacheService != null) {
                boolean saveOffline = NetworkUtils.canUseCache();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                // With the audio service known, playing states are also synced; without it only
                // the keep flags are checked.
                if (audioService != null) {
                    boolean usePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem nowPlaying = null;
                    // nowPlaying matters only when the service plays this playlist; every later
                    // use of isPlayingTrack is combined with usePlaylist.
                    if (usePlaylist) {
                        nowPlaying = audioService.getCurrentItem();
                    } else {
                        nowPlaying = AudioItem.empty();
                    }
                    int size = playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel(true) ends the
                    // walk between items.
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isPlayingTrack = playlistItem.isSameAs(nowPlaying);
                            boolean hasCacheItem =
                                    audioCacheService.hasItem(uri);
                            // Only items that already have a cache entry get keep and state
                            // corrections.
                            if (hasCacheItem) {
                                CacheItem cacheItem =
                                        audioCacheService.getCacheItem(uri);
                                boolean keep = true;
                                // A kept entry loses its keep flag when offline saving is not
                                // allowed, the file name is empty or the file is missing. Example:
                                // a downloaded file deleted outside the app makes exists() false,
                                // so the flag is cleared.
                                if (cacheItem.keep) {
                                    if (saveOffline == false ||
                                            audioCacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() == 0 ||
                                            (new File(audioCacheService.getCachePath(
                                                    cacheItem.fileName))).exists() == false) {

                                        audioCacheService.setKeepFlag(uri, false);
                                        added = true;
                                    }
                                } else {
                                    // A downloaded entry without keep is marked kept if its file
                                    // is usable; otherwise its state is reset to NONE so it no
                                    // longer counts as downloaded.
                                    if (cacheItem.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        if (saveOffline == false ||
                                                audioCacheService == null ||
                                                cacheItem.fileName == null ||
                                                cacheItem.fileName.length() == 0 ||
                                                (new File(audioCacheService.getCachePath(
                                                        cacheItem.fileName))).exists() == false) {
                                            keep = false;
                                        }
                                        if (keep) {
                                            audioCacheService.setKeepFlag(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        added = true;
                                    }
                                }
                                // cacheItem was read before the changes above, so this test uses
                                // the state at the start of this item.
                                CacheItem.CacheState ri = cacheItem.state;
                                if (autoDownload &&
                                        ri == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
                                        audioCacheService.downloadAudio(playlistItem.uri,
                                                false);
                                    }
                                } else if (ri == CacheItem.CacheState.PLAYING ||
                                        ri == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track of this playlist is reset to STOPPED.
                                    if (!usePlaylist || !isPlayingTrack) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        added = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (usePlaylist && isPlayingTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        added = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        added = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    added = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service the same keep and downloaded checks run, but no
                    // playing states change.
                    int size = playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean hasCacheItem =
                                    audioCacheService.hasItem(uri);
                            if (hasCacheItem) {
                                CacheItem cacheItem =
                                        audioCacheService.getCacheItem(uri);
                                boolean keep = true;
                                if (cacheItem.keep) {
                                    if (saveOffline == false ||
                                            audioCacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() == 0 ||
                                            (new File(audioCacheService.getCachePath(
                                                    cacheItem.fileName))).exists() == false) {
                                        audioCacheService.setKeepFlag(uri, false);
                                        added = true;
                                    }
                                } else {
                                    if (cacheItem.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        if (saveOffline == false ||
                                                audioCacheService == null ||
                                                cacheItem.fileName == null ||
                                                cacheItem.fileName.length() == 0 ||
                                                (new File(audioCacheService.getCachePath(
                                                        cacheItem.fileName))).exists() == false) {
                                            keep = false;
                                        }
                                        if (keep) {
                                            audioCacheService.setKeepFlag(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        added = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // true when any keep flag or state was written.
            return new Boolean(added);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean built in doInBackground.
            Boolean added = (Boolean) result;
            // A cancelled task never redraws, so a task outliving onStop does not touch the list.
            if (!isCancelled() && added) {
                if (recyclerView != null) {
                    RecyclerView.Adapter ad =
                            recyclerView.getAdapter();
                    if (ad != null) {
                        ad.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }
}
