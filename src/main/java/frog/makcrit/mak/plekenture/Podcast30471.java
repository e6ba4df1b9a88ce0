/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService; both are bound in onStart and released in
 * onStop. The playlist is either built in place from resource arrays or, when expandable, loaded,
 * expanded and saved by Podcast30471_PlaylistManager, which answers through local broadcasts
 * handled by PlaylistManagerReceiver. The playback, cache and ringtone services report back
 * through the other local-broadcast receivers, which refresh the list adapter, seek bar and status
 * line, while CacheSyncTask brings per-track cache states in line with the player. Context-menu
 * entries carry the track index as item id and the action as group id. The ringtone path chains
 * the write-settings and storage permission requests through pendingRequestCode and
 * pendingTrackIndex, and track details are fetched under progress dialog 3 and shown in dialog 2.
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

public class Podcast30471
        extends AndromoActivity
                implements
                    View.OnClickListener,
                    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Cache file that the cache service switches to with selectFile; CACHE_FILE is the one it
     * preloads. A LOADED broadcast naming either file starts a new CacheSyncTask.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    /**
     * Name of the saved playlist file, passed with every load, expand and save request sent to
     * Podcast30471_PlaylistManager.
     */
    private static final String PLAYLIST_FILENAME = "Podcast30471_playlist.json";

    /**
     * Builds a PendingIntent that starts AudioService with the PLAY action for trackIndex, player
     * type 2, the playlist id and an optional title. It also embeds a second PendingIntent, under
     * its own IdGenerator request code, that starts the playlist manager's load of
     * PLAYLIST_FILENAME. PendingIntent equality ignores extras, so the caller's distinct
     * requestCode keeps intents for different tracks from replacing each other. The
     * download-and-play menu entry passes the result to the cache service as its autoplay intent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                 String title, int requestCode)
    {
        final Intent playIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY",
                null, context, AudioService.class);
        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
        // The playlist id is attached only when a playlist exists; a null playlist still yields an
        // intent, just without that extra.
        if (playlist != null) playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30471_PlaylistManager.getActionPrefix());
        // Empty titles are left out, so the extra is either absent or non-empty.
        if (title != null && !title.isEmpty())
            playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", title);
        final Intent loadIntent =
                Podcast30471_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Extra key under which the episode screen receives the tapped or current track index.
     */
    private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
    private static final String CACHE_FILE = "Podcast30471_cache.dat";

    /**
     * Lower-cases the fixed word and appends a suffix, giving "podcast_event".
     */
    private static String analyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast30471_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Static switch read by onCreateContextMenu; while it is false, no download entries are added
     * to the menu.
     */
    private static boolean downloadAllowed = true;

    /**
     * View inflated for dialog 2; onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text; it is saved across recreation, reapplied after the
     * dialog lays out, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    
    /**
     * Text shown by dialog 2. onPrepareDialog hides any section whose text is null or empty, and
     * all six values are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched while progress dialog 3 shows. It is saved as a
     * parcelable, so a recreated activity shows the dialog again and restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task. It is cancelled when dialog 3 is cancelled or when the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose metadata page last failed. The field is volatile so that a write from the fetch
     * callback's thread is seen by the main thread. isNewStatus compares against it so the same
     * URL is not fetched again.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager rather than from resource arrays. It
     * decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    private LocalBroadcastManager localBroadcastManager;
    private CacheSource cacheSource;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView titleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private String statusText;

    private MenuItem refreshMenuItem;
    private Toast toast = null;

    /**
     * Latest cache reconciliation task. Each new start replaces the reference, and onStop cancels
     * the current one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means the value has not been resolved yet. onCreate fills it from AppNames.getId, and the
     * share fallback passes it to AppNames.getName.
     */
    int accentColor = -1;
    private int toolbarColor;
    private int rotation = -1;
    /**
     * Ringtone request code and track index, kept while a permission dialog or the settings screen
     * is open; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int defaultWidth = -536870913;
    private int defaultHeight = -536870913;
    /**
     * onStart replaces this with the default play mode from PodcastPreferences.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none. It is
     * played once, by whichever of onServiceConnected or refreshAdapter first has both a playlist
     * and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Gates for the alarm, ringtone and notification context actions; while a gate is false, the
     * matching menu selection does nothing.
     */
    private boolean alarmAllowed = false;
    private boolean cacheBound;
    private boolean shareEnabled = true;
    private boolean cacheStarted;
    /**
     * Set when the instance is retained for a configuration change, and cleared again in the next
     * onPause.
     */
    private boolean configurationChanging;
    /**
     * True only for a fresh launch that did not come from a notification; in that case track 0 is
     * played once if the service is idle.
     */
    private boolean initialLoad;
    boolean showingTrackInfo;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    /**
     * serviceBinding marks a bind in flight, so onStart does not bind a second time before
     * onServiceConnected runs.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean showShareAction = true;
    /**
     * refreshAnimating means the refresh spinner should run, possibly before its menu item exists;
     * refreshNeeded decides whether the refresh item stays in the menu.
     */
    private boolean refreshAnimating;
    private boolean refreshNeeded;
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so posted runnables run on the main looper;
     * fetch callbacks use it to reach dialogs and fields.
     */
    private final Handler handler = new Handler();

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Connection to AudioService. It takes the service object from the binder's serviceRef and
     * reconciles the service with the loaded playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // If the playlist is still loading, reconciliation and autoplay are left to
            // refreshAdapter, which runs once a playlist arrives.
            if (playlist != null && audioService != null)
            {
                final Playlist existingPlaylist = audioService.getPlaylist();
                // A service with no tracks adopts this playlist. If the service already holds the
                // same playlist, the activity switches to the service's instance, so both share
                // one current index and one player state. A service holding a different playlist
                // is left as it is.
                if (existingPlaylist == null || existingPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else if (playlist.isSamePlaylist(existingPlaylist)) {
                    playlist = existingPlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    final PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(existingPlaylist);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) cacheSyncTask.execute();

                // This is evaluated after the adoption above, so a service that just took this
                // playlist counts as tracking it. Autoplay goes ahead only if the service is
                // stopped, or is paused on another playlist. Example: the service is paused on
                // this playlist and autoPlayTrack is 2; canAutoPlay is false, nothing plays, and
                // autoPlayTrack is still cleared.
                boolean hasTracker = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !hasTracker);
                // The explicit autoPlayTrack takes priority over playing track 0 on the initial
                // load. Both flags are consumed here, so a later reconnect does not play again.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialLoad = false;
                } else if (initialLoad)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
            // Rebuilds the options menu so the go-to-current-track entry reflects the new binding.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the cache files, gives the service to
     * the list adapter as its cache source, and starts a reconciliation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile(AUDIO_CACHE_FILE);
            // The same selectFile and preload pair that onStart repeats when the service is
            // already bound.
            audioCacheService.preload(CACHE_FILE);

            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setAutoPlay(true);
            final PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheSource(audioCacheService);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheSource = null;
            final PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheSource((CacheSource) null);
        }
    };

    /**
     * Toggles the elapsed-time label on each run. With blinkOn false the label turns invisible and
     * blinkOn becomes true; the next run makes it visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed-time label to the service position, and reposts itself every
     * 1000 ms while the service plays. Once playback stops, the chain ends until something posts
     * the runnable again. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null || seekBar == null) return;
            final int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                if (timeCurrentView == null)
                    timeCurrentView = (TextView)findViewById(R.id.time_current);
                if (timeCurrentView != null)
                    timeCurrentView.setText(TimeFormatter.formatTime(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                if (timeCurrentView == null)
                    timeCurrentView = (TextView)findViewById(R.id.time_current);
                if (timeCurrentView != null) timeCurrentView.setText("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * Builds the share line for an item. With a title, it appends an optional bracketed part made
     * of artist, album and an abbreviated release date, then the URI; without a title, it uses the
     * URI alone. Example: title Ep 1, album Live, no artist or date, URI u gives "Ep 1 (Live) u".
     * The result goes into the listening_to string, so a null item gives that string with an empty
     * argument.
     */
    private String describeItem(AudioItem item)
    {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0)
            {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    result = item.uri;
            } else {
                String artist = item.artist;
                String album = item.album;
                String releaseDate = item.year;
                final boolean showArtist = artist != null && artist.length() > 0;
                final boolean showAlbum = album != null && album.length() > 0;
                final boolean showDate = releaseDate != null && releaseDate.length() > 0;
                // Separators depend on which parts exist. An artist comes first, followed by ",
                // album" and ", date"; without an artist the album comes first; a date on its own
                // has no separator.
                if (showArtist || showAlbum || showDate) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) title += ", " + album;
                        if (showDate) {
                            // The stored year string is parsed by DateParser and formatted by
                            // DateUtils as a date with an abbreviated month.
                            title += ", " + DateUtils.formatDateTime(
                                    this, DateParser.parse(releaseDate).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (showAlbum) {
                        title += album;
                        if (showDate) {
                            title += ", " + DateUtils.formatDateTime(
                                    this, DateParser.parse(releaseDate).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (showDate) {
                        title += DateUtils.formatDateTime(
                                this, DateParser.parse(releaseDate).getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    title += ")";
                }
                // In this branch the title is non-empty, so a space separates it from the URI.
                if (title.length() > 0) title += " ";
                result = title + item.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Storage step of the ringtone flow, reached once system settings can be written. It records
     * the request so the permission callbacks can finish it. Without storage write permission it
     * asks for it, first showing a rationale dialog when the platform says one is due. If the
     * permission is already granted, it sets the sound at once. The platform's answer arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void requestFileAccess(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both buttons share this listener, so which tells them apart. OK
                                // requests the permission with the stored code; any other button
                                // drops the pending request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Podcast30471.this,
                                                new String[]
                                                        {
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            // Dismissing the dialog without a button also clears the pending
                            // request.
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]
                                {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(trackIndex, 1);

                    break;
                case 2:
                    setAsRingtone(trackIndex, 2);

                    break;
                case 3:
                    setAsRingtone(trackIndex, 4);

                    break;
            }
            // The request is complete, so both pending markers go back to -1.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, with maxAgeMilliseconds as its
     * maximum-age extra; PlaylistManagerReceiver handles the result. onCreate passes 86400000 ms
     * (24 hours), or 0 while track info is showing or being fetched.
     */
    private void refreshPlaylist(final long maxAgeMilliseconds)
    {
        final Intent loadIntent = new Intent("frog.makcrit.mak.plekenture.Podcast30471.PlaylistManager.action.LOAD",
                null, this, Podcast30471_PlaylistManager.class);
        loadIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Turns a live-stream status result into the track info dialog. The task references are
     * cleared first because the fetch is over. The dialog work is posted to the main-thread
     * handler because the callback comes from the fetch task. A null or empty StreamInfo shows
     * only the item title.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(3);
                final String lineSep = System.getProperty("line.separator");
                if (info != null && info != StreamInfo.empty())
                {
                    // Example: item title Morning Show with song title Song X gives Morning Show,
                    // a blank line, then Song X.
                    if (info.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + lineSep + lineSep +
                                info.getSongTitle();
                    else trackInfoTitle = item.title;
                    // Five lines, joined with the platform line separator: online or offline
                    // (online when status is non-zero), current and unique listeners, peak
                    // listeners, maximum listeners, and bitrate.
                    trackInfoShoutcast = getString(
                                    info.status != 0 ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline) +
                                lineSep + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                lineSep + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                lineSep + getString(R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                lineSep + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Stream results carry no tags, so artist, album and year are blanked and their
                // sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewStatus(item.uri);
            }
        });
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, and stores its enum name
     * under REPEAT_MODE in the named preferences file. A null or empty message skips the toast,
     * which is what the options-menu path passes.
     */
    private void applyRepeatMode(final Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        final SharedPreferences preferences = getSharedPreferences(
                "frog.makcrit.mak.plekenture.SoundBoardActivity", 0);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes to disk on the calling thread before it returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                // One Toast is reused, so repeated presses replace its text instead of queueing
                // several toasts.
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows an OK/Cancel dialog. The same click listener receives both buttons, so it must switch
     * on which.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Keeps the text for the saved instance state and shows it in the title view. The view is
     * looked up lazily because playTrack and onStop reset it to null.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /**
     * Handles the transport buttons. Play, pause and stop are sent as intents to the bound
     * service's actions and do nothing while the service is unbound.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null) {
                    // Play first hands this playlist to the service, replacing whatever it held,
                    // and starts at the playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                break;
            case R.id.prev:
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves, and the list redraws so the highlighted
                // row follows it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
            {
                final Playlist.ShuffleMode current = currentShuffleMode();
                if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
                break;
            }
            case R.id.indicator_repeat:
            {
                final Playlist.RepeatMode current = Playlist.RepeatMode.OFF;
                switch(current)
                {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));

                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));

                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));

                        break;
                }
                break;
            }
        }
    }

    /**
     * True when the URI is set and differs from the last URL whose metadata page failed, so a
     * known-bad stream page is not fetched again.
     */
    private boolean isNewStatus(final String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Before API level 23 the write-settings permission is granted at install, so only newer
     * releases need the runtime check.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        } else return true;
    }

    /**
     * First step of the ringtone flow when settings cannot be written. After confirmation it opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * continues with requestFileAccess.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:frog.makcrit.mak.plekenture"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Maps a sound type to its label: 1 is ringtone, 2 is notification, 4 is alarm. Any other
     * value throws, so request code 3 is turned into type 4 before reaching this method.
     */
    private String typeLabel(int type)
    {
        final int id;
        switch (type)
        {
            case 1:

                id = R.string.ringtone;
            break;
            case 2:
                id = R.string.notification_sound;
            break;
            case 4:
                id = R.string.alarm_sound;
            break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Checks one track and hands it to SetRingtoneService. The checks run in this order: external
     * storage mounted, a playlist present, a valid index with an item, not a live stream, and for
     * type 1 a device with telephony. Each failure shows a toast and stops. The service receives
     * the item, the playlist folder and the type, and reports back with the actions
     * SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int trackIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item =
                        playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                typeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    final TelephonyManager tManager =
                            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE
                    // blocks ringtones; notification and alarm sounds pass this check.
                    boolean deviceHasPhone = tManager == null ||
                            tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    if (!deviceHasPhone &&
                            type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    serviceIntent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the service holds the same playlist as this screen, as decided by isSamePlaylist.
     * Transport buttons and service broadcasts are routed by this test.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Checks that the cache service's path for the file exists on disk. The service reference is
     * copied first because onStop can null the field while CacheSyncTask calls this in the
     * background. A null or empty name gives false.
     */
    private boolean isCachedFileAvailable(final String filename)
    {
        final AudioCacheService cacheService = audioCacheService;
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachePath(filename)).exists();
    }

    // Brings a newly loaded playlist in line with the one the audio service is playing.
    private void syncWithServicePlaylist(final Playlist updatedPlaylist)
    {
        // Does nothing unless both the service and the new playlist exist. If the service holds no
        // playlist, the new one is handed over directly.
        if (audioService != null && updatedPlaylist != null) {
            final Playlist enginePlaylist = audioService.getPlaylist();
            if (enginePlaylist != null) {
                Playlist.prepare();
                // The index is repaired only when the service's playlist is not equal to the
                // screen's playlist. If the service's playlist is a different playlist, the method
                // returns, leaving the service's list and state untouched.
                if (!enginePlaylist.isEqualTo(playlist)) {
                    if (!enginePlaylist.isSamePlaylist(updatedPlaylist))
                        return;
                    // The service's own index is used only when its item matches the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // by item, then by URI. Example: the engine's index 3 holds an outdated entry
                    // while the service plays x.mp3, which sits at 5 in the new list, so the new
                    // list's current index becomes 5.
                    int index = enginePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            enginePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        final AudioItem engineTrack = audioService.getCurrentItem();
                        if (engineTrack != null) {
                            index = updatedPlaylist.indexOf(engineTrack);
                            if (index == -1) {
                                index = updatedPlaylist.indexOfUri(engineTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 leaves the new list's current index unchanged.
                    if (updatedPlaylist.isValidIndex(index)) {
                        updatedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live state so that context menus, which read playlist.playerState,
                // reflect the service.
                updatedPlaylist.playerState = audioService.getState();
            }
            // The service receives the new instance with player type 2, so both sides share one
            // playlist object.
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Builds the per-track context menu. Each entry uses the track index as its item id and the
     * action code as its group id, which onContextItemSelected decodes. Without a bound cache
     * service, Share is the only entry that can appear.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null)
            {
                // Remote item that is not in the cache.
                if (item != null && item.isDownloadable() && !item.isLocal()
                        && !audioCacheService.isCached(item.uri)) {
                    // Download entries need the static flag and a cache state other than queued,
                    // downloading, downloaded or playing. Download-and-play is also withheld while
                    // the track is streaming.
                    if (downloadAllowed)
                    {
                        final String uri = item.uri;
                        boolean isDownloadable = false;
                        if (audioCacheService != null)
                        {
                            final CacheItem.CacheState state = audioCacheService.getStatus(uri);
                            if (state != CacheItem.CacheState.QUEUED &&
                                    state != CacheItem.CacheState.DOWNLOADING &&
                                    state != CacheItem.CacheState.DOWNLOADED &&
                                    state != CacheItem.CacheState.PLAYING)
                            {
                                isDownloadable = true;
                            }
                        }
                        if (isDownloadable)
                        {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, trackIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            menu.add(12, trackIndex, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    final String uri2 = item.uri;
                    // Cancel appears only while a download is running.
                    if (audioCacheService != null && audioCacheService.getStatus(uri2) ==
                            CacheItem.CacheState.DOWNLOADING)
                        menu.add(13, trackIndex, 0,
                                R.string.audio_context_menu_cancel_download);
                    final String uri3 = item.uri;
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean isStreamable = false;
                    if (audioCacheService != null)
                    {
                        final CacheItem.CacheState state = audioCacheService.getStatus(uri3);
                        if (state != CacheItem.CacheState.STREAMING &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING)
                        {
                            isStreamable = true;
                        }
                    }
                    if (isStreamable)
                    {
                        menu.add(14, trackIndex, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and live rewind require this row to be the service's current
                    // track in the same playlist. Other rows can only be rewound when the cache
                    // holds saved progress for them.
                    boolean hasTracker =
                            (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex));
                    if (hasTracker && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (hasTracker && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, trackIndex, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Local or cached tracks: the play, pause and stop choices read
                    // playlist.playerState, which syncWithServicePlaylist copies from the service.
                    boolean hasTracker =
                            (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex));
                    AudioService.PlaybackState playbackState = playlist.playerState;
                    // Play is shown unless this exact track is playing; pause is shown while it
                    // plays or prepares; stop is shown in any state except stopped.
                    if (!hasTracker || playbackState != AudioService.PlaybackState.Playing)
                        menu.add(15, trackIndex, 0,
                                R.string.audio_context_menu_play);
                    if (hasTracker)
                    {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing)
                            menu.add(16, trackIndex, 0,
                                    R.string.audio_context_menu_pause);
                        if (playbackState != AudioService.PlaybackState.Stopped)
                            menu.add(17, trackIndex, 0,
                                    R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete removes a cached copy and is offered only when one exists.
                    if (item != null && audioCacheService.isCached(item.uri))
                        menu.add(19, trackIndex, 0,
                                R.string.audio_context_menu_delete);
                }
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the item id as the track index and the group id as the action. An id of -1, and any
     * unknown group, go to the superclass. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        final int trackIndex = menuItem.getItemId();
        boolean result = true;

        if (trackIndex != -1) {
            switch (menuItem.getGroupId())
            {
                case 11:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            // A fresh request code for each download keeps this track's play
                            // intent separate from earlier ones.
                            final int requestCode = IdGenerator.next();
                            final PendingIntent playIntent = createPlayPendingIntent(this,
                                    playlist, trackIndex, item.title, requestCode);
                            if (playIntent != null) {
                                // With the cache service bound, the download starts directly.
                                // Otherwise a DOWNLOAD intent starts the service with the URI,
                                // autoplay on, and the play intent as its autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false,
                                            true, playIntent);
                                } else {
                                    final Intent downloadService = new Intent(
                                            "frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadService.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI",
                                            item.uri);
                                    downloadService.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                                    downloadService.putExtra(
                                            "frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(downloadService);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(trackIndex);
                        // Live streams and items that cannot be downloaded are skipped without a
                        // message.
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadAudio(item.uri, false);
                            } else {
                                final Intent downloadService = new Intent(
                                        "frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadService.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", item.uri);
                                downloadService.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                                startService(downloadService);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        final AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) audioCacheService.cancelDownload(item.uri);
                    }
                    break;
                case 19:
                    if (playlist != null)
                    {
                        final AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item.uri);
                            } else {
                                final Intent cacheServiceIntent = new Intent(
                                        "frog.makcrit.mak.plekenture.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI",
                                        item.uri);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;
                case 18:
                    // Rewind on the service's current track seeks to 0 and resets the saved
                    // progress. On any other track it only resets the saved progress, which needs
                    // the cache service. The list redraws only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean hasTracker =
                                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(trackIndex));
                        boolean itemChanged = false;
                        if (hasTracker) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            itemChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                itemChanged = true;
                            }
                        }
                        if (itemChanged) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 16:
                    // Pause and stop act only on the service's current track; choosing them for
                    // another row does nothing.
                    if (audioService != null && playlist != null) {
                        boolean hasTracker =
                                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(trackIndex));
                        if (hasTracker) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            final Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean hasTracker =
                                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(trackIndex));
                        if (hasTracker) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            final Intent serviceIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // Stream and play share one path; playTrack resumes from the saved cache progress.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 4:
                    // The share text comes from describeItem and falls back to the app name when
                    // that text is empty.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String message = describeItem(item);
                                if (message.length() == 0) message = getString(R.string.listening_to,
                                        AppNames.getName(this, accentColor));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    break;
                // Ringtone, alarm and notification entries all begin with the write-settings
                // check. Their request codes 1, 3 and 2 are carried through every later step.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestFileAccess(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestFileAccess(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestFileAccess(2,
                                    trackIndex);
                        } else {
                            requestWriteSettings(2,
                                    trackIndex);
                        }
                    }
                    break;
                // Track info stores the item and shows progress dialog 3; onPrepareDialog then
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            item.trackType.isLiveStream();
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(menuItem);
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Makes trackIndex current, hands this playlist to the service, and starts the PLAY action
     * with that index. If the cache service reports saved progress of 0 or more for the item, it
     * is passed as SEEK_TO so playback resumes there. Nothing is sent if the adapter has no item
     * at the index or the service is unbound.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        final PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ?
                (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            final Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    playIntent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", progress);
                }
            }
            startService(playIntent);
            // Cleared so that the next setStatusText looks the view up again.
            titleView = null;
            // Binding with the play intent covers the case where the service is not yet bound;
            // serviceBinding stops onStart from binding a second time.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row; negative indexes are ignored. The playlist is
     * published through the manager's static current playlist, and CLEAR_TOP brings back an
     * existing episode screen instead of stacking another. The launch goes through
     * AdHelper.showInterstitial with an ActivityLauncher.
     */
    @Override
    public void onItemClick(int trackIndex)
    {
        if (trackIndex < 0) return;

            final Intent intent = new Intent(this, Podcast30471_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            Podcast30471_PlaylistManager.setCurrentPlaylist(playlist);
            AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Binds both services and registers the four local receivers; onStop undoes each step. The
     * bound flags and null checks prevent repeats across start and stop cycles.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with the START action and player type 2; onServiceConnected then reconciles the
        // playlist.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, and being started keeps it alive after
        // onStop unbinds it. If it is already bound, it is pointed at the cache files again.
        if (!cacheBound && !cacheStarted)
        {
            cacheStarted = true;
            final Intent startService = new Intent(
                    "frog.makcrit.mak.plekenture.AudioCache.action.START",
                    null, getApplicationContext(),
                    AudioCacheService.class);
            startService(startService);
            bindService(startService, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile(AUDIO_CACHE_FILE);
            audioCacheService.preload(CACHE_FILE);
        }

        // The receivers use LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them. localBroadcastManager is set in onCreate, which runs before onStart.
        if (cacheReceiver == null)
        {
            final IntentFilter filter =
                    new IntentFilter("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) localBroadcastManager.registerReceiver(
                    cacheReceiver, filter);
        }
        
        if (audioReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcastManager.registerReceiver(
                    audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter filter =
                    new IntentFilter("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
            filter.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(
                    ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                    "frog.makcrit.mak.plekenture.Podcast30471.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("frog.makcrit.mak.plekenture.Podcast30471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("frog.makcrit.mak.plekenture.Podcast30471.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("frog.makcrit.mak.plekenture.Podcast30471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("frog.makcrit.mak.plekenture.Podcast30471.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(
                    playlistReceiver, filter);
        }
    }

    /**
     * Sets up the list and restores the dialog and refresh state. It decides autoplay from the
     * launching intent and gets the playlist either from the manager, when expandable, or directly
     * from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30471_activity_title);
        final RecyclerView recyclerView =
                (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView = recyclerView;
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) accentColor = AppNames.getId(this);
        
        boolean gettingTrackInfo = false;
        // Restores the fields written by onSaveInstanceState. If a fetch item was pending or the
        // info dialog was open, that state comes back, and the playlist reload below uses a
        // maximum age of 0.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is shown again through setStatusText.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent creatingIntent = getIntent();
        if (creatingIntent != null) {
            // The AutoPlayTrack extra is read only on a fresh creation, so rotating the screen
            // does not play it again.
            if (savedInstanceState == null) {
                autoPlayTrack = creatingIntent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = creatingIntent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification, or a recreation, skips playing track 0.
        initialLoad = (savedInstanceState == null && !fromNotification);

        // While the manager is still loading, this screen waits for its broadcast. On a fresh
        // start it records whether the playlist is expandable in both flags, and it shows the
        // spinner if an expansion is running.
        if (Podcast30471_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast30471_track_types, R.array.Podcast30471_track_files);
            }
            if (Podcast30471_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast30471_track_types, R.array.Podcast30471_track_files);
            // An expandable playlist is loaded through the manager with a 24-hour maximum age
            // (86400000 ms), or 0 while track info is showing or being fetched. A fixed playlist
            // is built from the resource arrays and shown at once.
            if (playlistExpandable)
            {
                refreshNeeded = true;
                refreshPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Podcast30471/podcast_playlist_388441_341420_30471";
                final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Podcast30471_track_files,
                        R.array.Podcast30471_track_titles,
                        R.array.Podcast30471_track_descriptions,
                        R.array.Podcast30471_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = "frog.makcrit.mak.plekenture.Podcast30471_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdHelper.loadAd receives the content layout; onDelayedAdLoad repeats the same call.
        final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearLayout);

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final LinearLayout linearLayout1 = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearLayout1);
    }

    /**
     * Cancels any running fetch so its callback does not reach a finished activity, then drops the
     * service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share is either made an always-visible action with its own icon or removed. Refresh is kept
     * only when refreshNeeded is set. A spinner requested before the menu existed starts here, now
     * that its item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, optionsMenu);
        if (showShareAction) {
            final MenuItem item = optionsMenu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if (refreshAnimating) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(menuInflater, optionsMenu, true);
    }

    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and to save it afterwards.
     * Before the request is sent, a playlist built from a fresh builder with only folder, manual
     * source, shuffle, repeat and owner class is placed in the manager's current-playlist slot.
     * The spinner starts now and stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        final Intent expandIntent = new Intent("frog.makcrit.mak.plekenture.Podcast30471.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast30471_PlaylistManager.class);
        final Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.folder = "Podcast30471/podcast_playlist_388441_341420_30471";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "frog.makcrit.mak.plekenture.Podcast30471_Episode";
        Podcast30471_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast30471_track_files);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast30471_track_titles);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast30471_track_descriptions);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast30471_track_types);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean result = true;

        switch (menuItem.getItemId())
        {
            case R.id.preferences:
                final Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // Goes to the current track only when the service holds this playlist and an index is
            // set; onPrepareOptionsMenu uses the same test to hide the item.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean hasTracker = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int currentIndex = playlist.getCurrentIndex();
                    if (hasTracker && currentIndex != -1) {
                        final Intent editorIntent = new Intent(this, Podcast30471_Episode.class);
                        editorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        editorIntent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
                        Podcast30471_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(editorIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                break;
            case R.id.refresh:
                // The list position is saved before the rebuild, so refreshAdapter can scroll back
                // to it.
                savePosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share text, in order of priority: the service's now-playing text (unless it is
                // the no_track placeholder) plus the current item's URI; otherwise the playlist's
                // current item through describeItem; otherwise the listening_to text with the app
                // name.
                String nowPlaying = "";
                boolean serviceHasTrack =
                        (audioService != null && audioService.isPrepared());
                if (serviceHasTrack) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += item.uri;
                    }
                } else if (playlist != null) {
                    final int selectedTrack = playlist.getCurrentIndex();
                    if (selectedTrack != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        nowPlaying = describeItem(item);
                    }
                }
                if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to,
                        AppNames.getName(this, accentColor));
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            // The repeat choices go through applyRepeatMode without a toast; without a playlist
            // they fall back to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(menuItem);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(menuItem);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(menuItem);
                }
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);

        }

        return result;
    }

    /**
     * Visibility is recomputed each time the menu is prepared, so supportInvalidateOptionsMenu
     * calls after binding or loading update it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu)
    {
        final MenuItem gotoCurrentItem = optionsMenu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            boolean hasTracker = false;
            if (playlist != null && audioService != null) {
                hasTracker = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentItem = playlist.getCurrentIndex();
                hasTracker = hasTracker && (currentItem != -1);
            }
            gotoCurrentItem.setVisible(hasTracker);
        }

        return super.onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * Saves the dialog, fetch, refresh and status state that onCreate restores under the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the info dialog shows. Otherwise it
        // is not written, and onCreate restores 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null) {
                final View scrollView =
                        trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Marks the instance as retained for a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 shows track details and dialog 3 shows fetch progress. Both are created once and
     * then reused, with their content applied in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog result;
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Closing the dialog clears the flag, so a recreated
                                        // activity does not reopen it.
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

                break;
            case 3:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling aborts the fetch and removes the dialog, so the next
                        // showDialog(3) creates a new one and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                result = dialog;

                break;
            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills or hides each section; for dialog 3 it
     * starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleText =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) titleText.setText(trackInfoTitle != null &&
                            trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));

                    final View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText =
                            (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, line view and text are shown together when the text
                    // is non-empty, and set to GONE otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText =
                            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    final View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after layout, when the content
                            // height is known.
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
            }
        } else if (id == 3)
        {
            // For a live stream, the stream status page is fetched unless that URL failed before,
            // in which case the dialog opens with empty stream info. A file has its tags read by
            // MetadataTask, or by AssetInfoTask when it is bundled as an asset.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.trackType.isLiveStream()) {
                    if (isNewStatus(item.uri)) {
                        pendingTrackInfoItem = item;
                        final MetadataFetchTask.DownloadCallback onStreamInfo = new MetadataFetchTask.DownloadCallback()
                        {
                            @Override
                            public void onStreamInfo(StreamInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only bad-page and exception errors record the URL, so later
                                // requests for that URL skip the fetch.
                                if (code == MetadataFetchTask.ERROR_BAD_PAGE || code == MetadataFetchTask.ERROR_EXCEPTION)
                                    lastBadHtml = url;
                            }
                        };
                        // The task is kept in trackInfoTask so that cancelling dialog 3, or
                        // destroying the activity, can stop it.
                        MetadataFetchTask task = new MetadataFetchTask(onStreamInfo);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    final InfoCallback onMetadata = new InfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // A null result is replaced by empty tags, and the title falls back to
                            // the item's own title when the tags have none.
                            final TrackInfo tags = info != null ? info : TrackInfo.empty();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = tags.title != null && tags.title.length() > 0 ?
                                            tags.title : item.title;
                                    trackInfoArtist = tags.artist;
                                    trackInfoAlbum = tags.album;
                                    trackInfoYear = tags.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };
                    if (!item.isAsset()) {
                        MetadataTask task = new MetadataTask(onMetadata);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        final AssetInfoTask task = new AssetInfoTask(onMetadata);
                        trackInfoTask = task;
                        try {
                            // The asset path gets the playlist folder as a prefix when a folder is
                            // set: folder f and URI a.mp3 open f/a.mp3.
                            final AssetFileDescriptor file = getAssets().openFd(
                                    (playlist.folder != null && !"".equals(playlist.folder)) ?
                                        playlist.folder + "/" + item.uri :
                                        item.uri);
                            task.execute(file);
                        } catch (IOException iox) {
                            iox.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            final Handler handler = this.handler;
                            if (handler != null) handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }

                            });
                        }
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed by a posted runnable, after the current prepare call returns.
                final Handler handler = this.handler;
                if (handler != null) handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Podcast30471.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Creates the adapter on first use, or updates it with the current playlist and cache source.
     * It then scrolls to the saved listIndex and performs any deferred autoplay, using the same
     * rules as onServiceConnected.
     */
    private void refreshAdapter()
    {
        final RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PodcastListAdapter(
                    this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast30471);
            recyclerView.setAdapter(adapter);
        } else {
            final PodcastListAdapter playlistAdapter = (PodcastListAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    playlistAdapter.setCacheSource(audioCacheService);
            }
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int fVisibleItem = 0;
        if (prefs != null) {
            fVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(fVisibleItem);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean hasTracker = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !hasTracker)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (initialLoad) {
                boolean hasTracker = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !hasTracker)) {
                    playTrack(0);
                }
            } else return;
            initialLoad = false;
        }
    }

    /**
     * Writes to this activity's private preferences, with a synchronous commit: the first fully
     * visible row (0 when there is none), the player state name and the current track index.
     */
    private void savePosition()
    {
        if (layoutManager == null) return;
        
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    int currentTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }
                editor.commit();
            }
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        configurationChanging = false;
    }

    /**
     * -1 means no color was found, so the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int primaryDarkColor)
    {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    /**
     * Publishes the playlist through the manager's static slot, then sends SAVE for
     * PLAYLIST_FILENAME; the slot is filled before the intent is sent.
     */
    private void savePlaylist()
    {
        final Intent saveIntent = new Intent("frog.makcrit.mak.plekenture.Podcast30471.PlaylistManager.action.SAVE",
                null, this, Podcast30471_PlaylistManager.class);
        saveIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast30471_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services and unregisters every receiver. The adapter loses its cache source
     * before the cache service is unbound.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast30471_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        final PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        if (adapter != null) adapter.setCacheSource((CacheSource) null);

        // Called while the service reference is still set, because the reference is nulled just
        // below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view. refreshAnimating is persisted as
     * StartProgressWhenActionReady, so a recreated activity restarts the spinner in
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        // Remember to start it later when the menu item is not available yet.
        boolean retry = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            retry = false;
        } else {
            retry = true;
        }
        refreshAnimating = retry;
    }

    /**
     * Collapses the spinner if its item exists, and clears the pending flag in either case.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Request code 50 returns from the write-settings screen. Permission is rechecked with
     * canWriteSettings instead of being read from resultCode, and a request that is still pending
     * moves on to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        requestFileAccess(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes the storage permission step; request code 3 maps to alarm type 4. The track index
     * comes from pendingTrackIndex, and an empty grantResults array, as from an interrupted
     * request, sets nothing. The pending markers are cleared after every code, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 3:

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, 4);
            break;
            case 1:

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, 1);
            break;
            case 2:

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, 2);
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * When an expandable screen comes back to the front, the manager's last recorded status
     * decides what happens: EXPANDED starts a new expansion, and SAVED starts a reload with a
     * 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Podcast30471_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L); // 24h
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED replace the screen's playlist with the
     * manager's, reset repeat and shuffle, sync with the service and redraw. NOT_LOADED falls back
     * to expanding from resources, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean hasTracker = false;

            if ("frog.makcrit.mak.plekenture.Podcast30471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds this one, in which case the service receives the new instance
                // afterwards.
                hasTracker = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode savedShuffleMode = currentShuffleMode();
                final Playlist updatedPlaylist = Podcast30471_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    // A loaded playlist is saved again at once. The expanded path skips this step
                    // because its expand request was sent with save-after-expanding.
                    savePlaylist();

                    if (hasTracker) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("frog.makcrit.mak.plekenture.Podcast30471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("frog.makcrit.mak.plekenture.Podcast30471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                hasTracker = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode savedShuffleMode = currentShuffleMode();
                final Playlist updatedPlaylist = Podcast30471_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    if (hasTracker) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("frog.makcrit.mak.plekenture.Podcast30471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("frog.makcrit.mak.plekenture.Podcast30471.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String result = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");
                // The status extra is parsed with PlaylistStatus.valueOf, so it must be one of
                // that enum's names.
                if (result != null) switch (PlaylistStatus.valueOf(result))
                {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles AudioService broadcasts only while the service plays this playlist; all other
     * broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean hasTracker = isPlayingThisPlaylist();
            if (!hasTracker) return;

            if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                // A state change redraws the list so each row shows its current play state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the seek bar and the elapsed-time label; without a seek
                // bar they are ignored.
                if (seekBar != null)
                {
                    final int currentPosition = intent.getIntExtra(
                            "frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    if (timeCurrentView == null)
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    if (timeCurrentView != null)
                        timeCurrentView.setText(TimeFormatter.formatTime(currentPosition));
                }
            } else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            } else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action))
            {
                final String message = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. Status changes redraw the list, deletion of a track in
     * this playlist shows a toast, a loaded cache file for this screen starts a reconciliation,
     * and an error with a message shows a toast.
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

            if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri = intent.getStringExtra(
                        "frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED"
                    .equals(action)) {
                final String uri = intent.getStringExtra(
                        "frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast30471.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED".equals(
                    action)) {
                final String filename = intent.getStringExtra(
                        "frog.makcrit.mak.plekenture.extra.FILENAME");
                // Only this screen's two cache files start a reconciliation; loads of other files
                // are ignored.
                if (filename != null && (filename.equals(AUDIO_CACHE_FILE)
                        || filename.equals(CACHE_FILE))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();
                    final RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra(
                        "frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) Toast.makeText(
                        Podcast30471.this,
                        message,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean>
    {
        public CacheSyncTask()
        {
        }

        /**
         * Runs on a background thread. With AudioService bound, it updates each cached item's keep
         * flag and state, starts queued downloads when isOnline is set, marks leftover PLAYING or
         * STREAMING rows as STOPPED, and gives the service's current track STREAMING, PLAYING or
         * PAUSED. Without the service, only the keep flags and DOWNLOADED states are updated. It
         * returns whether any cache state changed.
         */
        @Override
        protected Boolean doInBackground(Void... args)
        {
            boolean dataSetChanged = false;
            // Read once, so an unbind on the main thread, which nulls the field, cannot break the
            // loop midway.
            final AudioCacheService audioCacheService = Podcast30471.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                // The flags are used under their names as written: isMetered comes from
                // NetworkUtils.canUseCache and isOnline from NetworkUtils.isDownloadAllowed.
                final boolean isMetered = NetworkUtils.canUseCache();
                final boolean isOnline = NetworkUtils.isDownloadAllowed();
                if (audioService != null)
                {
                    final boolean hasTracker = playlist.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem currentItem = hasTracker ? audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled at each step, so the cancel in onStop ends it
                    // between items.
                    for (int i = 0, len = playlist.size();
                         i < len && !isCancelled();
                         ++i) {
                        AudioItem nextItem = playlist.getItem(i);
                        if (nextItem != null) {
                            final String uri = nextItem.uri;
                            // sameTrack only matters together with hasTracker.
                            boolean sameTrack = (nextItem.isSameAs(currentItem));
                            if (audioCacheService.hasItem(uri))
                            {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A kept item keeps its flag only while isMetered holds and its
                                // file exists. An unkept DOWNLOADED item gets the keep flag under
                                // the same condition; otherwise its state falls back to NONE.
                                // Example: DOWNLOADED, isMetered true, file present, so keep is
                                // set and the list must redraw.
                                if (cacheItem.keep) {
                                    if (!(isMetered && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setKeepFlag(uri, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isMetered && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setKeepFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                                final CacheItem.CacheState currentState = cacheItem.state;
                                // A queued item downloads when isOnline holds and the track can be
                                // downloaded and is not live. A PLAYING or STREAMING mark on any
                                // row other than the service's current track is reset to STOPPED.
                                if (isOnline &&
                                        currentState == CacheItem.CacheState.QUEUED) {
                                    if (nextItem.isDownloadable() &&
                                            !nextItem.trackType.isLiveStream()) {
                                        audioCacheService.downloadAudio(nextItem.uri,
                                                false);
                                    }
                                } else if ((
                                        currentState == CacheItem.CacheState.PLAYING ||
                                                currentState == CacheItem.CacheState.STREAMING) &&
                                        !(hasTracker && sameTrack))
                                {
                                    audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    dataSetChanged = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it
                            // plays, and PAUSED while it is paused; a stopped service leaves that
                            // row's state as it was.
                            if (hasTracker && sameTrack) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setStatus(uri,
                                            audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    dataSetChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, continue skips rows that need no change, so
                    // dataSetChanged is set only after a keep flag or a state was actually
                    // written.
                    for (int i = 0, len = playlist.size();
                         i < len && !isCancelled();
                         ++i) {
                        AudioItem nextItem = playlist.getItem(i);
                        if (nextItem != null) {
                            final String uri = nextItem.uri;
                            if (audioCacheService.hasItem(uri))
                            {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (isMetered && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setKeepFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isMetered && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setKeepFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            }
            return dataSetChanged;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Redraws only when the task finished without being cancelled and reported a change.
         */
        @Override
        protected void onPostExecute(Boolean dataSetChanged)
        {
            if (!isCancelled() && dataSetChanged && recyclerView != null) {
                final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
