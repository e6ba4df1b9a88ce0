/*
 * Shows one fixed playlist of audio tracks and drives a bound AudioService with explicit intents
 * for play, pause, stop, previous and next. Playback state comes back as local broadcasts and
 * updates the seek bar, the time labels, the title and the play/pause buttons. The playlist is
 * either built straight from the track resource arrays, or loaded, expanded and saved by
 * Audio47366_PlaylistManager, whose results also arrive as broadcasts. Shuffle and repeat modes
 * live in shared preferences and are pushed to both this activity's playlist and the service's
 * playlist. onStart binds the service and registers the receivers, and onStop undoes both, so the
 * controls follow the service only while the activity is visible.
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

/**
 * Acts as the click listener for every transport and mode button, and as both listeners the
 * PlaylistAdapter needs. That is why refreshList passes this three times when it builds the
 * adapter.
 */
public class Audio47366 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the app-name id has not been looked up yet. onCreate fills it once through
     * AppNames.getId, and the share handlers use it to build fallback text when a track gives no
     * description.
     */
    int appNameId = -1;
    /**
     * Holds the sound type (1 ringtone, 2 notification, 3 alarm) across the write-settings screen
     * and the storage-permission prompt, both of which answer asynchronously. -1 means nothing is
     * pending. Every outcome path resets it together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Index of the track that the pending ringtone, notification or alarm request applies to. It
     * is read back in onActivityResult and onRequestPermissionsResult, and -1 means no request is
     * pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * The list shown by the adapter. onServiceConnected may swap it for the service's own instance
     * when both describe the same playlist, so later index and mode changes act on one shared
     * object. PlaylistManagerReceiver replaces it with whatever the manager loaded or expanded.
     */
    private Playlist playlist;

    /**
     * Set only from playerConnection.onServiceConnected and cleared in onDestroy. Nearly every
     * control path checks it for null, because clicks and broadcasts can arrive before the binding
     * completes.
     */
    private AudioService             audioService;
    private AudioServiceReceiver     audioReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both colours start at the same ARGB value, and applyThemeColors overwrites them from the
     * theme or the toolbar swatch. activeColor tints the transport buttons and time and title
     * text. inactiveColor tints the shuffle and repeat indicators while their mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Feature switches that decide which entries onCreateContextMenu adds, and whether the
     * matching onContextItemSelected branch acts at all.
     */
    private boolean alarmEnabled            = true;
    private boolean ringtoneEnabled         = true;
    private boolean notificationEnabled     = true;
    private boolean shareEnabled            = true;
    /**
     * Only read in onCreateOptionsMenu. When true, the share action is forced into the toolbar
     * with its icon; when false, the share entry is removed from the menu.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean shareMenuEnabled        = true;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * creation. Whichever of refreshList or onServiceConnected first has both a playlist and a
     * service plays it and resets it to -1, so it fires at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * True only for a fresh launch that did not come from a notification. It asks for track 0 to
     * start once, on the same "service stopped, or paused on another list" condition that
     * autoPlayTrack uses.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    /**
     * Set by cacheConnection when the cache service connects. The cache context-menu branches call
     * it directly when it is present, and otherwise start AudioCacheService with an explicit
     * intent.
     */
    private AudioCacheService        cacheService;
    private CacheSource              cacheSource;
    private CacheSyncTask            cacheSyncTask;

    // Toggles the current time label on and off while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each run flips the current-time label, so repeated runs from the BlinkController make a
        // paused position flash. Since titleVisible starts false, the first run hides the label.
        @Override
        public void run() {
            // currentTimeView is looked up lazily in setCurrentTime, so it can still be null the
            // first time the blink fires.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String   statusText;
    private  boolean titleVisible = false;

    private Toast toast = null;

    /**
     * Polls the service once a second while it is playing, and copies the position into the seek
     * bar and the elapsed-time label. updateControls starts it, and each run reposts itself on the
     * seek bar until playback stops or onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0:00 in the label rather than
                    // formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Rescheduling depends on isPlaying, so a pause or stop ends the loop. It
                    // restarts only when updateControls runs again while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio47366.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Both receivers are created and registered in onStart, then unregistered and nulled in
     * onStop. A null value means the receiver is not currently registered.
     */
    private SetRingtoneReceiver       ringtoneReceiver;
    private PlaylistManagerReceiver   playlistReceiver;

    /**
     * Created on the UI thread with the activity. The track-info callbacks post through it so that
     * dialog changes and field writes happen on the main thread.
     */
    private final Handler handler = new Handler();

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * All three receivers register through this manager, so they only see broadcasts sent within
     * the app's own process through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * The track-info dialog's content lives in these fields rather than in the view. That lets
     * onPrepareDialog rebuild the dialog after recreation, using the values onSaveInstanceState
     * stored and onCreate restored.
     */
    private   View         trackInfoView;
              int          trackInfoScrollY;
              String       trackInfoTitle;
              String       trackInfoAlbum;
              String       trackInfoArtist;
              String       trackInfoYear;
              String       trackInfoShoutcast;
              String       trackInfoDescription;
              /**
               * The item whose info is being fetched; non-null means a fetch is under way. It is
               * saved as a parcelable, and on recreation it makes onCreate ask for the playlist
               * with a maximum age of 0.
               */
              AudioItem    gettingTrackInfo;
              /**
               * The running fetch task. The progress dialog's cancel listener and onDestroy cancel
               * it, and every completion path clears it.
               */
              TrackInfoTask trackInfoTask;
              boolean      showingTrackInfo;
    /**
     * URL of the last live stream whose metadata fetch reported code -3 or -1. isDifferentFromLast
     * skips a new fetch for that same URL and shows the dialog without stream details instead. The
     * field is volatile so writes and reads from different threads see the latest value.
     */
    volatile  String       lastBadHtml;

    /**
     * True when the track arrays need expanding by the playlist manager. It decides between a
     * manager load and a direct build in onCreate, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True when a refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and it is kept across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Controls whether the refresh action stays in the options menu. It is set only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Kept only while the refresh entry is in the menu. The spinner methods expand or collapse its
     * action view.
     */
    private MenuItem refreshItem;

    private int displayRotation = -1;

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. serviceBinding
     * marks a bind request in flight, so onStart does not bind twice while the first connection is
     * still pending.
     */
    private boolean  serviceBound       = false;
    private boolean  cacheBound;
    private boolean  serviceBinding     = false;

    /**
     * Last toolbar colour received from onToolbarSwatchReady, also painted onto the music-controls
     * background.
     */
    private int toolbarColor;

    private static boolean sEnabled = true;

    /**
     * Actions for explicit intents to AudioCacheService. The context menu uses them when no cache
     * service is bound.
     */
    private static final String ACTION_AUDIOCACHE_DELETE = "frog.makcrit.mak.plekenture.AudioCache.action.DELETE";
    private static final String ACTION_AUDIOCACHE_DOWNLOAD = "frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD";

    /**
     * Actions for explicit AudioService intents. START is the bind intent in onStart, and PLAY is
     * wrapped in the download-then-play PendingIntent.
     */
    private static final String ACTION_AUDIO_PLAY     = "frog.makcrit.mak.plekenture.audio.action.PLAY";
    private static final String ACTION_AUDIO_START    = "frog.makcrit.mak.plekenture.audio.action.START";

    /**
     * Extra keys placed on service intents. EXTRA_PREFIX is also the name of the
     * shared-preferences file that holds the shuffle and repeat modes.
     */
    private static final String EXTRA_FROM_URI            = "frog.makcrit.mak.plekenture.extra.FROM_URI";
    private static final String EXTRA_PREFIX              = "frog.makcrit.mak.plekenture.AudioActivity";
    private static final String EXTRA_PLAYER_TYPE         = "frog.makcrit.mak.plekenture.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX         = "frog.makcrit.mak.plekenture.extra.TRACK_INDEX";
    private static final String EXTRA_TITLE               = "frog.makcrit.mak.plekenture.extra.TITLE";
    private static final String EXTRA_PLAYLIST_ID         = "frog.makcrit.mak.plekenture.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT    = "frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT";

    /**
     * File name passed to selectFile when the cache service connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Request code for the system write-settings screen. It differs from the permission request
     * codes 1 to 3, so onActivityResult can tell the two round trips apart.
     */
    private static final int REQUEST_WRITE_SETTINGS_FROM_CONTEXT_MENU = 50;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_READING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. In every menu entry the group names the action and the item id is
     * the track index. The AUDIOITEM and CACHE values share one switch in onContextItemSelected,
     * so they must stay distinct.
     */
    private static final int AUDIOITEM_RINGTONE = 1;
    private static final int AUDIOITEM_NOTIFICATION = 2;
    private static final int AUDIOITEM_ALARM = 3;
    private static final int AUDIOITEM_SHARE = 4;
    private static final int AUDIOITEM_TRACKINFO = 6;

    private static final int CACHE_PLAY_NOW = 11;
    private static final int CACHE_DOWNLOAD = 12;
    private static final int CACHE_CANCEL = 13;
    private static final int CACHE_PLAY = 14;
    private static final int CACHE_STREAM = 15;
    private static final int CACHE_PAUSE = 16;
    private static final int CACHE_STOP = 17;
    private static final int CACHE_RESTART = 18;
    private static final int CACHE_DELETE = 19;

    /**
     * Used both as pendingRequestCode values and as requestPermissions request codes.
     * onRequestPermissionsResult switches on the literals 1, 2 and 3, so these numbers must not
     * change on their own.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ALARM = 3;

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio47366_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds share text as title, then an optional parenthesised list, then an optional URI,
     * wrapped in the listening_to string. For example, title "Song", no album, artist "Band", year
     * "1999" and a shareable URI U give "Song (Band, 1999) U". A null item passes an empty string
     * to the format.
     */
    private String describeItem(AudioItem item) {
        String s = "";

        if (item != null) {
            String title  = item.title;

            if (title != null && title.length() > 0) {
                boolean hasAlbum  = false;
                boolean hasArtist = false;
                boolean hasYear   = false;
                String  album  = item.album;
                String  artist = item.artist;
                String  year   = item.year;

                if (album  != null && album.length()  > 0) hasAlbum  = true;
                if (artist != null && artist.length() > 0) hasArtist = true;
                if (year   != null && year.length()   > 0) hasYear   = true;

                // Parentheses are added only when at least one of album, artist or year is
                // non-empty. The parts keep the order album, artist, year, separated by ", ", so
                // album "A" with year "Y" gives "(A, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The URI is appended only when the item reports it as shareable, separated by a
                // single space.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                s = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }

        String text = getString(R.string.listening_to, s);
        return text;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker whether the parent screen named by the "material" key can be
     * reached from this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called on return from the system write-settings screen. If the permission is now held, the
     * flow continues to the storage-permission step with the saved type and track. Otherwise the
     * pending request is dropped. Other request codes fall straight through to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_FROM_CONTEXT_MENU) {
            if (this.canWriteSettings()) {
                // Both pending values must still be set. A cancelled or already-finished request
                // leaves them at -1, and nothing happens.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    this.setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second gate of the set-sound flow, after write-settings. It stores type and index first,
     * because the permission answer arrives later in onRequestPermissionsResult. With storage
     * permission already granted it starts the work at once and clears the pending state.
     */
    private void setSoundWithPermission(int type, int resultIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = resultIndex;

        int hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When Android says a rationale should be shown, a confirm dialog explains why
                // before the permission request. Declining or cancelling that dialog clears the
                // pending request.
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored type is the request code, so
                                        // onRequestPermissionsResult can map 1, 2 or 3 back to
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Audio47366.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed, so the request goes out directly with the type as its
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held. The type maps to the RingtoneManager constant, and
            // unknown types do nothing.
            switch (type) {
                case REQUEST_WRITE_RINGTONE: {
                    startSetRingtone(resultIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_WRITE_NOTIFICATION: {
                    startSetRingtone(resultIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_WRITE_ALARM: {
                    startSetRingtone(resultIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            // Cleared after the synchronous start, so a later permission or settings result cannot
            // repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks that external storage is mounted, that a playlist exists, that the index is valid and
     * that the track is not a live stream. For ringtones it also checks for phone capability. It
     * then hands the item, the playlist folder and the type to SetRingtoneService. Each failure
     * shows a long toast and stops there.
     */
    private void startSetRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // A live stream has no fixed file to install, so it is refused with a message
                    // that names the sound type.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone needs phone capability. Notification and alarm sounds pass
                    // this check on devices without a phone.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes each control button by view id. Play and the other transport buttons talk to the
     * service through explicit intents built from the service's own action strings. Prev and next
     * only move the local cursor when the service is not playing this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands this activity's playlist to the service first, so tapping
                    // play switches the service over to this list even if it was playing another
                    // one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts from the playlist's current index. With no playlist, index 0 is sent.
                    intent.putExtra(EXTRA_TRACK_INDEX, this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service owns this playlist, the service changes track and broadcasts
                // the result. Otherwise only the local cursor moves and the list redraws its
                // highlight, with no playback started.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between two modes. Any mode other than SEQUENTIAL, as read from
                // preferences, becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = this.getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                Playlist.RepeatMode mode = this.getRepeatMode();

                switch (mode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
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
     * Applies results from the playlist manager service. LOADED and EXPANDED adopt the manager's
     * current playlist and keep the shuffle and repeat modes from preferences. Only LOADED saves
     * the playlist and refreshes the controls. NOT_LOADED starts an expansion, and an expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("frog.makcrit.mak.plekenture.Audio47366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist savedPlaylist = playlist;
                // Decided before the playlist is replaced. The service is updated only if it has
                // no playlist or is on the playlist this screen showed, so a service playing some
                // other list is left alone.
                boolean updateAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(savedPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio47366_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded instance takes over, but the current modes are copied onto it so
                    // a reload never changes what the user selected.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // adoptPlaylist may already hand the new list to the service after copying the
                    // service's current index and state into it. The later setPlaylist then covers
                    // the case where adoptPlaylist returned early.
                    adoptPlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // Writes the merged playlist back through the manager, so the carried-over
                    // modes and index are on disk too.
                    savePlaylist();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateControls();

                    if (audioService != null) {
                        // After a reload while paused on this list, the time label must blink
                        // again, because the broadcast that started the blink came before the
                        // swap.
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                startTitleBlink();
                            }
                        }
                    }
                }
            } else
                if ("frog.makcrit.mak.plekenture.Audio47366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else
                    if ("frog.makcrit.mak.plekenture.Audio47366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Same reconciliation as the LOADED branch, without saving and without
                        // updateControls. The spinner stops even when the manager returned no
                        // playlist.
                        Playlist savedPlaylist = playlist;
                        boolean updateAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(savedPlaylist)));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();

                        Playlist loadedPlaylist = Audio47366_PlaylistManager.getCurrentPlaylist();

                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;

                            adoptPlaylist(playlist);

                            refreshList();
                            updateModeIndicators();

                            if (updateAudioService) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 0;
                            }
                        }

                        stopRefreshSpinner();
                    } else
                        if ("frog.makcrit.mak.plekenture.Audio47366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else
                            if ("frog.makcrit.mak.plekenture.Audio47366.PlaylistManager.broadcast.ERROR".equals(action)) {
                                // The status extra holds a PlaylistStatus enum name. valueOf
                                // throws for any other string.
                                String statusString = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");

                                if (statusString != null) {
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                                    // Only an expansion error needs handling here, to stop the
                                    // spinner that expandPlaylist started. Load and save errors
                                    // are ignored.
                                    switch (status) {
                                        case ERROR_EXPANDING: {
                                            stopRefreshSpinner();
                                            break;
                                        }

                                        case ERROR_SAVING:
                                        case ERROR_LOADING:
                                        default:
                                    }
                                }
                            }
        }
    }

    /**
     * Builds the per-track menu. Every entry uses the action constant as its group and the track
     * index as its item id, and onContextItemSelected reads both back. An invalid index or a
     * missing playlist leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);

                if (item != null) {
                    String title  = item.title;
                    menu.setHeaderTitle(title);
                    // Track info is offered only when the item exists. A null item gets a generic
                    // header and only the sound and share entries.
                    menu.add(AUDIOITEM_TRACKINFO, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && this.hasPhoneService()) {
                    menu.add(AUDIOITEM_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(AUDIOITEM_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(AUDIOITEM_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(AUDIOITEM_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A null
     * manager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list and restores the track-info
     * and refresh state. It then picks where the playlist comes from: a manager load, a direct
     * build from resources, or waiting for a manager that is already busy. Auto-play is only
     * recorded here and performed later, once the service is connected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio47366_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks allow earlier lookups, such as updatePlayPauseButtons, to have set these
        // buttons already.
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

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes only rebind
        // rows.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (appNameId == -1) {
            appNameId = AppNames.getId(this);
        }

        boolean refreshTaskRunning = false;

        if (savedInstanceState != null) {
            // Restores an open or pending track-info dialog. The saved item doubles as the "fetch
            // in progress" flag used when choosing the maximum playlist age below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml      = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            refreshTaskRunning = (gettingTrackInfo != null);

            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last title text back into the view so it shows before the service
                // reconnects.
                this.setTrackTitle(statusText);
            }

            // The saved key names differ from the fields: StartProgressWhenActionReady is
            // refreshSpinning and NeedRefreshAction is needRefresh.
            this.refreshSpinning   = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh       = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // Read only on a fresh creation, so a rotation does not replay the auto-play request.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is skipped after recreation and when the launch came from a notification.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, an expandable playlist is requested from it. The list is then
        // filled later by PlaylistManagerReceiver. A non-expandable one is built synchronously
        // from the four track arrays.
        if (!Audio47366_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio47366_track_types, R.array.Audio47366_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The L suffix makes the product a
                // long.
                long maxAgeInMillisecs = 24 * 60 * 60 * 1000L;
                // While the track-info dialog is open or a fetch is pending, the load is requested
                // with a maximum age of 0 instead of one day.
                if (showingTrackInfo || refreshTaskRunning) maxAgeInMillisecs = 0;
                requestPlaylistLoad(maxAgeInMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Asset folder for the tracks. Asset track-info lookups prefix item URIs with it,
                // and expandPlaylist uses the same string.
                expander.folder = "Audio47366/playlist_388441_341420_47366";
                expander = expander.addTracks(this, R.array.Audio47366_track_files, R.array.Audio47366_track_titles, R.array.Audio47366_track_descriptions, R.array.Audio47366_track_types);

                expander.source       = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode  = this.getShuffleMode();
                expander.repeatMode   = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so its result will come as a broadcast. Only a fresh
            // start recomputes the flags; recreation keeps the restored ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio47366_track_types, R.array.Audio47366_track_files);
                needRefresh        = playlistExpandable;
            }

            if (Audio47366_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the active colour from the toolbar theme until a
        // toolbar swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Creates the two managed dialogs. The track-info view is kept in trackInfoView so
     * onPrepareDialog can fill it each time the dialog is shown. Closing it with OK or cancel
     * clears showingTrackInfo, so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }

            case DIALOG_READING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and drops the pending item.
                // removeDialog discards the instance, so the next showDialog builds a new one and
                // onPrepareDialog starts a new fetch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_READING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default: {
                break;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the list menu, then adjusts the share entry and keeps or removes the refresh entry
     * depending on needRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If a spin was requested before
        // the menu existed, it is replayed now that the item is available.
        if (needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch before the activity goes. onSaveInstanceState has already run by
     * this point, so a pending item is still in the bundle and its fetch starts again after
     * recreation.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar and overflow actions. Share, goto, stop, refresh and the repeat entries
     * (when a playlist exists) mark the event handled. The shuffle entries update the mode but
     * still fall through to super, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String description = "";

                // Share text prefers what the service reports as now playing. The no_track
                // placeholder is ignored, and a shareable URI of the current item is appended.
                if (audioService != null && audioService.isPrepared()) {
                    String title  = audioService.getNowPlayingText();
                    String format = "";

                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        format = getString(R.string.listening_to, title);
                    }

                    AudioItem rawItem = audioService.getCurrentItem();

                    if (rawItem != null && rawItem.hasShareableUri()) {
                        if (format.length() > 0) format += " ";
                        format += rawItem.uri;
                    }

                    description = format;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }

                // An empty description falls back to "listening to" followed by the app name.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(shareIntent);

                handled = true;

                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Saves the scroll position first, so the rebuilt list can scroll back to it in
            // refreshList.
            case R.id.refresh: {
                savePosition();

                this.expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            default: {
                break;
            }
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Saves the list position on every pause, so refreshList can restore the scroll after
     * recreation or reload.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown, including when it is restored after recreation.
     * For track info it shows each optional section only when its text is non-empty. For the
     * progress dialog it starts the fetch for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The view is filled only while showingTrackInfo is set, so a dialog restored
                // after the user closed it keeps its old content.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }

                        titleTextView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine    = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section toggles its heading, rule line and text together. For example,
                    // an empty artist hides all three artist views and leaves album, year and the
                    // rest unchanged.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine    = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine    = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine    = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out.
                            // trackInfoScrollY holds the value that onSaveInstanceState read from
                            // the open dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Starts the right fetch for gettingTrackInfo. Live streams use MetadataFetchTask
            // unless the URL is the last one that failed. Asset tracks use AssetInfoTask on an
            // asset file descriptor, and other tracks use MetadataTask on the URI. Every path ends
            // by removing the progress dialog.
            case DIALOG_READING_TRACK_INFO: {
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A null URI, or the URL that last failed, skips the network fetch and
                        // shows the dialog with empty stream info straight away.
                        if (isDifferentFromLast(item.uri)) {
                            gettingTrackInfo = item;
                            MetadataFetchTask.DownloadCallback listener = new MetadataFetchTask.DownloadCallback() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -3 and -1 record the URL as the last bad one.
                                    if (code == -3 || code == -1) {
                                        // Recording the URL makes the next request for this stream
                                        // skip the fetch.
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        InfoCallback listener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo tags) {
                                // Without tags the dialog shows the track's own title and description alone.
                                final TrackInfo info = (tags != null) ? tags : TrackInfo.empty();
                                // Cleared before posting, so a save during the hand-off does not
                                // record the finished fetch as pending.
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                // The dialog swap and field writes are posted, so they run on the
                                // UI thread whatever thread delivered the tags.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_READING_TRACK_INFO);
                                            trackInfoTitle       = item.title;
                                            trackInfoAlbum       = info.album;
                                            trackInfoArtist      = info.artist;
                                            trackInfoYear        = info.year;
                                            // Files have no stream statistics, so the shoutcast
                                            // section is set empty and stays hidden.
                                            trackInfoShoutcast   = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY     = 0;
                                            showingTrackInfo     = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset tracks are opened from the APK assets, with the playlist folder
                        // prefixed when it is non-empty. For example, folder "F" with URI "a.mp3"
                        // opens "F/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_READING_TRACK_INFO);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for instance when a restored progress dialog outlived
                    // its fetch, the dialog is simply closed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_READING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the modes stored in preferences,
     * each time the menu is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem menuItem = submenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                // Starts at the OFF entry, so OFF and any unlisted mode both tick "off".
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                MenuItem menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the REQUEST_WRITE_* types passed as request codes. A grant starts
     * the matching sound type for the pending track, and a denial does nothing. Other codes go to
     * super. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back from the stopped state, an expandable playlist is refreshed according to
     * the manager's stored status. EXPANDED triggers a new expansion, SAVED triggers a load with a
     * one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio47366_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeInMillisecs = 24 * 60 * 60 * 1000L;
                requestPlaylistLoad(maxAgeInMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set when the framework asks for a retained instance during a configuration
        // change, and onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the refresh-spinner flags and the title text. onCreate
     * reads back the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only when non-null, because onCreate treats the key's presence as "fetch still
        // running".
        if (gettingTrackInfo != null) savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        savedInstanceState.putString("LastBad7Html",         lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",    showingTrackInfo);

        // The scroll offset is read live from the open dialog, so reopening after rotation returns
        // to the same place in the description.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle",       trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",       trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",      trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",        trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",   trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction",            needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable",         playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the three local receivers, guarding against doing
     * either twice. updateControls then shows the stopped state until the binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding blocks a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.Audio47366.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Audio47366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Audio47366.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Audio47366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Audio47366.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels cache syncing,
     * unbinds the service and unregisters every receiver. Dropping seekBar ends the one-second
     * polling loop, because progressUpdater stops when seekBar is null.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio47366_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound   = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next updateControls or setTrackTitle looks the views up again.
        titleView = null;
        seekBar   = null;

        this.stopRefreshSpinner();
    }

    /**
     * A toolbar colour of -1 leaves the control-bar background alone. The accent is always passed
     * on, and -1 there means "use the theme colour".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int colorAccent) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls  != null) {
                musicControls .setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(colorAccent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist, so playback of another
     * list never touches these controls. STATE_CHANGED maps the playback state to the buttons,
     * title, blink and list highlight. POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                    // The state extra must be a PlaybackState name; valueOf throws otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                    switch (state) {
                        // While preparing, the pause button shows, the blink stops and the
                        // position resets to 0:00 before the track starts.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        }

                        case Playing: {
                            // updateControls also sets the seek-bar maximum from the new duration
                            // and restarts the one-second polling.
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        }

                        case Stopped: {
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopTitleBlink();

                            // Stopping blanks the title unless it already reads no_track, so the
                            // placeholder stays visible.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);
                            startTitleBlink();
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    // Every state change redraws the rows so the playing and paused markers follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else
                if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String time = formatTime(position);
                        setCurrentTime(time);
                    }
                } else
                if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track placeholder. Non-empty text is blanked when
                    // the service has stopped and a real title is showing, matching the Stopped
                    // branch above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }

                    setTrackTitle(text);
                } else
                if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action)) {
                } else
                if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * On connection it takes the service instance from the binder and reconciles playlists. A
     * non-empty service list that is the same playlist replaces the local one, so both share one
     * object. Otherwise the service is given the local list. Any pending auto-play then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            audioService   = (AudioService) ((ServiceBinder) arg1).serviceRef.get();
            serviceBound   = true;

            updateControls();

            // Resumes the blinking time label if the service is already paused on this list when
            // the activity reconnects.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or paused on a different list, because && binds tighter than
                // ||. For example, paused on this same list gives false and nothing restarts, and
                // playing never auto-plays.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !sameList;
                // A specific track request takes precedence over the start-at-zero request. Both
                // flags are cleared whether or not playback actually started.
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

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound  = false;
        }
    };

    /**
     * On connection it points the cache service at CACHE_FILENAME and preloads the activity's own
     * cache file. A disconnect drops cacheSource.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            cacheService = (AudioCacheService) ((ServiceBinder) arg1).serviceRef.get();
            cacheBound   = true;
            cacheService.selectFile(CACHE_FILENAME);
            cacheService.preload("Audio47366_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound   = false;
            cacheSource  = null;
        }
    };


    /**
     * Looks up the seek bar every call and does nothing if the layout has none. When the service
     * is bound and on this playlist, it enables seeking, sets the maximum and times, and restarts
     * polling while playing. Otherwise it resets everything to the no-track state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title is written only when no title view is cached yet or the
                    // title is empty or the placeholder, so a title already set is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.formatTime(position);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows as 0:00 in the total-time label.
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call. A user drag seeks only while the service
                // is on this list, but the elapsed label follows the thumb whenever a service is
                // bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String typeLabel;

        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                typeLabel = getString(R.string.alarm_sound);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeLabel = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                typeLabel = getString(R.string.ringtone);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeLabel;
    }

    /**
     * Negative indices, such as a row without a position, are ignored.
     */
    @Override
    public void onItemClick(int audioItemIndex) {
        if (audioItemIndex < 0) {
            return;
        }

        playTrack(audioItemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id carries the track index put there by onCreateContextMenu, and the group picks
     * the action. An id of -1 goes straight to super. Unknown groups are marked unhandled and also
     * reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int resultIndex = item.getItemId();
        boolean handled = true;

        if (resultIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // The default label comes first, but Java matches the cases by value, so its position does
        // not change which branch runs.
        switch (item.getGroupId()) {
            default: {
                handled = false;
                break;
            }

            case CACHE_CANCEL: {
                if (playlist != null && cacheService != null) {
                    AudioItem rawItem = this.playlist.getItem(resultIndex);
                    if (rawItem != null) {
                        cacheService.cancelDownload(rawItem.uri);
                    }
                }
                break;
            }

            case CACHE_PLAY:
            case CACHE_STREAM: {
                playTrack(resultIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case CACHE_PAUSE: {
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service is on this playlist and the index
                    // is its current track. Otherwise the branch breaks and still reports the item
                    // as handled.
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(resultIndex));
                    if (isCurrentTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            // Builds a play intent for this track and wraps it in a PendingIntent that the cache
            // service fires once the download finishes. The intent carries the playlist id, the
            // manager's action prefix, the title and a PendingIntent for loading the playlist
            // file. Each PendingIntent gets its own request code from IdGenerator, so they stay
            // distinct.
            case CACHE_PLAY_NOW: {
                if (this.playlist != null) {
                    AudioItem rawItem = this.playlist.getItem(resultIndex);
                    if (rawItem != null && rawItem.isDownloadable() && !rawItem.trackType.isLiveStream()) {
                        int notifyId = IdGenerator.next();
                        Playlist savedPlaylist = this.playlist;
                        String title   = rawItem.title;
                        Intent playIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, resultIndex);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (savedPlaylist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, savedPlaylist.id);
                        }

                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio47366_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }

                        Intent loadIntent = Audio47366_PlaylistManager.createLoadIntent(this, "Audio47366_playlist.json");
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayTarget = PendingIntent.getService(this, notifyId, playIntent, 0);
                        if (autoPlayTarget == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service is called directly. Otherwise the download is
                            // started by intent with the auto-play flag and target as extras.
                            if (cacheService != null) {
                                cacheService.startDownload(rawItem.uri, false, true, autoPlayTarget);
                            } else {
                                Intent cacheIntent = new Intent(ACTION_AUDIOCACHE_DOWNLOAD, null, Audio47366.this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, rawItem.uri);
                                cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", autoPlayTarget);
                                Audio47366.this.startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }

            // Queues a plain download with auto-play off. Live streams and items that are not
            // downloadable are skipped.
            case CACHE_DOWNLOAD: {
                if (this.playlist != null) {
                    AudioItem rawItem = this.playlist.getItem(resultIndex);

                    if (rawItem != null && rawItem.isDownloadable() && !rawItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadAudio(rawItem.uri, false);
                        } else {
                            Intent intent = new Intent(ACTION_AUDIOCACHE_DOWNLOAD, null, Audio47366.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, rawItem.uri);
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case CACHE_STOP: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(resultIndex));
                    if (isCurrentTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            // For the current track, seeks the service to 0 and resets the cached progress. For
            // any other track it resets only the cached progress, and only if the cache service is
            // bound. It returns early only once the adapter has been told to redraw.
            case CACHE_RESTART: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(resultIndex));
                    if (isCurrentTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String uri = this.playlist.getUri(resultIndex);
                            cacheService.setProgress(uri, 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        String uri = this.playlist.getUri(resultIndex);
                        cacheService.setProgress(uri, 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy, either through the bound service or by starting it with the
            // DELETE action.
            case CACHE_DELETE: {
                if (this.playlist != null) {
                    AudioItem rawItem = this.playlist.getItem(resultIndex);

                    if (rawItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(rawItem.uri);
                        } else {
                            Intent intent = new Intent(ACTION_AUDIOCACHE_DELETE, null, Audio47366.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, rawItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Setting a sound needs the write-settings permission before storage permission.
            // Without it the user is first sent to the system screen, and onActivityResult resumes
            // the flow.
            case AUDIOITEM_RINGTONE: {
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        this.setSoundWithPermission(REQUEST_WRITE_RINGTONE, resultIndex);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_RINGTONE, resultIndex);
                    }
                }
                break;
            }

            case AUDIOITEM_NOTIFICATION: {
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        this.setSoundWithPermission(REQUEST_WRITE_NOTIFICATION, resultIndex);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_NOTIFICATION, resultIndex);
                    }
                }
                break;
            }

            case AUDIOITEM_ALARM: {
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        this.setSoundWithPermission(REQUEST_WRITE_ALARM, resultIndex);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_ALARM, resultIndex);
                    }
                }
                break;
            }

            // Shares the chosen track's description as plain text. A missing playlist or item gets
            // an error toast instead.
            case AUDIOITEM_SHARE: {
                if (this.shareEnabled) {
                    Intent extraIntent = null;

                    if (this.playlist != null) {
                        AudioItem rawItem = this.playlist.getItem(resultIndex);

                        if (rawItem != null) {
                            String description = this.describeItem(rawItem);

                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            extraIntent = shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (extraIntent != null) {
                        startActivity(extraIntent);
                    }
                }
                break;
            }

            // Only records the item and shows the progress dialog. onPrepareDialog then starts the
            // actual fetch.
            case AUDIOITEM_TRACKINFO: {
                if (this.playlist != null) {
                    AudioItem rawItem = this.playlist.getItem(resultIndex);
                    if (rawItem != null) {
                        rawItem.trackType.isLiveStream();
                        gettingTrackInfo = rawItem;
                        showDialog(DIALOG_READING_TRACK_INFO);
                    }
                }
                break;
            }
        }

        if (handled) {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * statusText is always updated, even when the view cannot be found, so onSaveInstanceState and
     * later checks see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Moves the local cursor, gives the service this playlist and sends a play intent for the
     * index. A missing adapter item or an unbound service stops after the cursor change. If the
     * service is not bound yet, the same play intent is used to bind, and onServiceConnected
     * updates the controls.
     */
    private void playTrack(int audioItemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(audioItemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem rawItem = null;

        if (adapter != null) {
            // The item comes from the adapter rather than the playlist, so an index the adapter
            // cannot resolve stops playback before any intent is sent.
            rawItem = (AudioItem) adapter.getItem(audioItemIndex);
        }

        if (rawItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, audioItemIndex);
        startService(intent);

        titleView = null; // Set to null so that the service callback for ACTION_NOW_PLAYING_TEXT_CHANGED will reset it.

        if (!serviceBound) {
            // Marked as binding so onStart does not bind a second time while this request is
            // pending.
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void startTitleBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops only when the label exists, and forces it visible so a stop never leaves the time
     * hidden mid-blink.
     */
    private void stopTitleBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for a null URI as well as for the last failed URL, so both skip the network fetch.
     */
    private boolean isDifferentFromLast(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * "Same" here means isSamePlaylist, not object identity, so a reloaded copy of the same list
     * still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * cache path the service reports for it.
     */
    private boolean isCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getCachePath(uri)).exists();
    }

    /**
     * With -1, the active colour becomes the primary colour of the toolbar theme if that theme
     * attribute resolves. Otherwise activeColor is left unchanged. The inactive colour is derived
     * as the theme's secondary colour for that active colour, then the fixed controls are
     * re-tinted.
     */
    private void applyThemeColors(int colorAccent) {
        if (colorAccent == -1) {
            int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (res != 0) {
                colorAccent = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, res));
                activeColor = colorAccent;
            }
        }
        else {
            this.activeColor = colorAccent;
        }

        // Starts equal to the active colour, so the indicators stay visible when the toolbar theme
        // cannot be resolved.
        this.inactiveColor = this.activeColor;

        int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, res), this.activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only when playing is requested and the
     * service is on this playlist, so another list's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isItPlaying) {
        isItPlaying = (isItPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isItPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isItPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable. The other modes reset the
     * drawable and apply the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on both the local and the service playlist. The service list is reshuffled
     * only when there is no local list or its order differs from the local one. When both are the
     * same object, the shuffle above already reordered it, so it is not shuffled twice. The mode
     * is committed synchronously to preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist iPlaylist = null;
        if (audioService != null) iPlaylist = audioService.getPlaylist();

        if (iPlaylist != null) {
            iPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !iPlaylist.hasSameOrder(playlist)) {
                    iPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showMessage(toastText);
        }
    }

    /**
     * Shows the repeat-one drawable for ONE_TRACK and the plain repeat drawable otherwise. Only
     * OFF and unknown modes use the inactive tint, and the active modes end with activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service directly and on the local list, then updates the icon and
     * commits the mode name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showMessage(toastText);
        }
    }

    private void updateModeIndicators() {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIcon(shuffleMode);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIcon(repeatMode);
    }

    /**
     * The mode comes from preferences, defaulting to SEQUENTIAL, so with preferences available the
     * playlist and service fallbacks are not reached. A stored string that is not an enum name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            String shuffleModeString = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            String repeatModeString = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * If the refresh item exists, its action view expands now and the pending flag is cleared.
     * Otherwise refreshSpinning stays true so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshSpinner() {
        boolean saveUntilLater = false;

        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            saveUntilLater = true;
        }

        refreshSpinning = saveUntilLater;
    }

    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        refreshSpinning = false;
    }

    /**
     * A named preferences file shared through EXTRA_PREFIX holds the modes. The scroll position
     * instead uses getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(EXTRA_PREFIX, Context.MODE_PRIVATE);
    }

    /**
     * Reuses one Toast, so rapid mode changes replace the message instead of queueing several
     * toasts.
     */
    private void showMessage(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the
     * saved position and performs any pending auto-play if the service is connected. Without a
     * service, the auto-play flags stay set for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio47366));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on a different list; && binds
                // before ||.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play request this returns before the flag reset, which is harmless
                // because the flag is already false.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Stores the first fully visible row, with -1 from an empty or partly visible list saved as 0.
     * When a playlist exists it also stores the player state and current track. commit writes
     * synchronously, before the activity can be stopped.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than the given age. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxAgeInMillisecs) {
        Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio47366.PlaylistManager.action.LOAD", null, this, Audio47366_PlaylistManager.class);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio47366_playlist.json");
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Places a template playlist with the folder, source, current modes and owner class in the
     * manager's static slot before starting EXPAND. That slot must be filled before the service
     * runs. The four track arrays go along as resource ids, and SAVE_AFTER_EXPANDING asks for the
     * result to be written to the same file the load reads.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio47366.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio47366_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder      = "Audio47366/playlist_388441_341420_47366";
        expander.source      = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode  = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio47366_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", R.array.Audio47366_track_files);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio47366_track_titles);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio47366_track_descriptions);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio47366_track_types);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio47366_playlist.json");
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with the current playback,
     * then redraws the list if anything changed. The activity field must be assigned before
     * execute, because doInBackground reads it without a null check.
     */
    final static class CacheSyncTask extends AsyncTask
    {
        Audio47366 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null) {
                final boolean cacheUsable   = NetworkUtils.canUseCache();
                final boolean downloadQueue = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service is on this playlist, its current item decides which row
                    // counts as the current track. Otherwise an empty item is used so the
                    // comparison below still has an object.
                    final boolean servicesByPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem;

                    if (servicesByPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    final int count = activity.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            final String uri           = item.uri;
                            final boolean currentTrack = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A kept entry loses its keep flag when the cache cannot be used
                                // or its file is missing.
                                if (cacheItem.keep) {
                                    if (!(cacheUsable && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setKeepFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setKeepFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only when downloads are allowed,
                                // and never for live streams or items that are not downloadable.
                                if (downloadQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.downloadAudio(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!servicesByPlaylist || !currentTrack)) {
                                    // A PLAYING or STREAMING mark on any row other than this
                                    // playlist's current track is stale, so it becomes STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state leaves the entry
                            // untouched.
                            if (servicesByPlaylist && currentTrack) {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setStatus(uri, state);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the keep and downloaded reconciliation runs, with no
                    // playback states.
                    final int count = activity.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (cacheUsable && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setKeepFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setKeepFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The result reports whether any cache entry was changed, and onPostExecute redraws
            // only in that case.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean update = (Boolean) result;

            // A cancelled run, for example after onStop, never touches the list.
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * For real stream info, the song title is appended to the track title after two line breaks.
     * The shoutcast text gets lines for online status, current and unique listeners, peak, maximum
     * and bitrate. For example, status 0 shows the offline line. Artist, album and year are
     * cleared so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastDescription = "";

        // Compared by reference with StreamInfo.empty(), so the empty placeholder produces a plain
        // title and no statistics.
        if (info != null && info != StreamInfo.empty()) {
            String lineBreakSequence = System.getProperty("line.separator");
            String infoLine;

            trackInfoTitle       = info.getSongTitle().length() > 0 ? item.title + lineBreakSequence + lineBreakSequence + info.getSongTitle() : item.title;
            infoLine             = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            shoutcastDescription += infoLine + lineBreakSequence;

            infoLine             = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcastDescription += infoLine + lineBreakSequence;

            infoLine             = getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcastDescription += infoLine + lineBreakSequence;

            infoLine             = getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcastDescription += infoLine + lineBreakSequence;

            shoutcastDescription += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast   = shoutcastDescription;
        trackInfoArtist      = "";
        trackInfoAlbum       = "";
        trackInfoYear        = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap to the UI thread. The progress
     * dialog is removed before the filled track-info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_READING_TRACK_INFO);
                    Audio47366.this.fillTrackInfo(item, info);
                    Audio47366.this.trackInfoScrollY = 0;
                    Audio47366.this.showingTrackInfo = true;
                    Audio47366.this.showDialog(DIALOG_TRACK_INFO);
                    Audio47366.this.isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Builds an OK and Cancel dialog that passes both buttons to the same listener, so callers
     * tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        String text = message;
        alertBuilder.setMessage(text).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Before Android M there is no runtime write-settings permission, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Remembers the request, then asks the user to open the system write-settings screen for this
     * package. Declining or cancelling clears the pending values. Accepting keeps them for
     * onActivityResult under request code 50.
     */
    private void requestWriteSettings(int type, int resultIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = resultIndex;

        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:frog.makcrit.mak.plekenture"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FROM_CONTEXT_MENU);
                                return;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                break;
                            }

                            default:
                        }

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands the current playlist to the manager through its static slot, which must be set before
     * the SAVE service starts, and asks it to write the shared playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio47366.PlaylistManager.action.SAVE", null, this, Audio47366_PlaylistManager.class);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio47366_playlist.json");
        Audio47366_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Carries the service's current index and player state over to a newly loaded playlist when
     * the service holds the same playlist. If the service holds a different playlist, it returns
     * before setPlaylist and the service is left untouched. A service with no playlist simply
     * receives the new one.
     */
    private void adoptPlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.prepare();

                // At both call sites the field already holds the argument, so this compares the
                // service's list with the new one. Equal lists skip the index repair but still
                // copy the player state.
                if (!currentPlaylist.isEqualTo(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int currentIndex = currentPlaylist.getCurrentIndex();

                    // The service's index is trusted only if it points at the item the service is
                    // actually playing. Otherwise that item is looked up in the new list, first as
                    // an item and then by URI. For example, if the service plays track X at its
                    // index 3 but X sits at index 5 in the new list, the new list's index becomes
                    // 5.
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = playlist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }

}
