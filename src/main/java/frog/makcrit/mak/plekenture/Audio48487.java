/*
 * Shows a fixed set of audio tracks as a list and controls their playback through a bound
 * AudioService, which it drives by sending action intents. Playback changes come back as local
 * broadcasts handled by AudioServiceReceiver. These update the seek bar, play and pause buttons,
 * title text and the blinking time display, and a once-a-second runnable also polls the playing
 * position. Loading, expanding and saving the playlist run in Audio48487_PlaylistManager, which
 * hands its result over through a static current playlist and announces it by broadcast. Context
 * menu actions set a track as ringtone, notification or alarm sound after the needed permissions,
 * share a text description, manage cached downloads, and open a track info dialog filled by
 * background metadata tasks. Shuffle and repeat modes are stored in shared preferences and applied
 * to both the local playlist and the service's copy.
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
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so taps on rows and on controls both land in methods of this class.
 */
public class Audio48487 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Background color of the music controls bar, taken from onToolbarSwatchReady only when it
     * reports a color other than -1.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state, and several checks compare it with the no_track string to decide whether to
     * replace or blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder's reference and cleared in onDestroy; most uses
     * test it for null because it is absent until the connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the download and delete actions fall back to starting AudioCacheService
     * with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once by onCreateDialog for dialog 2; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description, saved across recreation and applied
     * after the dialog's layout through a posted scrollTo.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog. It goes into the saved state
     * under "GettingTrackInfo" so a recreated activity can resume the fetch, and the finish and
     * cancel paths clear it.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Volatile because task callbacks write it; holds the URI of the last stream whose info could
     * not be read, and isNewTrackInfo refuses to fetch that URI again.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True after a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected and refreshAdapter first has both a playlist and a service may start
     * track 0, and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is retained and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for while no refresh menu item existed yet, so
     * onCreateOptionsMenu shows it once the item is there.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh item; it is set for playlists that must be
     * expanded and survives recreation through the bundle.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should be on screen; the dialog's OK and cancel reset it,
     * and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After syncing with the service it can be the very same object the
     * service plays, so changes made through one show in the other.
     */
    private Playlist playlist;
    private CacheSource cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppNames.getId; used to pick the app name for the fallback
     * share text.
     */
    int themeIndex = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row index of a set-as-sound action
     * waiting on a permission; -1 means nothing is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new message changes the text of the same toast
     * instead of creating another.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors; this start value remains only when no toolbar theme
     * attribute resolves and no swatch color is given.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu entries and for the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blinking time text: true means the next tick makes it visible.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so runnables posted from task callbacks run on the thread that
     * created the activity, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1 means
     * none, and it is consumed once the service and the playlist are both available.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding to AudioService; its connect callback is where the activity and the service agree on
     * a shared playlist and where deferred auto-play happens.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from a reference held by the binder, so it can be null, which the
            // later checks allow for.
            Audio48487.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio48487.this.serviceBound = true;
            // Refreshed before the playlist sync below, so the controls first show whatever the
            // service is already doing.
            Audio48487.this.refreshPlaybackUi();
            if (Audio48487.this.audioService != null && Audio48487.this.isPlayingCurrentPlaylist()
                    && Audio48487.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio48487.this.startTitleBlink();
            }
            if (Audio48487.this.playlist != null && Audio48487.this.audioService != null) {
                Playlist servicePlaylist = Audio48487.this.audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist as ours replaces ours, so
                // both sides share one object carrying the service's position and state. A service
                // playing a different playlist is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio48487.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio48487.this.playlist = servicePlaylist;
                        Audio48487.this.audioService.playerType = 0;
                        Audio48487.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio48487.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // With no playlist, or an empty one, in the service, ours is handed over
                    // without starting playback.
                    Audio48487.this.audioService.setPlaylist(Audio48487.this.playlist);
                    Audio48487.this.audioService.playerType = 0;
                    Audio48487.this.audioService.setAutoPlay(false);
                }
                boolean samePlaylist = Audio48487.this.playlist.isSamePlaylist(Audio48487.this.audioService.getPlaylist());
                // && binds tighter than ||: auto-play may start when the service is stopped, or
                // when it is paused on another playlist. A paused track of this playlist is not
                // restarted here.
                boolean mayAutoPlay = Audio48487.this.audioService.isStopped() || Audio48487.this.audioService.isPaused() && !samePlaylist;
                // An explicit track from the launch intent wins over general auto-play of track 0;
                // both flags are cleared even when nothing was played, so each fires at most once.
                if (Audio48487.this.autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        Audio48487.this.playTrackAt(Audio48487.this.autoPlayTrack);
                    }
                    Audio48487.this.autoPlayTrack = -1;
                    Audio48487.this.autoPlayPending = false;
                } else if (Audio48487.this.autoPlayPending) {
                    if (mayAutoPlay) {
                        Audio48487.this.playTrackAt(0);
                    }
                    Audio48487.this.autoPlayPending = false;
                }
            }
            Audio48487.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio48487.this.serviceBound = false;
        }
    };
    /**
     * On connection it points the cache service at its data file and preloads this activity's own
     * cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio48487.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio48487.this.cacheBound = true;
            Audio48487.this.audioCacheService.selectFile("audio_cache.dat");
            Audio48487.this.audioCacheService.preload("Audio48487_cache.dat");
        }

        // The pending cache request is dropped together with the bound flag, so nothing refers to
        // work of a disconnected service.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio48487.this.cacheBound = false;
            Audio48487.this.cacheRequest = null;
        }
    };
    // Toggles the current time text on and off while playback is paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The view may not exist yet or may have been cleared in onStop, so a tick just does
            // nothing until it is found again.
            if (Audio48487.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Audio48487.this.titleVisible) {
                    view = Audio48487.this.currentTimeView;
                    visibility = 0;
                } else {
                    view = Audio48487.this.currentTimeView;
                    // INVISIBLE (4) keeps the text's space in the layout, so the controls around
                    // it do not shift while it blinks; 0 is VISIBLE.
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Audio48487.this.titleVisible = !Audio48487.this.titleVisible;
            }
        }
    });
    /**
     * Polls the service once a second. It reposts itself only while the service is playing, so the
     * chain ends on pause or stop, and refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio48487.this.audioService != null) {
                if (Audio48487.this.seekBar != null) {
                    int position = Audio48487.this.audioService.getPosition();
                    // -1 means the service has no position yet, which is shown as 0:00.
                    if (position != -1) {
                        Audio48487.this.seekBar.setProgress(position);
                        Audio48487.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        Audio48487.this.seekBar.setProgress(position);
                        Audio48487.this.setCurrentTimeText("0:00");
                    }
                    if (Audio48487.this.audioService.isPlaying()) {
                        Audio48487.this.seekBar.postDelayed(Audio48487.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. Example: title "Song", no album, artist "A", year "1999" and
     * a shareable URI "u" give "Song (A, 1999) u", placed into the listening_to string. Without a
     * title only the URI is used, and with neither the string is formatted with an empty value.
     */
    private String describeItem(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one detail exists; details are joined with
                // ", " in album, artist, year order, skipping empty ones.
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // The URI is appended after a space only when the item reports a shareable URI.
                s = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Runs once write-settings access is there. It stores the request code and index first,
     * because the rationale dialog and onRequestPermissionsResult read them later. Without storage
     * permission it either explains and then asks, or asks at once; with permission it maps
     * request codes 1, 2 and 3 to ringtone types 1, 2 and 4 and sets the sound.
     */
    private void startSetAsSound(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingIndex = index;
        // 0 is PERMISSION_GRANTED, so any other value means writing to storage is not allowed yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -1 is the positive button, which asks for the permission with the stored
                        // request code; -2 (negative) and any other value drop the pending action.
                        switch (which) {
                            case -2:
                                Audio48487.this.pendingRequestCode = -1;
                                Audio48487.this.pendingIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio48487.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio48487.this.pendingRequestCode);
                                return;
                            default:
                                Audio48487.this.pendingRequestCode = -1;
                                Audio48487.this.pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio48487.this.pendingRequestCode = -1;
                        Audio48487.this.pendingIndex = -1;
                    }
                });
                return;
            }
            // The pending values stay set here, so onRequestPermissionsResult can finish the
            // action for the same row.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Request codes follow the context menu groups, and the ringtone types follow
        // RingtoneManager: 1 ringtone, 2 notification, 4 alarm.
        switch (requestCode) {
            case 1:
                setAsSoundFor(index, 1);
                break;
            case 2:
                setAsSoundFor(index, 2);
                break;
            case 3:
                setAsSoundFor(index, 4);
                break;
            default:
                break;
        }
        // Cleared after a direct run, so a later activity result does not repeat the action.
        this.pendingRequestCode = -1;
        this.pendingIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, with maxAge in the
     * MAX_AGE_MILLISECS extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio48487.PlaylistManager.action.LOAD", null, this, Audio48487_PlaylistManager.class);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio48487_playlist.json");
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. Artist, album and year are always emptied, so
     * only the title, stream details and description rows can show.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo metadata) {
        String shoutcast;
        // StreamInfo.empty() is compared by identity, so only that shared instance counts as
        // "no metadata".
        if (metadata != null && metadata != StreamInfo.empty()) {
            String property = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song: "Radio" and "Tune" give "Radio", an empty line, then "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + property + property + metadata.getSongTitle() : item.title;
            // Five lines joined by the line separator, with none after the last: online or offline
            // (status 0 is offline), current and unique listeners, peak listeners, maximum
            // listeners, then bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            // No usable metadata: only the item title, and an empty stream block so its rows are
            // hidden.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion path for stream info. The task fields are cleared at once, so a state save after
     * this point does not restore a finished fetch. The dialog work is posted to the handler so it
     * runs on the activity's thread whichever thread the callback came from.
     */
    private void showTrackInfo(AudioItem item, StreamInfo metadata) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds a new one and calls onPrepareDialog again.
                    Audio48487.this.removeDialog(3);
                    Audio48487.this.fillTrackInfo(item, metadata);
                    Audio48487.this.trackInfoScrollY = 0;
                    Audio48487.this.showingTrackInfo = true;
                    Audio48487.this.showDialog(2);
                    Audio48487.this.isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL gets the shuffle icon in the secondary color, SHUFFLE keeps the current icon in
     * the accent color, and any other mode gets the icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            // The service copy is reshuffled only when its order differs from ours; when both are
            // one object, the local shuffle just above has already changed it.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                edit.commit();
            }
        }
        // Options menu callers pass null to change the mode without a toast.
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field; the
     * mode name is stored under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument (-1 positive,
     * -2 negative); back or a tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service is playing this playlist;
     * otherwise the play button shows. One of the two is visible and the other GONE (8).
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path it maps to
     * exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * False for null and for the URI recorded as the last failure, so a broken stream is not
     * fetched again and empty info is shown instead.
     */
    private boolean isNewTrackInfo(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * On API 23 and later, changing system sounds needs a grant the user gives on a settings
     * screen. OK opens that screen for this package with request code 50, and onActivityResult
     * retries with the stored code and index; the other buttons and cancel clear them.
     */
    private void startWriteSettingsRequest(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Audio48487.this.pendingRequestCode = -1;
                        Audio48487.this.pendingIndex = -1;
                        return;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:frog.makcrit.mak.plekenture"));
                        Audio48487.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio48487.this.pendingRequestCode = -1;
                        Audio48487.this.pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio48487.this.pendingRequestCode = -1;
                Audio48487.this.pendingIndex = -1;
            }
        });
    }

    // Keeps the track position of the service's playlist when it is replaced by a reloaded copy.
    private void applyServicePlaylistState(Playlist newPlaylist) {
        // Carries the service's current track into a reloaded playlist before the service receives
        // it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds a playlist equal to ours, no index transfer is
                // needed and only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist is left alone: the method returns
                    // before replacing anything.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item being
                    // played. Otherwise the playing item is looked up in the new playlist by
                    // identity, then by URI; if a reload moved it from position 2 to 5, the index
                    // becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, which simply hands it the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                // Created with empty text and duration 0 (LENGTH_SHORT); the real text is set on
                // every call.
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Color -1 means take the accent from the toolbar theme's primary color; if that theme does
     * not resolve, the previous accent stays. The secondary color is derived from the accent
     * through the same theme, or equals the accent. Play, pause, previous, next, title and both
     * time texts take the accent; the shuffle and repeat indicators take the secondary color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeRes));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        secondaryColor = accentColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeRes), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(accentColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, a track that is not a
     * live stream, and for ringtones a phone radio. Each failure shows a long toast (length 1). On
     * success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSoundFor(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no file to copy, so it cannot become a sound.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 1).show();
                        return;
                    }
                    // Type 1 is a ringtone, which needs telephony.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 1).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index first, so the list moves even when nothing plays. Playback
     * starts only when the adapter has an item at the index and the service exists: the playlist
     * goes to the service and the play action is sent with TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi look it up again and replace
            // the title with the service's now-playing text.
            trackTitleView = null;
            // If not yet bound, the same intent is bound with flag 1 (BIND_AUTO_CREATE) and
            // onServiceConnected refreshes the controls; otherwise the refresh happens now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, 1);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            // This class passes only 1, 2 and 4; any other type throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setTrackTitle(String text) {
        // Recorded before the view check, so the text is saved in instance state even before the
        // view exists.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays in the manager service. A shell with folder,
     * automatic source, current modes and owner class is published through the static
     * setCurrentPlaylist before the intent starts, so the manager can find it. The file, title,
     * description and type arrays go as resource ids, the result is saved after expanding, and
     * PLAYLIST_EXPANDED reports back.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio48487.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio48487_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio48487/playlist_388441_341420_48487";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio48487_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", R.array.Audio48487_track_files);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio48487_track_titles);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio48487_track_descriptions);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio48487_track_types);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio48487_playlist.json");
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress stays until hideRefreshProgress runs on PLAYLIST_EXPANDED, on an
        // expanding error or in onStop.
        showRefreshProgress();
    }

    /**
     * Puts the playlist into the list and restores the scroll position. When playlist and service
     * both exist, it then applies the same one-time auto-play rule as onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio48487));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position comes from per-activity preferences under "listIndex", written by
        // savePlaybackState; the default 0 is the top of the list.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without pending auto-play there is nothing to do; in both other cases the flag
                // is cleared below.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the per-activity
     * preferences used for scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("frog.makcrit.mak.plekenture.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode; a
            // missing key gives OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        // Reached only when there is no preferences object: falls back to the playlist, then the
        // service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode playlistMode;
        if (prefs != null) {
            // Same scheme as getRepeatMode: stored name with default SEQUENTIAL, and without a
            // preferences object the playlist, then the service.
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            playlistMode = null;
        }
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Saves the first fully visible row and, if a playlist exists, its player state and current
     * track into per-activity preferences. Called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, stored as 0.
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Most UI updates are gated on this, so service events about another playlist do not change
     * this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 the permission is granted at install time, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having telephony; phone type 0 (NONE) means no
        // phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With the refresh item present, its action view is expanded as progress and the flag cleared;
     * without it, the flag is set so onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressRunning = pending;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Brings seek bar, times, title and buttons in line with the service. The seek bar is looked
     * up on each call because onStop clears it. When the service plays this playlist the bar is
     * enabled and, if prepared, set from duration and position with polling started while playing;
     * otherwise everything resets to a no-track state.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was reset or the text is missing or
                    // no_track, so text from NOW_PLAYING_TEXT broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.formatTime(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    // -1 means no duration, shown as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is playing; the time text
                // follows the drag in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio48487.this.audioService != null) {
                            if (Audio48487.this.isPlayingCurrentPlaylist()) {
                                Audio48487.this.audioService.seekTo(progress);
                            }
                            Audio48487.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not playing this playlist: disable the bar, show play, zero both times, show
            // no_track, stop the blink and redraw the rows.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is published through the static setter before the SAVE intent, so the manager
     * writes this object; PLAYLIST_SAVED reports back.
     */
    private void savePlaylist() {
        Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio48487.PlaylistManager.action.SAVE", null, this, Audio48487_PlaylistManager.class);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio48487_playlist.json");
        Audio48487_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * The blink may have stopped on its invisible phase, so the time text is made visible (0)
     * again.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(0);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the playlist index as its item id and the action as its group: 6 track
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row resolves to an item.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio48487_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. Its result code is not used:
     * access is checked again with canWriteSettings, and if granted the stored action resumes,
     * which may still ask for storage permission. Without access the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingIndex != -1) {
                    startSetAsSound(pendingRequestCode, pendingIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands our playlist to the service and starts at the playlist's current index,
            // or 0 without a playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist it moves to the track itself;
                // otherwise only the local cursor moves and the list redraws, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    // MANUAL marks the move as made by the user.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between two modes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }

    /**
     * Decodes a context menu choice: the item id is the playlist index and the group id the
     * action. Group 6 opens track info, groups 1 to 4 come from onCreateContextMenu, groups 11 to
     * 19 drive caching and playback of a row, and other groups go to the superclass. An item id of
     * -1 is passed on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                menuGroups:
                switch (groupId) {
                    // Setting a sound needs write-settings access first; storage permission is
                    // checked afterwards in startSetAsSound. Request codes 1 to 3 follow the group
                    // numbers.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                startSetAsSound(1, itemId);
                                return true;
                            }
                            startWriteSettingsRequest(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                startSetAsSound(2, itemId);
                                return true;
                            }
                            startWriteSettingsRequest(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                startSetAsSound(3, itemId);
                                return true;
                            }
                            startWriteSettingsRequest(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    // Same text building as the share action, with the app name
                                    // used when the text is empty.
                                    String describeItem = describeItem(item);
                                    String text = describeItem.length() == 0
                                            ? getString(R.string.listening_to, AppNames.getName(this, themeIndex)) : describeItem;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            // Group 11 downloads the file and plays it when the download finishes.
                            // The play intent carries the index, player type, playlist id, manager
                            // prefix, an optional title, and a PendingIntent that reloads the
                            // saved playlist.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        // Fresh request codes keep the PendingIntents apart, since
                                        // PendingIntents for equal intents with the same request
                                        // code would be one and the same.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = item.title;
                                        Intent playIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX", Audio48487_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio48487_PlaylistManager.createLoadIntent(this, "Audio48487_playlist.json");
                                        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // A bound cache service starts the download directly;
                                            // otherwise a DOWNLOAD intent with AUTOPLAY set
                                            // carries the play PendingIntent.
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(item.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                        return true;
                                    }
                                }
                                // Breaking out of the outer switch skips the analytics calls and
                                // still returns true.
                                break menuGroups;
                            // Group 12 downloads without playing; live streams and items that are
                            // not downloadable are skipped.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadAudio(item.uri, false);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Group 13 cancels a download, and only through a bound cache service.
                            case 13:
                                if (this.playlist != null && audioCacheService != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        audioCacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Groups 14 and 15 both play the row.
                            case 14:
                            case 15:
                                playTrackAt(itemId);
                                break;
                            // Pause and stop act only when the row is the current track of the
                            // playlist the service is playing.
                            case 16:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            // Group 18 restarts from zero. For the current track it seeks to 0 and
                            // resets the stored progress; for another row it only resets the
                            // stored progress, and only with a bound cache service. The list
                            // redraws when anything changed.
                            case 18:
                                if (audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            // Group 19 deletes the cached file, directly or through a DELETE
                            // intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCached(item.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", item.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        // Reached only by breaking out of the inner switch: a started group 11
                        // download, or groups 14 and 15.
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Track info: the item is parked in pendingItem and the progress dialog shown;
                // onPrepareDialog starts the fetch.
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.trackType.isLiveStream();
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up controls and list, restores dialog and refresh state from the bundle, decides
     * auto-play, and gets a playlist: loaded from the saved file when it must be expanded, built
     * at once from resources otherwise, or left to a load already in progress.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio48487_activity_title);
        // The controls stub is inflated before the buttons are looked up; with NO_ID (-1) the
        // inflated root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Kept if already set; filled only when still -1.
        if (themeIndex == -1) {
            themeIndex = AppNames.getId(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // trackInfoPending is true when the info dialog was open or a fetch was under way; it
            // sets the playlist load's max age to 0.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreation does not replay it.
            if (bundle == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play of track 0 is requested only for a fresh launch that did not come from the
        // notification.
        autoPlayPending = bundle == null && !fromNotification;
        if (!Audio48487_PlaylistManager.isLoading(this)) {
            // Whether the track resources must be expanded decides between loading a saved
            // playlist and building one directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio48487_track_types, R.array.Audio48487_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours; 0 is passed while track info is shown or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Built synchronously from the four resource arrays with the stored modes, then
                // shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio48487/playlist_388441_341420_48487";
                Playlist.PlaylistExpander loaded = playlistExpander.addTracks(this, R.array.Audio48487_track_files,
                        R.array.Audio48487_track_titles, R.array.Audio48487_track_descriptions, R.array.Audio48487_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // A load is already running, such as after recreation: the flags are recomputed only
            // on a fresh start, and the result arrives through the receiver registered in onStart.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio48487_track_types, R.array.Audio48487_track_files);
            }
            if (Audio48487_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // 3 is STREAM_MUSIC, so the volume keys change playback volume.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the accent from the toolbar theme; onToolbarSwatchReady may replace it later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info in a view kept for onPrepareDialog, and 3 is an
     * indeterminate progress dialog while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag stops a recreated activity from showing the
                                // dialog again.
                                Audio48487.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio48487.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running task and removes the dialog so it is built anew
                // next time; without a task, cancelling changes nothing else.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio48487.this.currentTask != null) {
                            Audio48487.this.currentTask.cancel(true);
                            Audio48487.this.currentTask = null;
                            Audio48487.this.pendingItem = null;
                            Audio48487.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is always shown as an action (2 is SHOW_AS_ACTION_ALWAYS) with the share icon.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when a refresh is needed, and a progress request made before
        // the menu existed takes effect now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the metadata fetch and drops the item and service references before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            // Saves the scroll position and player state first, then rebuilds the playlist from
            // resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String s = "";
                // With a prepared service the text is the now-playing line, unless it is empty or
                // no_track, plus the current item's URI when shareable. Otherwise the local
                // current item is described. An empty result becomes the listening_to string with
                // the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = describeItem(playlist.getCurrentItem());
                }
                String text = s.length() == 0
                        ? getString(R.string.listening_to, AppNames.getName(this, themeIndex)) : s;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            // handled stays false here, so the superclass also receives these items.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Playback state is saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it fills the rows from the trackInfo fields.
     * For 3 it starts the fetch for pendingItem: stream metadata for live streams, tags from the
     * app's assets for asset items, tags read from the URI otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title falls back to track_has_no_title.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View viewById = trackInfoView.findViewById(R.id.artist_heading);
                View viewById2 = trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional row (heading, divider line, text) shows only when its value is
                // non-empty and is GONE (8) otherwise; artist, album, year, stream details and
                // description all follow this pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(0);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                } else {
                    if (viewById != null) {
                        viewById.setVisibility(8);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                }
                View viewById3 = trackInfoView.findViewById(R.id.album_heading);
                View viewById4 = trackInfoView.findViewById(R.id.album_line);
                TextView textView3 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(0);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText(trackInfoAlbum);
                        textView3.setVisibility(0);
                    }
                } else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(8);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                }
                View viewById5 = trackInfoView.findViewById(R.id.year_heading);
                View viewById6 = trackInfoView.findViewById(R.id.year_line);
                TextView textView4 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(0);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText(trackInfoYear);
                        textView4.setVisibility(0);
                    }
                } else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(8);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                }
                View viewById7 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View viewById8 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView5 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(0);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText(trackInfoShoutcast);
                        textView5.setVisibility(0);
                    }
                } else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(8);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                }
                View viewById9 = trackInfoView.findViewById(R.id.description_heading);
                View viewById10 = trackInfoView.findViewById(R.id.description_line);
                TextView textView6 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(0);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(0);
                    }
                    if (textView6 != null) {
                        textView6.setText(trackInfoDescription);
                        textView6.setVisibility(0);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio48487.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(8);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(8);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A stream whose URI failed last time is not fetched again; it gets empty info
                    // straight away.
                    if (isNewTrackInfo(item.uri)) {
                        this.pendingItem = item;
                        MetadataFetchTask streamInfoTask = new MetadataFetchTask(new MetadataFetchTask.DownloadCallback() {
                            @Override
                            public void onStreamInfo(StreamInfo metadata) {
                                // null metadata records the URI as failed; the dialog still opens
                                // with the item title.
                                if (metadata == null) {
                                    Audio48487.this.lastBadHtml = item.uri;
                                }
                                Audio48487.this.showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 record the URL as the last bad one.
                                if (code == -3 || code == -1) {
                                    Audio48487.this.lastBadHtml = url;
                                }
                            }
                        });
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingItem = item;
                InfoCallback listener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        // A file without tags shows the item title and empty tag rows.
                        TrackInfo info = (tags != null) ? tags : TrackInfo.empty();
                        Audio48487.this.removeDialog(3);
                        Audio48487.this.currentTask = null;
                        Audio48487.this.pendingItem = null;
                        // An empty tag title falls back to the item title; stream details are
                        // always empty for files.
                        Audio48487.this.trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                        Audio48487.this.trackInfoArtist = info.artist;
                        Audio48487.this.trackInfoAlbum = info.album;
                        Audio48487.this.trackInfoYear = info.year;
                        Audio48487.this.trackInfoShoutcast = "";
                        Audio48487.this.trackInfoDescription = item.description;
                        Audio48487.this.trackInfoScrollY = 0;
                        Audio48487.this.showingTrackInfo = true;
                        Audio48487.this.showDialog(2);
                    }
                };
                // Asset items are opened from the app's assets under the playlist folder: folder
                // "f" and URI "a.mp3" give "f/a.mp3"; with a missing or empty folder the URI is
                // used alone.
                if (item.isAsset()) {
                    AssetInfoTask localInfoTask = new AssetInfoTask(listener);
                    currentTask = localInfoTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        localInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException ex) {
                        // If the asset cannot be opened, the dialog still shows the item's title
                        // and description.
                        ex.printStackTrace();
                        currentTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio48487.this.removeDialog(3);
                                    Audio48487.this.fillTrackInfo(item, null);
                                    Audio48487.this.trackInfoScrollY = 0;
                                    Audio48487.this.showingTrackInfo = true;
                                    Audio48487.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataTask metadataTask = new MetadataTask(listener);
                currentTask = metadataTask;
                metadataTask.execute(new String[] { item.uri });
                return;
            }
            // No pending item, as after a restore without one: the progress dialog is removed in a
            // posted runnable.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio48487.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; ONE_TRACK and
     * ALL_TRACKS have their own entries, any other mode checks the Off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem item2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item4 = subMenu2.findItem(menuId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Empty grantResults means the request was cancelled; 0 is PERMISSION_GRANTED.
                // Codes 1 to 3 map to sound types 1, 2 and 4.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSoundFor(this.pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSoundFor(this.pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSoundFor(this.pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, granted or not.
        pendingRequestCode = -1;
        this.pendingIndex = -1;
    }

    /**
     * For expandable playlists the manager's stored status decides: EXPANDED expands again, SAVED
     * reloads with a one-day max age, and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio48487_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores track info, dialog and refresh state under the keys onCreate reads back. The scroll
     * offset is read from the live view when the info dialog is up; otherwise the last known value
     * is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View viewById = trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, binds to AudioService with the START action unless already
     * bound or binding, registers the three local receivers once each until onStop, and refreshes
     * the controls with whatever service state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, this, AudioService.class);
            intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter2);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("frog.makcrit.mak.plekenture.Audio48487.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("frog.makcrit.mak.plekenture.Audio48487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("frog.makcrit.mak.plekenture.Audio48487.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("frog.makcrit.mak.plekenture.Audio48487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("frog.makcrit.mak.plekenture.Audio48487.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter3);
            }
        }
        // The service may still be null before the connection arrives, in which case this shows
        // the no-track state until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds, unregisters the receivers and forgets cached views so onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio48487_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color; the text color is passed on, and -1 there again means take the
        // color from the theme.
        if (color != -1) {
            swatchColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Handles playlist manager results. Loaded and expanded playlists replace ours, take the
     * stored repeat and shuffle modes, inherit the service's current track and go into the list.
     * NOT_LOADED starts an expansion from resources, and an ERROR with ERROR_EXPANDING stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "frog.makcrit.mak.plekenture.Audio48487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean syncService = true;
            if (loaded) {
                // The service receives the new playlist only if it exists and either has no
                // playlist or is playing this one; a service on another playlist keeps it.
                if (Audio48487.this.audioService == null
                        || Audio48487.this.audioService.getPlaylist() != null && !Audio48487.this.audioService.getPlaylist().isSamePlaylist(Audio48487.this.playlist)) {
                    syncService = false;
                }
                // The stored modes override whatever the loaded file contains.
                Playlist.RepeatMode repeatMode = Audio48487.this.getRepeatMode();
                Playlist.ShuffleMode playlistMode = Audio48487.this.getShuffleMode();
                Playlist currentPlaylist = Audio48487_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio48487.this.playlist = currentPlaylist;
                    Audio48487.this.playlist.repeatMode = repeatMode;
                    Audio48487.this.playlist.shuffleMode = playlistMode;
                    Audio48487.this.applyServicePlaylistState(Audio48487.this.playlist);
                    Audio48487.this.refreshAdapter();
                    Audio48487.this.updateModeIndicators();
                    // The loaded playlist is saved back through the manager at once.
                    Audio48487.this.savePlaylist();
                    if (syncService) {
                        Audio48487.this.audioService.setPlaylist(Audio48487.this.playlist);
                        Audio48487.this.audioService.playerType = 0;
                    }
                    Audio48487.this.refreshPlaybackUi();
                    if (Audio48487.this.audioService != null && Audio48487.this.isPlayingCurrentPlaylist()
                            && Audio48487.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio48487.this.startTitleBlink();
                    }
                }
                return;
            }
            // No saved playlist: build one from the resources instead.
            if ("frog.makcrit.mak.plekenture.Audio48487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio48487.this.expandPlaylist();
                return;
            }
            if ("frog.makcrit.mak.plekenture.Audio48487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio48487.this.audioService == null
                        || Audio48487.this.audioService.getPlaylist() != null && !Audio48487.this.audioService.getPlaylist().isSamePlaylist(Audio48487.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio48487.this.getRepeatMode();
                Playlist.ShuffleMode playlistMode = Audio48487.this.getShuffleMode();
                Playlist currentPlaylist = Audio48487_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio48487.this.playlist = currentPlaylist;
                    Audio48487.this.playlist.repeatMode = repeatMode;
                    Audio48487.this.playlist.shuffleMode = playlistMode;
                    Audio48487.this.applyServicePlaylistState(Audio48487.this.playlist);
                    Audio48487.this.refreshAdapter();
                    Audio48487.this.updateModeIndicators();
                    if (syncService) {
                        Audio48487.this.audioService.setPlaylist(Audio48487.this.playlist);
                        Audio48487.this.audioService.playerType = 0;
                    }
                }
                // The progress ends even when the manager returned no playlist.
                Audio48487.this.hideRefreshProgress();
                return;
            }
            // Matches the ERROR broadcast; the STATUS extra names a PlaylistStatus, and valueOf
            // throws for an unknown name.
            if (!"frog.makcrit.mak.plekenture.Audio48487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "frog.makcrit.mak.plekenture.Audio48487.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio48487.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, ignoring all of them unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio48487.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState name; valueOf throws for null or an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing already shows the pause button, since playing is passed as true.
                    case Preparing:
                        if (Audio48487.this.audioService != null) {
                            Audio48487.this.setTrackTitle(Audio48487.this.audioService.getNowPlayingText());
                        }
                        Audio48487.this.updatePlayPauseButtons(true);
                        Audio48487.this.resetTitleBlink();
                        if (Audio48487.this.seekBar != null) {
                            Audio48487.this.seekBar.setProgress(0);
                        }
                        Audio48487.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio48487.this.resetSeekBar();
                        Audio48487.this.updatePlayPauseButtons(false);
                        Audio48487.this.resetTitleBlink();
                        // The title is blanked on stop, but a no_track title is kept.
                        if (Audio48487.this.statusText != null
                                && !Audio48487.this.statusText.equals(Audio48487.this.getString(R.string.no_track))) {
                            Audio48487.this.setTrackTitle("");
                        }
                        break;
                    // A full refresh sets the duration and restarts position polling.
                    case Playing:
                        Audio48487.this.refreshPlaybackUi();
                        Audio48487.this.updatePlayPauseButtons(true);
                        Audio48487.this.resetTitleBlink();
                        break;
                    case Paused:
                        Audio48487.this.updatePlayPauseButtons(false);
                        Audio48487.this.startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = Audio48487.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio48487.this.seekBar != null) {
                    int intExtra = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
                    Audio48487.this.seekBar.setProgress(intExtra);
                    Audio48487.this.setCurrentTimeText(TimeFormatter.formatTime(intExtra));
                }
                return;
            }
            if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track; while the service is stopped, new text is
                // blanked unless the title already reads no_track.
                if (s != null && s.length() != 0) {
                    if (Audio48487.this.audioService != null && Audio48487.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio48487.this.statusText != null
                            && !Audio48487.this.statusText.equals(Audio48487.this.getString(R.string.no_track))) {
                        s = "";
                    }
                } else {
                    s = Audio48487.this.getString(R.string.no_track);
                }
                Audio48487.this.setTrackTitle(s);
                return;
            }
            // ERROR puts the service's message into the title; TRACK_CHANGED changes nothing here.
            if (!"frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action)
                    && "frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Audio48487.this.setTrackTitle(stringExtra);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads its playlist and services on a worker
         * thread.
         */
        Audio48487 activity;

        /**
         * Walks the playlist, stopping early if cancelled. A kept entry loses its keep flag when
         * caching is off or its file is gone; a downloaded, unkept entry becomes kept if its file
         * exists and caching is on, else NONE. With a service, queued entries start downloading
         * when downloads are allowed, stale PLAYING or STREAMING marks become STOPPED, and the
         * current track gets STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = NetworkUtils.canUseCache();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty placeholder stands in for
                    // the current item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.keep) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setKeepFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeepFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused gets no
                                    // new status.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an AudioService only the keep and downloaded states are reconciled.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.keep) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setKeepFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeepFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // Rows are redrawn only for a completed run that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
