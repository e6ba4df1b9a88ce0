/*
 * Shows one audio playlist, built from bundled track resource arrays or loaded as a saved JSON
 * playlist through Audio49252_PlaylistManager, and drives playback through a bound AudioService.
 * onCreate builds or requests the playlist, onStart binds the service and registers local
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters. The playlist field
 * is shared with the service: onServiceConnected may adopt the service's instance, and the
 * playback actions hand the activity's instance back to it. Shuffle and repeat modes are kept in
 * shared preferences and copied onto both playlists. Row context-menu actions set a track as
 * ringtone, notification or alarm sound through SetRingtoneService after a two-step permission
 * flow, share text, manage cached downloads, or open a track-info dialog that async tasks fill in.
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
 * The activity is its own click listener for the transport and mode buttons, and the playlist
 * adapter's item-click and context-menu listener. Row taps therefore arrive in onItemClick, and
 * row menus in onCreateContextMenu and onContextItemSelected.
 */
public class Audio49252
    extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean debugEnabled = true;
    /**
     * One shared helper for every instance; isParentReachable asks it whether the parent activity
     * can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills it from AppNames.getId, and the share actions pass
     * it to AppNames.getName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * Display rotation captured once in onCreate; -1 remains if no default display was returned.
     */
    private int displayRotation = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Pending "set as" request code (1 ringtone, 2 notification, 3 alarm), kept across the
     * write-settings and storage permission dialogs; -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row index that goes with permissionRequestCode; both are reset to -1 together when
     * a request finishes, is refused or is cancelled.
     */
    private int permissionRequestTrack = -1;
    /**
     * Set when the activity hands over state for a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * The refresh action item, captured in onCreateOptionsMenu only while refreshNeeded is true;
     * null whenever the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later. Saved across recreation.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh entry; true when the playlist comes from
     * expandable track resources.
     */
    private boolean refreshNeeded;
    private boolean blinkOn = false;
    /**
     * True while the track-info dialog (id 2) should be visible; OK and cancel clear it, and it is
     * saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3); parcelled into the saved
     * state so a restart can resume the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it with interruption.
     */
    TrackInfoTask pendingTask;
    /**
     * Last stream URL whose metadata fetch failed with an exception or a bad page; isNewHtml
     * returns false for it, so that URL is shown without a new fetch. It is written from the fetch
     * task's error callback, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the info dialog's description, restored after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track-info dialog contents. Empty or null fields hide their rows, and all of them are saved
     * and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when the track resources must be expanded by the playlist manager service; it selects
     * the loading path in onCreate and onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 on a fresh launch that did not come from a notification;
     * consumed once both service and playlist are available.
     */
    private boolean autoPlayPending;
    /**
     * The activity's playlist. It may be replaced by the service's instance in onServiceConnected
     * or by the manager's instance when a load or expand finishes.
     */
    private Playlist playlist;
    private CacheSource loadTask;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast instance is reused, so a new message replaces the visible text instead of queuing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Tint for playback controls and active mode icons; applyThemeColors overwrites it from the
     * theme or toolbar swatch.
     */
    private int primaryColor = -0x20000001;
    /**
     * Tint for inactive mode icons; applyThemeColors derives it from primaryColor.
     */
    private int secondaryColor = -0x20000001;
    private boolean cacheBound;
    /**
     * True between onServiceConnected and onStop or a disconnect; decides whether playTrack must
     * bind first.
     */
    private boolean serviceBound = false;
    /**
     * Set while a bindService call is in flight, so onStart does not bind a second time; onStop
     * clears it only when it unbinds.
     */
    private boolean serviceStarting = false;
    /**
     * Feature switches. The first four gate the row context-menu entries and their handlers; the
     * last keeps or removes the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created with the activity, so it posts to the main thread; the info callbacks use it to
     * touch dialogs and toasts from task results.
     */
    private final Handler handler = new Handler();
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none, and it takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceRef; the null checks below allow this
            // lookup to yield no service.
            Audio49252.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio49252.this.serviceBound = true;
            // Update the seek bar and title at once, then blink the time label if the service is
            // paused on this same playlist.
            Audio49252.this.refreshPlaybackControls();
            if (Audio49252.this.audioService != null && Audio49252.this.isPlayingCurrentPlaylist() && Audio49252.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio49252.this.startBlink();
            }
            if (Audio49252.this.playlist != null && Audio49252.this.audioService != null) {
                Playlist servicePlaylist = Audio49252.this.audioService.getPlaylist();
                // A service with a non-empty playlist keeps it. If that playlist matches ours, its
                // instance is adopted so current index and player state are shared; a different
                // playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio49252.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio49252.this.playlist = servicePlaylist;
                        Audio49252.this.audioService.playerType = 0;
                        Audio49252.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio49252.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio49252.this.audioService.setPlaylist(Audio49252.this.playlist);
                    Audio49252.this.audioService.playerType = 0;
                    Audio49252.this.audioService.setAutoPlay(false);
                }
                boolean samePlaylist = Audio49252.this.playlist.isSamePlaylist(Audio49252.this.audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !samePlaylist): autoplay may start only
                // when nothing plays, or when the service is paused on another playlist. Example:
                // service paused on this playlist gives samePlaylist true and mayAutoPlay false,
                // so the pause is kept.
                boolean mayAutoPlay = Audio49252.this.audioService.isStopped() || Audio49252.this.audioService.isPaused() && !samePlaylist;
                // An explicit track from the intent wins over the generic start-at-0 request. Both
                // flags are cleared even when mayAutoPlay blocks playing, so autoplay is tried
                // only once.
                if (Audio49252.this.autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        Audio49252.this.playTrack(Audio49252.this.autoPlayTrack);
                    }
                    Audio49252.this.autoPlayTrack = -1;
                    Audio49252.this.autoPlayPending = false;
                } else if (Audio49252.this.autoPlayPending) {
                    if (mayAutoPlay) {
                        Audio49252.this.playTrack(0);
                    }
                    Audio49252.this.autoPlayPending = false;
                }
            }
            Audio49252.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            Audio49252.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // On connect the cache service is pointed at its cache file and preloads this
            // activity's own cache file.
            Audio49252.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio49252.this.cacheBound = true;
            Audio49252.this.cacheService.selectFile("audio_cache.dat");
            Audio49252.this.cacheService.preload("Audio49252_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio49252.this.cacheBound = false;
            // The load task is dropped with the connection.
            Audio49252.this.loadTask = null;
        }
    };
    // Toggles the current time label while playback is paused.
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Toggles between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the label's space, so
            // the controls do not shift while it blinks.
            if (Audio49252.this.currentTimeView != null) {
                TextView textView = Audio49252.this.currentTimeView;
                int n2 = Audio49252.this.blinkOn ? 0 : 4;
                textView.setVisibility(n2);
                Audio49252.this.blinkOn = !Audio49252.this.blinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so a pause or stop ends the loop by itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio49252.this.audioService != null) {
                if (Audio49252.this.seekBar != null) {
                    int n2 = Audio49252.this.audioService.getPosition();
                    // -1 means no position is available; the label then reads 0:00 and the bar
                    // takes -1.
                    if (n2 != -1) {
                        Audio49252.this.seekBar.setProgress(n2);
                        Audio49252.this.setCurrentTimeText(Audio49252.formatTime(n2));
                    } else {
                        Audio49252.this.seekBar.setProgress(n2);
                        Audio49252.this.setCurrentTimeText("0:00");
                    }
                    if (Audio49252.this.audioService.isPlaying()) {
                        Audio49252.this.seekBar.postDelayed(Audio49252.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as title, then the non-empty parts of artist, album and year in
     * parentheses, then the URI if the item reports it shareable. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)". Without a title only the URI is used. The
     * result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String string2 = "";
        if (audioItem != null) {
            String string3 = audioItem.title;
            if (string3 != null && string3.length() > 0) {
                boolean bl2;
                String string4 = audioItem.artist;
                String string5 = audioItem.album;
                String string6 = audioItem.year;
                string2 = string3;
                boolean bl3 = false;
                if (string4 != null && string4.length() > 0) {
                    bl3 = true;
                }
                boolean bl4 = false;
                if (string5 != null && string5.length() > 0) {
                    bl4 = true;
                }
                boolean bl5 = false;
                if (string6 != null && string6.length() > 0) {
                    bl5 = true;
                }
                // bl2 records that nothing has been written after the opening parenthesis yet, so
                // a comma goes only between two present parts.
                if (bl3 || bl4 || bl5) {
                    string3 = string3 + " (";
                    bl2 = true;
                    if (bl3) {
                        string3 = string3 + string4;
                        bl2 = false;
                    }
                    if (bl4) {
                        if (!bl2) {
                            string3 = string3 + ", ";
                        }
                        string3 = string3 + string5;
                        bl2 = false;
                    }
                    if (bl5) {
                        if (!bl2) {
                            string3 = string3 + ", ";
                        }
                        string3 = string3 + string6;
                    }
                    string2 = string3 + ")";
                }
                string3 = string2;
                if (audioItem.hasShareableUri()) {
                    // A space separates the text from the URI only when there is text before it.
                    if (string2.length() > 0) {
                        string3 = string2 + " ";
                    }
                    string3 = string3 + audioItem.uri;
                }
                string2 = string3;
            } else {
                string3 = audioItem.uri;
                if (string3 != null && string3.length() > 0) {
                    string2 = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, string2);
    }

    /**
     * Maps request codes 1, 2 and 3 to set-as types 1, 2 and 4. Without storage permission it
     * shows a rationale dialog or asks directly, using the code as the request code;
     * onRequestPermissionsResult finishes the job. With permission it applies the choice now and
     * clears the pending request.
     */
    private void setAsWithStoragePermission(int n2, int n3) {
        this.permissionRequestCode = n2;
        this.permissionRequestTrack = n3;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n2) {
                        // -1 is the positive button, which asks for the permission; -2 is the
                        // negative button, which drops the pending request, as does any other
                        // button.
                        switch (n2) {
                            case -1: {
                                ActivityCompat.requestPermissions(Audio49252.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio49252.this.permissionRequestCode);
                                return;
                            }
                            case -2: {
                                Audio49252.this.permissionRequestCode = -1;
                                Audio49252.this.permissionRequestTrack = -1;
                                return;
                            }
                        }
                        Audio49252.this.permissionRequestCode = -1;
                        Audio49252.this.permissionRequestTrack = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio49252.this.permissionRequestCode = -1;
                        Audio49252.this.permissionRequestTrack = -1;
                    }
                });
            } else {
                // The request code is the set-as code, so onRequestPermissionsResult can switch on
                // it to know which sound type was wanted.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, n2);
            }
        } else {
            switch (n2) {
                case 1: {
                    this.setItemAs(n3, 1);
                    break;
                }
                case 2: {
                    this.setItemAs(n3, 2);
                    break;
                }
                // Alarm requests use code 3 but set-as type 4, the value getSetAsLabel expects.
                case 3: {
                    this.setItemAs(n3, 4);
                }
            }
            this.permissionRequestCode = -1;
            this.permissionRequestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * for PlaylistManagerReceiver, and the latter falls back to expanding the resources.
     */
    private void loadPlaylist(long l2) {
        Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio49252.PlaylistManager.action.LOAD", null, this, Audio49252_PlaylistManager.class);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio49252_playlist.json");
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", l2);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. Stream info that is null or the shared empty
     * instance (compared by reference) yields just the item title. Artist, album and year are
     * blanked so onPrepareDialog hides those rows.
     */
    private void fillStreamTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcast;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title, the result is the item title, two line breaks, then the song
            // title.
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + separator + separator + streamInfo.getSongTitle() : audioItem.title;
            // A non-zero status selects the online text; the listener counts and bitrate follow,
            // one per line.
            shoutcast = this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))
                    + separator + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))
                    + separator + this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))
                    + separator + this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending fetch, then posts to the main thread to swap the progress dialog (id 3)
     * for the info dialog (id 2) with a fresh scroll offset.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio49252.this.removeDialog(3);
                    Audio49252.this.fillStreamTrackInfo(audioItem, streamInfo);
                    Audio49252.this.trackInfoScrollY = 0;
                    Audio49252.this.showingTrackInfo = true;
                    Audio49252.this.showDialog(2);
                    Audio49252.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current drawable and gets the primary tint. Sequential and any other
     * mode reset the drawable and get the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int n2;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    n2 = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    n2 = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(n2, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and then to the service's. The service playlist
     * is shuffled again only when its order differs from ours, so a single instance shared by both
     * is not shuffled twice. The mode is then saved as "PLAYLIST_MODE" and the optional message is
     * shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String string2) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value on its next
                // call.
                editor.commit();
            }
        }
        // Options-menu callers pass null and get no toast; the shuffle button passes a message.
        if (string2 != null && string2.length() > 0) {
            this.showToast(string2);
        }
    }

    /**
     * Off uses the plain repeat icon with the secondary tint; one-track uses the repeat-one icon
     * and all-tracks the plain icon, both ending with the primary tint from the filter set after
     * the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int n2;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    n2 = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    n2 = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    n2 = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(n2, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the activity's playlist, refreshes the icon, and saves
     * it as "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String string2) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (string2 != null && string2.length() > 0) {
            this.showToast(string2);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives;
     * back-press or outside dismissal goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only while playing and the service is on this playlist; otherwise the
     * play button shows. The other is GONE (8), and each view reference is looked up once when
     * first needed.
     */
    private void updatePlayPauseButtons(boolean bl2) {
        boolean bl3 = bl2 && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (bl3) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (bl3) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * False when no cache service is connected or the name is null or empty; otherwise it checks
     * the cache service's path for the file on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than the last one whose fetch failed.
     */
    private boolean isNewHtml(String string2) {
        return string2 != null && !string2.equals(this.lastBadHtml);
    }

    private static String formatTime(int n2) {
        return TimeFormatter.formatTime(n2);
    }

    /**
     * Explains why the system write-settings permission is needed. OK opens the system screen for
     * this package with request code 50, which onActivityResult handles; cancel or dismissal
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int n2, int n3) {
        this.permissionRequestCode = n2;
        this.permissionRequestTrack = n3;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int n2) {
                switch (n2) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:frog.makcrit.mak.plekenture"));
                        Audio49252.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2: {
                        Audio49252.this.permissionRequestCode = -1;
                        Audio49252.this.permissionRequestTrack = -1;
                        return;
                    }
                }
                Audio49252.this.permissionRequestCode = -1;
                Audio49252.this.permissionRequestTrack = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio49252.this.permissionRequestCode = -1;
                Audio49252.this.permissionRequestTrack = -1;
            }
        });
    }

    // Keeps the service's playlist position and state when a reloaded playlist replaces it.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service still holds the very playlist the activity had, its index is left
                // as is. A different playlist stops the handover entirely.
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Otherwise that item is searched in the new playlist,
                    // first as the same item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Example: the service plays item X at index 3, and X sits at index 5
                            // in the reloaded playlist, so index becomes 5.
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new playlist
                    // leaves the new playlist's own index in place.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Null or empty messages are skipped.
     */
    private void showToast(String string2) {
        if (string2 != null && string2.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(string2);
                this.toast.show();
            }
        }
    }

    /**
     * An argument of -1 means the primary colour comes from the toolbar theme attribute; with no
     * such theme the previous primary colour stays. Any other value is used as is. The secondary
     * colour starts equal to the primary and is derived from it when the theme exists, then both
     * tint the controls.
     */
    private void applyThemeColors(int n2) {
        if (n2 == -1) {
            int n3 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (n3 != 0) {
                this.primaryColor = n2 = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, n3));
            }
        } else {
            this.primaryColor = n2;
        }
        this.secondaryColor = this.primaryColor;
        int n4 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (n4 != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, n4), this.primaryColor);
        }
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        if ((textView = (TextView) this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.primaryColor);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.next)) != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView) this.findViewById(R.id.time_total)) != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Set-as types are 1 ringtone, 2 notification and 4 alarm. Checks run in order: external
     * storage mounted, playlist present, index valid, item not a live stream, and telephony for
     * ringtones. Each failure shows a long toast. On success SetRingtoneService gets the item,
     * playlist folder and type.
     */
    private void setItemAs(int n2, int n3) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSetAsLabel(n3)), 1).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        AudioItem audioItem = null;
        if (this.playlist.isValidIndex(n2)) {
            audioItem = this.playlist.getItem(n2);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            return;
        }
        if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSetAsLabel(n3)), 1).show();
            return;
        }
        // Devices without a phone radio cannot take a ringtone, but notification and alarm sounds
        // still pass.
        if (!this.hasTelephony() && n3 == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", n3);
        this.startService(intent);
    }

    /**
     * The view is found once and then reused; onStop leaves this reference in place.
     */
    private void setTotalTimeText(String string2) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(string2);
        }
    }

    /**
     * Moves the activity's playlist to the row. If the adapter has that row and a service
     * reference exists, it hands the playlist to the service and starts its play action with the
     * index. Without a service only the index changes.
     */
    private void playTrack(int n2) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n2);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(n2) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", n2);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // When not bound, it binds with BIND_AUTO_CREATE (1) and lets onServiceConnected
            // refresh the controls; when already bound it refreshes now.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.serviceConnection, 1);
                return;
            }
            this.refreshPlaybackControls();
        }
    }

    private void setCurrentTimeText(String string2) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(string2);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the set-as types 1, 2 and 4 and throws on anything else. Passing the permission
     * request code 3 instead of type 4 would throw.
     */
    private String getSetAsLabel(int n2) {
        int n3;
        switch (n2) {
            case 1: {
                n3 = R.string.ringtone;
                break;
            }
            case 2: {
                n3 = R.string.notification_sound;
                break;
            }
            case 4: {
                n3 = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + n2);
            }
        }
        return this.getString(n3);
    }

    /**
     * statusText is stored even if the view cannot be found. It is saved across recreation and
     * compared with the no_track string by the controls and receivers.
     */
    private void setTrackTitle(String string2) {
        this.statusText = string2;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(string2);
        }
    }

    /**
     * Publishes an empty playlist shell (folder, saved modes, owner class) as the manager's
     * current playlist, then asks the manager to expand the four track arrays into it and save it
     * afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio49252.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio49252_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio49252/playlist_388441_341420_49252";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio49252_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", R.array.Audio49252_track_files);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio49252_track_titles);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio49252_track_descriptions);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio49252_track_types);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio49252_playlist.json");
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist, and
     * scrolls to the "listIndex" row saved by savePlaylistState. If a service is present it then
     * runs the same one-shot autoplay rules as onServiceConnected; otherwise the autoplay flags
     * wait for the connection.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio49252));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int n2 = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(n2);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean bl2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist;
                // autoPlayTrack is cleared either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !bl2) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Nothing is pending, so autoPlayPending stays false and the method ends.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean bl3 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !bl3) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A shared preferences file for the modes, separate from getPreferences, which holds the list
     * position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("frog.makcrit.mak.plekenture.AudioActivity", 0);
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF; an unknown stored name makes valueOf throw. The
     * playlist and then the service are consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL, with the same fallback order as
     * getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), plus the playlist's
     * player state and current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int n2 = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (n2 == -1) {
                n2 = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", n2);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both service and playlist exist and the service's playlist is the same
     * playlist; most playback UI updates depend on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs an explicit user grant; earlier versions need
     * none.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when the telephony service is missing or the phone type is not PHONE_TYPE_NONE (0).
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With a refresh item present it expands the item's action view to show progress and clears
     * the pending flag. Without one it sets progressActive so onCreateOptionsMenu starts the
     * animation later.
     */
    private void startRefreshAnimation() {
        boolean bl2;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            bl2 = false;
        } else {
            bl2 = true;
        }
        this.progressActive = bl2;
    }

    /**
     * Finds the seek bar if needed, then zeroes it and the current-time label.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh action view if present and clears the pending flag.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressActive = false;
    }

    /**
     * Finds the seek bar again on each call, since onStop drops it. When the service plays this
     * playlist, it syncs max, position and times, starts polling if playing and enables user
     * seeking. Otherwise it disables the bar, zeroes the labels, shows no_track, stops blinking
     * and redraws the rows.
     */
    private void refreshPlaybackControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when it is unset or shows no_track, so text from a
                // now-playing broadcast is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int n2 = this.audioService.getPosition();
                String currentText;
                if (n2 != -1) {
                    this.seekBar.setProgress(n2);
                    currentText = TimeFormatter.formatTime(n2);
                } else {
                    this.seekBar.setProgress(0);
                    currentText = "0:00";
                }
                this.setCurrentTimeText(currentText);
                int n3 = this.audioService.getDuration();
                this.setTotalTimeText(n3 != -1 ? TimeFormatter.formatTime(n3) : "0:00");
                // The poller reposts itself only while playing, so this restarts it for an ongoing
                // track.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int n2, boolean bl2) {
                    // Only user drags seek. The service is moved only while it plays this
                    // playlist, but the time label follows the drag regardless.
                    if (bl2 && Audio49252.this.audioService != null) {
                        if (Audio49252.this.isPlayingCurrentPlaylist()) {
                            Audio49252.this.audioService.seekTo(n2);
                        }
                        Audio49252.this.setCurrentTimeText(Audio49252.formatTime(n2));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.resetTitleBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current one and asks the manager to save
     * it to the JSON file; PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio49252.PlaylistManager.action.SAVE", null, this, Audio49252_PlaylistManager.class);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio49252_playlist.json");
        Audio49252_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlink() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Stops the blink and leaves the time label visible; it does nothing until the label has been
     * looked up.
     */
    private void resetTitleBlink() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Icons follow the saved preferences, not the playlists' own fields.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    @Override
    public final void onItemClick(int n2) {
        // Negative positions are ignored.
        if (n2 < 0) {
            return;
        }
        this.playTrack(n2);
        Audio49252.getAudioEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row index, which onContextItemSelected reads back. An
     * invalid row gets no entries at all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int n2) {
        if (this.playlist != null && this.playlist.isValidIndex(n2)) {
            AudioItem audioItem = this.playlist.getItem(n2);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, n2, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setItemAs.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, n2, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, n2, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, n2, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, n2, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio49252_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the system write-settings screen. If the grant now exists and a
     * request is pending, the storage-permission step continues; otherwise the request is dropped.
     * Every result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int n2, int n3, Intent intent) {
        if (n2 == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionRequestTrack != -1) {
                    this.setAsWithStoragePermission(this.permissionRequestCode, this.permissionRequestTrack);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(n2, n3, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and starts its current index, or 0 without
     * a playlist. Pause and stop are forwarded to the service. Previous and next go to the service
     * when it plays this playlist, and otherwise only move this playlist's cursor and redraw the
     * rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int n2 = view.getId();
            if (n2 == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio49252.getAudioEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (n2 == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (n2 == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (n2 == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (n2 == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (n2 == R.id.indicator_shuffle) {
                // The button toggles between sequential and shuffle, starting from the saved mode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (n2 == R.id.indicator_repeat) {
                // Each tap cycles off, one track, all tracks, then back to off.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id is the row index. Item id -1 and unknown
     * groups go to the superclass, and every other group is reported as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int n2 = menuItem.getItemId();
        if (n2 == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts the
            // actual fetch.
            case 6: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(n2);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
                break;
            }
            case 1: {
                if (!this.ringtoneEnabled) break;
                // With the write-settings grant the flow goes straight to the storage permission
                // step; otherwise the write-settings dialog runs first and onActivityResult
                // resumes it.
                if (this.canWriteSettings()) {
                    this.setAsWithStoragePermission(1, n2);
                    break;
                }
                this.requestWriteSettingsPermission(1, n2);
                break;
            }
            case 2: {
                if (!this.notificationEnabled) break;
                if (this.canWriteSettings()) {
                    this.setAsWithStoragePermission(2, n2);
                    break;
                }
                this.requestWriteSettingsPermission(2, n2);
                break;
            }
            case 3: {
                if (!this.alarmEnabled) break;
                if (this.canWriteSettings()) {
                    this.setAsWithStoragePermission(3, n2);
                    break;
                }
                this.requestWriteSettingsPermission(3, n2);
                break;
            }
            case 4: {
                if (!this.shareEnabled) break;
                Intent shareIntent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(n2);
                    if (audioItem != null) {
                        String text = this.buildNowPlayingText(audioItem);
                        // Falls back to the listening_to text built from the app name.
                        if (text.length() == 0) {
                            text = this.getString(R.string.listening_to, AppNames.getName(this, this.accentColor));
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
                break;
            }
            // Queues a download that starts playback when done. It builds a PendingIntent for the
            // service's PLAY action with the row, playlist id, manager prefix, optional title and
            // a PendingIntent to reload the saved playlist. Fresh request codes from IdGenerator
            // keep these PendingIntents separate, because equal intents with the same request code
            // would be reused with their old extras.
            case 11: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(n2);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.trackType.isLiveStream()) break;
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", n2);
                playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX", Audio49252_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", title);
                }
                Intent loadIntent = Audio49252_PlaylistManager.createLoadIntent(this, "Audio49252_playlist.json");
                playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoplayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                    break;
                }
                // A connected cache service is called directly; otherwise an explicit DOWNLOAD
                // intent carries the same URI and autoplay intent to the service.
                if (this.cacheService != null) {
                    this.cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                } else {
                    Intent downloadIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", autoplayIntent);
                    this.startService(downloadIntent);
                }
                Audio49252.getAudioEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Plain download without autoplay, with the same checks and the same direct-or-intent
            // dispatch as group 11.
            case 12: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(n2);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.trackType.isLiveStream()) break;
                if (this.cacheService != null) {
                    this.cacheService.downloadAudio(audioItem.uri, false);
                } else {
                    Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                break;
            }
            case 13: {
                // Cancelling needs a connected cache service; there is no intent fallback here.
                if (this.playlist == null || this.cacheService == null) break;
                AudioItem audioItem = this.playlist.getItem(n2);
                if (audioItem != null) {
                    this.cacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(n2);
                Audio49252.getAudioEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause (16) and stop (17) act only when the row is the current track of the playlist
            // the service is playing.
            case 16: {
                if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(n2)) break;
                this.audioService.playerType = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                break;
            }
            case 17: {
                if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(n2)) break;
                this.audioService.playerType = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            }
            // Resets a track's progress. For the playing track it also rewinds the service to 0;
            // for other rows it only clears the cached progress, which needs the cache service.
            // Rows are redrawn only when something was reset.
            case 18: {
                if (this.audioService == null || this.playlist == null) break;
                boolean reset = false;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n2)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(n2), 0);
                    }
                    reset = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setProgress(this.playlist.getUri(n2), 0);
                    reset = true;
                }
                if (reset) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file through the connected cache service, or with a DELETE intent
            // otherwise.
            case 19: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(n2);
                if (audioItem == null) break;
                if (this.cacheService != null) {
                    this.cacheService.deleteCached(audioItem.uri);
                } else {
                    Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                    this.startService(intent);
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Inflates the controls, wires buttons and the list, restores saved state, reads the autoplay
     * extras, then gets the playlist. If the manager is idle, expandable resources are loaded from
     * the saved file and other resources are built in place. If the manager is busy, its broadcast
     * will deliver the playlist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio49252_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) lets the inflated controls keep their own id from the layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton) this.findViewById(R.id.next)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppNames.getId(this);
        }
        boolean bl2 = false;
        boolean bl3 = false;
        if (bundle != null) {
            // bl2 ends up true when the info dialog was showing or an info fetch was under way; it
            // changes the load's maximum age below.
            bl2 = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = bl2;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                bl2 = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            if (bundle == null) {
                // The autoplay extra is read only on a fresh start, so recreation after rotation
                // does not restart playback.
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            bl3 = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from a notification has bl3 true, so autoPlayPending is false
        // and nothing starts on its own.
        this.autoPlayPending = bundle == null && !bl3;
        if (!Audio49252_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio49252_track_types, R.array.Audio49252_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is one day; restoring a dialog or fetch passes 0 instead.
                this.loadPlaylist(!this.showingTrackInfo && !bl2 ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio49252/playlist_388441_341420_49252";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this, R.array.Audio49252_track_files, R.array.Audio49252_track_titles, R.array.Audio49252_track_descriptions, R.array.Audio49252_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = this.getShuffleMode();
                tracksExpander.repeatMode = this.getRepeatMode();
                tracksExpander.ownerClassName = this.getClass().getName();
                this.playlist = tracksExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                // On a fresh start while the manager is busy, both flags are recomputed so the
                // refresh entry and save-on-stop still apply.
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio49252_track_types, R.array.Audio49252_track_files);
            }
            if (Audio49252_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Stream 3 is STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes the controls take their colours from the toolbar theme until a swatch arrives.
        this.applyThemeColors(-1);
    }

    /**
     * Id 2 inflates the info view and keeps it in trackInfoView for onPrepareDialog to fill; OK or
     * cancel clears showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel
     * interrupts the running task and removes the dialog, so the next show builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int n2) {
        switch (n2) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n2) {
                        Audio49252.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio49252.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio49252.this.pendingTask != null) {
                            Audio49252.this.pendingTask.cancel(true);
                            Audio49252.this.pendingTask = null;
                            Audio49252.this.pendingItem = null;
                            Audio49252.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(n2);
    }

    /**
     * Share is shown as an always-visible action (2) with its icon when enabled and removed
     * otherwise. The refresh entry is kept only when refreshNeeded, and a pending animation starts
     * once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * bl2 means handled here. Unhandled items, and the shuffle items (applied here but left
     * unmarked), are also passed to the superclass, whose answer wins when true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean bl2 = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            }
            // The list position is saved before the playlist is rebuilt from resources.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                Audio49252.getAudioEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Repeat choices are handled only when a playlist exists; otherwise the item goes to
            // the superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                bl2 = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                bl2 = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                bl2 = false;
                break;
            }
            // Prefers the service's now-playing text plus the shareable URI of its current item.
            // Without a prepared service it builds text from the playlist's current item, and with
            // nothing it uses the app-name fallback.
            case R.id.share: {
                String string2 = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String string3 = this.audioService.getNowPlayingText();
                    if (string3 != null && string3.length() > 0 && !string3.equals(this.getString(R.string.no_track))) {
                        string2 = this.getString(R.string.listening_to, string3);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (string2.length() > 0) {
                            string2 = string2 + " ";
                        }
                        string2 = string2 + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string2 = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (string2.length() == 0) {
                    string2 = this.getString(R.string.listening_to, AppNames.getName(this, this.accentColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string2);
                this.startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                bl2 = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                bl2 = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            default: {
                bl2 = false;
            }
        }
        if (!bl2 && super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return bl2;
    }

    /**
     * Saves list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainedForConfigChange = false;
    }

    /**
     * Id 2 fills the info view: each optional field shows its heading, divider line and text
     * together, or hides all three as GONE. Id 3 starts the info fetch: stream metadata for live
     * streams, a file-descriptor task for bundled assets, and a URI metadata task otherwise.
     */
    @Override
    protected void onPrepareDialog(int n2, Dialog dialog) {
        super.onPrepareDialog(n2, dialog);
        if (n2 == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View view2 = this.trackInfoView.findViewById(R.id.artist_heading);
                View view3 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (view2 != null) {
                        view2.setVisibility(0);
                    }
                    if (view3 != null) {
                        view3.setVisibility(0);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoArtist);
                        valueView.setVisibility(0);
                    }
                } else {
                    if (view2 != null) {
                        view2.setVisibility(8);
                    }
                    if (view3 != null) {
                        view3.setVisibility(8);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(8);
                    }
                }
                view2 = this.trackInfoView.findViewById(R.id.album_heading);
                view3 = this.trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (view2 != null) {
                        view2.setVisibility(0);
                    }
                    if (view3 != null) {
                        view3.setVisibility(0);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoAlbum);
                        valueView.setVisibility(0);
                    }
                } else {
                    if (view2 != null) {
                        view2.setVisibility(8);
                    }
                    if (view3 != null) {
                        view3.setVisibility(8);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(8);
                    }
                }
                view2 = this.trackInfoView.findViewById(R.id.year_heading);
                view3 = this.trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (view2 != null) {
                        view2.setVisibility(0);
                    }
                    if (view3 != null) {
                        view3.setVisibility(0);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoYear);
                        valueView.setVisibility(0);
                    }
                } else {
                    if (view2 != null) {
                        view2.setVisibility(8);
                    }
                    if (view3 != null) {
                        view3.setVisibility(8);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(8);
                    }
                }
                view2 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                view3 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (view2 != null) {
                        view2.setVisibility(0);
                    }
                    if (view3 != null) {
                        view3.setVisibility(0);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoShoutcast);
                        valueView.setVisibility(0);
                    }
                } else {
                    if (view2 != null) {
                        view2.setVisibility(8);
                    }
                    if (view3 != null) {
                        view3.setVisibility(8);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(8);
                    }
                }
                view2 = this.trackInfoView.findViewById(R.id.description_heading);
                view3 = this.trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (view2 != null) {
                        view2.setVisibility(0);
                    }
                    if (view3 != null) {
                        view3.setVisibility(0);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoDescription);
                        valueView.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is restored after layout via post; scrolling straight
                            // away could run before the text has a height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio49252.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view2 != null) {
                        view2.setVisibility(8);
                    }
                    if (view3 != null) {
                        view3.setVisibility(8);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(8);
                    }
                }
            }
        } else if (n2 == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // A stream whose URL last failed is shown with empty stream info instead of being
                // fetched again.
                if (audioItem.trackType.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        MetadataFetchTask streamInfoTask = new MetadataFetchTask(new MetadataFetchTask.DownloadCallback() {
                            @Override
                            public final void onStreamInfo(StreamInfo streamInfo) {
                                Audio49252.this.showTrackInfo(audioItem, streamInfo);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Only exception and bad-page errors mark the URL; other error
                                // codes leave lastBadHtml as it was.
                                if (code == MetadataFetchTask.ERROR_EXCEPTION || code == MetadataFetchTask.ERROR_BAD_PAGE) {
                                    Audio49252.this.lastBadHtml = url;
                                }
                            }
                        });
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.pendingItem = audioItem;
                InfoCallback metadataTrackInfoReceiver = new InfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        // A null result becomes the empty info, so the title falls back to the
                        // item's own title below.
                        final TrackInfo trackInfo = info != null ? info : TrackInfo.empty();
                        Audio49252.this.pendingTask = null;
                        Audio49252.this.pendingItem = null;
                        if (Audio49252.this.handler != null) {
                            Audio49252.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio49252.this.removeDialog(3);
                                    Audio49252.this.trackInfoTitle = trackInfo.title != null ? trackInfo.title : audioItem.title;
                                    Audio49252.this.trackInfoArtist = trackInfo.artist;
                                    Audio49252.this.trackInfoAlbum = trackInfo.album;
                                    Audio49252.this.trackInfoYear = trackInfo.year;
                                    Audio49252.this.trackInfoShoutcast = "";
                                    Audio49252.this.trackInfoDescription = audioItem.description;
                                    Audio49252.this.trackInfoScrollY = 0;
                                    Audio49252.this.showingTrackInfo = true;
                                    Audio49252.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask localInfoTask = new AssetInfoTask(metadataTrackInfoReceiver);
                    this.pendingTask = localInfoTask;
                    try {
                        String fileName = audioItem.uri;
                        // Example: folder "f" and uri "a.mp3" open the asset "f/a.mp3"; a null or
                        // empty folder opens "a.mp3" alone. Without a playlist the fixed resource
                        // folder is used.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio49252/playlist_388441_341420_49252";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        localInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio49252.this.removeDialog(3);
                                    Toast.makeText(Audio49252.this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataTask metadataTask = new MetadataTask(metadataTrackInfoReceiver);
                this.pendingTask = metadataTask;
                metadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to fetch (none was saved), the progress dialog is closed with an error
            // toast.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio49252.this.removeDialog(3);
                        Toast.makeText(Audio49252.this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int n2 = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        n2 = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n2 = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(n2);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 map to set-as types 1, 2 and 4, and grant result 0 is PERMISSION_GRANTED.
     * The pending request is cleared afterwards whatever the outcome, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int n2, String[] stringArray, int[] nArray) {
        switch (n2) {
            case 1: {
                if (nArray.length > 0 && nArray[0] == 0) {
                    this.setItemAs(this.permissionRequestTrack, 1);
                }
                break;
            }
            case 2: {
                if (nArray.length > 0 && nArray[0] == 0) {
                    this.setItemAs(this.permissionRequestTrack, 2);
                }
                break;
            }
            case 3: {
                if (nArray.length > 0 && nArray[0] == 0) {
                    this.setItemAs(this.permissionRequestTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n2, stringArray, nArray);
            }
        }
        this.permissionRequestCode = -1;
        this.permissionRequestTrack = -1;
    }

    /**
     * For expandable playlists only: an EXPANDED status expands again from resources, and a SAVED
     * status reloads the saved file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio49252_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Lets onPause tell a configuration change from a normal stop; onPause resets the flag.
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's live scroll position is captured only
     * while it is showing, so otherwise the last stored offset is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with its START action unless bound or already binding, and registers
     * each of the three local receivers once (onStop clears them). The final refresh shows the
     * idle state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, this, AudioService.class);
            intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, 1);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.Audio49252.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Audio49252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Audio49252.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Audio49252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Audio49252.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.refreshPlaybackControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds, and unregisters every receiver. Dropping cached views makes the next start look
     * them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio49252_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A toolbar colour of -1 means none and leaves the controls' background as is. The second
     * value goes to applyThemeColors, where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int n2, int n3) {
        if (n2 != -1) {
            this.toolbarColor = n2;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n3);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string2 = intent.getAction();
            if (!"frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(string2)) {
                "frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(string2);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * activity's, a failed load starts an expansion, and an expand error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string2 = intent.getAction();
            if ("frog.makcrit.mak.plekenture.Audio49252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(string2)) {
                boolean updateService = true;
                // Decided before the playlist is replaced: the service gets the new playlist only
                // if it has none or is still on the activity's old one. Any other playlist the
                // service is playing stays.
                if (Audio49252.this.audioService == null || Audio49252.this.audioService.getPlaylist() != null && !Audio49252.this.audioService.getPlaylist().isSamePlaylist(Audio49252.this.playlist)) {
                    updateService = false;
                }
                // The saved modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = Audio49252.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio49252.this.getShuffleMode();
                Playlist loadedPlaylist = Audio49252_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio49252.this.playlist = loadedPlaylist;
                    Audio49252.this.playlist.repeatMode = repeatMode;
                    Audio49252.this.playlist.shuffleMode = shuffleMode;
                    Audio49252.this.syncServicePlaylist(Audio49252.this.playlist);
                    Audio49252.this.refreshPlaylistView();
                    Audio49252.this.updateModeIcons();
                    // The freshly loaded playlist is saved again, so the file holds the current
                    // modes.
                    Audio49252.this.savePlaylistFile();
                    if (updateService) {
                        Audio49252.this.audioService.setPlaylist(Audio49252.this.playlist);
                        Audio49252.this.audioService.playerType = 0;
                    }
                    Audio49252.this.refreshPlaybackControls();
                    if (Audio49252.this.audioService != null && Audio49252.this.isPlayingCurrentPlaylist() && Audio49252.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio49252.this.startBlink();
                    }
                }
                return;
            }
            if ("frog.makcrit.mak.plekenture.Audio49252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(string2)) {
                Audio49252.this.expandPlaylist();
                return;
            }
            // Same takeover as a load, without a save here, because the expand request already
            // asked the manager to save.
            if ("frog.makcrit.mak.plekenture.Audio49252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(string2)) {
                boolean updateService = true;
                if (Audio49252.this.audioService == null || Audio49252.this.audioService.getPlaylist() != null && !Audio49252.this.audioService.getPlaylist().isSamePlaylist(Audio49252.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio49252.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio49252.this.getShuffleMode();
                Playlist loadedPlaylist = Audio49252_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio49252.this.playlist = loadedPlaylist;
                    Audio49252.this.playlist.repeatMode = repeatMode;
                    Audio49252.this.playlist.shuffleMode = shuffleMode;
                    Audio49252.this.syncServicePlaylist(Audio49252.this.playlist);
                    Audio49252.this.refreshPlaylistView();
                    Audio49252.this.updateModeIcons();
                    if (updateService) {
                        Audio49252.this.audioService.setPlaylist(Audio49252.this.playlist);
                        Audio49252.this.audioService.playerType = 0;
                    }
                }
                // The animation stops even when no playlist came back.
                Audio49252.this.stopRefreshAnimation();
                return;
            }
            if (!"frog.makcrit.mak.plekenture.Audio49252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(string2)
                    && "frog.makcrit.mak.plekenture.Audio49252.PlaylistManager.broadcast.ERROR".equals(string2)) {
                // A status name unknown to PlaylistStatus makes valueOf throw. Only an expand
                // error changes anything, by stopping the animation.
                String status = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio49252.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another playlist's events never touch these controls.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string2 = intent.getAction();
            if (!Audio49252.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(string2)) {
                String state = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets position and
                    // blink.
                    case Preparing: {
                        if (Audio49252.this.audioService != null) {
                            Audio49252.this.setTrackTitle(Audio49252.this.audioService.getNowPlayingText());
                        }
                        Audio49252.this.updatePlayPauseButtons(true);
                        Audio49252.this.resetTitleBlink();
                        if (Audio49252.this.seekBar != null) {
                            Audio49252.this.seekBar.setProgress(0);
                        }
                        Audio49252.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped zeroes the bar, shows play, and blanks the title unless it already
                    // shows no_track.
                    case Stopped: {
                        Audio49252.this.resetSeekBar();
                        Audio49252.this.updatePlayPauseButtons(false);
                        Audio49252.this.resetTitleBlink();
                        if (Audio49252.this.statusText != null && !Audio49252.this.statusText.equals(Audio49252.this.getString(R.string.no_track))) {
                            Audio49252.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing re-syncs the controls, which also restarts the once-a-second poller.
                    case Playing: {
                        Audio49252.this.refreshPlaybackControls();
                        Audio49252.this.updatePlayPauseButtons(true);
                        Audio49252.this.resetTitleBlink();
                        break;
                    }
                    // Paused shows play and blinks the time label until playback resumes or stops.
                    case Paused: {
                        Audio49252.this.updatePlayPauseButtons(false);
                        Audio49252.this.startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change, since their appearance depends on the
                // playback state.
                RecyclerView.Adapter adapter = Audio49252.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(string2)) {
                if (Audio49252.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    int n2 = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
                    Audio49252.this.seekBar.setProgress(n2);
                    Audio49252.this.setCurrentTimeText(Audio49252.formatTime(n2));
                }
                return;
            }
            if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(string2)) {
                String text = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, new text is
                // blanked unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    if (Audio49252.this.audioService != null && Audio49252.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio49252.this.statusText != null && !Audio49252.this.statusText.equals(Audio49252.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio49252.this.getString(R.string.no_track);
                }
                Audio49252.this.setTrackTitle(text);
                return;
            }
            if (!"frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(string2)
                    && "frog.makcrit.mak.plekenture.broadcast.ERROR".equals(string2)) {
                // A service error message takes the title's place; a missing message leaves the
                // title unchanged.
                String message = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio49252.this.setTrackTitle(message);
                }
            }
        }
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player state.
    final class CacheSyncTask
    extends AsyncTask {
        /**
         * The activity whose playlist, services and list this task reads and updates.
         */
        Audio49252 activity;

        /**
         * For each playlist item known to the cache it checks the keep flag and downloaded state
         * against the files on disk, starts queued downloads, and stops playing or streaming
         * states left on other items. With a service present it also copies the player state onto
         * the current item. The loop stops early when the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean storageReady = NetworkUtils.canUseCache();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // On another playlist isCurrentItem never counts, since each use also needs
                    // isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A kept item loses the keep flag when the cache cannot be used or
                                // its file is gone.
                                if (cacheItem.keep) {
                                    if (!(storageReady && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setKeepFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setKeepFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items download only when downloads are allowed, and never
                                // for live streams or non-downloadable items.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        this.activity.cacheService.downloadAudio(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newStatus;
                                // The current item's state follows the service: streaming or
                                // playing while it plays, paused while paused, and unchanged in
                                // any other state.
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the keep and downloaded checks run; items whose state
                    // needs no change skip the changed flag.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setKeepFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setKeepFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            // Reports whether any cache state changed, so onPostExecute knows whether to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
