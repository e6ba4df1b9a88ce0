/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloading and caching of
 * its tracks through two bound services, AudioService and AudioCacheService. onStart binds both
 * services and registers four local broadcast receivers. onStop saves the playlist, cancels the
 * cache-status task, unbinds the services and unregisters the receivers, so every service call in
 * between must allow for a null service reference. The playlist is either built straight from
 * resource arrays or loaded and expanded by Podcast30465_PlaylistManager, whose results come back
 * as broadcasts that PlaylistManagerReceiver adopts. Context-menu and toolbar actions become
 * intents for the services, while a background CacheStatusTask reconciles the cache's per-track
 * states with the player and a track-info dialog is fed by asynchronous metadata tasks.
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

import frog.makcrit.mak.plekenture.Playlist.ShuffleMode;
import frog.makcrit.mak.plekenture.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as its own click and context-menu listener for the list adapter. onItemClick opens an
 * episode screen, onCreateContextMenu builds the per-track menu, and the chosen entry comes back
 * through onContextItemSelected with its action code as the group id and the track index as the
 * item id.
 */
public class Podcast30465 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance shares it; when false the context menu leaves out the
     * download-and-play and download-only entries but still offers cancel, stream and the playback
     * controls.
     */
    private static boolean showDownloadOptions = true;

    /**
     * Shared helper that isParentReachable asks, with the "material" key, whether the parent
     * screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Null until audioConnection reports the binding and again after onDestroy, so each use checks
     * it first; the receivers and the cache task also read it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;
    /**
     * Set as soon as onStart asks for a bind, before the connection callback arrives, so a second
     * onStart in that window does not bind again; onStop clears it together with
     * cacheServiceBound.
     */
    private boolean cacheServiceStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Only the most recently started task is kept here, so onStop cancels that one; earlier tasks
     * started by other callbacks run to completion on their own.
     */
    private CacheStatusTask cacheStatusTask;

    // information dialog:
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched. It is set before the progress dialog is shown,
     * read by onPrepareDialog to pick a fetch task, and saved in instance state so a recreated
     * activity starts the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task; it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared once its result is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last stream whose metadata fetch reported a bad page or an exception; a stream
     * equal to it is not asked again and gets an empty info dialog instead. It is volatile because
     * the fetch task's callback writes it.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays require the playlist manager to expand the list; it
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; it is consumed the first
     * time both the playlist and the audio service exist, in either onServiceConnected or
     * refreshAdapter.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Remembers a requested refresh spinner while the refresh menu item does not exist yet;
     * onCreateOptionsMenu shows it once the item is inflated, and it is kept across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh menu item in the menu; it is set only when the playlist is expandable,
     * otherwise onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; onPrepareDialog fills the dialog only when it
     * is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheSource playlistCache;

    // now playing:
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private int toolbarColor;
    private String statusText;

    /**
     * -1 means not yet resolved; onCreate fills it from AppNames.getId, and the share actions use
     * it to name the app when there is no track text.
     */
    int themeIndex = -1;

    /**
     * Action code and track index of a ringtone copy waiting for a permission answer; -1 in both
     * means nothing is pending, and every path that finishes or abandons the request resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int lastStateFlags = -536870913;
    private int savedStateFlags = -536870913;

    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuVisible = true;

    private boolean blinkOn = false;

    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is read only on a
     * fresh create, played once the service and playlist are both ready, and then reset to -1 so
     * it fires at most once.
     */
    private int autoPlayTrack = -1;

    private static final String TRACK_INDEX = "TRACK_INDEX";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age passed to the playlist
     * manager's load request.
     */
    private static final long MAX_LIST_AGE_MILLIS = 86400000L;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone copy.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Ids for the activity-managed dialogs: showDialog creates them once through onCreateDialog
     * and refills them through onPrepareDialog on every show.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    // context menu group ids:
    private static final int COPY_RINGTONE_CODE = 1;
    /**
     * The codes double as permission request codes for the three copy actions, so
     * onRequestPermissionsResult can tell which sound type the answer belongs to.
     */
    private static final int COPY_NOTIFICATION_CODE = 2;
    private static final int COPY_ALARM_CODE = 3;
    private static final int SHARE_CODE = 4;
    private static final int GET_INFO_CODE = 6;
    private static final int DOWNLOAD_FOR_PLAY_CODE = 11;
    private static final int DOWNLOAD_ONLY_CODE = 12;
    private static final int STOP_DOWNLOAD_CODE = 13;
    private static final int STREAM_CODE = 14;
    private static final int PLAY_CODE = 15;
    private static final int PAUSE_CODE = 16;
    private static final int STOP_CODE = 17;
    private static final int REWIND_STOPPED_CODE = 18;
    private static final int DELETE_FROM_CACHE_CODE = 19;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder hands over the service through serviceRef; if that yields null, the bound
            // flag is still set but the playlist handoff and autoplay below are skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            isLoggingEnabled();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist with the same identity is adopted, so the list
                // shows the service's current item and player state. A different non-empty
                // playlist is left alone on both sides, and an empty or missing one is replaced by
                // this screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // take the service's playlist and currently-playing item:
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();

                // update cache status asynchronously:
                startCacheStatusTask();

                // are we launching the activity to start playing the current playlist?:
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
                // A requested track takes priority over the start-of-list autoplay. Both flags are
                // cleared whether or not playback started, so each request is tried once.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can decide on the
            // go-to-current-track item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Like the audio connection, the service comes from serviceRef; this path does not
            // null-check the result before using it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // ensure the relevant cache files are selected:
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast30465_cache.dat");
            isCacheEnabled();

            // When the audio service is already playing this playlist, it is told to autoplay, so
            // cached tracks can follow on.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setAutoPlay(true);
            }

            // Passing the cache to the adapter lets each row show its download state;
            // onServiceDisconnected and onStop take it away again.
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource(audioCacheService);
            }

            // update cache status asynchronously:
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The cache can vanish without onStop being called, so the adapter's cache source is
            // cleared here as well.
            cacheServiceBound = false;
            playlistCache = null;
            isCacheEnabled();
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible; the flag flips only while the
     * view exists, so the first visible run after a missing view starts from the stored state.
     */
    private BlinkController blinkHelper = new BlinkController(
        new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

    /**
     * Copies the service position into the seek bar and the time label, then reposts itself after
     * 1000 ms while the service reports playing. It stops rescheduling when playback stops or when
     * no seek bar is attached.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position; the bar still receives -1, but the
                    // label reads 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    // fixed build settings:
    private static boolean isLoggingEnabled() { return false; }

    /**
     * These helpers return constants; the rest of the class calls them, and only setAutoPlay uses
     * a returned value, where the cache flag is always true.
     */
    private static boolean isNowPlayingTextEnabled() { return false; }

    private static boolean isCacheEnabled() { return true; }

    private static RepeatMode RepeatMode_OFF() { return RepeatMode.OFF; }

    private static boolean isFalse() { return false; }

    /**
     * Evaluates to "podcast_event".
     */
    private static String buildEventName() { return "Podcast".toLowerCase() + "_event"; }

    /**
     * Converts a position in the service's units to display text through TimeFormatter;
     * progressUpdater and the POSITION_CHANGED receiver both use it.
     */
    private static String formatTime(int position)
    {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Builds the PendingIntent that the cache service fires to start playback once a
     * download-for-play finishes. It carries the track index, the player type, the playlist id,
     * the manager prefix and an optional title.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        // build an intent to start the audio service:
        Intent serviceIntent = new Intent(
            "frog.makcrit.mak.plekenture.audio.action.PLAY",
            null,
            context,
            AudioService.class);

        // The index refers to the playlist as it stands now, so it only selects the right track if
        // the service reloads the same list.
        serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", playlist.id);
        }

        serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX", Podcast30465_PlaylistManager.getActionPrefix());

        if (title != null && title.isEmpty() == false)
        {
            serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", title);
        }

        // build a PendingIntent to load the playlist:
        Intent loadIntent = Podcast30465_PlaylistManager.createLoadIntent(context, "Podcast30465_playlist.json");
        // The nested load intent lets the service reload Podcast30465_playlist.json through the
        // playlist manager. It gets its own IdGenerator request code, because PendingIntents whose
        // intents differ only in extras would otherwise be treated as the same one.
        serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));

        // For the same reason, the caller supplies a fresh requestCode per download, so two
        // pending downloads keep separate play intents.
        return PendingIntent.getService(context, requestCode, serviceIntent, 0);
    }

    /**
     * Builds the share text for one track: the title with any album, artist and date in
     * parentheses, then the uri, wrapped in the listening_to string. A null item or an item with
     * no title and no uri yields listening_to with an empty argument.
     */
    private String buildTrackDescription(AudioItem audioItem)
    {
        String trackDescription = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details appear in the order album, artist, date, joined by ", ". The year string
                // goes through DateParser and is formatted as an abbreviated date.
                if (hasAlbum || hasArtist || hasYear)
                {
                    String withDetails = title + " (";

                    if (hasAlbum)
                    {
                        withDetails += album;
                        if (hasArtist)
                        {
                            withDetails += ", " + artist;
                        }
                        if (hasYear)
                        {
                            Date yearDate = DateParser.parse(year);
                            withDetails += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist)
                    {
                        withDetails += artist;
                        if (hasYear)
                        {
                            Date yearDate = DateParser.parse(year);
                            withDetails += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        Date yearDate = DateParser.parse(year);
                        withDetails += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title = withDetails + ")";
                }

                // ensure there's a space between title and track:
                trackDescription = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            }
            else
            {
                // Without a title, the uri alone is used; if the uri is also empty, the text stays
                // empty.
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                {
                    trackDescription = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Starts copying a track to a system sound slot, asking for external-storage write permission
     * first when needed. The code and index are stored before any dialog, because the permission
     * answer arrives later in onRequestPermissionsResult or through the dialog callbacks.
     */
    private void copyTrackToSound(int requestCode, int trackIndex)
    {
        // remember this request in case permissions were needed:
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // should we explain why we need permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When the system says a rationale should be shown, the explanation dialog goes
                // first. OK then requests the permission with the stored code, and Cancel, the
                // back key or a tap outside clears the pending request.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field rather than the method argument, because
                                // this runs later, from the dialog; the two hold the same value
                                // unless another request replaced it in between.
                                ActivityCompat.requestPermissions(Podcast30465.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    });
                return;
            }

            // no explanation needed, we can request permission:
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            // The request is answered asynchronously; the pending fields stay set so
            // onRequestPermissionsResult knows which track to copy.
            return;
        }

        // permission already granted:
        switch (requestCode)
        {
        // Only the three copy codes lead to a copy; any other code falls through and just clears
        // the pending request.
        case COPY_RINGTONE_CODE:
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case COPY_NOTIFICATION_CODE:
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case COPY_ALARM_CODE:
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        // Cleared once the copy has been started, so a later permission answer cannot replay it.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the allowed age.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * makes PlaylistManagerReceiver expand the list instead.
     */
    private void loadPlaylistIfStale(long maxAgeMillis)
    {
        Intent loadIntent = new Intent(
            "frog.makcrit.mak.plekenture.Podcast30465.PlaylistManager.action.LOAD",
            null,
            this,
            Podcast30465_PlaylistManager.class);
        loadIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Podcast30465_playlist.json");
        loadIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called from the metadata task callbacks and from onPrepareDialog. The pending fields are
     * cleared at once, and the dialog work is posted to the handler that was created with the
     * activity, so it runs on that thread after the current dialog call returns.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // fields are filled first, because onPrepareDialog reads them when showDialog
                    // runs. The scroll position is reset because this is a new track.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    fillTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to the playlist, persists it by enum name under
     * REPEAT_MODE, and optionally shows a toast; the menu items pass null to skip the toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // The preference file is named after the sound board activity, so the stored mode is
        // shared with any other screen that reads that file.
        SharedPreferences prefs = getSharedPreferences("frog.makcrit.mak.plekenture.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            if (toastText != null && toastText.length() > 0)
            {
                // One toast instance is reused, so repeated taps replace its text instead of
                // queueing several toasts.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Only title, the stream's status lines and the description are filled in. Artist, album and
     * year are always blank here, so the dialog hides those sections. StreamInfo.empty() and null
     * both mean no stream metadata.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo trackInfo)
    {
        String descriptionText;
        if (trackInfo != null && trackInfo != StreamInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio" and stream song "Tune" give "Radio", a blank line, then
            // "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                ? audioItem.title + separator + separator + trackInfo.getSongTitle()
                : audioItem.title;
            // The status line reads online for any non-zero status. It is followed by current and
            // unique listeners, the peak, the maximum and the bitrate, one per line.
            descriptionText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
                getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            descriptionText = "";
        }

        trackInfoShoutcast = descriptionText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The item's own description is shown whether or not stream metadata arrived, and
        // onPrepareDialog hides the section when it is null or empty.
        trackInfoDescription = audioItem.description;
    }

    /**
     * The same listener serves both buttons, so callers switch on the button id; the cancel
     * listener covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Reads the field once into a local, because CacheStatusTask calls this off the main thread
     * while onStop may null the field. Null or empty names count as not cached.
     */
    private boolean isFileCached(String fileName)
    {
        final AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True when the uri differs from the last failed one. Example: with lastBadHtml null, any
     * non-null uri returns true; a null uri always returns false.
     */
    private boolean hasNewBadHtml(String url)
    {
        return (url != null && url.equals(lastBadHtml) == false);
    }

    /**
     * Explains why the write-settings permission is needed, then opens the system screen for this
     * package. The result comes back to onActivityResult with WRITE_SETTINGS_REQUEST, which
     * resumes the stored copy.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:frog.makcrit.mak.plekenture"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    /**
     * Copy the service's state to the playlist we were given.
     */
    private void adjustLoadedFromServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist equals this screen's current one, only the player
                // state is copied below. Otherwise the loaded list must be the same playlist as
                // the service's, or the method returns without giving anything to the service.
                if (!currentPlaylist.isEqualTo(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }

                    int currentItemIndex = currentPlaylist.getCurrentIndex();
                    // If the service list's index is missing or points at a different item than
                    // the player's, the player's item is looked up in the loaded list, first by
                    // item and then by uri; an index that is still not valid leaves the loaded
                    // list's current index unchanged.
                    if (currentItemIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentItemIndex), audioService.getCurrentItem()))
                    {
                        // synchronize the index to the track the player is on:
                        final AudioItem playerAudioItem = audioService.getCurrentItem();
                        if (playerAudioItem != null)
                        {
                            currentItemIndex = loadedPlaylist.indexOf(playerAudioItem);
                            if (currentItemIndex == -1)
                            {
                                currentItemIndex = loadedPlaylist.indexOfUri(playerAudioItem.uri);
                            }
                        }
                        else
                        {
                            currentItemIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentItemIndex))
                    {
                        loadedPlaylist.setCurrentIndex(currentItemIndex);
                    }
                }

                loadedPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service had no playlist, so a freshly loaded list becomes the
            // service's playlist.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The value is kept in statusText so it can be saved and restored across recreation; the view
     * is looked up lazily because onStop and playTrackAt drop the cached reference.
     */
    private void setStatusText(String statusText)
    {
        this.statusText = statusText;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Starts playback of one track through the audio service. The track must exist in the adapter
     * and the service must be bound, or only the playlist's current index changes.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null)
        {
            // set the service's playlist:
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            // The action string comes from the service, and the intent targets the service's own
            // class, so the same path works with any bound implementation.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);

            // supply a time to seek if there is one in the cache for this track:
            if (audioCacheService != null)
            {
                int cachePos = audioCacheService.getProgress(audioItem.uri);
                // A stored cache position of 0 or more makes the service seek there; a negative
                // value means there is no saved position.
                if (cachePos >= 0)
                {
                    playIntent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", cachePos);
                }
            }

            startService(playIntent);

            // Forces setStatusText to look the title view up again.
            trackTitleView = null;
            // Normally the service is already bound here; if not, binding with the play intent
            // reconnects audioConnection.
            if (!audioServiceBound)
            {
                audioServiceStarted = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set track as ringtone, notification or alarm sound.
     */
    private void setTrackAsSound(int position, int ringtoneType)
    {
        // Checks run in a fixed order, each ending with a toast: storage mounted, playlist
        // present, valid index, not a live stream, and, for ringtones only, a phone radio present.
        // The copy itself runs in SetRingtoneService.
        if ("mounted".equals(Environment.getExternalStorageState()) == false)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(position))
        {
            audioItem = playlist.getItem(position);
        }

        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.trackType.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so only a device that reports
        // PHONE_TYPE_NONE is refused a ringtone; notification and alarm sounds are allowed either
        // way.
        boolean hasPhone = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        if (hasPhone == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item, the playlist folder and the sound type; the folder lets
        // it locate the track's file.
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", audioItem);
        serviceIntent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException, and the callers here only pass the three handled types.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int soundNameResId;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            soundNameResId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            soundNameResId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            soundNameResId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(soundNameResId);
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays, then shows the
     * refresh spinner. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and both
     * hide the spinner again.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent(
            "frog.makcrit.mak.plekenture.Podcast30465.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Podcast30465_PlaylistManager.class);

        // build a playlist structure containing settings for the new playlist:
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Podcast30465/podcast_playlist_388441_341420_30465";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = "frog.makcrit.mak.plekenture.Podcast30465_Episode";
        // The template playlist carries folder, source, shuffle, repeat and owner settings. It is
        // handed to the manager through the static setCurrentPlaylist slot, which it must fill
        // before the service starts.
        Podcast30465_PlaylistManager.setCurrentPlaylist(expander.build());

        // add the playlist's track resources:
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30465_track_files);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30465_track_titles);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30465_track_descriptions);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30465_track_types);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Podcast30465_playlist.json");
        // The manager saves the result itself, so the EXPANDED handler does not call savePlaylist
        // as the LOADED handler does.
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist and cache,
     * then scrolls to the position savePosition stored and runs any pending autoplay.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // This activity is passed as the context and as both listeners; the cache may still be
            // null here and arrives later through cacheConnection.
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30465));
        }
        else
        {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Uses the listIndex saved in this activity's own preferences, defaulting to the top
            // of the list.
            final int currentItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(currentItem);
            }
        }

        // if the playlist should start playing, now is the time:
        if (playlist != null && audioService != null)
        {
            // Mirrors the autoplay rule in onServiceConnected, so whichever of the playlist and
            // the service arrives last starts playback.
            if (autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playingThisPlaylist == false))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no autoplay pending, it returns early and leaves autoPlayOnStart untouched.
                if (!autoPlayOnStart)
                {
                    return;
                }
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playingThisPlaylist == false))
                {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Returns ShuffleMode.SEQUENTIAL. The expanders and both playlist-manager handlers stamp this
     * value on each new playlist.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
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
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index. commit writes synchronously, so the values are on
     * disk before the activity goes on.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Looks the label up lazily and ignores the call if the layout has no time_current view.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * True only when both sides exist and the service holds the same playlist; the receivers use
     * it to ignore broadcasts about other playlists.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 on, writing system sound settings needs the user's explicit grant; older
     * versions are always allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Show the 'refresh' progress, or remember to show it once the menu item exists.
     */
    private void showRefreshProgress()
    {
        // If the menu item is not inflated yet, the flag stays true and onCreateOptionsMenu calls
        // this again; once shown, the flag is cleared.
        refreshInProgress = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
    }

    /**
     * Hide the 'refresh' progress.
     */
    private void hideRefreshProgress()
    {
        // Clears the flag even without a menu item, so a spinner that was never shown is not shown
        // later.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Each call starts a new task; earlier ones keep running, and only the last is cancelled in
     * onStop.
     */
    private void startCacheStatusTask()
    {
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null)
        {
            cacheStatusTask.execute();
        }
    }

    /**
     * The playlist goes through the static setCurrentPlaylist slot, the same one onItemClick
     * fills, before the manager is asked to write it to Podcast30465_playlist.json.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
            "frog.makcrit.mak.plekenture.Podcast30465.PlaylistManager.action.SAVE",
            null,
            this,
            Podcast30465_PlaylistManager.class);
        saveIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Podcast30465_playlist.json");
        Podcast30465_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True when the cache is available and the track is none of queued, downloading, downloaded or
     * playing; for example, a STREAMING or NONE track is queuable.
     */
    private boolean isQueuable(String uri)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getStatus(uri);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
            && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    private boolean isDownloading(String uri)
    {
        return audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True when the cache is available and the track is not already streaming, downloading,
     * downloaded or playing; a QUEUED or PAUSED track is streamable.
     */
    private boolean isStreamable(String uri)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getStatus(uri);
        return state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
            && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Called when an item in the recycler view is selected.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        // A negative index means no row was resolved and is ignored.
        if (trackIndex < 0)
        {
            return;
        }

        // switch to the item activity and make it show the selected item:
        Intent intent = new Intent(this, Podcast30465_Episode.class);
        // CLEAR_TOP reuses an episode screen already on the back stack and removes anything above
        // it; the index refers to the playlist handed over through setCurrentPlaylist.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(TRACK_INDEX, trackIndex);
        Podcast30465_PlaylistManager.setCurrentPlaylist(playlist);

        // The launch waits for the interstitial ad; ActivityLauncher starts the intent afterwards.
        AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the per-track context menu. Each entry's group id is the action code and its item id
     * is the track index, so onContextItemSelected can act without extra state.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist == null || playlist.isValidIndex(trackIndex) == false)
        {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // handle cache items:
        if (audioCacheService != null)
        {
            // are we playing this track?:
            boolean isPlayingTrack = false;
            // The track counts as playing only when the service holds this playlist and the track
            // is its current index.
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                isPlayingTrack = playlist.isCurrentIndex(trackIndex);
            }

            // Remote downloadable tracks not yet in the cache get download, cancel, stream and
            // playback entries; local or already cached tracks get play, pause, stop, rewind and
            // delete.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocal() && !audioCacheService.isCached(audioItem.uri))
            {
                if (showDownloadOptions)
                {
                    if (isQueuable(audioItem.uri))
                    {
                        // A track that is already streaming is not offered download-and-play, only
                        // a plain download.
                        if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
                        {
                            menu.add(DOWNLOAD_FOR_PLAY_CODE, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(DOWNLOAD_ONLY_CODE, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                if (isDownloading(audioItem.uri))
                {
                    menu.add(STOP_DOWNLOAD_CODE, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }

                if (isStreamable(audioItem.uri))
                {
                    menu.add(STREAM_CODE, trackIndex, 0, R.string.audio_context_menu_stream);
                }

                // isPlayingTrack can only be true when audioService was non-null, so the calls
                // here are on a bound service.
                if (isPlayingTrack && audioService.isPlaying())
                {
                    menu.add(PAUSE_CODE, trackIndex, 0, R.string.audio_context_menu_pause);
                }

                // add stop and rewind items:
                if (isPlayingTrack && (audioService.isPlaying() || audioService.isPaused()))
                {
                    // Rewind needs a position past 0 on the live player; a track that is not
                    // playing is rewound instead through its saved cache progress.
                    menu.add(STOP_CODE, trackIndex, 0, R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(REWIND_STOPPED_CODE, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0)
                {
                    menu.add(REWIND_STOPPED_CODE, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                // track can only be played:
                AudioService.PlaybackState playerState = playlist.playerState;
                // This branch reads the playlist's stored playerState instead of asking the
                // service; adjustLoadedFromServicePlaylist copies that state from the service.
                if (isPlayingTrack == false || playerState != AudioService.PlaybackState.Playing)
                {
                    menu.add(PLAY_CODE, trackIndex, 0, R.string.audio_context_menu_play);
                }

                if (isPlayingTrack)
                {
                    if (playerState == AudioService.PlaybackState.Playing ||
                        playerState == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(PAUSE_CODE, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    if (playerState != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(STOP_CODE, trackIndex, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(REWIND_STOPPED_CODE, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0)
                {
                    menu.add(REWIND_STOPPED_CODE, trackIndex, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only for tracks actually in the cache, which includes local
                // tracks that were cached.
                if (audioItem != null && audioCacheService.isCached(audioItem.uri))
                {
                    menu.add(DELETE_FROM_CACHE_CODE, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // add the share item:
        if (shareContextEnabled)
        {
            // Share is the only entry added when the cache service is not bound.
            menu.add(SHARE_CODE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast30465_activity_title);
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
        // Names of the classes treated as this screen's parents, from a string array resource.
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * On return from the write-settings screen, a granted permission resumes the stored copy,
     * which may then ask for storage permission; a refusal drops the pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                {
                    copyTrackToSound(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop need the bound service, while previous
     * and next fall back to moving the local playlist index when the service is playing something
     * else.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        if (view.getId() == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or track 0 if there is no playlist.
                startIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
                startService(startIntent);
                buildEventName();
                getActivityTitleForAnalytics();
                return;
            }
        }
        else if (view.getId() == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return;
            }
        }
        else if (view.getId() == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return;
            }
        }
        else if (view.getId() == R.id.prev)
        {
            // When the service plays this playlist it moves the track itself; otherwise only the
            // highlighted index changes and the list is redrawn.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        else if (view.getId() == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        else if (view.getId() == R.id.indicator_shuffle)
        {
            ShuffleMode shuffleMode = getShuffleMode();

            final String toastText;
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = ShuffleMode.SHUFFLE;
                toastText = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                toastText = getString(R.string.audio_shuffle_is_off);
            }
            return;
        }
        else if (view.getId() == R.id.indicator_repeat)
        {
            RepeatMode repeatMode = RepeatMode.OFF;

            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Dispatches a context-menu choice by its group id, with the item id as the track index. The
     * cases that break fall through to return true; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        // An item id of -1 carries no track and is left to the superclass.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int group = item.getGroupId();
        switch (group)
        {
        case GET_INFO_CODE:
            if (playlist != null)
            {
                final AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null)
                {
                    audioItem.trackType.isLiveStream();
                    pendingTrackItem = audioItem;
                    // showDialog builds the progress dialog on first use and calls onPrepareDialog
                    // every time, and that is where the fetch for pendingTrackItem starts.
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            break;

        case COPY_RINGTONE_CODE:
            // Each copy case does nothing unless its enabled flag is set. Without the
            // write-settings grant, it first asks for it and resumes from onActivityResult.
            if (ringtoneEnabled == false)
            {
                break;
            }

            if (canWriteSettings())
            {
                copyTrackToSound(COPY_RINGTONE_CODE, id);
            }
            else
            {
                requestWriteSettingsPermission(COPY_RINGTONE_CODE, id);
            }
            break;

        case COPY_NOTIFICATION_CODE:
            if (notificationEnabled == false)
            {
                break;
            }

            if (canWriteSettings())
            {
                copyTrackToSound(COPY_NOTIFICATION_CODE, id);
            }
            else
            {
                requestWriteSettingsPermission(COPY_NOTIFICATION_CODE, id);
            }
            break;

        case COPY_ALARM_CODE:
            if (alarmEnabled == false)
            {
                break;
            }

            if (canWriteSettings())
            {
                copyTrackToSound(COPY_ALARM_CODE, id);
            }
            else
            {
                requestWriteSettingsPermission(COPY_ALARM_CODE, id);
            }
            break;

        case SHARE_CODE:
            if (shareContextEnabled == false)
            {
                break;
            }

            Intent shareIntent = null;
            if (playlist != null)
            {
                final AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null)
                {
                    String trackDescription = buildTrackDescription(audioItem);
                    // Falls back to naming the app when the track produced no text.
                    if (trackDescription.length() == 0)
                    {
                        trackDescription = getString(R.string.listening_to, AppNames.getName(this, themeIndex));
                    }

                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null)
            {
                startActivity(shareIntent);
            }
            break;

        case DOWNLOAD_FOR_PLAY_CODE:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null && audioItem.isDownloadable() && audioItem.trackType.isLiveStream() == false)
                {
                    // The fresh id becomes the PendingIntent request code, so each
                    // download-and-play keeps its own play intent.
                    int notificationId = IdGenerator.next();
                    PendingIntent autoPlayIntent = buildPlayPendingIntent(this, playlist, id, audioItem.title, notificationId);
                    if (autoPlayIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                    }
                    else
                    {
                        // Without a bound cache service, the download is requested by intent with
                        // the same autoplay data; the service starts and handles it on its own.
                        Intent cacheServiceIntent = new Intent(
                            "frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        cacheServiceIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                        cacheServiceIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                        cacheServiceIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(cacheServiceIntent);
                    }

                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;

        case DOWNLOAD_ONLY_CODE:
            if (playlist != null)
            {
                final AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null && audioItem.isDownloadable() && audioItem.trackType.isLiveStream() == false)
                {
                    // With the service bound, the download is queued directly and the intent path
                    // is skipped.
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadAudio(audioItem.uri, false);
                        return true;
                    }

                    Intent cacheServiceIntent = new Intent(
                        "frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                    cacheServiceIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                    cacheServiceIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                    startService(cacheServiceIntent);
                    return true;
                }
            }
            break;

        case STOP_DOWNLOAD_CODE:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem cacheItem = playlist.getItem(id);
                if (cacheItem != null)
                {
                    audioCacheService.cancelDownload(cacheItem.uri);
                }
            }
            break;

        // Streaming and playing share one path; playTrackAt lets the service decide whether the
        // cached file or the stream is used.
        case STREAM_CODE:
        case PLAY_CODE:
            playTrackAt(id);
            buildEventName();
            getActivityTitleForAnalytics();
            return true;

        case PAUSE_CODE:
            // Pause and stop act only on the track the service is actually playing from this
            // playlist; a stale menu for another track does nothing.
            if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(id))
            {
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case STOP_CODE:
            if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(id))
            {
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case REWIND_STOPPED_CODE:
            if (audioService != null && playlist != null)
            {
                // For the playing track, the player seeks to 0 and the cached progress is reset.
                // For any other track, only the cached progress is reset, which needs the cache
                // service; the list is redrawn only if something changed.
                boolean didRewind = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                    }
                    didRewind = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(id), 0);
                    didRewind = true;
                }

                if (didRewind)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case DELETE_FROM_CACHE_CODE:
            // Without a bound cache service, a DELETE intent is sent instead; the result arrives
            // as the DELETED broadcast, which shows a toast when the uri is in this playlist.
            if (playlist != null)
            {
                final AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCached(audioItem.uri);
                    }
                    else
                    {
                        Intent cacheServiceIntent = new Intent(
                            "frog.makcrit.mak.plekenture.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        cacheServiceIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                        startService(cacheServiceIntent);
                    }
                }
            }
            break;

        // Groups this screen does not own, such as items added by the superclass, go back to it.
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, restores the dialog and refresh state from a saved bundle, and decides how
     * the playlist is obtained: from the manager when it is busy or the list is expandable,
     * otherwise built directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30465_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
        {
            themeIndex = AppNames.getId(this);
        }

        boolean gettingTrackInfo;
        // These keys match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                // A restored pending item means a fetch was under way; it counts as getting track
                // info so the playlist load below does not use the one-day age.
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
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // The autoplay extra is read only on a fresh create, so a recreation after rotation
            // does not start the track again.
            if (savedInstanceState == null)
            {
                autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launch from a notification, or any recreation, leaves autoPlayOnStart false,
        // so the current playback is not disturbed.
        autoPlayOnStart = (savedInstanceState == null && fromNotification == false);

        if (Podcast30465_PlaylistManager.isLoading(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30465_track_types, R.array.Podcast30465_track_files);
            if (playlistExpandable)
            {
                // load the list using the service, so the UI isn't tied up:
                needRefreshAction = true;
                // A track-info dialog that was showing or being fetched makes the load use a
                // maximum age of 0 instead of one day.
                loadPlaylistIfStale(!showingTrackInfo && !gettingTrackInfo ? MAX_LIST_AGE_MILLIS : 0L);
            }
            else
            {
                // build a playlist structure containing settings for the new playlist:
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Podcast30465/podcast_playlist_388441_341420_30465";
                expander = expander.addTracks(
                    this,
                    R.array.Podcast30465_track_files,
                    R.array.Podcast30465_track_titles,
                    R.array.Podcast30465_track_descriptions,
                    R.array.Podcast30465_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = "frog.makcrit.mak.plekenture.Podcast30465_Episode";
                // The directly built playlist is ready at once, so refreshAdapter can show it and
                // autoplay as soon as the service binds.
                playlist = expander.build();

                refreshAdapter();
            }
        }
        else
        {
            // While the manager is busy, its broadcast delivers the playlist later; on a fresh
            // create the expandable and refresh flags are worked out here, otherwise they come
            // from the saved bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Podcast30465_track_types, R.array.Podcast30465_track_files);
            }

            // show the refresh progress to illustrate the list is busy refreshing:
            if (Podcast30465_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // create ad:
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs; their contents are set in onPrepareDialog, which runs
     * before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case TRACK_INFO_DIALOG:
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // fields and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();

        case TRACK_INFO_PROGRESS_DIALOG:
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);

            // Cancelling the progress dialog stops the running fetch, so a late result cannot open
            // the info dialog; without a running task, the dialog just closes.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
            });

            return progress;
        }

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, pins the share item as an always-visible action, and keeps the
     * refresh item only for expandable playlists, showing any spinner that was requested before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // inflate items into the main menu:
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible)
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

        // The menu item is kept in refreshMenuItem so showRefreshProgress and hideRefreshProgress
        // can expand and collapse its action view.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress == true)
            {
                showRefreshProgress();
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
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch so its callback cannot post a dialog for a destroyed activity;
     * unbinding happens earlier, in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar menu. The repeat items fall through to the superclass when there is no
     * playlist, and the shuffle items break to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            // Opening the current track needs the service to be playing this playlist with a valid
            // index; otherwise a toast says there is no current track.
            if (playlist != null && audioService != null)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && currentIndex != -1)
                {
                    Intent intent = new Intent(this, Podcast30465_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(TRACK_INDEX, currentIndex);
                    Podcast30465_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    return true;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;

        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;

        case R.id.refresh:
            // The scroll position is saved first, so refreshAdapter can return to it when the
            // expanded list arrives.
            savePosition();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            return true;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                return true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                return true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                return true;
            }
            break;

        case R.id.share:
        {
            String trackDescription = "";
            // Prefers the service's now-playing text plus the current uri once it is prepared; the
            // placeholder no_track text is not shared. Without a prepared service, the playlist's
            // current item is described instead.
            if (audioService != null && audioService.isPrepared())
            {
                // show friendly name:
                String friendlyName = audioService.getNowPlayingText();
                if (friendlyName != null && friendlyName.length() > 0 && !friendlyName.equals(getString(R.string.no_track)))
                {
                    trackDescription = getString(R.string.listening_to, friendlyName);
                }

                AudioItem track = audioService.getCurrentItem();
                if (track != null)
                {
                    if (trackDescription.length() > 0)
                    {
                        trackDescription += " ";
                    }
                    trackDescription += track.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                trackDescription = buildTrackDescription(playlist.getCurrentItem());
            }

            // If nothing produced text, the share names the app instead.
            if (trackDescription.length() == 0)
            {
                trackDescription = getString(R.string.listening_to, AppNames.getName(this, themeIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
            startActivity(shareIntent);
            return true;
        }

        case R.id.shuffle_mode_off:
        {
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            break;
        }

        case R.id.shuffle_mode_on:
        {
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            break;
        }

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;

        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause, so any later refreshAdapter restores it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
     * fetch that will eventually call showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            // Nothing is filled unless the dialog was requested through showTrackInfo and its view
            // has been inflated.
            if (showingTrackInfo == false || trackInfoView == null)
            {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                // Falls back to the track_has_no_title string when no title was filled in.
                String title = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    title = trackInfoTitle;
                }

                titleText.setText(title);
            }

            // Artist:
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown together when its field has text
            // and hidden together otherwise; the same pattern repeats for album, year, stream info
            // and description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                if (artistDivider != null) { artistDivider.setVisibility(View.VISIBLE); }
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                if (artistDivider != null) { artistDivider.setVisibility(View.GONE); }
                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }

            // Album:
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                if (albumDivider != null) { albumDivider.setVisibility(View.VISIBLE); }
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                if (albumDivider != null) { albumDivider.setVisibility(View.GONE); }
                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }

            // Year:
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                if (yearDivider != null) { yearDivider.setVisibility(View.VISIBLE); }
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                if (yearDivider != null) { yearDivider.setVisibility(View.GONE); }
                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }

            // Shoutcast Info:
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                if (shoutcastDivider != null) { shoutcastDivider.setVisibility(View.VISIBLE); }
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                if (shoutcastDivider != null) { shoutcastDivider.setVisibility(View.GONE); }
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            // Description:
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                if (descriptionDivider != null) { descriptionDivider.setVisibility(View.VISIBLE); }
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // restore saved scroll position after everything is laid out:
                    final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after the new text has been laid out;
                    // scrolling earlier would be clamped to the old content height.
                    if (scroller != null)
                    {
                        scroller.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                if (descriptionDivider != null) { descriptionDivider.setVisibility(View.GONE); }
                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG)
        {
            // With no pending item, for example after a cancelled fetch, the progress dialog is
            // just removed.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null)
            {
                if (audioItem.trackType.isLiveStream())
                {
                    // only ask a stream for its metadata if it hasn't failed before:
                    if (hasNewBadHtml(audioItem.uri))
                    {
                        // Live streams fetch stream metadata unless this uri failed last time. A
                        // bad-page or exception error records the uri, and later requests for it
                        // show empty stream info instead of fetching again.
                        pendingTrackItem = audioItem;
                        MetadataFetchTask.DownloadCallback streamListener = new MetadataFetchTask.DownloadCallback()
                        {
                            @Override
                            public void onStreamInfo(StreamInfo trackInfo)
                            {
                                showTrackInfo(audioItem, trackInfo);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                if (code == MetadataFetchTask.ERROR_BAD_PAGE || code == MetadataFetchTask.ERROR_EXCEPTION)
                                    lastBadHtml = url;
                            }
                        };
                        MetadataFetchTask streamTask = new MetadataFetchTask(streamListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }

                pendingTrackItem = audioItem;
                // File tracks show only the title and description; the listener ignores the
                // TrackInfo it receives and passes null, so the stream section stays hidden.
                InfoCallback fileListener = new InfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo)
                    {
                        showTrackInfo(audioItem, null);
                    }
                };
                // Asset tracks are opened through the asset manager; others are fetched by uri
                // with MetadataTask.
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    pendingTask = assetTask;
                    try
                    {
                        String uri = audioItem.uri;
                        String folder = playlist.folder;
                        // Example: folder "pod" and uri "ep1.mp3" give "pod/ep1.mp3"; a null or
                        // empty folder leaves the uri as the path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the dialog still appears, showing the
                        // item's own title and description.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }

                MetadataTask urlTask = new MetadataTask(fileListener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{audioItem.uri});
                return;
            }

            // Posted rather than removed directly because this runs inside the dialog framework's
            // prepare call.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Shows the go-to-current-track item only while the service plays this playlist and it has a
     * current index, the same test used when the item is chosen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // show/hide the "goto current track" menu item:
        MenuItem currentTrack = menu.findItem(R.id.goto_current_track);
        if (currentTrack != null)
        {
            boolean showCurrentItem = false;
            if (playlist != null && audioService != null)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                showCurrentItem = (playingThisPlaylist && currentIndex != -1);
            }

            currentTrack.setVisible(showCurrentItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the permissions request response.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Handles the storage permission answer for the copy actions. A grant copies the stored
        // track, a denial or an empty result array does nothing, and unknown codes go to the
        // superclass.
        switch (requestCode)
        {
        case COPY_RINGTONE_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case COPY_NOTIFICATION_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case COPY_ALARM_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared whatever the answer, so it cannot be replayed.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For expandable playlists, a manager status of EXPANDED rebuilds the list again, and SAVED
     * reloads it if it is older than one day; other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();

            PlaylistStatus expansionState = Podcast30465_PlaylistManager.readStatus(this);
            if (expansionState == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (expansionState == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(MAX_LIST_AGE_MILLIS);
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
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, refresh and status state that onCreate reads back, so a recreated screen
     * can reopen the info dialog or resume a fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // save the item we're getting track info on:
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // save whether the track info dialog is showing or not:
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // remember if the refresh progress is turned on:
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

        // remember if the refresh action is needed:
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        // remember if the playlist needs to be saved or loaded:
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save the status string:
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, binds the audio service, starts and binds the cache service,
     * and registers the four local receivers. onStop undoes each step, so the two must stay in
     * step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound, not started, here; playTrackAt and the transport
        // buttons start it with play intents.
        if (!audioServiceBound && !audioServiceStarted)
        {
            audioServiceStarted = true;
            Intent bindIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarted)
        {
            cacheServiceStarted = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises its priority while bound.
            Intent bindIntent2 = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(bindIntent2);
            bindService(bindIntent2, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null)
        {
            // when binding late to a running service, be sure the cache files are selected:
            audioCacheService.selectFile("audio_cache.dat");
            // A service that is already bound does not trigger onServiceConnected again, so the
            // cache files are selected here instead.
            audioCacheService.preload("Podcast30465_cache.dat");
        }

        // register for item download status:
        if (cacheReceiver == null)
        {
            // Each receiver is created only when its field is null; onStop clears the fields, so
            // registration happens once per start.
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // register for the audio service broadcasts:
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // register for the ringtone creation broadcasts:
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // register for the playlist manager broadcasts:
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.Podcast30465.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Podcast30465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Podcast30465.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Podcast30465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Podcast30465.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, stops the status task,
     * unbinds both services, asks the cache to save, unregisters the receivers and drops the
     * cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The manager's isSaving check avoids queueing a second save for the same file.
        if (playlistExpandable && Podcast30465_PlaylistManager.isSaving(this) == false)
        {
            savePlaylist();
        }

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // The started flag is cleared too, so the next onStart binds again.
        if (audioServiceBound)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheSource((CacheSource) null);
        }

        // Called before unbinding, while audioCacheService may still be set.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        // unregister for item download status:
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // unregister for the audio service broadcasts:
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister for the ringtone creation broadcasts:
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // unregister for the playlist broadcasts:
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views forces the setters to look them up again on the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * -1 means no swatch colour; the previous toolbar colour is kept then.
     */
    @Override
    protected void onToolbarSwatchReady(int navigationBarColor, int textColor)
    {
        if (navigationBarColor != -1)
        {
            toolbarColor = navigationBarColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Adopts playlists the manager has loaded or expanded, turns a failed load into an expansion,
     * and hides the refresh spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("frog.makcrit.mak.plekenture.Podcast30465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced: the service gets the new list only if it
                // had no playlist or was playing the one being replaced.
                boolean replacingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // get the repeat/shuffle settings:
                RepeatMode repeatMode = RepeatMode_OFF();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist lastPlaylist = Podcast30465_PlaylistManager.getCurrentPlaylist();
                if (lastPlaylist != null)
                {
                    playlist = lastPlaylist;
                    // Repeat is reset to OFF and shuffle to getShuffleMode on every loaded list,
                    // whatever the saved file contained.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adjustLoadedFromServicePlaylist(playlist);
                    refreshAdapter();
                    // Re-saves so the file matches the adjusted index, state and modes.
                    savePlaylist();
                    if (replacingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isFalse();
                    isLoggingEnabled();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("frog.makcrit.mak.plekenture.Podcast30465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("frog.makcrit.mak.plekenture.Podcast30465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as the LOADED case, except that the manager has already saved the
                // expanded list.
                boolean replacingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // get the repeat/shuffle settings:
                RepeatMode repeatMode = RepeatMode_OFF();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist lastPlaylist = Podcast30465_PlaylistManager.getCurrentPlaylist();
                if (lastPlaylist != null)
                {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adjustLoadedFromServicePlaylist(playlist);
                    refreshAdapter();
                    if (replacingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                // Hidden even when no playlist came back, so the spinner never stays on after the
                // manager replies.
                hideRefreshProgress();
            }
            else if ("frog.makcrit.mak.plekenture.Podcast30465.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("frog.makcrit.mak.plekenture.Podcast30465.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only expansion errors change the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service: status changes and finished loads of this
     * screen's cache files redraw it, and deletions of tracks in this playlist or cache errors
     * show a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
            final String action = intent.getAction();

            // Any status change redraws every row, because the broadcast is not checked for which
            // track it concerns.
            if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED".equals(action))
            {
                // check if the deleted item is in our playlist:
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1)
                {
                    Toast.makeText(Podcast30465.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
                // Only the two cache files this screen selects and preloads count; loads of other
                // screens' files are ignored.
                if (filename != null &&
                    (filename.equals("audio_cache.dat") || filename.equals("Podcast30465_cache.dat")))
                {
                    startCacheStatusTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR".equals(action))
            {
                final String errorMessage = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast30465.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Follows the audio service, but only while it plays this playlist: state changes redraw the
     * list, position updates move the seek bar and errors become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // The check comes before any action, so broadcasts about other playlists are ignored
            // entirely.
            if (isPlayingThisPlaylist() == false)
            {
                return;
            }

            if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action))
            {
                String trackState = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                int playerType = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action))
            {
                // Without a seek bar the position is ignored.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                isLoggingEnabled();
            }
            else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
            }
            else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action))
            {
                // The message replaces the title text and is kept in statusText, so it survives
                // recreation.
                String errorMessage = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Runs on a background thread and corrects the cache service's per-track records against the
     * files on disk and the player's real state. It returns true when anything changed, so
     * onPostExecute redraws the list once.
     */
    final class CacheStatusTask extends AsyncTask<Void, Object, Boolean>
    {
        public CacheStatusTask()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean needsUpdateUi = false;
            // The cache service is read once, since onStop may clear the field on the main thread.
            final AudioCacheService audioCacheService = Podcast30465.this.audioCacheService;

            if (playlist != null && audioCacheService != null)
            {
                // Both network rules are read once per run. Without cache use, every keep flag is
                // cleared; without download permission, queued tracks are not started.
                final boolean useFreePlay = NetworkUtils.canUseCache();
                final boolean downloadForPlay = NetworkUtils.isDownloadAllowed();

                if (audioService != null)
                {
                    final boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() stands for no current item, so isSelectedItem below is
                    // false for every row.
                    final AudioItem currentPlayItem = (playlistActive ? audioService.getCurrentItem() : AudioItem.empty());

                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem listItem = playlist.getItem(i);
                        if (listItem == null)
                        {
                            continue;
                        }

                        // check whether the cache indicates we need to take any action:
                        final String fromUri = listItem.uri;
                        // When this playlist is not the service's, currentPlayItem is
                        // AudioItem.empty(), so no list item counts as the selected one.
                        final boolean isSelectedItem = listItem.isSameAs(currentPlayItem);
                        if (audioCacheService.hasItem(fromUri))
                        {
                            // get the item's cache data and fix item status:
                            CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                            // A kept item loses the flag unless cache use is allowed and its file
                            // exists. A downloaded item that is not kept gains the flag if the
                            // file exists, or drops back to NONE if it is missing.
                            if (cacheItem.keep)
                            {
                                if (!(useFreePlay && isFileCached(cacheItem.fileName)))
                                {
                                    audioCacheService.setKeepFlag(fromUri, false);
                                    needsUpdateUi = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (useFreePlay && isFileCached(cacheItem.fileName))
                                {
                                    audioCacheService.setKeepFlag(fromUri, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                needsUpdateUi = true;
                            }

                            // check for any needed status changes:
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued tracks start downloading once downloads are allowed. A cache
                            // record that claims PLAYING or STREAMING for a track the player is
                            // not on is set to STOPPED.
                            if (downloadForPlay && state == CacheItem.CacheState.QUEUED)
                            {
                                if (listItem.isDownloadable() && listItem.trackType.isLiveStream() == false)
                                {
                                    audioCacheService.downloadAudio(listItem.uri, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                     (!playlistActive || !isSelectedItem))
                            {
                                // cache says we're streaming/playing but the player isn't:
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                needsUpdateUi = true;
                            }
                        }

                        // are we playing this track?:
                        if (playlistActive && isSelectedItem)
                        {
                            CacheItem.CacheState newState;
                            // The selected track's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. In any other player state
                            // the record is left alone.
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if (!audioService.isPaused())
                                {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            audioCacheService.setStatus(fromUri, newState);
                            needsUpdateUi = true;
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the keep-flag and downloaded-file checks
                    // run; playback states are left untouched because there is no player to
                    // compare with.
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem listItem = playlist.getItem(i);
                        if (listItem == null)
                        {
                            continue;
                        }

                        final String fromUri = listItem.uri;
                        if (audioCacheService.hasItem(fromUri))
                        {
                            // get the item's cache data and fix item status:
                            CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                            // A kept item with its file present and cache use allowed needs no
                            // change and is skipped; any other kept item loses the flag, and that
                            // counts as a change.
                            if (cacheItem.keep)
                            {
                                if (useFreePlay && isFileCached(cacheItem.fileName))
                                {
                                    continue;
                                }
                                audioCacheService.setKeepFlag(fromUri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (useFreePlay && isFileCached(cacheItem.fileName))
                                {
                                    audioCacheService.setKeepFlag(fromUri, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            needsUpdateUi = true;
                        }
                    }
                }
            }

            // True when at least one record changed.
            return needsUpdateUi;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * A cancelled task does not touch the list, and a run that changed nothing avoids a full
         * redraw.
         */
        @Override
        protected void onPostExecute(Boolean needsUpdateUi)
        {
            if (!isCancelled() && needsUpdateUi && recyclerView != null)
            {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
