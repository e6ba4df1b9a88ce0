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
 * The activity is the click listener for its own control buttons, and refreshPlaylistView passes
 * it as the first three arguments of the PlaylistAdapter it creates, which is how row taps and row
 * menus reach onItemClick and onCreateContextMenu.
 */
public class Audio51674 extends AndromoActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {
    private static boolean debugEnabled = true;
    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop has unbound; most callers check it for null before use.
     */
    private AudioService audioService;
    /**
     * Becomes true once the connection callback runs, and false on disconnect or on the unbind in
     * onStop.
     */
    private boolean serviceBound;
    /**
     * Set before bindService is called so that onStart does not issue a second bind while the
     * first connection is still pending; onStop resets it together with serviceBound.
     */
    private boolean serviceBinding;
    /**
     * Created once in the constructor so that bindService and unbindService receive the same
     * connection object.
     */
    private ServiceConnection audioServiceConnection;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection;

    /**
     * Each receiver field is non-null exactly while it is registered with localBroadcastManager:
     * it is created and registered in onStart, then unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Blinks the current-time label while playback of this playlist is paused; the Paused state
     * starts it and startTitleBlink stops it.
     */
    private BlinkController titleBlinker;

    /**
     * Self-rescheduling refresher for the seek bar and time label; built in the constructor.
     */
    private Runnable progressUpdater;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;

    /**
     * This group holds the text and scroll offset shown in the track-info dialog (dialog 2);
     * onSaveInstanceState writes them all and onCreate reads them back, so an open dialog survives
     * recreation.
     */
    int trackInfoScrollY;
    int themeId = -1;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null marks a fetch in progress; it is parcelled into
     * the saved state and makes onCreate treat the info as pending.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL most recently reported by the stream metadata task with an exception or bad-page error;
     * hasNewHtml declines to fetch it again. Declared volatile so a write from another thread is
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist; it enables loading in
     * onCreate, saving in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. The first of
     * onServiceConnected and refreshPlaylistView that sees both a playlist and the service
     * consumes it and may start track 0.
     */
    private boolean autoPlayPending;
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    private boolean configChanging;
    /**
     * Menu action (1 ringtone, 2 notification, 3 alarm) and row index remembered across the
     * permission dialogs, the system settings screen and the permission callback; -1 in either
     * means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item; null until the menu is built, and null when refreshing is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can replay
     * it; it is also carried through the saved instance state.
     */
    private boolean progressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitleText, kept even when the view is missing; it is compared
     * against the no_track string in several places and saved across recreation.
     */
    private String statusText;
    private CacheSource pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast reused by showToast; each call swaps its text and shows it again instead of
     * creating a new one.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Switches for the row context-menu entries; each is checked both when the menu is built and
     * again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the toolbar share action stays in the options menu at all.
     */
    private boolean shareMenuVisible = true;

    /**
     * Visibility state flipped on each blink tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread, so
     * runnables posted from background task callbacks do their UI work there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index requested through the AutoPlayTrack extra on a fresh launch. It is -1 when there
     * is none and is reset to -1 once used. It takes precedence over autoPlayPending.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * The constructor only builds callback objects; views and services do not exist yet and are
     * reached only after onCreate and onStart.
     */
    public Audio51674() {
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder carries a reference to the service; the result is checked for null
                // below before any service state is read.
                Audio51674.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio51674.this.serviceBound = true;
                // The UI is refreshed first so that the seek bar and buttons match the service
                // before the playlist hand-over below.
                Audio51674.this.updatePlayerUi();
                // Resumes the blinking time label when the service is already paused on this
                // playlist, because a pause reached before binding produces no Paused broadcast
                // for this receiver.
                if (Audio51674.this.audioService != null && Audio51674.this.isPlayingThisPlaylist() && Audio51674.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio51674.this.titleBlinker != null) {
                    Audio51674.this.titleBlinker.start();
                }
                // Reconciles the two playlists: an idle service gets the activity's, a service
                // already holding the same playlist gives the activity its instance, and a service
                // holding a different playlist is left alone.
                if (Audio51674.this.playlist != null && Audio51674.this.audioService != null) {
                    final Playlist servicePlaylist = Audio51674.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio51674.this.audioService.setPlaylist(Audio51674.this.playlist);
                        Audio51674.this.audioService.playerType = 0;
                        Audio51674.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio51674.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object means later index moves and shuffles act
                        // on the one instance both sides read; the adapter is rebound to it so
                        // rows show the service's current track.
                        Audio51674.this.playlist = servicePlaylist;
                        Audio51674.this.audioService.playerType = 0;
                        Audio51674.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio51674.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    final boolean samePlaylist = Audio51674.this.playlist.isSamePlaylist(Audio51674.this.audioService.getPlaylist());
                    // Autoplay may start only when it does not interrupt the user. If the service
                    // is paused on another playlist, mayAutoPlay is true. If it is paused on this
                    // playlist, it is false, so the user's pause survives. If anything is playing,
                    // it is false.
                    final boolean mayAutoPlay = Audio51674.this.audioService.isStopped() || (Audio51674.this.audioService.isPaused() && !samePlaylist);
                    // An explicit track index wins over the plain autoplay flag, and both are
                    // cleared whether or not playback started, so a later reconnect does not start
                    // playback again.
                    if (Audio51674.this.autoPlayTrackIndex >= 0) {
                        if (mayAutoPlay) {
                            Audio51674.this.playTrack(Audio51674.this.autoPlayTrackIndex);
                        }
                        Audio51674.this.autoPlayTrackIndex = -1;
                        Audio51674.this.autoPlayPending = false;
                    }
                    else if (Audio51674.this.autoPlayPending) {
                        if (mayAutoPlay) {
                            Audio51674.this.playTrack(0);
                        }
                        Audio51674.this.autoPlayPending = false;
                    }
                }
                // The icons follow the persisted modes, which getShuffleMode and getRepeatMode
                // read from preferences first.
                Audio51674.this.updateShuffleIcon(Audio51674.this.getShuffleMode());
                Audio51674.this.updateRepeatIcon(Audio51674.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its old reference until onDestroy.
                Audio51674.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio51674.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio51674.this.cacheServiceBound = true;
                // Right after connecting, the cache service receives a shared cache file name and
                // then this activity's own cache file name.
                Audio51674.this.audioCacheService.selectFile("audio_cache.dat");
                Audio51674.this.audioCacheService.preload("Audio51674_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio51674.this.cacheServiceBound = false;
                // The pending loader is dropped together with the connection.
                Audio51674.this.pendingLoader = null;
            }
        };
        this.titleBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips the time label between visible and invisible; BlinkController
                // decides when the ticks happen.
                if (Audio51674.this.currentTimeView != null) {
                    Audio51674.this.currentTimeView.setVisibility(Audio51674.this.titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    Audio51674.this.titleBlinkOn = !Audio51674.this.titleBlinkOn;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Returning without reposting ends the chain, which happens once the service is
                // gone or onStop has cleared seekBar.
                if (Audio51674.this.audioService == null) {
                    return;
                }
                if (Audio51674.this.seekBar == null) {
                    return;
                }
                int position = Audio51674.this.audioService.getPosition();
                // A position of -1 means the service reports none; the bar then receives -1 and
                // the label shows 0:00.
                if (position != -1) {
                    Audio51674.this.seekBar.setProgress(position);
                    Audio51674.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else {
                    Audio51674.this.seekBar.setProgress(position);
                    Audio51674.this.setCurrentTimeText("0:00");
                }
                // Reposts itself one second later only while playing, so the chain ends on pause
                // or stop and updatePlayerUi has to start a new one.
                if (Audio51674.this.audioService.isPlaying()) {
                    Audio51674.this.seekBar.postDelayed(Audio51674.this.progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Builds "title (artist, album, year)" from only the non-empty parts, separated by ", ". For
     * example, title "Song", artist "A", an empty album and year "1999" give "Song (A, 1999)". A
     * shareable item gets a space and its uri appended, and an item without a title falls back to
     * its uri. The result is always wrapped in the listening_to string, even when the inner text
     * is empty.
     */
    private String describeTrack(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (audioItem.hasShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    text = title;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // No title: the uri alone is the description, if it is non-empty.
                text = audioItem.uri;
            }
        }
        return this.getString(frog.makcrit.mak.plekenture.R.string.listening_to, new Object[] { text });
    }

    /**
     * Applies the chosen action once storage write permission is held, or starts asking for it.
     * The pending fields are set first so that the dialog handlers and onRequestPermissionsResult
     * know what to finish. The permission request code is the menu action itself (1, 2 or 3),
     * which onRequestPermissionsResult maps back.
     */
    private void setAsRingtoneWithPermission(final int ringtoneType, final int itemIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemIndex = itemIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, the explanation comes first and
            // the request follows only after OK; otherwise the request is made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(frog.makcrit.mak.plekenture.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; the pending type doubles as
                            // the request code.
                            case -1: {
                                ActivityCompat.requestPermissions(Audio51674.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio51674.this.pendingRingtoneType);
                                break;
                            }
                            // Cancel (-2, BUTTON_NEGATIVE) and any other button drop the pending
                            // action.
                            case -2:
                            default: {
                                Audio51674.this.pendingRingtoneType = -1;
                                Audio51674.this.pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio51674.this.pendingRingtoneType = -1;
                        Audio51674.this.pendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
            }
        }
        else {
            // Menu action 3 (alarm) becomes type 4 here, the value getRingtoneTypeName names as
            // the alarm sound; actions 1 and 2 keep their numbers.
            switch (ringtoneType) {
                case 1: {
                    this.setTrackAsType(itemIndex, 1);
                    break;
                }
                case 2: {
                    this.setTrackAsType(itemIndex, 2);
                    break;
                }
                case 3: {
                    this.setTrackAsType(itemIndex, 4);
                    break;
                }
            }
            // The pending action is finished on this direct path, which is also where the retry
            // from onActivityResult ends, so it is cleared here.
            this.pendingRingtoneType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver. onCreate passes 0 while
     * track info is showing or pending and 86,400,000 ms (24 hours) otherwise; onRestart passes
     * the 24-hour value.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio51674.PlaylistManager.action.LOAD", null, (Context)this, (Class)Audio51674_PlaylistManager.class);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio51674_playlist.json");
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Receives a track-info result, possibly from a background task callback. Callers pass stream
     * info for live streams or tag info for files, with the other argument null. The task and
     * pending item are cleared at once so that saving or cancelling no longer sees a fetch in
     * progress. All dialog and field work is posted to the handler so it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem pendingTrackInfoItem, final StreamInfo streamInfo, final TrackInfo tags) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown.
                    Audio51674.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // Stream details are used only when an object other than StreamInfo.empty()
                    // arrived; the comparison is by reference.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            // With a song title, the dialog title reads the item title, an empty
                            // line, then the song. For example, "Radio" and "Tune" give "Radio",
                            // two line separators, then "Tune".
                            Audio51674.this.trackInfoTitle = pendingTrackInfoItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        }
                        else {
                            Audio51674.this.trackInfoTitle = pendingTrackInfoItem.title;
                        }
                        // Builds one multi-line block: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, each on
                        // its own line.
                        trackInfoShoutcast = Audio51674.this.getString(streamInfo.status != 0 ? frog.makcrit.mak.plekenture.R.string.metadata_status_online : frog.makcrit.mak.plekenture.R.string.metadata_status_offline) + lineSeparator + Audio51674.this.getString(frog.makcrit.mak.plekenture.R.string.metadata_current_listeners, new Object[] { streamInfo.currentListeners, streamInfo.uniqueListeners }) + lineSeparator + Audio51674.this.getString(frog.makcrit.mak.plekenture.R.string.metadata_peak_listeners, new Object[] { streamInfo.peakListeners }) + lineSeparator + Audio51674.this.getString(frog.makcrit.mak.plekenture.R.string.metadata_max_listeners, new Object[] { streamInfo.maxListeners }) + lineSeparator + Audio51674.this.getString(frog.makcrit.mak.plekenture.R.string.metadata_bitrate, new Object[] { streamInfo.bitrate });
                    }
                    else {
                        Audio51674.this.trackInfoTitle = pendingTrackInfoItem.title;
                        trackInfoShoutcast = "";
                    }
                    Audio51674.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year come from the file's tags; without them they are
                    // cleared and their rows are then hidden.
                    Audio51674.this.trackInfoArtist = (tags != null) ? tags.artist : "";
                    Audio51674.this.trackInfoAlbum = (tags != null) ? tags.album : "";
                    Audio51674.this.trackInfoYear = (tags != null) ? tags.year : "";
                    Audio51674.this.trackInfoDescription = pendingTrackInfoItem.description;
                    // New info starts scrolled to the top; only a restored dialog uses a saved
                    // offset.
                    Audio51674.this.trackInfoScrollY = 0;
                    // Marks the dialog as open, so that onPrepareDialog fills it and
                    // onSaveInstanceState stores its contents.
                    Audio51674.this.showingTrackInfo = true;
                    Audio51674.this.showDialog(2);
                    Audio51674.this.hasNewHtml(pendingTrackInfoItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: the primary color for SHUFFLE and the secondary color otherwise.
     * In the SHUFFLE case the drawable is left as it is, while the other cases reset it to the
     * shuffle icon.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        int color;
        switch (mode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(frog.makcrit.mak.plekenture.R.drawable.ic_shuffle_black_24dp));
                color = this.secondaryColor;
                break;
            }
            case SHUFFLE: {
                color = this.primaryColor;
                break;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(frog.makcrit.mak.plekenture.R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * button, persists the mode under PLAYLIST_MODE, and shows the message when one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            final Playlist playlist = this.playlist;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when its order differs from the activity's.
            // After onServiceConnected has adopted the service's instance, both fields name one
            // object that was already shuffled above, so hasSameOrder holds and it is not shuffled
            // a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = true;
                if (this.playlist != null) {
                    needsShuffle = !servicePlaylist.hasSameOrder(this.playlist);
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value back
                // immediately afterwards.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat button's drawable and tint. OFF shows the plain repeat icon in the secondary
     * color. ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the
     * primary color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(frog.makcrit.mak.plekenture.R.drawable.ic_repeat_black_24dp));
                color = this.secondaryColor;
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(frog.makcrit.mak.plekenture.R.drawable.ic_repeat_one_black_24dp));
                color = this.primaryColor;
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(frog.makcrit.mak.plekenture.R.drawable.ic_repeat_black_24dp));
                // This theme-attribute tint is replaced by the primary-color filter applied after
                // the switch.
                imageView.setColorFilter(ThemeUtils.getAttrColor((Context)this, frog.makcrit.mak.plekenture.R.attr.colorPrimary));
                color = this.primaryColor;
                break;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(frog.makcrit.mak.plekenture.R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist, then updates the icon
     * and persists the mode under REPEAT_MODE. The service is told even when it is playing a
     * different playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing by back or by touching outside goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder((Context)this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown, and play hidden, only when playing is true and the service holds
     * this playlist; every other case shows play. Both buttons are looked up lazily and then
     * cached. 8 is View.GONE and 0 is View.VISIBLE.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * True when the uri is non-null and differs from the last URL that failed. onPrepareDialog
     * uses this to skip re-fetching a stream page that already failed and shows empty info
     * instead.
     */
    private boolean hasNewHtml(final String anObject) {
        if (anObject != null) {
            if (!anObject.equals(this.lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used when the app may not modify system settings. It remembers the action, explains the
     * need, and on OK opens the system screen that grants this right to the package. The result
     * returns to onActivityResult under request code 50, which resumes the action.
     */
    private void requestWriteSettingsPermission(final int pendingRingtoneType, final int pendingItemIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingItemIndex = pendingItemIndex;
        this.showPermissionDialog(this.getString(frog.makcrit.mak.plekenture.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:frog.makcrit.mak.plekenture"));
                        Audio51674.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case -2:
                    default: {
                        Audio51674.this.pendingRingtoneType = -1;
                        Audio51674.this.pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio51674.this.pendingRingtoneType = -1;
                Audio51674.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's position. If the
     * service holds a different playlist, nothing is handed over. Otherwise the current index is
     * carried over: the service's index when its item is the one playing, or else the playing
     * item's index in the new list, found by identity and then by uri. For example, if the service
     * plays item X at index 3 and the new list has X at 5, then 5 becomes current.
     */
    private void applyServicePlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The receivers call this with the activity's own playlist field, so this compares
                // the service's playlist with the one being applied; an equal one only has its
                // player state copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index untouched.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist, which then receives this one.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Null or empty text is ignored; the shared toast is created on first use.
     */
    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText((Context)this, (CharSequence)"", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * Computes primaryColor and secondaryColor and tints the player controls with them. A value of
     * -1 means the primary color comes from the toolbar theme attribute, and it stays unchanged if
     * that attribute is absent. The secondary color starts equal to the primary and is derived
     * from the toolbar theme when present. The secondary color tints the shuffle and repeat
     * buttons; the primary color tints everything else.
     */
    private void applyThemeColors(final int primaryColor) {
        if (primaryColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId((Context)this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext((Context)this, toolbarTheme));
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;
        final int toolbarTheme2 = ThemeUtils.resolveResourceId((Context)this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext((Context)this, toolbarTheme2), this.primaryColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks preconditions and starts SetRingtoneService to set a playlist item as a ringtone (1),
     * notification (2) or alarm (4). Each failed check shows a long toast instead: no mounted
     * external storage, no playlist, an index outside the playlist, a live stream, or a ringtone
     * on a device without phone service. The type must be 1, 2 or 4, because getRingtoneTypeName
     * throws for anything else.
     */
    private void setTrackAsType(final int itemIndex, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText((Context)this, (CharSequence)this.getString(frog.makcrit.mak.plekenture.R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText((Context)this, frog.makcrit.mak.plekenture.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent((Context)this, SetRingtoneService.class);
                        intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText((Context)this, frog.makcrit.mak.plekenture.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText((Context)this, frog.makcrit.mak.plekenture.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText((Context)this, (CharSequence)this.getString(frog.makcrit.mak.plekenture.R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of the row at index. The activity's current index moves first, then the item
     * is taken from the adapter. Nothing is sent when either the item or the service is missing.
     * Otherwise the service receives this playlist and a play intent carrying the index.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem audioItem = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, (Context)this, this.audioService.getClass());
            intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updatePlayerUi rewrite the title with the new
            // track's now-playing text.
            this.trackTitleView = null;
            // After onStop has unbound, audioService can still be set; binding again with the same
            // intent reattaches, and onServiceConnected then refreshes the UI.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, 1);
            }
            else {
                this.updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a ringtone type to its display name: 1 is the ringtone, 2 the notification sound and 4
     * the alarm sound. Any other value, including the menu code 3, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                return this.getString(frog.makcrit.mak.plekenture.R.string.ringtone);
            }
            case 2: {
                return this.getString(frog.makcrit.mak.plekenture.R.string.notification_sound);
            }
            case 4: {
                return this.getString(frog.makcrit.mak.plekenture.R.string.alarm_sound);
            }
        }
    }

    private void setTrackTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The base playlist (folder, automatic source, current modes, owner class) goes
     * through the manager's static setCurrentPlaylist rather than through the intent; the arrays
     * travel as resource ids. The result arrives as PLAYLIST_EXPANDED, or as ERROR with status
     * ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio51674.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio51674_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander((Context)this);
        playlistExpander.folder = "Audio51674/playlist_388441_341420_51674";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio51674_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", frog.makcrit.mak.plekenture.R.array.Audio51674_track_files);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", frog.makcrit.mak.plekenture.R.array.Audio51674_track_titles);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", frog.makcrit.mak.plekenture.R.array.Audio51674_track_descriptions);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", frog.makcrit.mak.plekenture.R.array.Audio51674_track_types);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio51674_playlist.json");
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Binds the playlist to the list, restores the scroll position saved by savePlaybackState
     * under listIndex, and then performs any pending autoplay. The adapter is created on the first
     * call; later calls only swap its playlist. Autoplay follows the same rule as
     * onServiceConnected: start only when the service is stopped, or is paused on a different
     * playlist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio51674));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is the activity's private preference file, separate from the named
        // file that holds the modes.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a playlist or a service, a pending autoplay waits for the other trigger to
        // perform it.
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        boolean samePlaylist;
        if (this.autoPlayTrackIndex >= 0) {
            samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(this.autoPlayTrackIndex);
            }
            this.autoPlayTrackIndex = -1;
        }
        else {
            if (!this.autoPlayPending) {
                return;
            }
            samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(0);
            }
        }
        this.autoPlayPending = false;
    }

    /**
     * Named private preference file that holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("frog.makcrit.mak.plekenture.AudioActivity", 0);
    }

    /**
     * Returns the persisted repeat mode, or OFF when none was stored. valueOf never returns null
     * and throws IllegalArgumentException for an unknown stored name, so the playlist and service
     * fallbacks run only if the preference file itself is unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity's private preferences. A row value of -1 (no row fully visible) is stored as 0.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The gate for showing service state: true only when the service is known and its playlist is
     * the same as the activity's according to isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 the right to change system settings comes with installation, so no runtime
     * check applies.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite((Context)this);
    }

    /**
     * Treats the device as having phone service unless a TelephonyManager reports phone type 0
     * (PHONE_TYPE_NONE); a missing manager counts as having service.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view. Before the menu
     * exists, the request is kept in progressStarted and replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressStarted = false;
        }
        else {
            this.progressStarted = true;
        }
    }

    /**
     * Looks up the seek bar if needed and moves both the bar and the time label back to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Collapses the spinner if the item exists and clears any request still waiting for the menu.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressStarted = false;
    }

    /**
     * Redraws the player controls from the service. The seek bar is looked up afresh on every call
     * because onStop clears it. With the service on this playlist, a prepared player sets the bar
     * range, position, total time and possibly the title, a playing player restarts the
     * once-a-second progress chain, and the user seek listener is attached. Otherwise the controls
     * show the idle 0:00 and no_track state and the list is redrawn.
     */
    private void updatePlayerUi() {
        if ((this.seekBar = (SeekBar)this.findViewById(R.id.seekbar)) == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is rewritten only when the view is not cached, no status text exists,
                // or the no_track text is showing, so a status text set elsewhere, such as an
                // error message, is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(frog.makcrit.mak.plekenture.R.string.no_track))) {
                    this.setTrackTitleText(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                final int duration = this.audioService.getDuration();
                // A duration of -1 (unknown) shows 0:00 as the total.
                if (duration != -1) {
                    this.setTotalTimeText(TimeFormatter.formatTime(duration));
                }
                else {
                    this.setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    // Each call posts one more run; the runnable stops reposting once the service
                    // is no longer playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only user drags seek, and only when the service holds this playlist; the
                    // time label follows the drag in either case.
                    if (fromUser && Audio51674.this.audioService != null) {
                        if (Audio51674.this.isPlayingThisPlaylist()) {
                            Audio51674.this.audioService.seekTo(progress);
                        }
                        Audio51674.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
        else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitleText(this.getString(frog.makcrit.mak.plekenture.R.string.no_track));
            // startTitleBlink stops the blinker and leaves the time label visible.
            this.startTitleBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves through the manager: the playlist object is handed over with setCurrentPlaylist and
     * the intent names only the file. Success is reported as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio51674.PlaylistManager.action.SAVE", null, (Context)this, (Class)Audio51674_PlaylistManager.class);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio51674_playlist.json");
        Audio51674_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the blinker and forces the time label visible; callers use it on every playback state
     * except Paused.
     */
    private void startTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * True when the cache service is bound, the key is non-empty, and the file at the cache path
     * for that key exists.
     */
    private boolean isCachedFileAvailable(final String fileKey) {
        return this.audioCacheService != null && fileKey != null && fileKey.length() > 0 && new File(this.audioCacheService.getCachePath(fileKey)).exists();
    }

    /**
     * Negative indexes are ignored; any other row starts playing.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. The group id encodes the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row index, which
     * onContextItemSelected reads back. The ringtone entry also requires phone service.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle((CharSequence)audioItem.title);
                // Track info is offered only when the row has an item.
                contextMenu.add(6, index, 0, frog.makcrit.mak.plekenture.R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(frog.makcrit.mak.plekenture.R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                contextMenu.add(1, index, 0, frog.makcrit.mak.plekenture.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, frog.makcrit.mak.plekenture.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, frog.makcrit.mak.plekenture.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, frog.makcrit.mak.plekenture.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(frog.makcrit.mak.plekenture.R.string.Audio51674_activity_title);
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
        return this.getResources().getStringArray(frog.makcrit.mak.plekenture.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio51674.themeHelper.isReachable((Context)this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the right is now held and
     * an action is pending, it restarts at setAsRingtoneWithPermission, which continues with the
     * storage permission; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingItemIndex != -1) {
                    this.setAsRingtoneWithPermission(this.pendingRingtoneType, this.pendingItemIndex);
                }
            }
            else {
                this.pendingRingtoneType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop go straight to the service. Previous and next
     * go to the service only when it holds this playlist; otherwise they just move the activity's
     * current row and redraw the list. Shuffle toggles, and repeat cycles from OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == frog.makcrit.mak.plekenture.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, (Context)this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == frog.makcrit.mak.plekenture.R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, (Context)this, this.audioService.getClass()));
                }
            }
            else if (id == frog.makcrit.mak.plekenture.R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass()));
                }
            }
            else if (id == frog.makcrit.mak.plekenture.R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, (Context)this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText((Context)this, frog.makcrit.mak.plekenture.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == frog.makcrit.mak.plekenture.R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, (Context)this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText((Context)this, frog.makcrit.mak.plekenture.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == frog.makcrit.mak.plekenture.R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(frog.makcrit.mak.plekenture.R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(frog.makcrit.mak.plekenture.R.string.audio_shuffle_is_off));
                }
            }
            else if (id == frog.makcrit.mak.plekenture.R.id.indicator_repeat) {
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(frog.makcrit.mak.plekenture.R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(frog.makcrit.mak.plekenture.R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(frog.makcrit.mak.plekenture.R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs the action chosen from a row menu. The group id selects the action and the item id is
     * the row index; an item id of -1 goes to the superclass. Handled groups return true even when
     * a precondition fails and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Track info: remembers the item and shows the progress dialog (3), whose
            // onPrepareDialog starts the fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        this.pendingTrackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Ringtone-type actions first need the right to write system settings, then storage
            // permission; both paths keep the action pending until it is granted.
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsRingtoneWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsRingtoneWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsRingtoneWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            // Shares a plain-text description of the row through an ACTION_SEND intent, falling
            // back to the app name when the description is empty.
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent startActivityIntent = null;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String describeTrack;
                            if ((describeTrack = this.describeTrack(audioItem)).length() == 0) {
                                describeTrack = this.getString(frog.makcrit.mak.plekenture.R.string.listening_to, new Object[] { AppNames.getName((Context)this, this.themeId) });
                            }
                            startActivityIntent = new Intent("android.intent.action.SEND");
                            startActivityIntent.setType("text/plain");
                            startActivityIntent.putExtra("android.intent.extra.TEXT", describeTrack);
                        }
                        else {
                            Toast.makeText((Context)this, frog.makcrit.mak.plekenture.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText((Context)this, frog.makcrit.mak.plekenture.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (startActivityIntent != null) {
                        this.startActivity(startActivityIntent);
                    }
                }
                return true;
            }
            // Download then play: a PendingIntent for AudioService's PLAY action is built with the
            // row index, playlist id, manager prefix, title, and a nested PendingIntent that
            // reloads the saved playlist. It is passed to the cache service as the autoplay
            // intent.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents whose request code and intent match apart from extras
                        // count as the same one, and with flags 0 the existing one and its old
                        // extras would be returned.
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, (Context)this, (Class)AudioService.class);
                        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX", Audio51674_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio51674_PlaylistManager.createLoadIntent((Context)this, "Audio51674_playlist.json");
                        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService((Context)this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService((Context)this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText((Context)this, frog.makcrit.mak.plekenture.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is started directly;
                        // otherwise the same request goes to the service as a DOWNLOAD intent with
                        // the autoplay extras.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri, false, true, service);
                        }
                        else {
                            final Intent downloadIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", service);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }
            // Download only, without autoplay; the same direct-or-intent choice applies.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadAudio(audioItem.uri, false);
                            return true;
                        }
                        final Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }
            // Both groups play the row.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause, and stop in the next group, act only when the row is the current track of the
            // playlist the service holds; autoplay is switched off first.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, (Context)this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            // Restarts from the beginning. For the current track, the player seeks to 0 and the
            // cached progress is reset. For any other row, only the cached progress is reset,
            // which needs the cache service. The list is redrawn when something changed.
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                boolean changed = false;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    }
                    changed = true;
                }
                else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (!changed) {
                    return true;
                }
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
            // Deletes the cached copy, either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem == null) {
                        return true;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteCached(audioItem.uri);
                        return true;
                    }
                    final Intent deleteIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                    this.startService(deleteIntent);
                    return true;
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Sets up the screen, restores dialog and status state, decides on autoplay, and obtains the
     * playlist. The controls are inflated into the stub and every control button routes to
     * onClick.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance((Context)this);
        this.setToolbarTitle(frog.makcrit.mak.plekenture.R.string.Audio51674_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(frog.makcrit.mak.plekenture.R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener((View.OnClickListener)this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager((Context)this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks themeId as not yet resolved.
        if (this.themeId == -1) {
            this.themeId = AppNames.getId((Context)this);
        }
        boolean trackInfoPending;
        // When restoring from a bundle, a track-info dialog that was showing, or a fetch that was
        // under way, counts as pending.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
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
                // The saved title text is reapplied at once, before the service connects.
                this.setTrackTitleText(this.statusText);
            }
            this.progressStarted = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh start, so recreation after rotation
            // does not restart the track.
            if (bundle == null) {
                this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is requested on a fresh launch unless the launch came from a notification.
        this.autoPlayPending = bundle == null && !fromNotification;
        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file, using 0 as the age limit while track info is showing or pending and 24 hours
        // otherwise. A fixed playlist is instead built here from the resource arrays and shown at
        // once.
        if (!Audio51674_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable((Context)this, frog.makcrit.mak.plekenture.R.array.Audio51674_track_types, frog.makcrit.mak.plekenture.R.array.Audio51674_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = 86400000L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander((Context)this);
                playlistExpander.folder = "Audio51674/playlist_388441_341420_51674";
                final Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks((Context)this, frog.makcrit.mak.plekenture.R.array.Audio51674_track_files, frog.makcrit.mak.plekenture.R.array.Audio51674_track_titles, frog.makcrit.mak.plekenture.R.array.Audio51674_track_descriptions, frog.makcrit.mak.plekenture.R.array.Audio51674_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = this.getShuffleMode();
                trackExpander.repeatMode = this.getRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();
                this.playlist = trackExpander.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // A load already in progress will broadcast its own result. Only the flags are set,
            // and only on a fresh start; the spinner is shown if an expansion is running.
            if (bundle == null) {
                this.needRefreshAction = Playlist.isExpandable((Context)this, frog.makcrit.mak.plekenture.R.array.Audio51674_track_types, frog.makcrit.mak.plekenture.R.array.Audio51674_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            if (Audio51674_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the primary color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs. Dialog 2 is the track-info dialog around trackInfoView, which
     * onPrepareDialog fills; closing it by OK or cancel clears showingTrackInfo. Dialog 3 is the
     * indeterminate progress dialog shown during a fetch; cancelling it while a task runs cancels
     * the task and removes the dialog so it is rebuilt the next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from((Context)this).inflate(frog.makcrit.mak.plekenture.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder((Context)this).setTitle(frog.makcrit.mak.plekenture.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio51674.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio51674.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog((Context)this);
                progressDialog.setMessage((CharSequence)this.getString(frog.makcrit.mak.plekenture.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio51674.this.trackInfoTask != null) {
                            Audio51674.this.trackInfoTask.cancel(true);
                            Audio51674.this.trackInfoTask = null;
                            Audio51674.this.pendingTrackInfoItem = null;
                            Audio51674.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Builds the options menu. Share either stays as an always-visible action (2 is
     * SHOW_AS_ACTION_ALWAYS) or is removed. The refresh item is kept only when needRefreshAction
     * is set, and a spinner request recorded before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(frog.makcrit.mak.plekenture.R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(frog.makcrit.mak.plekenture.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStarted) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; the unbinding already happened
     * in onStop, which precedes onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll state and then re-expands the playlist,
     * and the repeat items need a playlist. Shuffle items report unhandled so the superclass also
     * sees them. The result is true when either this switch or the superclass handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case frog.makcrit.mak.plekenture.R.id.goto_current_track: {
                Toast.makeText((Context)this, frog.makcrit.mak.plekenture.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case frog.makcrit.mak.plekenture.R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case frog.makcrit.mak.plekenture.R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    final Playlist.RepeatMode allTracks = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(allTracks, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case frog.makcrit.mak.plekenture.R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(off, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case frog.makcrit.mak.plekenture.R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    final Playlist.RepeatMode oneTrack = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(oneTrack, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case frog.makcrit.mak.plekenture.R.id.share: {
                String s = "";
                // Share prefers the service's now-playing text plus a shareable uri, then a
                // description of the playlist's current item, then the app name. For example,
                // now-playing "Song" with a shareable uri gives the listening_to text for "Song",
                // a space, and then the uri.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(frog.makcrit.mak.plekenture.R.string.no_track))) {
                        s = this.getString(frog.makcrit.mak.plekenture.R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.describeTrack(this.playlist.getCurrentItem());
                }
                if (s.length() == 0) {
                    s = this.getString(frog.makcrit.mak.plekenture.R.string.listening_to, new Object[] { AppNames.getName((Context)this, this.themeId) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case frog.makcrit.mak.plekenture.R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(sequential, null);
                handled = false;
                break;
            }
            case frog.makcrit.mak.plekenture.R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffle, null);
                handled = false;
                break;
            }
            case frog.makcrit.mak.plekenture.R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled && !super.onOptionsItemSelected(menuItem)) {
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Fills the info dialog and starts track-info fetches. For dialog 2, each row (artist, album,
     * year, stream details, description) is shown with its text when non-empty and hidden
     * otherwise. For dialog 3, the fetch is chosen by item kind, and each started fetch reports
     * through showTrackInfo, which swaps the progress dialog for the info dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Rows are updated only while the dialog is marked as showing.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        // A missing or empty title is replaced by the track_has_no_title text.
                        text = this.getString(frog.makcrit.mak.plekenture.R.string.track_has_no_title);
                    }
                    textView.setText((CharSequence)text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText((CharSequence)this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText((CharSequence)this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText((CharSequence)this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText((CharSequence)this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText((CharSequence)this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out; it restores the offset saved in onSaveInstanceState, or 0
                            // for fresh info.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio51674.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem pendingItem = this.pendingTrackInfoItem;
            if (pendingItem != null) {
                // For live streams, the stream's status page is fetched unless this URL already
                // failed, in which case empty stream info is shown at once.
                if (pendingItem.trackType.isLiveStream()) {
                    if (this.hasNewHtml(pendingItem.uri)) {
                        this.pendingTrackInfoItem = pendingItem;
                        final MetadataFetchTask.DownloadCallback streamListener = new MetadataFetchTask.DownloadCallback() {
                            @Override
                            public final void onStreamInfo(final StreamInfo streamInfo) {
                                Audio51674.this.showTrackInfo(pendingItem, streamInfo, null);
                            }

                            @Override
                            public final void onError(final String url, final int code) {
                                // Only exception and bad-page errors mark the URL as failed; other
                                // error codes leave it eligible for another try.
                                if (code == MetadataFetchTask.ERROR_EXCEPTION || code == MetadataFetchTask.ERROR_BAD_PAGE) {
                                    Audio51674.this.lastBadHtml = url;
                                }
                            }
                        };
                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(streamListener);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    this.showTrackInfo(pendingItem, StreamInfo.empty(), null);
                    return;
                }
                // For files, tags are read either from a bundled asset or from the uri, and their
                // artist, album and year fill the dialog.
                this.pendingTrackInfoItem = pendingItem;
                final InfoCallback onMetadataFetchCompleteListener = new InfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        Audio51674.this.showTrackInfo(pendingItem, null, info);
                    }
                };
                if (pendingItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(onMetadataFetchCompleteListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is folder, "/", then uri when the playlist has a
                        // non-empty folder. For example, folder "a" and uri "b.mp3" give
                        // "a/b.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (final IOException ex) {
                        // An asset that cannot be opened still leads to the info dialog, with
                        // empty stream info and no tags.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio51674.this.showTrackInfo(pendingItem, StreamInfo.empty(), null);
                                }
                            });
                        }
                        return;
                    }
                }
                final MetadataTask metadataTask = new MetadataTask(onMetadataFetchCompleteListener);
                this.trackInfoTask = metadataTask;
                metadataTask.execute(new String[] { pendingItem.uri });
                return;
            }
            // With no item to fetch, the progress dialog is removed in a posted runnable, after
            // this preparation has returned.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio51674.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ticks the shuffle and repeat radio items to match the persisted modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu2 = repeatItem.getSubMenu();
            if (subMenu2 != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem2 = subMenu2.findItem(checkedId);
                if (checkedItem2 != null) {
                    checkedItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage request started by setAsRingtoneWithPermission. Request codes 1 to 3
     * are the menu actions, with 3 mapping to type 4, and a first result of 0 means granted. The
     * pending action is cleared afterwards in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsType(this.pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsType(this.pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsType(this.pendingItemIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED triggers a new expansion and SAVED a load with the 24-hour
     * limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Audio51674_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog contents, any fetch in progress, the refresh-related flags and
     * the title text for onCreate to restore. The scroll offset is read from the live dialog view
     * only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressStarted);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service and registers the three local receivers. The bind intent uses the
     * START action with player type 0, and the guards keep a repeated onStart from binding or
     * registering twice. LocalBroadcastManager delivers only broadcasts sent within this process.
     * updatePlayerUi runs before the connection callback arrives, so the controls start idle
     * unless audioService is still set from an earlier binding.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode((Context)this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, (Context)this, (Class)AudioService.class);
            intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("frog.makcrit.mak.plekenture.Audio51674.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("frog.makcrit.mak.plekenture.Audio51674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("frog.makcrit.mak.plekenture.Audio51674.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("frog.makcrit.mak.plekenture.Audio51674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("frog.makcrit.mak.plekenture.Audio51674.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updatePlayerUi();
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved unless a save is already
     * running, the cache sync task is cancelled, the service is unbound with both binding flags
     * cleared, and the receivers are unregistered. Clearing seekBar ends the progress chain and
     * makes the next updatePlayerUi look the views up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio51674_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * Receives the toolbar colors. A toolbar color other than -1 becomes the controls' background,
     * and the text color is passed to applyThemeColors, where -1 means the color is derived from
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // Brings the cache entries of the playlist in line with the files on disk and the current playback state.
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * Owning activity. It must be assigned before execute, because doInBackground reads its
         * playlist and services without checking this field.
         */
        Audio51674 activity;

        /**
         * Runs on a background thread and reads the activity's playlist and services directly. For
         * each item with a cache entry, it reconciles the keep flag with the disk. A kept entry
         * loses the flag when the cache cannot be used or its file is missing. A downloaded entry
         * gains the flag when its file exists and is reset to NONE otherwise. Returns true when
         * anything changed.
         */
        @Override
        protected final Object doInBackground(final Object... params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean storageAvailable = NetworkUtils.canUseCache();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // With the player bound, queued entries are downloaded when downloads are
                    // allowed, stale PLAYING or STREAMING entries become STOPPED, and the current
                    // item's entry is set to STREAMING, PLAYING or PAUSED to match the service.
                    final boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty(), and playingThisPlaylist also blocks the current-item
                    // update below.
                    final AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setKeepFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setKeepFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.downloadAudio(audioItem.uri, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    // For example, an entry still marked PLAYING for track 2 while
                                    // the service plays track 5 of this playlist is set to
                                    // STOPPED.
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState cacheState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        audioCacheService = this.activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        audioCacheService = this.activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // Any other service state leaves the current item's entry as
                                    // it is.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = this.activity.audioCacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player, only the keep-flag and downloaded-file reconciliation
                    // runs.
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setKeepFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setKeepFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list when the sync changed entries and was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the activity's,
     * takes the persisted repeat and shuffle modes, goes through applyServicePlaylist and is
     * shown; a loaded one is also saved again and refreshes the player UI. A missing saved
     * playlist triggers an expansion, and both expansion results and expansion errors stop the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean updateService = true;
            if ("frog.makcrit.mak.plekenture.Audio51674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is handed the playlist directly only when it is bound and either has
                // no playlist or holds the activity's previous one, compared before the loaded
                // playlist replaces it; a service busy with another playlist keeps that one.
                if (Audio51674.this.audioService == null || Audio51674.this.audioService.getPlaylist() != null && !Audio51674.this.audioService.getPlaylist().isSamePlaylist(Audio51674.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio51674.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio51674.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio51674_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio51674.this.playlist = loadedPlaylist;
                    // The persisted modes win over whatever the saved file contained.
                    Audio51674.this.playlist.repeatMode = repeatMode;
                    Audio51674.this.playlist.shuffleMode = shuffleMode;
                    Audio51674.this.applyServicePlaylist(Audio51674.this.playlist);
                    Audio51674.this.refreshPlaylistView();
                    Audio51674.this.updateShuffleIcon(Audio51674.this.getShuffleMode());
                    Audio51674.this.updateRepeatIcon(Audio51674.this.getRepeatMode());
                    Audio51674.this.savePlaylist();
                    if (updateService) {
                        Audio51674.this.audioService.setPlaylist(Audio51674.this.playlist);
                        Audio51674.this.audioService.playerType = 0;
                    }
                    Audio51674.this.updatePlayerUi();
                    if (Audio51674.this.audioService != null && Audio51674.this.isPlayingThisPlaylist() && Audio51674.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio51674.this.titleBlinker != null) {
                        Audio51674.this.titleBlinker.start();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
            if ("frog.makcrit.mak.plekenture.Audio51674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio51674.this.expandPlaylist();
                return;
            }
            if ("frog.makcrit.mak.plekenture.Audio51674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio51674.this.audioService == null || Audio51674.this.audioService.getPlaylist() != null && !Audio51674.this.audioService.getPlaylist().isSamePlaylist(Audio51674.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio51674.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio51674.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio51674_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio51674.this.playlist = loadedPlaylist;
                    Audio51674.this.playlist.repeatMode = repeatMode;
                    Audio51674.this.playlist.shuffleMode = shuffleMode;
                    Audio51674.this.applyServicePlaylist(Audio51674.this.playlist);
                    Audio51674.this.refreshPlaylistView();
                    Audio51674.this.updateShuffleIcon(Audio51674.this.getShuffleMode());
                    Audio51674.this.updateRepeatIcon(Audio51674.this.getRepeatMode());
                    if (updateService) {
                        Audio51674.this.audioService.setPlaylist(Audio51674.this.playlist);
                        Audio51674.this.audioService.playerType = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                Audio51674.this.stopRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED needs no action. An ERROR carries a PlaylistStatus name, and valueOf
            // throws for a name outside that enum.
            if (!"frog.makcrit.mak.plekenture.Audio51674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "frog.makcrit.mak.plekenture.Audio51674.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio51674.this.stopRefreshSpinner();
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reflects player broadcasts in the controls. Every broadcast is ignored unless the service
     * currently holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio51674.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name: a missing extra makes valueOf
                // throw NullPointerException and an unknown name throws IllegalArgumentException.
                final String state = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new track's title and the pause button, ends blinking,
                    // and resets the position display.
                    case Preparing: {
                        if (Audio51674.this.audioService != null) {
                            Audio51674.this.setTrackTitleText(Audio51674.this.audioService.getNowPlayingText());
                        }
                        Audio51674.this.updatePlayPauseButtons(true);
                        Audio51674.this.startTitleBlink();
                        if (Audio51674.this.seekBar != null) {
                            Audio51674.this.seekBar.setProgress(0);
                        }
                        Audio51674.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped clears a real track title but keeps the no_track text.
                    case Stopped: {
                        Audio51674.this.resetProgress();
                        Audio51674.this.updatePlayPauseButtons(false);
                        Audio51674.this.startTitleBlink();
                        if (Audio51674.this.statusText != null && !Audio51674.this.statusText.equals(Audio51674.this.getString(frog.makcrit.mak.plekenture.R.string.no_track))) {
                            Audio51674.this.setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio51674.this.updatePlayerUi();
                        Audio51674.this.updatePlayPauseButtons(true);
                        Audio51674.this.startTitleBlink();
                        break;
                    }
                    // Paused shows the play button and starts blinking the time label.
                    case Paused: {
                        Audio51674.this.updatePlayPauseButtons(false);
                        if (Audio51674.this.titleBlinker != null) {
                            Audio51674.this.titleBlinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after each state change so that the rows reflect the new
                // state.
                final RecyclerView.Adapter adapter = Audio51674.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio51674.this.seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    final int position = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
                    Audio51674.this.seekBar.setProgress(position);
                    Audio51674.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                return;
            }
            if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes no_track. A non-empty text is blanked while the
                // player is stopped and the title shows something other than no_track. For
                // example, when stopped with the title "Song A", a new text "Song B" leaves the
                // title empty.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio51674.this.audioService != null && Audio51674.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio51674.this.statusText != null && !Audio51674.this.statusText.equals(Audio51674.this.getString(frog.makcrit.mak.plekenture.R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = Audio51674.this.getString(frog.makcrit.mak.plekenture.R.string.no_track);
                }
                Audio51674.this.setTrackTitleText(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no action here; ERROR shows its message in the title line when
            // one is present.
            if (!"frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action) && "frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio51674.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }
}
