/*
 * Shows one playlist of audio tracks in a list above a strip of player controls, and drives a
 * bound AudioService by sending it intents while mirroring its broadcasts back into the controls.
 * The playlist is either built directly from the track resource arrays, or loaded and expanded by
 * the Audio46995_PlaylistManager service, whose broadcasts hand back a list through its static
 * current playlist. That list is then synced into the service. The service binding and three local
 * broadcast receivers are set up in onStart and torn down in onStop, so UI updates only arrive
 * while the activity is started. Shuffle and repeat modes live in shared preferences and are
 * copied into both the local and the service playlist whenever they change. Long-press actions set
 * a track as ringtone, notification or alarm sound through a two-step permission flow, share it,
 * show its metadata in a dialog filled by background tasks, or start, cancel and delete cache
 * downloads.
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

public class Audio46995
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

// =========================================================================================================
// Constants
// =========================================================================================================

    private static boolean			debugEnabled = true;

    /**
     * Extra naming the playlist position the service should play; the play button sends the list's
     * current index and playTrackAt sends the tapped row.
     */
    private static final String		EXTRA_TRACK_INDEX					= "frog.makcrit.mak.plekenture.extra.TRACK_INDEX";
    /**
     * Player type extra; every intent built here puts 0 in it, matching the playerType = 0
     * assignments made on the service object.
     */
    private static final String		EXTRA_PLAYER_TYPE					= "frog.makcrit.mak.plekenture.extra.PLAYER_TYPE";

    // Ringtone/Notification Sound/Alarm Sound/Share service actions:
    private static final String		ACTION_RINGTONE_SET					= "frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET";
    /**
     * Result actions of the set-ringtone service; SetRingtoneReceiver is registered for both in
     * onStart.
     */
    private static final String		ACTION_RINGTONE_ERROR				= "frog.makcrit.mak.plekenture.SetRingtoneService.ERROR";

    // Ringtone/Notification Sound/Alarm Sound/Share service extras:
    private static final String		EXTRA_RINGTONE_TYPE					= "frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Extras read by SetRingtoneService: setAsSound sends the whole selected AudioItem, the
     * playlist's asset folder and a RingtoneManager type.
     */
    private static final String		EXTRA_AUDIO_ITEM					= "frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM";
    private static final String		EXTRA_AUDIO_FOLDER					= "frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER";

    // Audio player service actions:
    private static final String		ACTION_STATE_CHANGED				= "frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED";
    /**
     * Actions AudioServiceReceiver listens for; they are registered through LocalBroadcastManager,
     * so only broadcasts sent in this process reach it.
     */
    private static final String		ACTION_NOW_PLAYING_TEXT_CHANGED		= "frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String		ACTION_POSITION_CHANGED				= "frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED";
    private static final String		ACTION_TRACK_CHANGED				= "frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED";
    private static final String		ACTION_ERROR						= "frog.makcrit.mak.plekenture.broadcast.ERROR";

    /**
     * Keys in the getPrefs store. Values are enum constant names that are parsed back with
     * valueOf, so renaming a ShuffleMode or RepeatMode constant makes a stored value throw when
     * read.
     */
    private static final String		KEY_REPEAT_MODE						= "REPEAT_MODE";
    private static final String		KEY_PLAYLIST_MODE					= "PLAYLIST_MODE";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound assignment. It stays apart from 1 to 3, which serve as runtime permission
     * codes.
     */
    private static final int		REQUEST_WRITE_SETTINGS_PERMISSION	= 50;

    // Storage permission request codes:
    private static final int		REQUEST_SET_RINGTONE				= 1;
    /**
     * These three codes are both the type argument of setSoundWithPermission and the requestCode
     * passed to requestPermissions, so onRequestPermissionsResult can tell which sound to set from
     * the code alone.
     */
    private static final int		REQUEST_SET_NOTIFICATION_SOUND		= 2;
    private static final int		REQUEST_SET_ALARM_SOUND				= 3;

    /**
     * Key in the activity's own getPreferences store, separate from getPrefs, holding the first
     * fully visible row; saved by savePlaybackPosition and restored by refreshAdapter.
     */
    private static final String		KEY_LIST_INDEX						= "listIndex";

    /**
     * Managed dialog ids. GET_TRACK_INFO shows a spinner while metadata loads; it is then removed
     * and TRACK_INFO is shown using the info fields.
     */
    private static final int		DIALOG_TRACK_INFO					= 2;
    private static final int		DIALOG_GET_TRACK_INFO				= 3;


// =========================================================================================================
// Variables
// =========================================================================================================

    private int					toolbarColor;
    /**
     * -1 means unset; onCreate replaces it with AppNames.getId(this), and the value is later
     * passed to AppNames.getName for fallback share text.
     */
    int							accentColor	= -1;

    protected RecyclerView		recyclerView;
    /**
     * Also read by savePlaybackPosition to record the scroll position and used by refreshAdapter
     * to restore it.
     */
    protected LinearLayoutManager	layoutManager;

    /**
     * The list shown in the RecyclerView. It can be replaced by the manager's loaded list, or by
     * the service's own instance when both describe the same playlist, in which case activity and
     * service share one object.
     */
    private Playlist			playlist;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; binding is asynchronous, so almost
     * every handler checks it for null first.
     */
    private AudioService		audioService;
    /**
     * Display rotation captured in onCreate; stays -1 when no display was returned.
     */
    private int					rotation	= -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of onServiceConnected or refreshAdapter first has both a playlist and
     * a service consumes it and resets it to -1.
     */
    private int					autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from a notification; makes the first ready point
     * play track 0 when no explicit track was requested.
     */
    private boolean				autoPlayPending;
    /**
     * The REQUEST_SET_* code and row index of a sound assignment waiting for a permission; -1 in
     * both means nothing is pending. They survive the trip to the settings screen or permission
     * dialog and are cleared when that finishes or is declined.
     */
    private int					pendingStorageRequest	= -1;
    private int					pendingStorageResult	= -1;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType			streamType	= PlayerType.STREAM;

    /**
     * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only while it is
     * set.
     */
    private boolean				needRefresh;
    private MenuItem			refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner once refreshMenuItem is found. Saved across recreation.
     */
    private boolean				refreshSpinning;

    /**
     * Reused by showToast so a new message replaces the visible text instead of queueing another
     * toast.
     */
    private Toast				toast		= null;

    private CacheSource			cacheHandle;
    /**
     * Tint colors set by applyThemeColors; the indicators use primary for an active mode and
     * secondary for an inactive one.
     */
    private int					primaryColor	= -536870913;
    private int					secondaryColor	= -536870913;

    /**
     * True when the track resource arrays need expansion by the playlist manager; it decides
     * whether onRestart reloads and onStop saves, and is kept in instance state.
     */
    private boolean				playlistExpandable;

// ---------------------------------------------------------------------------------------------------------
// Variables: Dialogs
// ---------------------------------------------------------------------------------------------------------

    private View					infoView;

    /**
     * True while the track-info dialog should be showing; cleared by the dialog's OK and cancel
     * handlers and saved across recreation.
     */
    boolean							showingTrackInfo;
    /**
     * Contents of the track-info dialog, written by storeTrackInfo or the InfoCallback and read by
     * onPrepareDialog. Keeping them in fields and instance state lets a recreated activity rebuild
     * the dialog without fetching again.
     */
    String							infoTitle;
    String							infoAlbum;
    String							infoArtist;
    String							infoYear;
    String							infoShoutcast;
    String							infoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and restored by a posted
     * scrollTo in onPrepareDialog.
     */
    int								infoScrollY;

    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO) and
     * read by onPrepareDialog to start the fetch; saved as a Parcelable so a recreated activity
     * starts the fetch again.
     */
    AudioItem                       pendingItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask                   pendingTask;
    /**
     * Uri of the last live stream whose metadata fetch returned no info; hasNewHtml refuses to
     * query that uri again. Volatile, so a write from the fetch callback is seen by the main
     * thread whichever thread makes it.
     */
    volatile String                 lastBadHtml;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean                             retainingInstance;

// ---------------------------------------------------------------------------------------------------------
// Variables: Services & Broadcasts
// ---------------------------------------------------------------------------------------------------------

    private boolean						serviceBound	= false;
    /**
     * Marks a bindService call in flight so onStart does not bind a second time; onStop resets
     * both binding flags after unbinding.
     */
    private boolean						serviceBinding	= false;
    /**
     * Feature switches for the long-press menu entries; shuffleEnabled is the one
     * onCreateOptionsMenu checks before keeping the share item.
     */
    private boolean						ringtoneEnabled		= true;
    private boolean						notificationEnabled	= true;
    private boolean						alarmEnabled	= true;
    private boolean						shareEnabled	= true;
    private boolean						shuffleEnabled	= true;

    /**
     * Flipped on each blink tick, so the current-time text alternates between hidden and shown.
     */
    private boolean						blinkState		= false;

    /**
     * Obtained in onCreate; every receiver registration and removal goes through it.
     */
    private LocalBroadcastManager		broadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered: created in onStart,
     * unregistered and nulled in onStop.
     */
    private AudioServiceReceiver		audioReceiver;
    private SetRingtoneReceiver			ringtoneReceiver;
    private PlaylistManagerReceiver		playlistReceiver;
    /**
     * Set by cacheConnection on connect. While it is null, cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService   		audioCacheService;
    private boolean             		audioCacheBound;
    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
     * a stop blanks the title, and it is saved in instance state.
     */
    private String				statusText;
    /**
     * Cancelled and nulled in onStop.
     */
    private CacheSyncTask       cacheTask;

// ---------------------------------------------------------------------------------------------------------
// Other Variables
// ---------------------------------------------------------------------------------------------------------

    private TextView			titleView;
    /**
     * Looked up on demand and nulled in onStop, so views are fetched again after the activity
     * restarts.
     */
    private SeekBar				seekBar;
    /**
     * The current-time text view; positions are written into it, and it is also the view that
     * blinks while paused.
     */
    private TextView			blinkView;
    private TextView			totalTimeView;
    /**
     * Only one of play and pause is visible at a time; updatePlayPauseButtons switches them.
     */
    private ImageButton			playButton;
    private ImageButton     	pauseButton;

// ---------------------------------------------------------------------------------------------------------
// Other Variables: Activity Helper
// ---------------------------------------------------------------------------------------------------------

    private static AndromoActivity.ParentChecker	activityHelper	= new AndromoActivity.ParentChecker();

// ---------------------------------------------------------------------------------------------------------
// Other Variables: Handlers, Runnables and MessageQueues
// ---------------------------------------------------------------------------------------------------------

    private final Handler		handler			= new Handler();
    /**
     * Tick callback for BlinkController, which is started when playback pauses. Each tick flips
     * the current-time text between visible and invisible; stopTitleBlink stops the controller and
     * forces the view visible so it cannot stay hidden.
     */
    private BlinkController		blinker			= new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (blinkView != null)
            {
                blinkView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Builds share text for one track: the title, then album, artist and year in brackets, each
     * only when non-empty and comma separated, then the uri when it is shareable. Without a title
     * it uses the bare uri. The result is always formatted into listening_to, so a null item
     * formats an empty string. Example: title Song, artist Band, year 1999 and no album give Song
     * (Band, 1999).
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                boolean hasAlbum = (audioItem.album != null) && (audioItem.album.length() > 0);
                boolean hasArtist = (audioItem.artist != null) && (audioItem.artist.length() > 0);
                boolean hasYear = (audioItem.year != null) && (audioItem.year.length() > 0);

                // Brackets are added only when at least one of the three fields exists, so a bare
                // title gets no empty brackets.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += audioItem.album;

                        if (hasArtist)
                            title += ", " + audioItem.artist;

                        if (hasYear)
                            title += ", " + audioItem.year;
                    }
                    else if (hasArtist)
                    {
                        title += audioItem.artist;

                        if (hasYear)
                            title += ", " + audioItem.year;
                    }
                    else if (hasYear)
                        title += audioItem.year;

                    title += ")";
                }

                // A shareable uri follows the bracketed title after one space.
                if (audioItem.hasShareableUri())
                    nowPlaying = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
                else
                    nowPlaying = title;
            }
            else
            {
                // With no title the uri alone is used; an item with neither leaves the text empty.
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                    nowPlaying = audioItem.uri;
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL when the key is absent. Because
     * getString supplies that default, the fallbacks below run only when prefs is null: the
     * playlist's mode, then the service's mode, then SEQUENTIAL. A stored name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String shuffleModeName = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup as loadShuffleMode, for repeat mode, with OFF as the default at each level.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String repeatModeName = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Named preference file holding the shuffle and repeat settings; list position and player
     * state go to getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("frog.makcrit.mak.plekenture.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

// ---------------------------------------------------------------------------------------------------------
// Service/Broadcast Receivers
// ---------------------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Mirrors AudioService broadcasts into the controls. Every broadcast is dropped unless
         * this activity's list is the playlist the service is playing, so a screen showing another
         * list keeps its idle state.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylist())
                return;

            if (ACTION_STATE_CHANGED.equals(action))
            {
                String stateName = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name, so
                // every STATE_CHANGED broadcast must carry one.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState)
                {
                    // Preparing shows the pause button and resets the bar and time to 0:00 before
                    // any POSITION_CHANGED arrives.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // onStop may have nulled seekBar, so it is looked up again. The title is
                    // blanked unless it currently shows no_track.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null)
                            if (statusText.equals(getString(R.string.no_track)) == false)
                            {
                                setTrackTitle("");
                            }
                        break;
                    }
                    // bindPlayerState reloads duration, position and title and restarts the
                    // one-second position polling.
                    case Playing:
                    {
                        bindPlayerState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Only Paused starts the blinking of the current-time text; the other states
                    // stop it.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws all rows; recyclerView is assumed set, which onCreate
                // does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (ACTION_POSITION_CHANGED.equals(action))
            {
                if (seekBar != null)
                {
                    // Missing position extras count as 0; the same value drives the bar and the
                    // formatted time text.
                    int seekPosition = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.formatTime(seekPosition);
                    setCurrentTimeText(currentTime);
                }
            }
            else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String nowPlaying = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text arriving while the service is
                // stopped is blanked, unless the title currently reads no_track, in which case the
                // new text is shown.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    nowPlaying = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null))
                {
                    if (statusText.equals(getString(R.string.no_track)) == false)
                        nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if (ACTION_TRACK_CHANGED.equals(action))
            {
                // nothing
            }
            else if (ACTION_ERROR.equals(action))
            {
                // Service errors replace the track title until the next title update.
                String errorText = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (ACTION_RINGTONE_SET.equals(action))
            {
                // nothing
            }
            else if (ACTION_RINGTONE_ERROR.equals(action))
            {
                // nothing
            }
        }
    }

    /**
     * Reacts to Audio46995_PlaylistManager results. Loaded and expanded lists are taken from the
     * manager's static current playlist rather than the intent, given the repeat and shuffle modes
     * from preferences, synced into the service and shown. A NOT_LOADED result starts a full
     * expansion instead, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("frog.makcrit.mak.plekenture.Audio46995.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // updateService is decided against the old list, before playlist is replaced: the
                // service follows the new list only if it has none or was playing the old version
                // of this same playlist.
                boolean updateService = false;
                if (audioService != null)
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))
                        updateService = true;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio46995_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Modes come from preferences rather than the loaded file, so changes made
                    // since the file was written win.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and playback state into the new list
                    // when the service is on the same playlist.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A freshly loaded list is saved straight back through savePlaylist, which
                    // also publishes it as the manager's current playlist.
                    savePlaylist();

                    // audioService is non-null here, since updateService is only set after a null
                    // check.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    bindPlayerState();	// sync player title/current time/total time/seekbar/play/pause buttons

                    // A service paused on this list gets its time text blinking again after the
                    // controls were refreshed.
                    if ((audioService != null) && isCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("frog.makcrit.mak.plekenture.Audio46995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing saved to load: rebuild from the resource arrays through the manager,
                // which answers with PLAYLIST_EXPANDED or ERROR.
                loadAndExpandPlaylist();
            }
            else if ("frog.makcrit.mak.plekenture.Audio46995.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = false;
                if (audioService != null)
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))
                        updateService = true;

                // Same adoption as PLAYLIST_LOADED, except the expand request already asked the
                // manager to save, so no savePlaylist here.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio46995_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner started by loadAndExpandPlaylist stops whether or not a playlist
                // came back.
                stopRefreshSpinner();
            }
            else if ("frog.makcrit.mak.plekenture.Audio46995.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing
            }
            else if ("frog.makcrit.mak.plekenture.Audio46995.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion error needs UI work; load and save errors end here without a
                // change. valueOf throws on an unknown status name.
                String statusName = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    switch(PlaylistStatus.valueOf(statusName))
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }


// ---------------------------------------------------------------------------------------------------------
// Runnables
// ---------------------------------------------------------------------------------------------------------

    private Runnable	seekRunnable	= new Runnable()
    {
        // Polls the service position once a second while playing, updating the bar and time text,
        // then reposts itself through the seek bar. It stops rescheduling once playback is not
        // running or the seek bar is gone; bindPlayerState starts it again.
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.formatTime(seekPosition);
                    setCurrentTimeText(currentTime);
                }
                else
                {
                    // -1 means no position is available; ProgressBar clamps the value to 0, and
                    // the text shows 0:00.
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Connection for AudioService; the binder exposes the service through
     * ServiceBinder.serviceRef.
     */
    private ServiceConnection	playerConnection	= new ServiceConnection()
    {
        // On connect: refresh the controls, resume blinking if the service is paused on this list,
        // reconcile playlists, then run any pending auto-play. An empty service receives this
        // list. A service already holding the same playlist keeps its instance, and this activity
        // and its adapter adopt it, so both share one object and one current index.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Later steps check audioService again, in case the reference yields null.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            bindPlayerState();

            if (audioService != null)
            {
                if (isCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }

                // mayAutoPlay allows starting only when nothing plays, or when the service is
                // paused on another list; a paused track of this list is left for the user to
                // resume. Example: launched with AutoPlayTrack 3 while the service is stopped,
                // track 3 plays. Both markers are cleared either way, so auto-play happens at most
                // once.
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentList);
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (mayAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn after the playlist reconciliation.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag changes; audioService keeps its old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * True when the service's playlist is the same playlist as the one shown, per isSamePlaylist;
     * false while no service or no list exists. Most control updates are gated on it.
     */
    private boolean isCurrentPlaylist()
    {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Connection for AudioCacheService; on connect it selects one cache file by name and preloads
     * another.
     */
    private ServiceConnection			cacheConnection	= new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Audio46995_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Dropping the connection clears the bound flag and cacheHandle; audioCacheService
            // itself keeps its reference.
            audioCacheBound = false;
            cacheHandle = null;
        }
    };

// ---------------------------------------------------------------------------------------------------------
// Public Methods: playlist adapter listeners
// ---------------------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(int itemIndex)
    {
        // Negative indexes are ignored; any other tap starts that row through playTrackAt.
        if (itemIndex < 0)
            return;

        playTrackAt(itemIndex);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share), and the item id carries the row index, which
     * onContextItemSelected decodes. The ringtone entry also needs a phone radio per
     * hasPhoneService.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist != null)
            if (playlist.isValidIndex(itemIndex))
            {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null)
                {
                    // The info entry exists only for a real item; a missing item gets a generic
                    // header and still the sound and share entries.
                    menu.setHeaderTitle(audioItem.title);

                    menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                if (ringtoneEnabled && hasPhoneService())
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);

                if (notificationEnabled)
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);

                if (alarmEnabled)
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

                if (shareEnabled)
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
    }

// ---------------------------------------------------------------------------------------------------------
// Public Methods: AndromoActivity abstract methods overriden
// ---------------------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio46995_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Back from the write-settings screen: resume the pending sound assignment if the permission
     * is now granted, otherwise drop it. resultCode is not consulted; canWriteSettings is checked
     * directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
            {
                if (canWriteSettings())
                {
                    // setSoundWithPermission stores the same pair again and continues with the
                    // storage-permission step.
                    if ((pendingStorageRequest != -1) && (pendingStorageResult != -1))
                        setSoundWithPermission(pendingStorageRequest, pendingStorageResult);
                }
                else
                {
                    pendingStorageRequest = -1;
                    pendingStorageResult = -1;
                }

                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

// ---------------------------------------------------------------------------------------------------------
// Public Methods: OnClickListener implementation
// ---------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v)
    {
        // Dispatches the control buttons by view id.
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play first hands this activity's list to the service, so it always switches
                    // the service to this playlist, starting at the list's current index, or 0
                    // without a list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop go to the service even when it is playing another playlist.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Prev and next drive the service only when it plays this list; otherwise they
                // move the local selection and redraw rows, and with no list they show an error.
                if (isCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between the two modes, reading the current one from
                // preferences.
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();

                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode currentRepeatMode;

                currentRepeatMode = loadRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading
                // the current mode from preferences rather than the playlist.
                switch (currentRepeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index, to
     * the activity's own preferences. commit writes synchronously, so the values are on disk
     * before onPause or a refresh continues.
     */
    protected void savePlaybackPosition()
    {
        LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager == null)
            return;

        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 comes back when no row is fully visible, for example in an empty list, and is stored
        // as 0.
        if (pos == -1)
            pos = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putInt(KEY_LIST_INDEX, pos);

                if (playlist != null)
                {
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                prefsEditor.commit();
            }
        }
    }

// ---------------------------------------------------------------------------------------------------------
// Public Methods: Activity callbacks
// ---------------------------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items without an id (-1) go to the superclass. Otherwise the group id picks the action
        // and the item id is the row index. Every known group consumes the selection: a break
        // reaches the final return true as well.
        final int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // Sound assignments first need WRITE_SETTINGS on API 23 and later; without it the user
            // is sent to the system screen and the request resumes in onActivityResult.
            case 1:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_SET_RINGTONE, index);
                    else
                        requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, index);
                    return true;
                }
                break;
            }
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    else
                        requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION_SOUND, index);
                    return true;
                }
                break;
            }
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_SET_ALARM_SOUND, index);
                    else
                        requestWriteSettingsAndSet(REQUEST_SET_ALARM_SOUND, index);
                    return true;
                }
                break;
            }
            // Sharing sends the track text as text/plain through ACTION_SEND; a missing item or
            // list only shows a toast.
            case 4:
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    String description = "";

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            description = buildNowPlayingText(audioItem);
                            // An empty description falls back to listening_to with the app name.
                            if (description.length() == 0)
                                description = getString(R.string.listening_to, AppNames.getName(this, accentColor));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            // Track info only records the item and shows the spinner; onPrepareDialog starts the
            // actual fetch.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.trackType.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }

                return true;
            }

            // Only downloadable, non-live tracks. A PendingIntent that plays this row through
            // AudioService goes to the cache along with the download, with autoplay requested.
            // That play intent also carries a second PendingIntent asking the playlist manager to
            // load the saved playlist file.
            case 11:	// download and play
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && (audioItem.trackType.isLiveStream() == false))
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator. With
                            // flags 0, a matching request code and intent would return an existing
                            // PendingIntent with its old extras, so separate downloads would share
                            // one play target.
                            int actionIntentId = IdGenerator.next();

                            PendingIntent pendingIntent = null;
                            String title = audioItem.title;

                            Intent actionIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, this, AudioService.class);
                            actionIntent.putExtra(EXTRA_TRACK_INDEX, index);
                            actionIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (playlist != null)
                                actionIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", playlist.id);
                            actionIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX", Audio46995_PlaylistManager.getActionPrefix());
                            if ((title != null) && (title.isEmpty() == false))
                                actionIntent.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", title);

                            Intent playlistLoadIntent = Audio46995_PlaylistManager.createLoadIntent(this, "Audio46995_playlist.json");
                            actionIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                            pendingIntent = PendingIntent.getService(this, actionIntentId, actionIntent, 0);
                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise the same
                                // request goes to AudioCacheService as a DOWNLOAD intent.
                                if (audioCacheService != null)
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                else
                                {
                                    Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;
            }
            // Download only: the same checks as above, with autoplay off and no play intent.
            case 12:	// download only
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && (audioItem.trackType.isLiveStream() == false))
                        {
                            if (audioCacheService != null)
                                audioCacheService.downloadAudio(audioItem.uri, false);
                            else
                            {
                                Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                            return true;
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the selection still ends as
            // consumed.
            case 13:	// cancel download
            {
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Both groups start the row the same way a tap does.
            case 14:
            case 15:
            {
                playTrackAt(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause, stop and rewind act on the player only when the row is the current track of
            // the playlist the service is playing.
            case 16:
            {
                if ((audioService != null) && (playlist != null))
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                break;
            }
            case 17:	// stop
            {
                if ((audioService != null) && (playlist != null))
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                break;
            }
            // Rewinding the current track seeks the player to 0 and resets its stored cache
            // progress; for any other row only the cache progress is reset, which needs the bound
            // cache service.
            case 18:	// rewind to the beginning
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);

                        reset = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);

                            reset = true;
                        }
                    }

                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                        return true;
                    }
                }
                break;
            }
            // Deleting works with or without a bound cache service, falling back to a DELETE
            // intent.
            case 19:	// delete from cache
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCached(audioItem.uri);
                        else
                        {
                            Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }

                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores the dialog and status state, then obtains the
     * playlist. If the manager is already expanding, this waits for its broadcast. If the tracks
     * need expansion, a load is requested with a maximum age of 60 × 60 × 24 × 1000 = 86,400,000
     * ms, or 0 when track info is being restored. Otherwise the list is built here from the
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio46995_activity_title);

        // The controls are inflated into the stub before any button lookup. setInflatedId(NO_ID)
        // keeps the inflated root's own layout id instead of replacing it.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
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

        // The layout must contain the recycler; it is used without a null check here and in many
        // handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppNames.getId(this);

        // The local flag also turns true when a fetch was in progress, which selects the 0-age
        // load below; the field keeps only the saved dialog flag.
        boolean showingTrackInfo = false;
        if (savedState != null)
        {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys here must match those written in onSaveInstanceState, including LastBad7Html.
            lastBadHtml = savedState.getString("LastBad7Html");

            pendingItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showingTrackInfo = true;
            }

            infoTitle = savedState.getString("TrackInfoTitle");
            infoAlbum = savedState.getString("TrackInfoAlbum");
            infoArtist = savedState.getString("TrackInfoArtist");
            infoYear = savedState.getString("TrackInfoYear");
            infoShoutcast = savedState.getString("TrackInfoShoutcast");
            infoDescription = savedState.getString("TrackInfoDescription");
            infoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent creatingIntent = getIntent();
        if (creatingIntent != null)
        {
            // AutoPlayTrack is honoured only on a fresh start, so recreation, such as a rotation,
            // does not restart playback.
            if (savedState == null)
                autoPlayTrack = creatingIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = creatingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = ((savedState == null) && !fromNotification);	// if no saved state and not from notification, start playing automatically

        // isExpanding means a manager request is already running; its broadcast will deliver the
        // list.
        if (!Audio46995_PlaylistManager.isExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio46995_track_types, R.array.Audio46995_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                if (!showingTrackInfo && (pendingItem == null))
                    loadPlaylist(60 * 60 * 24 * 1000L);
                else
                    loadPlaylist(0L);
            }
            else
            {
                // Non-expandable tracks are built synchronously: folder, the four resource arrays,
                // modes from preferences and this class as owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio46995/playlist_388441_341420_46995";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(
                    this,
                    R.array.Audio46995_track_files,
                    R.array.Audio46995_track_titles,
                    R.array.Audio46995_track_descriptions,
                    R.array.Audio46995_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                Playlist newList = resourceBuilder.build();
                playlist = newList;

                refreshAdapter();
            }
        }
        else
        {
            // While the manager is busy, the flags are computed only on a fresh start; after
            // recreation the restored values stand.
            if (savedState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio46995_track_types, R.array.Audio46995_track_files);
                needRefresh = playlistExpandable;
            }

            // The spinner is started only if the manager is loading; startRefreshSpinner records
            // the request if the menu is not built yet.
            if (Audio46995_PlaylistManager.isLoading(this))
                startRefreshSpinner();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates each managed dialog once; onPrepareDialog fills it before every showing. The info
     * view is kept in infoView so onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(infoView)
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

            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the spinner cancels the task and removes the dialog, so the
                        // next request builds a fresh one.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. The share item is kept and shown as an icon only when
     * shuffleEnabled is set, and the refresh item only when needRefresh is set. A spinner
     * requested before the menu existed starts here, now that refreshMenuItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shuffleEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * Cancels any track-info task and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar actions; ids not marked handled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Refresh saves the scroll position and player state first, then rebuilds the list
                // through the manager.
                savePlaybackPosition();
                loadAndExpandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                // Repeat menu items need a playlist; without one they fall through to the
                // superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share:
            {
                String description = "";

                // Share prefers the live service state: the now-playing text, unless it is
                // no_track, plus the current item's shareable uri. Without a prepared service it
                // describes the list's current item. If both give nothing, the app name is used.
                if ((audioService != null) && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                        (title.equals(getString(R.string.no_track)) == false))
                        description = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUri())
                    {
                        if (description.length() > 0)
                            description += " ";
                        description += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    description = buildNowPlayingText(audioItem);
                }

                if (description.length() == 0)
                    description = getString(R.string.listening_to, AppNames.getName(this, accentColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                handled = true;
                break;
            }

            // Shuffle menu items leave handled false, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            default:
                break;
        }

        if (handled)
            return true;
        else
            if (super.onOptionsItemSelected(item))
                return true;

        return false;
    }

    /**
     * The scroll position is persisted each time the activity leaves the foreground;
     * retainingInstance is reset at the same time.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * Runs before every showing of a managed dialog. For the info dialog it fills each field and
     * hides the heading, divider and text of any empty one. For the progress dialog it starts the
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Filled only while the dialog is meant to show; otherwise it keeps its previous
            // contents.
            if (showingTrackInfo && (infoView != null))
            {
                TextView titleText;
                titleText = (TextView)infoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((infoTitle != null) && (infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                if ((infoArtist != null) && (infoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
                if ((infoAlbum != null) && (infoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
                if ((infoYear != null) && (infoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if ((infoShoutcast != null) && (infoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
                if ((infoDescription != null) && (infoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the views are laid out; a scrollTo
                        // before layout has nothing to scroll.
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // The fetch has three paths: live streams query stream metadata unless the uri failed
            // last time, bundled assets are read from their asset file descriptor, and other
            // tracks go through MetadataTask on the uri.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null)
            {
                if (audioItem.trackType.isLiveStream())
                {
                    // A stream that returned nothing last time is not fetched again; the dialog
                    // then shows only the item's title and description.
                    if (hasNewHtml(audioItem.uri))
                    {
                        pendingItem = audioItem;

                        MetadataFetchTask.DownloadCallback callback = new MetadataFetchTask.DownloadCallback()
                        {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo)
                            {
                                if (streamInfo == null)
                                    lastBadHtml = audioItem.uri;	// remember the failing stream so it is not queried again
                                showTrackInfo(audioItem, streamInfo);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                            }
                        };
                        MetadataFetchTask infoTask = new MetadataFetchTask(callback);
                        pendingTask = infoTask;
                        infoTask.execute(audioItem.uri);
                        return;
                    }

                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }

                pendingItem = audioItem;

                // Results are posted through handler, created on the main thread, so the dialog
                // calls run there whatever thread delivers them. A missing or empty title falls
                // back to the item's own, and the description always comes from the item.
                InfoCallback callback = new InfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        final String title = (info != null) ? info.title : null, artist = (info != null) ? info.artist : null;
                        final String album = (info != null) ? info.album : null, year = (info != null) ? info.year : null;
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null)
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GET_TRACK_INFO);

                                    infoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
                                    infoArtist = artist;
                                    infoAlbum = album;
                                    infoYear = year;
                                    infoShoutcast = "";
                                    infoDescription = audioItem.description;

                                    infoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                    }
                };
                if (audioItem.isAsset())
                {
                    AssetInfoTask infoTask = new AssetInfoTask(callback);
                    pendingTask = infoTask;
                    try
                    {
                        String fileUri = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder: folder a/b and uri
                        // x.mp3 give a/b/x.mp3.
                        if ((folder != null) && (!"".equals(folder)))
                            fileUri = folder + "/" + fileUri;
                        AssetFileDescriptor afd = getAssets().openFd(fileUri);
                        infoTask.execute(afd);
                        return;
                    }
                    catch(IOException ex)
                    {
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    storeTrackInfo(audioItem, null);
                                    infoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        return;
                    }
                }

                MetadataTask metadataTask = new MetadataTask(callback);
                pendingTask = metadataTask;
                metadataTask.execute(audioItem.uri);
            }
            else
            {
                // Without a pending item there is nothing to fetch, so the spinner is just
                // removed.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
            }
        }
    }

    /**
     * Checks the submenu items that match the saved modes each time the menu opens; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int menuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleSubMenu.findItem(menuItemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode mode = loadRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }

                MenuItem modeItem = repeatSubMenu.findItem(menuItemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage answers come back under the REQUEST_SET_* code used as requestCode; if granted, the
     * row saved in pendingStorageResult is set as that sound. The pending pair is cleared in every
     * case, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                if (grantResults.length > 0)
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setAsSound(pendingStorageResult, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case REQUEST_SET_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0)
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setAsSound(pendingStorageResult, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case REQUEST_SET_ALARM_SOUND:
            {
                if (grantResults.length > 0)
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setAsSound(pendingStorageResult, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingStorageRequest = -1;
        pendingStorageResult = -1;
    }

    /**
     * Back from stopped, expandable lists read the manager's saved status: EXPANDED triggers a
     * fresh expansion and SAVED a load with a one-day maximum age; other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();

            PlaylistStatus playlistStatus = Audio46995_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                loadAndExpandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(60 * 60 * 24 * 1000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set only here, and reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is written only while the info
     * dialog is showing; otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (infoView != null))
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService and registers the three receivers; onStop undoes each step.
     * bindPlayerState runs at once, so the controls show the last known state until the connection
     * arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding)	// we are not bound but we could be binding
        {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type
            // travel with the bind intent.
            Intent startIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("frog.makcrit.mak.plekenture.Audio46995.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("frog.makcrit.mak.plekenture.Audio46995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("frog.makcrit.mak.plekenture.Audio46995.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("frog.makcrit.mak.plekenture.Audio46995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("frog.makcrit.mak.plekenture.Audio46995.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        bindPlayerState();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache pass,
     * unbinds and unregisters. titleView and seekBar are nulled so they are looked up again after
     * the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
            if (!Audio46995_PlaylistManager.isSaving(this))
                savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (this.serviceBound)
        {
            unbindService(playerConnection);

            this.serviceBound = false;
            this.serviceBinding = false;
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
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A backgroundColor of -1 means no swatch color, so the controls keep their background; the
     * text and icon tints are reapplied with textColor either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor)
    {
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);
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


// =========================================================================================================
// Protected and private methods
// =========================================================================================================

    private void applyThemeColors(int suggestedColor)
    {
        // -1 means no suggestion: take the primary color from the toolbar theme when one is set,
        // or else keep the current primaryColor. secondaryColor is derived from primary through
        // the same theme, or equals primary without one. Playback buttons and times use primary;
        // shuffle and repeat start with secondary.
        if (suggestedColor == -1)
        {
            int swatchTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (swatchTheme != 0)
            {
                Context swatchContext = ThemeUtils.createThemedContext(this, swatchTheme);

                suggestedColor = ThemeUtils.getPrimaryColor(swatchContext);
                this.primaryColor = suggestedColor;
            }
        }
        else
            this.primaryColor = suggestedColor;

        this.secondaryColor = this.primaryColor;

        int swatchTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (swatchTheme != 0)
        {
            Context swatchContext = ThemeUtils.createThemedContext(this, swatchTheme);
            this.secondaryColor = ThemeUtils.getSecondaryColor(swatchContext, this.primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
    }

    /**
     * Sends one row to SetRingtoneService as the given RingtoneManager type. It needs mounted
     * external storage, a playlist, a valid index, a non-live track, and for ringtones a phone
     * radio; each failed check shows a toast naming the problem.
     */
    private void setAsSound(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))	// we can access external storage
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    if (audioItem.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed without a phone radio; only
                    // ringtones need one.
                    if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE))
                    {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra(EXTRA_AUDIO_ITEM, audioItem);
                        serviceIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);	// assets folder
                        serviceIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
                        startService(serviceIntent);
                    }
                    else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

    }

    /**
     * The view is looked up on first use and cached in blinkView.
     */
    private void setCurrentTimeText(String time)
    {
        if (blinkView == null)
            blinkView = (TextView)findViewById(R.id.time_current);

        if (blinkView != null)
            blinkView.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Brings the control strip in line with the service. Without a service, or when it plays
     * another list, everything resets to no_track and 0:00. Otherwise the bar's max becomes the
     * duration, position and total time are written, the title is replaced only when it is unset
     * or no_track, and polling starts if playing.
     */
    private void bindPlayerState()
    {
        // Always looked up again, because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService == null || !isCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isPrepared())
        {
            seekBar.setMax(audioService.getDuration());
            // A title already showing real text is kept, so error or status text set by broadcasts
            // is not overwritten.
            if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                setTrackTitle(audioService.getNowPlayingText());
            int seekPosition = audioService.getPosition();
            String currentTime;
            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                currentTime = TimeFormatter.formatTime(seekPosition);
            }
            else
            {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);
            int duration = audioService.getDuration();
            // A duration of -1 shows as 0:00.
            String totalTime = (duration != -1) ? TimeFormatter.formatTime(duration) : "0:00";
            setTotalTimeText(totalTime);
            // Starts the one-second polling loop in seekRunnable.
            if (audioService.isPlaying())
                seekBar.postDelayed(seekRunnable, 1000);
        }
        else
            seekBar.setProgress(0);

        // A new listener is installed on every call; only user drags seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The player seeks only when it plays this list; the time text follows the drag
                // either way.
                if (fromUser)
                    if (audioService != null)
                    {
                        if (isCurrentPlaylist())
                            audioService.seekTo(progress);
                        String currentTime = TimeFormatter.formatTime(progress);
                        setCurrentTimeText(currentTime);
                    }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request in refreshSpinning for onCreateOptionsMenu. Example: called from onCreate before the
     * menu is built, it leaves refreshSpinning true.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
        refreshSpinning = (refreshMenuItem == null) ? true : false;
    }

    /**
     * Clears the pending spinner request even when the menu item was never created.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * WRITE_SETTINGS became a special, user-granted permission in API 23; earlier versions grant
     * it at install, so they always return true.
     */
    private boolean canWriteSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= 23)
        {
            if (Settings.System.canWrite(this))
                return true;
        }
        else
            return true;

        return false;
    }

    /**
     * Second step of a sound assignment, which needs WRITE_EXTERNAL_STORAGE. When granted it sets
     * the sound at once and clears the pending pair. Otherwise it requests the permission, first
     * explaining in a dialog when Android asks for a rationale. The request code is the
     * REQUEST_SET_* type, so onRequestPermissionsResult can finish with pendingStorageResult.
     */
    private void setSoundWithPermission(final int type, final int index)
    {
        pendingStorageRequest = type;
        pendingStorageResult = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)	// we need permission to access external storage
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored pending code, which holds type unless the
                                // request was cleared in between.
                                ActivityCompat.requestPermissions(Audio46995.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingStorageRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingStorageRequest = -1;
                                pendingStorageResult = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingStorageRequest = -1;
                        pendingStorageResult = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            switch (type)
            {
                case REQUEST_SET_RINGTONE:
                {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SET_NOTIFICATION_SOUND:
                {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SET_ALARM_SOUND:
                {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingStorageRequest = -1;
            pendingStorageResult = -1;
        }
    }

    /**
     * First step when WRITE_SETTINGS is missing: explain, then open the system screen for this
     * package. The pending pair survives until onActivityResult decides; negative or cancel clears
     * it.
     */
    private void requestWriteSettingsAndSet(final int type, final int index)
    {
        pendingStorageRequest = type;
        pendingStorageResult = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:frog.makcrit.mak.plekenture"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingStorageRequest = -1;
                        pendingStorageResult = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingStorageRequest = -1;
                pendingStorageResult = -1;
            }
        });
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMillis is passed on as the maximum accepted
     * age.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio46995.PlaylistManager.action.LOAD", null, this, Audio46995_PlaylistManager.class);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio46995_playlist.json");
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager saves its static current playlist, so this list is published there before the
     * SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio46995.PlaylistManager.action.SAVE", null, this, Audio46995_PlaylistManager.class);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio46995_playlist.json");
        Audio46995_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Requests a rebuild from the track resource arrays. A definition carrying folder, modes and
     * owner is published as the manager's current playlist first, and the manager is told to save
     * after expanding. The refresh spinner runs until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void loadAndExpandPlaylist()
    {
        Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio46995.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio46995_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio46995/playlist_388441_341420_46995";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlistDefinition = builder.build();
        Audio46995_PlaylistManager.setCurrentPlaylist(playlistDefinition);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46995_track_files);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46995_track_titles);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46995_track_descriptions);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46995_track_types);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio46995_playlist.json");
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Hands newList to the service while keeping what it plays. A service list of another playlist
     * leaves the service untouched. A same-playlist list that differs from the field playlist,
     * which callers have already set to newList, passes its current track over by index. If that
     * index is invalid or no longer holds the playing item, the item is searched in newList by
     * identity, then by uri.
     */
    private void syncServicePlaylist(Playlist newList)
    {
        if ((audioService != null) && (newList != null))
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();

                if (!serviceList.isEqualTo(playlist))
                {
                    if (!serviceList.isSamePlaylist(newList))
                        return;

                    // keep the service's current track selected in the new playlist
                    int itemIndex = serviceList.getCurrentIndex();
                    // Example: the service is on index 4, but the item there is not the one
                    // playing; the playing item sits at index 6 in newList, so newList's current
                    // index becomes 6. If it cannot be found, -1 fails isValidIndex and the index
                    // is left alone.
                    if ((itemIndex == -1) || (AudioItem.areSame(serviceList.getItem(itemIndex), audioService.getCurrentItem()) == false))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            itemIndex = newList.indexOf(currentItem);
                            if (itemIndex == -1)
                                itemIndex = newList.indexOfUri(currentItem.uri);
                        }
                        else
                            itemIndex = -1;
                    }
                    if (newList.isValidIndex(itemIndex))
                        newList.setCurrentIndex(itemIndex);
                }
                // The service's playback state is copied into the new list even when the lists are
                // equal.
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 0;
        }
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager counts
     * as having a phone.
     */
    private boolean	hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Selects the index in the local list, then, if the adapter has an item there and a service is
     * known, gives the service this list and sends a play intent for that index. titleView is
     * nulled so the next title update looks it up again.
     */
    private void playTrackAt(int itemIndex)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(itemIndex);

        RecyclerView recyclerView = this.recyclerView;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null;
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, itemIndex);
                startService(intent);

                titleView = null;
                // When unbound, the same play intent is used to bind, and onServiceConnected
                // refreshes the controls.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    bindPlayerState();
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls to the saved row, then runs
     * pending auto-play. The rule is the same as in onServiceConnected, since whichever of the two
     * first has both a list and a service must start it.
     */
    private void refreshAdapter()
    {
        if (this.recyclerView == null)
            return;

        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio46995));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int pos = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }

        if (this.playlist != null)
            if (this.audioService != null)
            {
                if (this.autoPlayTrack >= 0)
                {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
                    {
                        playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                }
                else if (this.autoPlayPending)
                {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
                        playTrackAt(0);

                    this.autoPlayPending = false;
                }
            }

    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                name = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(name);
    }

    /**
     * Returns audio_event.
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, persists it and toasts
     * message when given. The service list is reshuffled only when its order differs from the
     * freshly shuffled local list, so when both are the same object it is shuffled once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        Playlist serviceList = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || !serviceList.hasSameOrder(this.playlist)))
                serviceList.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * SHUFFLE tints the icon with primaryColor; SEQUENTIAL resets the icon and tints it with
     * secondaryColor.
     */
    private void    updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = this.primaryColor;
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the local list, updates the icon, persists the enum
     * name and toasts message when given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);

        if (this.playlist != null)
            this.playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Reuses one Toast, so repeated messages replace the text instead of queueing.
     */
    private void showToast(String s)
    {
        if ((s != null) && (s.length() > 0))
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with
     * primaryColor, OFF with secondaryColor.
     */
    private void    updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns whether a stream's metadata should be fetched: false for a null uri or the uri held
     * in lastBadHtml, true otherwise.
     */
    private boolean hasNewHtml(String newHtml)
    {
        boolean fetchIt = true;

        if (newHtml == null)
            fetchIt = false;

        if (fetchIt)
        {
            if (newHtml.equals(lastBadHtml))
                fetchIt = false;
        }
        return fetchIt;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's cache path for it.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; back-button
     * dismissal goes to cancelListener.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(s);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Shows pause only when playing and the service plays this list; otherwise shows play.
     * Example: playing true while another list plays still shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isForCurrent = (playing && isCurrentPlaylist());
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (isForCurrent)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (isForCurrent)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stopping the blinker alone could leave the text hidden mid-blink, so it is forced visible.
     */
    private void stopTitleBlink()
    {
        if ((blinker != null) && (blinkView != null))
        {
            blinker.stop();
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text is recorded in statusText even when the view is not found, so it still reaches
     * instance state.
     */
    private void setTrackTitle(String trackName)
    {
        statusText = trackName;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(trackName);
    }

    /**
     * Background pass matching cache records to the playlist. For each row with a cache entry, a
     * kept entry loses its keep flag when caching is unusable or its file is gone, and a
     * DOWNLOADED entry gains keep when usable and present, else resets to NONE. With a service,
     * queued items download when allowed, stale PLAYING or STREAMING marks become STOPPED, and the
     * playing item is marked STREAMING, PLAYING or PAUSED. Returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Audio46995	activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean keepCached = NetworkUtils.canUseCache();
                boolean shouldQueue = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used so no row counts
                    // as current.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.keep)
                            {
                                if (!(keepCached && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setKeepFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (keepCached && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setKeepFlag(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            // The state comes from the record read before the keep and status
                            // updates above, so those updates do not affect the queue and stop
                            // decisions.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (shouldQueue && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                if (audioItem.isDownloadable() && (audioItem.trackType.isLiveStream() == false))
                                    activity.audioCacheService.downloadAudio(audioItem.uri, false);
                            }
                            else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!isCurrent || !isCurrentItem))
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        if (isCurrent && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the keep and DOWNLOADED checks run; no state marks
                    // change.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.keep)
                            {
                                if (!(keepCached && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setKeepFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (keepCached && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setKeepFlag(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        /**
         * Redraws all rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = false;
            if (!isCancelled())
            {
                changed = ((Boolean) result).booleanValue();
                if (changed && (activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Finishes a stream-info fetch: clears the pending task and item at once, then on the main
     * thread swaps the spinner for the info dialog.
     */
    private void    showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        this.pendingTask = null;
        this.pendingItem = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    storeTrackInfo(audioItem, streamInfo);

                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(audioItem.uri);
                }
            });
    }

    /**
     * Fills the dialog fields for a live stream. With stream info, the title gains the current
     * song and the stream field lists status, current and unique listeners, peak, maximum and
     * bitrate, one per line. With none, only the item's title and description remain. Artist,
     * album and year are always cleared.
     */
    private void    storeTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
    {
        String s;
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
        {
            String lineEnd = System.getProperty("line.separator");

            // Example: title Radio and song Tune give Radio, two line separators, then Tune; an
            // empty song leaves just Radio.
            infoTitle = (streamInfo.getSongTitle().length() > 0) ? (audioItem.title + lineEnd + lineEnd + streamInfo.getSongTitle()) : audioItem.title;
            s = "";

            // Any non-zero status counts as online.
            s += (streamInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineEnd;
            s += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineEnd;
            s += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineEnd;
            s += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineEnd;
            s += getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else
        {
            infoTitle = audioItem.title;
            s = "";
        }
        infoShoutcast = s;

        infoArtist = "";

        infoAlbum = "";

        infoYear = "";

        infoDescription = audioItem.description;
    }

}
