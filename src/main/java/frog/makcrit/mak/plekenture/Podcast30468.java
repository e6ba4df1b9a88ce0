/*
 * Shows a podcast's episode list and keeps the list rows, the transport buttons, the context menus
 * and the share text in step with two bound services: one that plays audio and one that downloads
 * and caches audio files. The playlist is built at once from resource arrays or, when it is
 * expandable, loaded or expanded by a playlist manager service. That service hands the result back
 * through a static handoff plus a local broadcast, and the activity then passes the playlist to
 * the audio service. onStart binds both services and registers four local receivers, and onStop
 * saves state, cancels the background cache sync, unbinds and unregisters, so the two methods must
 * stay balanced. Track info dialogs fetch metadata on background tasks, and their contents are
 * kept in instance state so they can be rebuilt after the activity is recreated.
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
 * Implements the adapter's row-click and context-menu callbacks, so the playlist adapter drives
 * episode navigation and per-track actions, while View.OnClickListener handles the transport
 * buttons.
 */
public class Podcast30468 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog. 2 is
     * the finished track info dialog and 3 is the indeterminate spinner shown while the info is
     * being fetched.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone, notification or alarm request.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Bundle keys for onSaveInstanceState and onCreate. Each saved value must be read back under
     * the same key, or the dialog state and refresh state will be lost on rotation.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String START_REFRESH_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_DISPLAY_KEY = "StatusText";
    /**
     * SharedPreferences keys written by savePosition. Only the list index is read back, in
     * refreshTrackList, to restore the scroll position.
     */
    private static final String PREFERENCE_LIST_INDEX_KEY = "listIndex";
    private static final String PREFERENCE_PLAYER_STATE_KEY = "playerState";
    private static final String PREFERENCE_CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Names of the two cache files that the cache service selects and preloads. A LOADED broadcast
     * for either one starts a cache sync.
     */
    private static final String AUDIO_CACHE_FILE_NAME = "audio_cache.dat";
    private static final String ACTIVITY_TYPE = "Podcast";
    private static final String CACHE_FILE_NAME = "Podcast30468_cache.dat";
    /**
     * Asset subfolder for the playlist. The builders store it as the playlist folder, and
     * asset-based track info joins it to the track uri to open the file.
     */
    private static final String PLAYLIST_FOLDER = "Podcast30468/podcast_playlist_388441_341420_30468";
    private static final String PLAYLIST_FILE_NAME = "Podcast30468_playlist.json";
    private static final String PLAYLIST_ITEM_CLASS_NAME = "Podcast30468_Episode";
    /**
     * Context menu group ids. Each menu item uses one of these as its group, which marks the
     * action, and the track index as its item id, which onContextItemSelected reads back.
     */
    private static final int MENU_TRACK_ITEM_SET_RINGTONE = 1;
    private static final int MENU_TRACK_ITEM_SET_NOTIFICATION = 2;
    private static final int MENU_TRACK_ITEM_SET_ALARM = 3;
    private static final int MENU_TRACK_ITEM_SHARE = 4;
    private static final int MENU_TRACK_ITEM_INFO = 6;
    private static final int MENU_TRACK_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_TRACK_ITEM_DOWNLOAD = 12;
    private static final int MENU_TRACK_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_TRACK_ITEM_STREAM = 14;
    private static final int MENU_TRACK_ITEM_PLAY = 15;
    private static final int MENU_TRACK_ITEM_PAUSE = 16;
    private static final int MENU_TRACK_ITEM_STOP = 17;
    private static final int MENU_TRACK_ITEM_REWIND = 18;
    private static final int MENU_TRACK_ITEM_DELETE = 19;
    /**
     * Static switch that lets onCreateContextMenu offer the download and download-and-play items.
     */
    private static boolean downloadEnabled = true;

    /**
     * -1 means not yet set; onCreate fills it from AppNames.getId, and the share fallback passes
     * it to AppNames.getName.
     */
    int accentColor = -1;
    /**
     * The last track info fetched. Both onPrepareDialog and onSaveInstanceState read these, so the
     * info dialog can be filled again after the activity is recreated without fetching a second
     * time.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched. A non-null value is saved as a parcelable, and onCreate
     * uses it to tell that a fetch was still running when the activity was recreated.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch. It is kept so that cancelling the spinner dialog or destroying the
     * activity can cancel it with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed. It is written by the fetch's error
     * callback and read by isNewBadHtml, which is why it is volatile, and it is saved across
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * Last status or error text shown in the title view, saved so onCreate can show it again.
     */
    private String statusText;
    private Playlist playlist;
    private CacheSource cachedItems;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private TextView titleView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * Set when showRefreshProgress is called before the options menu exists, so that
     * onCreateOptionsMenu shows the spinner once the refresh item is available.
     */
    private boolean refreshProgressShown;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    int trackInfoScrollY;
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. In that case the first track
     * plays once the audio service and the playlist are both ready, and the flag is then cleared
     * so this happens at most once.
     */
    private boolean autoLoadPending;
    private int toolbarColor;
    private View trackInfoView;
    /**
     * Ringtone request waiting for permission: sound type 1, 2 or 3 and the track index, with -1
     * meaning none. They survive the trip to the system settings screen and the permission dialog.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Default play mode read from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    private int titleTextColor = -536870913;
    private int subtitleTextColor = -536870913;
    private boolean cacheServiceStarted;
    /**
     * Bound means the connection callback has run; requested means bindService was called and the
     * callback may still be pending. onStart checks both so it does not bind a second time while a
     * bind is outstanding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Context menu switches. The ringtone, notification and alarm actions do nothing unless their
     * flag is true, and share is also added to every context menu when shareEnabled is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareItem = true;
    /**
     * Toggled on each blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted work runs on that thread's looper. The
     * info callbacks use it to touch dialogs and fields from there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate; -1 means it could not be read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * It takes priority over autoLoadPending and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the audio service. On connect it either gives the service this playlist or
     * adopts the service's copy when both describe the same list, then starts a cache sync and
     * runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance, which is read here so the
            // activity can call the service directly instead of only through intents.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();  // get the current playlist from the service
                // An empty service accepts this playlist outright. A busy service is changed only
                // when it is already playing the same list, so playback of another list is left
                // alone.
                if (playlist == null || playlist.size() == 0) {
                    // set the playlist in the service
                    audioService.setPlaylist(Podcast30468.this.playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                else {
                    // if the playlist in the service is same as the playlist in this activity, use it
                    if (Podcast30468.this.playlist.isSamePlaylist(playlist)) {
                        // Adopting the service's object means the activity and the service share
                        // one Playlist, so the current index and player state seen by the list
                        // rows match playback.
                        Podcast30468.this.playlist = playlist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PodcastListAdapter adapter = (PodcastListAdapter) Podcast30468.this.recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playlist);
                    }
                }

                // Runs after the playlist decision so the sync compares cache states against the
                // playlist the service actually holds.
                startCacheSyncTask();
                boolean isCurrentPlaylist = Podcast30468.this.playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play is allowed only when the service is idle, or paused on another
                // playlist. Example: paused on this same list gives canAutoPlay false, so the
                // user's paused position is not replaced.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
                // Both pending flags are cleared whether or not playback started, so a later
                // reconnect does not start a track again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoLoadPending = false;
                }
                else if (autoLoadPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoLoadPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu recomputes whether "go to current
            // track" is visible now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared, so the next onStart binds again. The audioService
            // reference is left in place, and the null checks elsewhere guard against it being
            // unset.
            audioServiceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects this screen's cache files, gives the
     * adapter its cache source and starts a sync; on disconnect it detaches them again.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // selectFile is called before preload. onStart repeats the same pair when the service
            // is already bound, so both paths leave the service pointed at this screen's cache
            // files.
            audioCacheService.selectFile(AUDIO_CACHE_FILE_NAME);
            audioCacheService.preload(CACHE_FILE_NAME);

            // Auto-play is re-enabled only when the audio service is playing this same playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            // The adapter reads download and progress state from this source, so rows show cache
            // status only after this point.
            if (adapter != null) adapter.setCacheSource(audioCacheService);

            // A second sync is started here because cache states can only be read once this
            // service is bound. The field then refers to the newest task, which is the one onStop
            // cancels.
            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Cached items and the adapter's cache source are cleared so rows stop reading from a
            // service that is gone.
            cachedItems = null;
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheSource(null);
        }
    };

    /**
     * Blink tick for the current-time view. Each run flips its visibility and does nothing if the
     * view has not been looked up yet.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) return;

            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Updates the seek bar and the time label from the service position. It reposts itself every
     * 1000 ms only while the service reports playing, so it stops on its own after a pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (progressBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position. The bar is given -1 as well and the label
                // is reset to "0:00".
                if (position != -1) {
                    progressBar.setProgress(position);
                    showCurrentTime(TimeFormatter.formatTime(position));
                }
                else {
                    progressBar.setProgress(position);
                    showCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the PendingIntent the cache service fires once a download finishes. It carries
     * everything the audio service needs to play without this activity: track index, player type
     * 2, playlist id, the manager action prefix, and a nested PendingIntent that reloads
     * PLAYLIST_FILE_NAME. The caller passes IdGenerator.next() as requestCode so separate
     * downloads keep separate PendingIntents.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent playIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
        if (playlist != null) playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX", Podcast30468_PlaylistManager.getActionPrefix());
        // The title extra is added only when the title is non-empty, so the receiving service sees
        // either a usable title or no extra.
        if (title != null && !title.isEmpty()) playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", title);
        Intent loadIntent = Podcast30468_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE_NAME);
        // With flags 0, PendingIntent.getService returns any existing matching PendingIntent
        // unchanged. A fresh request code from IdGenerator keeps each load intent separate from
        // earlier ones.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);
        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        // The caller's requestCode keeps this play intent distinct, so two downloads queued for
        // different tracks do not share one PendingIntent and its extras.
        PendingIntent playTrackAction = PendingIntent.getService(context, requestCode, playIntent, 0);
        return playTrackAction;
    }

    /**
     * Builds share text as "title (artist, album, date) uri", dropping any missing parts, then
     * wraps it in the listening_to string. Example: title "Ep1", album "Show", no artist or date
     * gives "Ep1 (Show) " followed by the uri. An item without a title gives just its uri, and a
     * null item gives the wrapper with an empty argument.
     */
    private String buildTrackTitle(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.year;
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveDate = false;
                if (artist != null && artist.length() > 0) haveArtist = true;
                if (album != null && album.length() > 0) haveAlbum = true;
                if (date != null && date.length() > 0) haveDate = true;
                Date d = null;
                trackTitle = title;
                // The parenthesis is opened only when at least one of artist, album or date
                // exists. The branches then join the parts that are present with ", " in the order
                // artist, album, date.
                if (haveArtist || haveAlbum || haveDate) {
                    trackTitle += " (";
                    if (haveArtist) {
                        trackTitle += artist;
                        if (haveAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (haveDate) {
                            // The year string is parsed by DateParser and shown as an abbreviated
                            // localized date through DateUtils.
                            d = DateParser.parse(date);
                            trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveAlbum) {
                        trackTitle += album;
                        if (haveDate) {
                            d = DateParser.parse(date);
                            trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveDate) {
                        d = DateParser.parse(date);
                        trackTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackTitle += ")";
                }
                if (trackTitle.length() > 0) trackTitle += " ";
                // The uri is appended after a space so the shared text carries a playable link
                // alongside the readable title.
                trackTitle += item.uri;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        // Every path goes through this format call, so the result holds the listening_to text even
        // when the item contributed nothing.
        trackTitle= getString(R.string.listening_to, trackTitle);
        return trackTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is checked by the shared static ParentChecker against the "material"
        // value.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen. resultCode is not trusted; the
     * permission is checked again directly. If it was granted, the stored request moves on to the
     * storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            boolean granted = canWriteSettings();
            if (granted) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1){
                    requestRingtonePermission(pendingSoundType, pendingTrackIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play and pause work only once the audio service is bound. Prev and next
     * fall back to moving this playlist's cursor locally when the service is playing something
     * else.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) return;
            // The service is given this playlist on each press, so Play always starts this
            // screen's list at its current index, or at 0 if there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
            startService(playIntent);
            eventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (audioService == null) return;
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
        }
        else if (id == R.id.stop) {
            if (audioService == null) return;
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
        else if (id == R.id.prev) {
            // Prev and next go to the service only when it holds this playlist. Otherwise the
            // local cursor moves and the list is redrawn, with no effect on playback.
            if (isPlayingThisPlaylist()) {
                Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            String status;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                status = getString(R.string.audio_shuffle_is_on);
            }
            else  {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                status = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    /**
     * The group id selects the action and the item id carries the track index. An item id of -1
     * marks a menu item this screen did not create, which goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();  // pass the index as the item id
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Info is handled before the switch. showDialog for the spinner triggers onPrepareDialog,
        // which reads pendingTrackItem and starts the fetch, so the field must be set first.
        if (item.getGroupId() == MENU_TRACK_ITEM_INFO) {
            if (playlist == null) return true;
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                boolean isLiveStream = audioItem.trackType.isLiveStream();
                pendingTrackItem = audioItem;
                showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
            }
            return true;
        }

        boolean handled = true;

        switch (item.getGroupId()) {
            // The empty play block has no break, so play falls through to stream and both start
            // playTrack for the index.
            case MENU_TRACK_ITEM_PLAY: {  // same action for play and stream
            }
            case MENU_TRACK_ITEM_STREAM: {  // same action for play and stream
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Live streams and items that are not downloadable are skipped. The download goes
            // through the bound service when available, and otherwise through a start intent so it
            // still runs while the service is unbound.
            case MENU_TRACK_ITEM_DOWNLOAD: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null || !audioItem.isDownloadable() ||
                        audioItem.trackType.isLiveStream()) break;
                if (audioCacheService != null) {
                    audioCacheService.downloadAudio(audioItem.uri, false);
                }
                else {
                    Intent cacheIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                break;
            }
            // The notification id doubles as the PendingIntent request code. The cache service
            // fires the PendingIntent after the download finishes, which makes the audio service
            // play the track even if this activity is gone.
            case MENU_TRACK_ITEM_DOWNLOAD_AND_PLAY: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null || !audioItem.isDownloadable() ||
                        audioItem.trackType.isLiveStream()) break;
                int notificationId = IdGenerator.next();
                PendingIntent playIntent = createPlayIntent(this, playlist, index, audioItem.title, notificationId);
                if (playIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                }
                else {
                    Intent cacheIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", playIntent);
                    startService(cacheIntent);
                }
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Cancel requires the bound cache service, because there is no intent fallback for it.
            case MENU_TRACK_ITEM_CANCEL_DOWNLOAD: {
                if (playlist == null) break;
                if (audioCacheService == null) break;
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) break;
                audioCacheService.cancelDownload(audioItem.uri);
                break;
            }
            // Pause and stop act only when the chosen row is the current track of the service's
            // playlist. A stale menu for another row does nothing.
            case MENU_TRACK_ITEM_PAUSE: {
                if (audioService == null || playlist == null) break;
                if (!(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) break;
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
                Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playIntent);
                break;
            }
            case MENU_TRACK_ITEM_STOP: {
                if (audioService == null || playlist == null) break;
                if (!(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) break;
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
                Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
                break;
            }
            // Rewinding the playing track seeks the service to 0. Any other track needs the cache
            // service, because its resume point lives only in the stored progress. Example: a
            // track paused at 90 s elsewhere in the list has its stored progress set to 0, so the
            // next play starts from the beginning.
            case MENU_TRACK_ITEM_REWIND: {
                if (audioService == null || playlist == null) break;
                boolean isCurrentList = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    isCurrentList = true;
                }
                else if (audioCacheService == null) break;
                if (isCurrentList) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    audioService.seekTo(0);
                }
                if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(index), 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                break;
            }
            // Removes the cached file through the bound service, or through a DELETE start intent
            // when unbound.
            case MENU_TRACK_ITEM_DELETE: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) break;
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(audioItem.uri);
                }
                else {
                    Intent deleteIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                }
                break;
            }
            // request codes 1, 2 and 3 select ringtone, notification and alarm sounds
            case MENU_TRACK_ITEM_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    boolean granted = canWriteSettings();
                    if (granted) {
                        requestRingtonePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case MENU_TRACK_ITEM_SET_NOTIFICATION: {
                if (notificationEnabled) {
                    boolean granted = canWriteSettings();
                    if (granted) {
                        requestRingtonePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case MENU_TRACK_ITEM_SET_ALARM: {
                if (alarmEnabled) {
                    boolean granted = canWriteSettings();
                    if (granted) {
                        requestRingtonePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            // Shares the text from buildTrackTitle for the chosen row. A toast explains when there
            // is no playlist or no item at that index.
            case MENU_TRACK_ITEM_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String trackTitle = buildTrackTitle(audioItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                            }
                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        // Unhandled group ids go to the base class, so menu items it added still work.
        return handled ? true : super.onContextItemSelected(item);
    }

    /**
     * Order matters here: views and the layout manager are set up first, then state is restored,
     * the launch intent read, and only then is the playlist built or requested. refreshTrackList
     * and the auto-play checks depend on all of these.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30468_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor is filled only while it still holds the -1 default.
        if (accentColor == -1) accentColor = AppNames.getId(this);

        boolean needGetTrackInfo = false;
        // Restores the track info fields and the refresh flags. A non-null pendingTrackItem means
        // an info fetch was running, which affects the cutoff chosen below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) needGetTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_DISPLAY_KEY);
            // Shows the saved status again; showStatusText also looks up the title view.
            if (statusText != null) showStatusText(statusText);
            refreshProgressShown = savedInstanceState.getBoolean(START_REFRESH_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is read only on a fresh start, so a rotation does not start the
            // same track again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-load applies only to a fresh start that did not come from a notification. Example:
        // reopening from the playback notification leaves the current playback untouched.
        autoLoadPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading, no second load is started. Only the flags are set,
        // and the spinner is shown if an expansion is under way.
        boolean loading = Podcast30468_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30468_track_types, R.array.Podcast30468_track_files);
            if (playlistExpandable) {
                // Expandable playlists are requested from the manager with a maximum age:
                // 86,400,000 ms (24 × 60 × 60 × 1000, one day) normally, or 0 while a track info
                // dialog is showing or being fetched.
                needRefreshAction = true;
                long cutoffMillis = 0;
                if (!showingTrackInfo && !needGetTrackInfo) {
                    cutoffMillis = 86400000L;
                }
                refreshPlaylistIfOld(cutoffMillis);
            }
            else {
                // create the playlist right now
                // grab the text information for the tracks
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = PLAYLIST_FOLDER;
                builder = builder.
                        addTracks(this, R.array.Podcast30468_track_files,
                                R.array.Podcast30468_track_titles,
                                R.array.Podcast30468_track_descriptions,
                                R.array.Podcast30468_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = "frog.makcrit.mak.plekenture." + PLAYLIST_ITEM_CLASS_NAME;
                playlist = builder.build();
                refreshTrackList();
            }
        }
        else {
            // After recreation the restored flags are kept; they are recomputed only on a fresh
            // start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30468_track_types, R.array.Podcast30468_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast30468_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the current display rotation when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. Closing the info
     * dialog by OK or cancel clears showingTrackInfo so it is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            }
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and removes the dialog, so the next
                // request builds a fresh spinner that onPrepareDialog will set up again.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When sharing is on, the share item is always shown as an action with its icon; otherwise
        // it is removed from the menu.
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) showRefreshProgress();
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
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and references are cleared so callbacks that arrive after
        // destruction find nothing to act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Refresh saves the scroll position before re-expanding, because
     * expansion replaces the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String trackTitle = "";
                // Share prefers what the service reports as now playing, plus the current item's
                // uri. Otherwise it uses the playlist's current item, and finally the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (trackTitle.length() > 0) trackTitle += " ";
                        trackTitle += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    trackTitle = buildTrackTitle(item1);
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                }

                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                handled = true;
                break;
            }
            // Opens the episode screen for the current track only when the service is playing this
            // playlist. The playlist is passed to that screen through the manager's static holder,
            // not through the intent.
            case R.id.goto_current_track: {
                boolean haveCurrentTrack = false;
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && currentIndex != -1) {
                        haveCurrentTrack = true;
                        intent = new Intent(this, Podcast30468_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast30468_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }

                if (!haveCurrentTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            // The repeat items are handled only when a playlist exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            // Stop sends the stop action only when the service is bound, but the item counts as
            // handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and the current track on every pause, so refreshTrackList can
     * restore the list position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs just before they are shown. For the info dialog it copies the stored
     * fields into the views. For the spinner it starts the right fetch for the pending track and
     * returns; the fetch callback later removes the spinner and shows the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // Each of the five sections (title, artist, album, year, stream status and
                // description) has a heading, a divider and a text view. A section is hidden with
                // GONE when its value is null or empty, and title falls back to a placeholder
                // string.
                if (showingTrackInfo && trackInfoView != null) {  // got the track info before the dialog is prepared
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable, so it runs after the
                            // new text has been laid out; an immediate scrollTo could be clamped
                            // to the old content height.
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
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live streams fetch stream metadata unless this same uri failed last time.
                    // Example: after a failure on U, lastBadHtml is U, so the next request for U
                    // skips the fetch and shows empty stream info at once.
                    if (trackItem.trackType.isLiveStream()) {
                        if (isNewBadHtml(trackItem.uri)) {
                            // get the stream information for the live stream
                            pendingTrackItem = trackItem;
                            // The success callback hands the result to showTrackInfo. The error
                            // callback only records the uri, so a repeat request for it goes
                            // straight to the empty-info path.
                            MetadataFetchTask.DownloadCallback trackInfoTaskCallback = new MetadataFetchTask.DownloadCallback() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(trackItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Remembers the failing stream uri so the next request skips
                                    // the fetch; onStreamInfo(null) then shows the empty info.
                                    lastBadHtml = trackItem.uri;
                                }
                            };
                            MetadataFetchTask streamInfoTask = new MetadataFetchTask(trackInfoTaskCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(trackItem.uri);
                            return;
                        }
                        showTrackInfo(trackItem, StreamInfo.empty());
                        return;
                    }
                    // Tracks that are not live streams fetch tag info: asset files through a file
                    // descriptor, and anything else through a remote metadata task, both reporting
                    // through this one callback.
                    pendingTrackItem = trackItem;
                    InfoCallback trackInfoTaskCallback = new InfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The dialog swap is posted to the handler so it runs on the thread
                            // that created the activity. The task fields are cleared first so a
                            // cancel arriving meanwhile finds nothing to cancel.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                        trackInfoTitle = trackItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        // TrackInfo.empty() is compared by identity as a "no info"
                                        // marker. Only artist, album and year come from the fetch;
                                        // title and description come from the playlist item.
                                        if (info != null && info != TrackInfo.empty()) {
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoTaskCallback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = trackItem.uri;
                            String folder = playlist.folder;
                            // Asset path: folder "F" and uri "a.mp3" give "F/a.mp3". A null or
                            // empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(path));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                        attachTrackInfo(trackItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    MetadataTask remoteTask = new MetadataTask(trackInfoTaskCallback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(trackItem.uri);
                }
                else {
                    // With no pending item there is nothing to fetch. The spinner is removed in a
                    // posted runnable, after showDialog has returned, and a toast explains why.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                Toast.makeText(Podcast30468.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * "Go to current track" is shown under the same condition its handler checks: the service
     * holds this playlist and there is a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enableMenu = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentIndex != -1) {
                    enableMenu = true;
                }
            }
            item.setVisible(enableMenu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types passed by requestRingtonePermission and map
        // to RingtoneManager's ringtone, notification and alarm types. The track comes from
        // pendingTrackIndex, stored before the request.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant, the stored track is set as a ringtone.
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, granted or not, so a later unrelated
        // result cannot set a sound.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists only: an EXPANDED status re-runs expansion, and a SAVED status
        // reloads if the file is more than one day old, as in onCreate.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus playlistStatus = Podcast30468_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // start the service to load the playlist
                long cutoffMillis = 86400000L;
                refreshPlaylistIfOld(cutoffMillis);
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves the info dialog and refresh state. The scroll offset is read from the live view only
     * while the dialog is showing; otherwise the key is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_REFRESH_PROGRESS_KEY, refreshProgressShown);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_DISPLAY_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The preferred play mode is read again on each start, so changes made in the preferences
        // screen apply when returning.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // The bind is requested only when not bound and no bind is outstanding.
        // audioServiceConnection clears neither flag, and onStop resets both after unbinding.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent startAudioServiceIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, this, AudioService.class);
            startAudioServiceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
            bindService(startAudioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises its priority while this activity is bound.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent startCacheServiceIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startCacheServiceIntent);
            bindService(startCacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile(AUDIO_CACHE_FILE_NAME);
            audioCacheService.preload(CACHE_FILE_NAME);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, so every start and stop pair registers each one exactly once.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
            filter.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.Podcast30468.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("frog.makcrit.mak.plekenture.Podcast30468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("frog.makcrit.mak.plekenture.Podcast30468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("frog.makcrit.mak.plekenture.Podcast30468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("frog.makcrit.mak.plekenture.Podcast30468.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving, so two saves do not
        // overlap.
        if (playlistExpandable) {
            if (!Podcast30468_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // cancel(true) makes the sync loop stop at its next isCancelled check, so it stops reading
        // services that are about to be unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // The adapter's cache source is cleared before the service reference is dropped, so rows
        // cannot read from an unbound service. requestSave is called with whatever reference is
        // still held.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setCacheSource(null);
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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

        // View references are cleared so they are looked up again after the next start.
        titleView = null;
        progressBar = null;

        // The spinner is collapsed, and the pending-spinner flag cleared, when the activity stops.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchIndex) {
        // Stores the toolbar swatch color unless it is -1.
        if (color != -1) toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Playback broadcasts. Anything arriving while the service plays another playlist is ignored,
     * so this screen's seek bar and status do not show someone else's track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return; // we are playing some other playlist
            }

            // A state change redraws every row, so the play and pause markers and cache badges
            // follow the service.
            if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                int playerType = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the time label only if the bar has been
                // looked up; onStop sets it to null.
                if (progressBar != null) {
                    int position = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    showCurrentTime(TimeFormatter.formatTime(position));
                }
            }
            else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text through showStatusText, so they are also
                // saved and shown again after recreation.
                String message = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                if (message != null) showStatusText(message);
            }
        }
    }

    /**
     * Background pass that makes each track's cache entry agree with the network policy, the files
     * on disk and the playback state. It returns true when anything changed, and onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // The service reference is copied once, so onStop setting the field to null mid-run
            // does not change which object this pass uses.
            final AudioCacheService audioCacheService = Podcast30468.this.audioCacheService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // fullCache and autoDownload are read once per pass, so every item is judged
                // against the same network state.
                boolean fullCache = NetworkUtils.canUseCache();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {

                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The empty item stands in when the service plays another list, so isSameAs
                    // matches nothing and no item counts as now playing.
                    AudioItem nowPlayingItem = AudioItem.empty();
                    if (isCurrentPlaylist) nowPlayingItem = audioService.getCurrentItem();
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) continue;
                        String itemUri = item.uri;
                        boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);
                        if (audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(itemUri);
                            // A kept entry loses its keep flag when full caching is not allowed or
                            // its file is missing. A downloaded entry that is not kept either
                            // gains keep (file present and caching allowed) or drops back to NONE.
                            if (cacheItem.keep) {
                                if (!(fullCache && cachedFileExists(cacheItem.fileName))) {
                                    audioCacheService.setKeepFlag(itemUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (fullCache && cachedFileExists(cacheItem.fileName)) {
                                    audioCacheService.setKeepFlag(itemUri, true);
                                }
                                else {
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading when auto-download is allowed, except
                            // for live streams and items that are not downloadable.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    audioCacheService.downloadAudio(item.uri, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentPlaylist || !isNowPlayingItem)) {
                                audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's entry is then set from the live service state:
                        // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                        // service leaves it unchanged.
                        if (isCurrentPlaylist && isNowPlayingItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (audioService.isPaused()) {
                                audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) continue;
                        String itemUri = item.uri;
                        if (audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.keep) {
                                if (!(fullCache && cachedFileExists(cacheItem.fileName))) {
                                    audioCacheService.setKeepFlag(itemUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (fullCache && cachedFileExists(cacheItem.fileName)) {
                                    audioCacheService.setKeepFlag(itemUri, true);
                                }
                                else {
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled or no-change pass, or a recycler that is gone, skips the redraw.
            if (isCancelled()) return;
            if (!changed) return;
            if (recyclerView == null) return;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the per-track menu. Tracks that play without downloading (not downloadable, local or
     * already cached) get play, pause, stop, rewind and delete. Other tracks get download, stream
     * and the same transport items. Nothing but share is offered while the cache service is
     * unbound.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // create the context menu
        if (playlist == null) return;
        // An index outside the playlist yields no menu.
        if (!playlist.isValidIndex(index)) return;
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            if (audioItem == null || !audioItem.isDownloadable() || audioItem.isLocal() ||
                    audioCacheService.isCached(audioItem.uri)) {
                boolean isCurrentPlaylist = false;
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    isCurrentPlaylist = true;
                }
                // The player state comes from the playlist, which setCurrentPlaylistAfterLoad
                // copies from the service.
                AudioService.PlaybackState state = playlist.playerState;
                // Play is hidden only for the current track while it is playing. Pause needs
                // playing or preparing, stop needs any state other than stopped, and rewind needs
                // a position above 0.
                if (!isCurrentPlaylist || state != AudioService.PlaybackState.Playing) {
                    menu.add(MENU_TRACK_ITEM_PLAY, index, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentPlaylist) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(MENU_TRACK_ITEM_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(MENU_TRACK_ITEM_STOP, index, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_TRACK_ITEM_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(MENU_TRACK_ITEM_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
                if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
                    menu.add(MENU_TRACK_ITEM_DELETE, index, 0, R.string.audio_context_menu_delete);
                }
            }
            else {
                // The download items are hidden while the entry is queued, downloading, downloaded
                // or playing, and download-and-play is also hidden while streaming. Example: a
                // STREAMING entry shows Download but not Download and play.
                if (downloadEnabled) {
                    String uri = audioItem.uri;
                    CacheItem.CacheState status;
                    boolean canShowDownload = audioCacheService != null &&
                            (status = audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING;
                    if (canShowDownload) {
                        if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(MENU_TRACK_ITEM_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_TRACK_ITEM_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                    }
                }
                String uri = audioItem.uri;
                // Cancel is offered only while a download is actually running.
                boolean downloadInProgress = audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                if (downloadInProgress) {
                    menu.add(MENU_TRACK_ITEM_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }
                uri = audioItem.uri;
                CacheItem.CacheState status;
                // Stream is hidden while the entry is already streaming, downloading, downloaded
                // or playing, so it appears only for entries that are idle, queued, stopped or
                // paused.
                boolean canShowStream = audioCacheService != null &&
                        (status = audioCacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING &&
                        status != CacheItem.CacheState.DOWNLOADING &&
                        status != CacheItem.CacheState.DOWNLOADED &&
                        status != CacheItem.CacheState.PLAYING;
                if (canShowStream) {
                    menu.add(MENU_TRACK_ITEM_STREAM, index, 0, R.string.audio_context_menu_stream);
                }

                boolean isCurrentPlaylist = false;
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    isCurrentPlaylist = true;
                }
                // For streamed tracks, pause and stop follow the service's own flags rather than
                // the playlist's stored state.
                if (isCurrentPlaylist && audioService.isPlaying()) {
                    menu.add(MENU_TRACK_ITEM_PAUSE, index, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_TRACK_ITEM_STOP, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_TRACK_ITEM_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(MENU_TRACK_ITEM_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
            }
        }

        if (shareEnabled) {
            menu.add(MENU_TRACK_ITEM_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * True only when the service holds this same playlist. Prev and next use it to choose between
     * service and local navigation, and the playback receiver uses it to filter broadcasts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30468_activity_title);
    }

    /**
     * Called by the stream fetch callbacks. The task fields are cleared at once, and the
     * spinner-to-dialog swap is posted to the handler so it runs on the thread that created the
     * activity.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    attachTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields for a live stream. StreamInfo.empty() is compared by identity as a "no
     * info" marker. Example: item "Radio" with song "Song" gives a title of "Radio", two line
     * separators, then "Song". The status text lists online or offline (status != 0 is online),
     * listeners, peak, maximum and bitrate.
     */
    private void attachTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            shoutcast = getString(info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_max_listeners,
                    info.maxListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_bitrate,
                    info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared because stream metadata does not provide them; their
        // sections are then hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the service and the playlist, then stores its name under "REPEAT_MODE"
     * with a synchronous commit. A single Toast is reused so quick repeated taps replace the text
     * instead of queueing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("frog.makcrit.mak.plekenture.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener handles OK and Cancel, and tells them apart by the button id it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create();
        dialog.show();
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the name is
     * resolved through the service's cache path and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        final AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True for any non-null uri other than the one that failed last. Example: lastBadHtml null and
     * uri U gives true, so the fetch runs.
     */
    private boolean isNewBadHtml(String itemUri) {
        return itemUri != null && !itemUri.equals(lastBadHtml);
    }

    /**
     * Second step of setting a sound, after write-settings: it needs storage permission. If
     * permission was denied before, a rationale dialog comes first. The sound type doubles as the
     * request code, so onRequestPermissionsResult can map the grant back. When already granted,
     * the sound is set at once and the pending request cleared.
     */
    private void requestRingtonePermission(final int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The positive button reads pendingSoundType at click time, so the
                                // request code matches the sound type stored when the dialog
                                // opened.
                                ActivityCompat.requestPermissions(Podcast30468.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else {
            switch (soundType) {
                case 1: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks for confirmation, then opens the system write-settings screen for this package. The
     * result returns through onActivityResult with request code 50, and any other answer drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:frog.makcrit.mak.plekenture"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * On API 23 and above the system permission is checked; below that writing settings needs no
     * runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode != null) return shuffleMode;
        if (playlist != null) return playlist.shuffleMode;
        if (audioService != null) return audioService.getShuffleMode();
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Hands a newly loaded playlist to the service. If the service holds a different list than the
     * new one, it is left alone. When the service's index no longer points at its current item,
     * the new list's index is found by item, then by uri. Example: the service plays uri U at old
     * index 3; the new list has U at 5, so index 5 is set.
     */
    private void setCurrentPlaylistAfterLoad(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) return;
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            Playlist.prepare();
            if (!audioServicePlaylist.isEqualTo(playlist)) {
                if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) return;
                // copy state from the audio service music player
                int currentIndex = audioServicePlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    currentIndex = -1;
                    if (currentItem != null) {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                    }
                }
                if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
            }
            // The player state is copied so the context menu and the rows show the live playback
            // state for the new object.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /**
     * Each call starts a new task and stores it, so onStop cancels the latest one.
     */
    private void startCacheSyncTask() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) cacheSyncTask.execute();
    }

    /**
     * The playlist's current index is set before the service checks, so the list highlights the
     * chosen row even if playback cannot start yet. The item is read from the adapter, and a
     * missing item or unbound service ends here.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null || audioService == null) return;
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setAutoPlay(true);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", index);

        // Resumes from the cached progress when the cache service knows one (a value of 0 or
        // more). Otherwise SEEK_TO is omitted.
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(item.uri);
            if (seekPosition >= 0) {
                playIntent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekPosition);
            }
        }
        startService(playIntent);
        // Cleared so the next status update looks the title view up again.
        titleView = null;  // so it gets refreshed for the playlist
        // If the service is not bound yet, binding with the same play intent makes the connection
        // callback run, and it then sets up the playlist and auto-play.
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(playIntent,
                    audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Checks in order before starting SetRingtoneService: external storage mounted, playlist
     * present, valid index, and not a live stream. A ringtone also needs a phone radio; a missing
     * TelephonyManager is treated as phone-capable.
     */
    private void setTrackAsSound(int index, int soundType) {
        boolean mExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (!mExternalStorageAvailable) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        boolean isPhoneCapable = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isPhoneCapable = true;
        }
        // Only the ringtone type needs a phone radio; notification and alarm sounds are allowed on
        // devices without one.
        if (!isPhoneCapable && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The playlist folder goes along with the item, so the service can find asset-based
        // tracks.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other value
     * throws IllegalArgumentException. The callers pass only those three constants.
     */
    private String soundTypeName(int type) {
        int message;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                message = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                message = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                message = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(message);
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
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
     * Cache broadcasts. Status changes redraw the list, deletions of tracks in this playlist show
     * a toast, loads of this screen's cache files trigger a sync, and non-empty errors are shown
     * as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String itemUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (itemUri == null || itemUri.length() == 0 || playlist == null) return;
                long id = playlist.indexOfUri(itemUri);
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED".equals(action)) {
                String itemUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (itemUri == null || itemUri.length() == 0 || playlist == null) return;
                long id = playlist.indexOfUri(itemUri);
                // indexOfUri returns -1 for uris outside this playlist, so deletions made for
                // other screens are not announced here.
                if (id == -1) return;  // we don't know this item
                Toast.makeText(Podcast30468.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
                // Only loads of the two files this screen selected trigger the sync, since only
                // those hold its entries.
                if (fileName != null && (fileName.equals(AUDIO_CACHE_FILE_NAME) || fileName.equals(CACHE_FILE_NAME))) {
                    startCacheSyncTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                if (message == null || message.length() == 0) return;
                Toast.makeText(Podcast30468.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner when the menu exists. Otherwise the flag
     * records the request, and onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressShown = false;
        }
        else {  // the menu is not ready yet
            refreshProgressShown = true;
        }
    }

    /**
     * The flag is cleared even without a menu, so a later onCreateOptionsMenu does not show a
     * spinner that is no longer needed.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgressShown = false;
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age. The manager
     * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void refreshPlaylistIfOld(long cutoffMillis) {
        Intent loadPlaylistIfOldIntent = new Intent("frog.makcrit.mak.plekenture.Podcast30468.PlaylistManager.action.LOAD", null, this, Podcast30468_PlaylistManager.class);
        loadPlaylistIfOldIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadPlaylistIfOldIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", cutoffMillis);
        startService(loadPlaylistIfOldIntent);
    }

    private void expandPlaylist() {
        // The application context is used for the intent, and the template playlist is handed over
        // through the manager's static holder. The template carries the folder, source and modes,
        // and the resource ids tell the manager which tracks to expand.
        Intent expandIntent = new Intent("frog.makcrit.mak.plekenture.Podcast30468.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30468_PlaylistManager.class);
        // grab the text information for the tracks
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = PLAYLIST_FOLDER;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "frog.makcrit.mak.plekenture." + PLAYLIST_ITEM_CLASS_NAME;
        Podcast30468_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30468_track_files);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30468_track_titles);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30468_track_descriptions);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30468_track_types);
        // have the expander save the playlist after expanding
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // The manager saves the expanded list itself, so the PLAYLIST_EXPANDED handler does not
        // call savePlaylist the way the LOADED handler does.
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stays up until the EXPANDED broadcast or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and updates it on later calls, then restores the saved
     * scroll row. It repeats the auto-play check from the service connection, so whichever arrives
     * last, service or playlist, starts the pending track.
     */
    private void refreshTrackList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30468));
        }
        else {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) adapter.setCacheSource(audioCacheService);
            }
        }
        SharedPreferences preferences= getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(PREFERENCE_LIST_INDEX_KEY, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on another
                // playlist. Example: paused on this same list gives false, so nothing starts.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending auto-load this returns early and leaves the flag as it is.
                if (!autoLoadPending) return;
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            autoLoadPending = false;
        }
    }

    /**
     * The text is stored so onSaveInstanceState can keep it. The title view is looked up lazily
     * because onStop and playTrack set it back to null.
     */
    private void showStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView == null) return;
        titleView.setText(statusText);
    }

    private void showCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state name and current index. commit writes synchronously before onPause
     * returns.
     */
    private void savePosition() {
        if (layoutManager == null) return;
        // save the current position
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) index = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putInt(PREFERENCE_LIST_INDEX_KEY, index);
        if (playlist != null) {
            editor.putString(PREFERENCE_PLAYER_STATE_KEY, playlist.playerState.name());
            editor.putInt(PREFERENCE_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * The playlist goes to the manager through its static holder before the SAVE intent starts, so
     * the service can find it when it handles the intent.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("frog.makcrit.mak.plekenture.Podcast30468.PlaylistManager.action.SAVE", null, this, Podcast30468_PlaylistManager.class);
        savePlaylistIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Podcast30468_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private static String eventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_" + "event";
    }

    /**
     * Opens the episode screen for the tapped row after the ad helper's interstitial step. The
     * playlist travels through the manager's static holder, and FLAG_ACTIVITY_CLEAR_TOP reuses an
     * episode screen already on the back stack.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return;
        Intent intent = new Intent(this, Podcast30468_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast30468_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Playlist manager results. LOADED and EXPANDED both install the manager's playlist and give
     * it to the service; only LOADED saves it afterwards, and only EXPANDED hides the spinner.
     * NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("frog.makcrit.mak.plekenture.Podcast30468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old one. A service with no playlist also counts as
                // playing this one.
                boolean wasPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast30468_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist == null) return;
                // The new playlist has repeat reset to off and shuffle taken from getShuffleMode
                // before it reaches the service.
                playlist = newPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                setCurrentPlaylistAfterLoad(playlist);
                refreshTrackList();  // refresh the track list view when the playlist changes
                // A freshly loaded list is saved back, so its state is written to
                // PLAYLIST_FILE_NAME.
                savePlaylist();
                if (wasPlayingThisPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
            }
            else if ("frog.makcrit.mak.plekenture.Podcast30468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("frog.makcrit.mak.plekenture.Podcast30468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast30468_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistAfterLoad(playlist);
                    refreshTrackList();  // refresh the track list view when the playlist changes
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when no playlist was handed over, so a failed
                // expansion does not leave it running.
                hideRefreshProgress();
            }
            else if ("frog.makcrit.mak.plekenture.Podcast30468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("frog.makcrit.mak.plekenture.Podcast30468.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");
                if (statusMessage == null) return;
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant. Only ERROR_EXPANDING changes the screen, by hiding the spinner that
                // expandPlaylist showed.
                PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING: {
                        break;
                    }
                    case ERROR_EXPANDING: {
                        hideRefreshProgress();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
