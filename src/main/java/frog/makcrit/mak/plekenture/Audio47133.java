/*
 * Shows one playlist in a RecyclerView and controls playback through a bound AudioService: buttons
 * and menus send it intents, and AudioServiceReceiver copies its broadcast state into the seek
 * bar, title and buttons. The playlist is either built at once from resource arrays or loaded and
 * expanded by Audio47133_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers receivers, and onStop saves,
 * unbinds and unregisters. Shuffle and repeat modes are kept in shared preferences and copied onto
 * both the activity's and the service's playlist. Track details come from a progress dialog whose
 * preparation starts a metadata task.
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

import frog.makcrit.mak.plekenture.CacheItem.CacheState;
import frog.makcrit.mak.plekenture.Playlist.AdvanceReason;
import frog.makcrit.mak.plekenture.Playlist.PlaylistExpander;
import frog.makcrit.mak.plekenture.Playlist.PlaylistSource;
import frog.makcrit.mak.plekenture.Playlist.RepeatMode;
import frog.makcrit.mak.plekenture.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Displays a playlist and plays selected items from that playlist.
 */
public class Audio47133

        extends AndromoActivity
        implements 
	                View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {

	/*
	 * Member variables
	 */

	private static boolean initialized = true;

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE_TRACK = 4;
    /**
     * Every context menu item added by onCreateContextMenu uses one of these as its group and the
     * track index as its item id. onContextItemSelected tests GROUP_TRACK_INFO before its switch
     * and handles the other groups, and the numbered groups 11 to 19, inside it.
     */
    private static final int GROUP_TRACK_INFO = 6;

    // Permission request codes
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    /**
     * These codes do two jobs. startSaveWithPermission switches on them to pick sound type 1, 2 or
     * 4, and they are also the request code given to requestPermissions, so
     * onRequestPermissionsResult can map a grant back to the same sound type.
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO_ENABLED = 2;
    /**
     * Ids for the managed dialogs. showDialog builds each one through onCreateDialog, and
     * onPrepareDialog fills it in before every display. removeDialog drops the cached progress
     * dialog so the next request builds a new one.
     */
    private static final int DIALOG_GETTING_TRACK_INFO_PROGRESS = 3;

    // Colors
    private int toolbarColor;

    // Icons:
    int appIconRes = -1;

    /**
     * Current player type
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Current playlist
    private Playlist playlist;

    /**
     * Views looked up lazily by their setters. onStop sets seekBar and titleView back to null and
     * playTrack clears titleView, so the next update finds them again with findViewById.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private CacheSource pendingCacheItem;

    // Track info dialog
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfoDialog fills them and onPrepareDialog
     * renders them. onSaveInstanceState and onCreate carry them across recreation, so a dialog
     * that was showing can be rebuilt with the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrackItem is the item whose details are being fetched and pendingTrackTask is the
     * running task; both are null when nothing is pending. A saved non-null item makes onCreate
     * treat the start as a resume.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTrackTask;
    /**
     * Written by the stream metadata error callback and compared in onPrepareDialog, so a stream
     * whose last fetch failed is not fetched again. volatile makes a write from another thread
     * visible to the reader.
     */
    volatile String lastFailedUrl;
    /**
     * True while the track info dialog should show the fetched values. The dialog's OK and cancel
     * handlers clear it, and it is saved and restored with the instance state.
     */
    boolean showingTrackInfo;

    // Was a background task retained?
    private boolean retainingConfig;

    /**
     * Cancelled and cleared only in onStop; the task checks isCancelled between playlist entries.
     */
    private CacheSyncTask cacheTask;

    /**
     * A single Toast created on first use by showToast and reused, so a new message replaces the
     * text of the previous one.
     */
    private Toast toast = null;

    // Playback state
    private int autoPlayTrack = -1;     // index to auto-play, if specified by intent
    /**
     * Set in onCreate only for a fresh start that was not launched from the notification.
     * Whichever of onServiceConnected or updateRecyclerAdapter first sees both the service and the
     * playlist uses it and resets it. autoPlayTrack, taken from the AutoPlayTrack extra, takes
     * precedence over it, and -1 means no track was given.
     */
    private boolean shouldAutoPlay = false;

    /**
     * Receives the AudioService when binding completes. If the service holds the same playlist,
     * the activity adopts the service's instance. If the service has no playlist, it is given the
     * activity's. Any pending auto-play is then performed and the controls are refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            // The binder exposes the service through serviceRef. The result may be null, which is
            // why each later step checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the seek bar and buttons show the
            // state as bound; the adapter and indicators are updated afterwards.
            refreshPlaybackUi();

            // If paused, then resume blinking
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused service that is playing this playlist restarts the blinking of the
                // current time, as the Paused broadcast does in AudioServiceReceiver.
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // Use the service's instance if it holds the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Using the service's instance means the activity and the service share
                        // one object, so index changes made by the service show in the list. The
                        // adapter is pointed at that same object.
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with the activity's, so the
                    // transport buttons act on this list from the start.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // Start an auto-play track if one was requested, leaving current playback of
                // this playlist alone
                boolean canStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Auto-play never interrupts the service. It starts only when the service is
                // stopped, or is paused on a different playlist. For example, if the service is
                // paused on this same playlist and AutoPlayTrack was 2, track 2 is not started and
                // the paused position is kept.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared whether or not playback started, so a later reconnect
                    // after onStop and onStart does not auto-play again.
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canStart) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }

            // The indicators are drawn from the preference-backed modes, which getShuffleMode and
            // getRepeatMode prefer over the playlist's own fields.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until the next
            // connection replaces it or onDestroy clears it.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
			// Like audioConnection, this relies on the binder being a ServiceBinder whose
			// serviceRef holds the service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Audio47133_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheItem = null;
        }

    };

    private boolean cacheBound;

    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    // UI colors
    private int activeColor = -0x20000001;

    /**
     * Both colors start at the same value and are replaced by applyToolbarTheme, first from
     * onCreate with -1 and later from onToolbarSwatchReady. The shuffle and repeat indicators
     * choose between them by mode.
     */
    private int inactiveColor = -0x20000001;

    /**
     * Non-null only while the options menu includes the refresh action. While it is null, starting
     * and stopping the refresh animation leaves the menu untouched.
     */
    private MenuItem refreshMenuItem;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it may still hold the previous
     * instance between onStop and the next connection.
     */
    private AudioService audioService;

    /**
     * serviceBinding becomes true when a bind is requested and, like serviceBound, is reset in
     * onStop. onStart binds only when both are false, which keeps a second bind from starting
     * while the first is outstanding.
     */
    private boolean serviceBinding = false;

    private boolean serviceBound = false;

    // True to start refresh progress when the action is ready
    private boolean startProgressWhenReady;

    // True if the refresh action is needed
    private boolean needRefreshAction;

    // Time display blinking
    private boolean titleVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread. The track info
     * code uses it to change dialogs from metadata callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Each run flips the current time view between visible and invisible, which makes it blink
     * while the service is paused. titleVisible holds the visibility the next run will apply.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public final void run() {

            // Toggle the current time display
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

    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved in
     * onSaveInstanceState, restored in onCreate and compared with the no_track string to decide
     * whether a title should be replaced or cleared.
     */
    private String statusText;

    // Are internal ringtones allowed?
    private boolean ringtoneEnabled = true;

    // Are internal notifications allowed?
    private boolean notificationEnabled = true;

    // Are internal alarms allowed?
    private boolean alarmEnabled = true;

    /**
     * shareEnabled adds Share to the track context menu. showShareAction keeps the toolbar share
     * item; when it is false, onCreateOptionsMenu removes that item.
     */
    private boolean shareEnabled = true;

    private boolean showShareAction = true;

    // True if the current playlist is an "expandable playlist"
    private boolean playlistExpandable;

    /**
     * Builds the share text for one item. It takes the title, then a bracketed list of the
     * non-empty album, artist and year, then the URI if it is shareable. For title "Song", no
     * album, artist "Band" and year "1999" the description is "Song (Band, 1999)". Without a title
     * only the URI is used. The description, possibly empty, is then placed into the listening_to
     * string.
     */
    private String describeTrack(AudioItem item) {

        String description = "";
        if (item != null) {

            // Get title
            String title = item.title;
            if (title != null && title.length() > 0) {

                // Get and check metadata
                String album = item.album, artist = item.artist, year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Build metadata string
                if (hasAlbum || hasArtist || hasYear) {
                    // The brackets are added only when at least one field is present, and commas
                    // go only between present fields. This way none of the eight album, artist and
                    // year combinations gives an empty pair of brackets or a stray comma.
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Append the URL if it can be shared
                if (item.hasShareableUri()) {
                    // The separating space is added only when text precedes the URI; on this path
                    // the title is non-empty, so it is added.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                description = title;

            } else {

                // (Title is empty, use URL)
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);

    }
    /**
     * State carried across the asynchronous permission steps: the rationale dialog, the system
     * prompt and the settings screen. -1 in both means nothing is pending, and every path that
     * ends a step resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Second stage of setting a sound, after write-settings access. It checks permission to write
     * external storage and either asks for it or calls setAsSound at once. ringtoneType is one of
     * the PERMISSION_REQUEST_ codes and is stored with trackIndex, so the later permission result
     * can resume the same request.
     */
    private void startSaveWithPermission(int ringtoneType, int trackIndex) {

        // Check for external storage permission
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the platform says an explanation is due, the request waits for OK in the
            // dialog. Cancel, or dismissing the dialog, clears the pending state so no later
            // result acts on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Yes, show explanatory dialog
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {

                                // OK was selected
                                ActivityCompat.requestPermissions(Audio47133.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);

                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Cancel was selected
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;

                                break;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;

                    }
                });
            }

            else {
                // Directly ask for permission
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
                // The request code is the ringtone type, so onRequestPermissionsResult knows which
                // sound to set; the stored index supplies the track.
                return;
            }
        }

        else {
            // Permission is already available, set sound now
            switch (ringtoneType) {
                // Request codes 1, 2 and 3 map to the sound types 1, 2 and 4 that setAsSound and
                // SetRingtoneService expect. For example, PERMISSION_REQUEST_SET_ALARM_SOUND,
                // which is 3, becomes type 4.
                case PERMISSION_REQUEST_SET_RINGTONE: {
                    setAsSound(trackIndex, 1);
                    break;
                }
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                    setAsSound(trackIndex, 2);
                    break;
                }
                case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                    setAsSound(trackIndex, 4);
                    break;
                }
            }
            // Cleared here because this path finishes synchronously; the asynchronous paths clear
            // them in their own callbacks.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
     * maximumAgeInMS is passed through as the manager's maximum age: onCreate passes 0 when a
     * track info dialog or fetch is being resumed and 86,400,000 ms, that is 24 hours, otherwise.
     */
    private void loadPlaylist(long maximumAgeInMS) {

        // Load the playlist
        Intent loadIntent = new Intent("frog.makcrit.mak.plekenture.Audio47133.PlaylistManager.action.LOAD", null, this, Audio47133_PlaylistManager.class);
        loadIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio47133_playlist.json");
        loadIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeInMS);
        startService(loadIntent);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     * cancelListener covers the back key or a touch outside, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        // Build the dialog using the provided message
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when playing is true and
     * the service holds this activity's playlist; play appears in every other case, so a service
     * busy with another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean isPlaying = false;
        if (playing) {
            if (isPlayingCurrentPlaylist()) {
                isPlaying = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only for a non-null URL that differs from the last one whose metadata fetch failed. A
     * null URL gives false, and so does a URL equal to lastFailedUrl.
     */
    private boolean isDifferentFromLastFailure(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * First stage when the app may not write system settings. It explains why, then opens the
     * system's write-settings page for this package with request code 50. onActivityResult checks
     * the permission again and, if it is granted, continues with startSaveWithPermission using the
     * stored type and index.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {

        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {

                        // Yes was selected, bring up settings page
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:frog.makcrit.mak.plekenture");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);

                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // Cancel was selected
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;

                        break;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {

                permissionRequestCode = -1;
                permissionTrackIndex = -1;

            }
        });
    }

    /**
     * Null or empty messages are ignored. Otherwise the Toast created on first use gets the new
     * text and is shown again.
     */
    private void showToast(String message) {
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
     * Sets the specified track as a sound on the user's phone.
     *
     * @param position index to selected track
     * @param type 1 for ringtone, 2 for notification sound, 4 for alarm sound
     */
    private void setAsSound(int position, int type) {

        // Sounds are set only when external storage is mounted; otherwise a toast names the sound
        // type through getSoundTypeLabel.
        boolean isSDPresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isSDPresent) {

            //Check the list and selected item
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    //If we have an item, bring up the SetRingtoneService
                    boolean isStreaming = item.trackType.isLiveStream();
                    if (isStreaming) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {

                        // Check if this a wifi only device and we are trying to set a ringtone - which we can't do
                        boolean canceled = false;
                        // Only the ringtone, type 1, needs telephony. A device without it can
                        // still set notification (2) and alarm (4) sounds.
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            canceled = true;
                        }

                        if (!canceled) {
                            // SetRingtoneService does the work. It receives the item, the playlist
                            // folder and the type, and its RINGTONE_SET and ERROR broadcasts go to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up only on first use or after it was cleared; if the view is missing, the
     * text is simply not set.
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
     * Sets activeColor from the given text color and inactiveColor from the toolbar theme's
     * secondary color. It then tints the play, pause, previous and next buttons and the title and
     * time texts with activeColor, and the shuffle and repeat indicators with inactiveColor.
     */
    private void applyToolbarTheme(int toolbarSelectedColor) {

        // -1 means: use the text color of the toolbar theme
        if (toolbarSelectedColor == 0xFFFFFFFF) {
            // 0xFFFFFFFF is the int -1 that onCreate passes. If the toolbar theme attribute does
            // not resolve, activeColor keeps its previous value.
            int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                toolbarSelectedColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeID));
                activeColor = toolbarSelectedColor;
            }
        } else {
            activeColor = toolbarSelectedColor;
        }

        // Apply the selected colors to track title and play/pause buttons
        inactiveColor = activeColor;
        // inactiveColor equals activeColor unless the toolbar theme resolves, in which case
        // getSecondaryColor derives it using activeColor.
        int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeID), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // These tints show the inactive state; updateShuffleIndicator and updateRepeatIndicator
        // retint the indicators by mode when they are called.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTotalTimeView = (TextView) findViewById(R.id.time_total);
        if (trackTotalTimeView != null) {
            trackTotalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Makes trackIndex the playlist's current entry. If the adapter has an item there and the
     * service is known, it hands the playlist to the service and starts that index with a play
     * intent. Otherwise nothing is started, though the current index has already moved.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {

                // Update the current playlist in the audio service
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                // Start playing the selected track now
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);

                // (Clear title view now)
                titleView = null;

                // Bind to the service if not bound yet
                if (!serviceBound) {
                    // When the activity is not yet bound, the same intent is used to bind and
                    // onServiceConnected refreshes the UI; when it is bound, the UI refreshes at
                    // once.
                    serviceBinding = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }

            }
        }
    }

    /**
     * Returns an event name that can be used to report the tapping of the selected entry.
     */
    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their labels. Any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeLabel(int type) {
        int resId = 0;
        switch (type) {
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * statusText is updated even if the view cannot be found, so saved state and the no_track
     * comparisons stay current.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. An expander describing
     * folder, source, modes and owner becomes the manager's current playlist. The EXPAND intent
     * then passes the four array resource ids and asks for the result to be saved to the playlist
     * file. PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, later stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("frog.makcrit.mak.plekenture.Audio47133.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio47133_PlaylistManager.class);

        // Create a custom playlist for this activity
        PlaylistExpander expander = new PlaylistExpander(this);

        // Describe this playlist
        expander.folder = "Audio47133/playlist_388441_341420_47133";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Set as the new playlist in the manager
        Audio47133_PlaylistManager.setCurrentPlaylist(expander.build());

        // Serve up activity-specific static arrays to auto-populate a playlist
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", R.array.Audio47133_track_files);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio47133_track_titles);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio47133_track_descriptions);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio47133_track_types);

        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio47133_playlist.json");
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist. It then
     * scrolls to the row saved by savePlaybackState and, when the service is connected, performs
     * any pending auto-play. Without a service, the auto-play flags are left for
     * onServiceConnected.
     */
    private void updateRecyclerAdapter() {

        if (recyclerView == null) {
            return;
        }

        // Create a new playlist adapter
        if (recyclerView.getAdapter() == null) {

            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio47133);
            recyclerView.setAdapter(adapter);

        } else {

            // Give a new playlist to the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the previously shown position
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        // listIndex is the first fully visible row stored by savePlaybackState, and 0 before
        // anything was stored.
        if (sp != null) {
            int scrollToIndex = sp.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrollToIndex);
            }
        }

        // Follows the same rule as onServiceConnected. An explicit AutoPlayTrack comes first,
        // otherwise track 0 when shouldAutoPlay is set. Either one starts only if the service is
        // stopped, or is paused on another playlist.
        if (playlist != null) {
            if (audioService != null) {

                // If the user selected an autoplay track, then play that one
                if (autoPlayTrack >= 0) {

                    // If playlist matches what the service is already playing, leave playing that
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentTrack)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;

                } else {

                    // Otherwise start playing on the first entry
                    if (!shouldAutoPlay) {

                        return;
                    }

                    // If playlist matches what the service is already playing, leave playing that
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentTrack)) {
                        playTrack(0);
                    }
                }
                // Reached after either branch, so auto-play is tried only once for each start.
                shouldAutoPlay = false;
            }
        }

    }

    /**
     * Gets the shared prefs instance for the audio activity.
     */
    private SharedPreferences getActivityPreferences() {
        // The mode settings live in this named preferences file. The scroll position and player
        // state use getPreferences, whose file belongs to this activity class.
        return getSharedPreferences("frog.makcrit.mak.plekenture.AudioActivity", 0);
    }

    /**
     * Returns the repeat mode saved under REPEAT_MODE, or OFF if none is saved. Because getString
     * returns the OFF default, the fallbacks to the playlist and service are reached only when no
     * preferences object is returned. A stored name that is not a RepeatMode makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {

        RepeatMode repeatMode = null;

        // Try reading from shared prefs
        SharedPreferences sp = getActivityPreferences();
        if (sp != null) {
            String repeatString = sp.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatString);
        }

        if (repeatMode == null){

            // Try current playlist
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode stored under PLAYLIST_MODE with
     * SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {

        ShuffleMode shuffleMode = null;

        // Try reading from shared prefs
        SharedPreferences sp = getActivityPreferences();
        if (sp != null) {
            String shuffleString = sp.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleString);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row and, when there is a playlist, its player state name and
     * current index in this activity's preferences. With no fully visible row,
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) and 0 is stored instead.
     * commit writes synchronously before the caller continues.
     */
    private void savePlaybackState() {

        // Persist current scroll position and playback state
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor porkChop = sp.edit();
                if (porkChop != null) {
                    porkChop.putInt("listIndex", firstVisible);

                    // Persist playlist state
                    if (playlist != null) {
                        String stateString = playlist.playerState.name();
                        porkChop.putString("playerState", stateString);
                        porkChop.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    porkChop.commit();
                }
            }
        }
    }

    /**
     * "Playing" here means only that the service holds the same playlist, whatever its playback
     * state; paused and stopped services count too.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    /**
     * Before API 23 (M) the app can always write system settings. From M on,
     * Settings.System.canWrite decides, and a false result sends onContextItemSelected to
     * requestWriteSettingsPermission.
     */
    private boolean canWriteSettings() {

        // Prior to M, settings were always writable
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;

    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Copies the service position to the seek bar and the time text, and reposts itself every 1000
     * ms while the service is playing. The chain ends when playback stops, when the service
     * reference is null or when onStop clears seekBar. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            // Update progress bar
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }

        }

    };

    /**
     * If the options menu has not been created yet, the request is remembered in
     * startProgressWhenReady. onCreateOptionsMenu checks that flag, and onSaveInstanceState keeps
     * it across recreation.
     */
    private void startRefreshAnimation() {

        boolean waitForActionItem = false;

        // Start the refresh action animation
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            waitForActionItem = true;
        }

        startProgressWhenReady = waitForActionItem;
    }

    /**
     * Also clears startProgressWhenReady, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {

        // Stop the refresh action animation
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;

    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver

            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED starts an expansion, and ERROR may stop the refresh animation. It is
     * registered in onStart and unregistered in onStop, so broadcasts sent while the activity is
     * stopped do not reach it; onRestart reads the manager's stored status instead.
     */
    public class PlaylistManagerReceiver

            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("frog.makcrit.mak.plekenture.Audio47133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Was the service playing the current playlist?
                boolean isPlaying = false;
                // The service counts as following this list when it has no playlist or holds the
                // same one; only then is the new instance handed to it further down.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }

                // Save playlist settings from any previous instance
                RepeatMode repeatMode = getRepeatMode();
                // Read before the playlist is replaced, because both getters can fall back to the
                // playlist's own fields; the values are then copied onto the new instance.
                ShuffleMode shuffleMode = getShuffleMode();

                // Use new playlist instance
                Playlist newPlaylist = Audio47133_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The manager's current playlist is the instance it loaded. From here the
                    // activity, the adapter and possibly the service share it.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update audio service with new instance
                    syncServicePlaylist(playlist);

                    // Update the recycler view
                    updateRecyclerAdapter();

                    // Apply playlist settings
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved back through the manager at once. The expanded
                    // path skips this step because its expand intent already asked for
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // Update audio service with new instance
                    if (isPlaying) {
                        // audioService is non-null here, because isPlaying can be true only when
                        // it was.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlaybackUi();

                    // If paused, then resume blinking
                    if (audioService != null) {
                        // Same resume of blinking as in onServiceConnected, now checked against
                        // the new playlist instance.
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                }

            } else if ("frog.makcrit.mak.plekenture.Audio47133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No playlist stored yet, auto-populate a list and create a new playlist with it
                expandPlaylist();

            } else if ("frog.makcrit.mak.plekenture.Audio47133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Was the service playing the current playlist?
                boolean isPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }

                // Save playlist settings from any previous instance
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Use new playlist instance
                Playlist newPlaylist = Audio47133_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update audio service with new instance
                    syncServicePlaylist(playlist);

                    // Update the recycler view
                    updateRecyclerAdapter();

                    // Apply playlist settings
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update audio service with new instance
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                }

                // Stop refresh animation
                stopRefreshAnimation();

            } else if ("frog.makcrit.mak.plekenture.Audio47133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("frog.makcrit.mak.plekenture.Audio47133.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name. valueOf throws for a name that is not in the
                // enum, and a missing extra is skipped.
                String s = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        // Only an expansion failure stops the refresh animation; load and save
                        // failures leave the UI as it is.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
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

    /**
     * Hands the given playlist to the audio service, taking over the service's current index
     * if the service holds another instance of the same playlist.
     */
    private void syncServicePlaylist(Playlist list) {
        // Both callers pass the playlist field, so list and playlist are the same object here.
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();

                // The service and activity may have different playlist instances
                if (!serviceList.isEqualTo(playlist)) {

                    // A different playlist is playing, leave the service alone
                    if (!serviceList.isSamePlaylist(list)) {
                        return;
                    }

                    // Same playlist: use the same index as the service
                    int currentIndex = serviceList.getCurrentIndex();
                    // Keeps the service's index when it still points at the service's current
                    // item. Otherwise the item is looked up in list, first by equality and then by
                    // URI; for example, a service playing item X at a stale index 3 leads to X's
                    // index in list. With no current item the index is -1, and an invalid index
                    // leaves list's own index unchanged.
                    if (currentIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = list.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = list.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (list.isValidIndex(currentIndex)) {
                        list.setCurrentIndex(currentIndex);
                    }
                }
                // Update the state of the activity's instance, which is what the user will see
                list.playerState = audioService.getState();
            }
            // Provide the activity's instance to the service
            audioService.setPlaylist(list);
            // Reached only when the service has no playlist or holds the same one, since a
            // different playlist returned early. The service then gets the activity's instance,
            // which already carries the service's playback state whenever the service had a list.
            audioService.playerType = 0;
        }
    }

    /**
     * The SAVE intent carries only the file name. The playlist itself travels through the
     * manager's static current playlist, which is therefore set before the service starts.
     */
    private void savePlaylist() {

        // Keep a copy of the playlist in the background
        Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.Audio47133.PlaylistManager.action.SAVE", null, this, Audio47133_PlaylistManager.class);

        serviceIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio47133_playlist.json");

        Audio47133_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Stops the blinker and leaves the current time visible; the Paused handlers call
     * blinker.start to resume blinking.
     */
    private void startTitleBlink() {

        // Stop blinking and make sure the time display is visible
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in inactiveColor, and SHUFFLE only retints the current icon
     * with activeColor. Any other mode falls back to the inactive look and returns early.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {

        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {

            int tintColor;

            // Change icon and tint, depending on mode
            switch (shuffleMode) {
                case SEQUENTIAL: {

                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    // Use inactive color when not shuffling
                    tintColor = inactiveColor;

                    break;
                }
                case SHUFFLE: {

                    tintColor = activeColor;
                    break;
                }
                default: {

                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    return;
                }

            }

            // Set the tint
            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies the mode to the activity's playlist, then to the service's playlist, redraws the
     * indicator, stores the mode and shows the message. The activity's list is shuffled first. The
     * service's list is then shuffled only when hasSameOrder reports a different order from the
     * activity's list, and always when the activity has no playlist.
     */
    private void setShuffleMode(ShuffleMode m, String message) {

        // Save new instance
        if (playlist != null) {
            playlist.shuffleMode = m;
            if (m == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Find current playlist, if any
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }

        // Apply setting to the service's playlist, and shuffle it unless it has the same order
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = m;
            if (m == ShuffleMode.SHUFFLE) {
                if (playlist != null ? !activePlaylist.hasSameOrder(playlist) : true) {
                    activePlaylist.shuffle();
                }
            }
        }

        // Apply playlist setting
        updateShuffleIndicator(m);

        // Persist selected mode
        SharedPreferences sp = getActivityPreferences();
        if (sp != null) {
            SharedPreferences.Editor porkChop = sp.edit();
            if (porkChop != null) {
                String playlistModeString = m.name();
                // Stored under PLAYLIST_MODE, the key getShuffleMode reads; commit writes
                // synchronously.
                porkChop.putString("PLAYLIST_MODE", playlistModeString);
                porkChop.commit();
            }
        }

        // Show the message for the new setting
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in inactiveColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in activeColor, applied by the final setColorFilter. Any
     * other value falls back to the inactive repeat icon.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int repeatColor;

            // Change image for the selected state
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatColor = activeColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than a direct field
     * write. The activity's playlist, the indicator and the REPEAT_MODE preference are then
     * updated, and a non-empty message is shown as a toast.
     */
    private void setRepeatMode(RepeatMode m, String message) {

        // Apply setting to active playlist
        if (audioService != null) {
            audioService.setRepeatMode(m);
        }

        // Apply setting to current playlist
        if (playlist != null) {
            playlist.repeatMode = m;
        }

        // Apply playlist setting
        updateRepeatIndicator(m);

        // Persist selected mode
        SharedPreferences sp = getActivityPreferences();
        if (sp != null) {
            SharedPreferences.Editor porkChop = sp.edit();
            if (porkChop != null) {
                String repeatModeString = m.name();
                porkChop.putString("REPEAT_MODE", repeatModeString);
                porkChop.commit();
            }
        }

        // Show the message for the new setting
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the total time text.
     */
    private void setTotalTimeText(String text) {
        // Lazy lookup, like setCurrentTimeText; a missing view leaves the text unset.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Show the track info dialog with the provided values.
     *
     * @param item
     * @param info
     * @param tags
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamInfo info, final TrackInfo tags) {

        // Cleared before the UI work is posted, so a state save from this point no longer records
        // a fetch in progress.
        pendingTrackTask = null;
        pendingTrackItem = null;

        // Update the dialog on the UI thread
        if (handler != null) {
            // Callbacks from the metadata tasks may arrive off the UI thread; posting to handler
            // makes the dialog changes run on the main thread.
            handler.post(new Runnable() {

                @Override
                public final void run() {

                    // Dismiss the progress dialog and invalidate the cached copy
                    removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);

                    // Update the track info now
                    if (info != null && info != StreamInfo.empty()) {

                        // Use the system "new line" feature to separate fields
                        String newLine = System.getProperty("line.separator");

                        // Build messages to display stream metadata
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;

                        // Stream details become five lines: online when status is non-zero and
                        // offline otherwise, then current and unique listeners, peak listeners,
                        // maximum listeners and bitrate. The title gets the stream's song title
                        // after a blank line when there is one.
                        StringBuilder sb = new StringBuilder();

                        sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine);

                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newLine);

                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newLine);

                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newLine);

                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackInfoShoutcast = sb.toString();

                    } else {
                        // Display whatever metadata might be available in the AudioItem
                        trackInfoTitle = item.title;
                        // An empty string hides the stream section in onPrepareDialog.
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year come from the file's tags; without them they are
                    // cleared, so their rows are hidden in onPrepareDialog.
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";

                    // The description always comes from the playlist item, not from the fetched
                    // data.
                    trackInfoDescription = item.description;

                    // Don't scroll it by default
                    trackInfoScrollY = 0;

                    // Show dialog to display retrieved info now
                    showingTrackInfo = true;
                    // showingTrackInfo, set just above, must be true before showDialog, since
                    // onPrepareDialog fills the rows only while it is true.
                    showDialog(DIALOG_TRACK_INFO_ENABLED);

                    isDifferentFromLastFailure(item.uri);
                }

            });
        }
    }

    /*
     * ADAPTER CALLBACKS
     */

    @Override
    public final void onItemClick(int trackIndex) {

        // Negative indexes are ignored before playTrack could move the playlist's current index.
        if (trackIndex < 0) {
            return;
        }

        // Attempt to play the selected track
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {

        // Each added item uses the track index as its item id and an action group as its group,
        // which onContextItemSelected decodes. When the entry is null, the header falls back to a
        // generic title and Track info is left out.
        if (playlist != null && playlist.isValidIndex(index)) {

            // Create a context menu
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add additional items based on flags
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
            }
        }

    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio47133_activity_title);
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

        // Parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings page opened by requestWriteSettingsPermission. The
     * permission is checked again rather than relying on resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            // User came back from Write Settings permission
            if (canWriteSettings()) {
                // Continues only if a request is still pending; startSaveWithPermission then asks
                // for storage access if needed.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    startSaveWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {

                // Canceled
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * CALLBACKS
     */

    @Override
    public void onClick(View v) {

        // A null view keeps id -1, which matches no branch, so nothing happens.
        int id = -1;
        if (v != null) {
            id = v.getId();
        }

        if (id == R.id.play) {


            // Play hands the activity's playlist to the service and starts at the playlist's
            // current index, or at 0 without a playlist. Nothing happens before the service
            // connects.
            if (audioService != null) {

                // Update the current playlist in the audio service
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                // Start preparing the selected track now
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Put together an intent
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                startIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);

				startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }

            return;

        } else if (id == R.id.pause) {

            // Pause and stop use the service's own actions and do nothing before it connects.
            // Unlike previous and next, they do not check which playlist the service holds.
            if (audioService != null) {

                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);

            }

            return;

        } else if (id == R.id.stop) {

            if (audioService != null) {

                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);

            }

            return;

        } else if (id == R.id.prev) {

            // When the service holds this playlist, previous is sent to it. Otherwise only the
            // activity's cursor moves and the list is redrawn, so the highlighted entry changes
            // without playback starting.
            if (isPlayingCurrentPlaylist()) {

                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);

            } else {

                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }

            return;

        } else if (id == R.id.next) {

            // Same split as previous, with next(AdvanceReason.MANUAL) moving the local cursor.
            if (isPlayingCurrentPlaylist()) {

                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);

            } else {

                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }

            return;

        } else if (id == R.id.indicator_shuffle) {

            // Toggle between sequential and shuffle
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                // Any mode other than SEQUENTIAL counts as on, so the next tap sets SEQUENTIAL.
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            return;

        } else if (id == R.id.indicator_repeat) {

            // Apply the next repeat setting in the sequence
            RepeatMode repeatMode = getRepeatMode();
            // Each tap moves through OFF, ONE_TRACK and ALL_TRACKS and back to OFF; setRepeatMode
            // stores each step and shows it as a toast.
            switch (repeatMode) {
                case OFF: {

                    // We're in the off mode, switch to repeat only current track
                    repeatMode = RepeatMode.ONE_TRACK;

                    // Update state
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));

                    break;
                }
                case ONE_TRACK: {

                    // We're in repeat mode, switch to repeat all tracks
                    repeatMode = RepeatMode.ALL_TRACKS;

                    // Update state
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));

                    break;
                }
                case ALL_TRACKS: {

                    // We're in repeat mode, switch to no repeat
                    repeatMode = RepeatMode.OFF;

                    // Update state
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));

                    break;
                }
                default: {
                    break;
                }
            }

            return;

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Check if the selected item was one of the entries
        int index = item.getItemId();
        // The item id is the track index that onCreateContextMenu put there.
        if (index != -1) {

            int groupID = item.getGroupId();
            // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch. Returns true even when there is no playlist or item.
            if (groupID == GROUP_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {

                        selectedItem.trackType.isLiveStream();

                        // Show the progress dialog, which retrieves the track info
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                    }
                }
                return true;
            }

            switch (groupID) {
                // Setting a sound takes up to two permissions: write-settings access first,
                // through the settings page when canWriteSettings is false, then external storage
                // access in startSaveWithPermission. When the flag is off the item does nothing
                // but still counts as handled.
                case GROUP_SET_RINGTONE: {
                    if (ringtoneEnabled) {
                        // Writing settings needs a permission
                        if (canWriteSettings()) {
                            startSaveWithPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                        }
                    }
                    return true;
                }
                case GROUP_SET_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        // Writing settings needs a permission
                        if (canWriteSettings()) {
                            startSaveWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    return true;
                }
                case GROUP_SET_ALARM_SOUND: {
                    if (alarmEnabled) {
                        // Writing settings needs a permission
                        if (canWriteSettings()) {
                            startSaveWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    return true;
                }
                // Shares the text from describeTrack as plain text through ACTION_SEND. A missing
                // playlist or item shows an error toast and sends nothing.
                case GROUP_SHARE_TRACK: {
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {

                                String textToShare = describeTrack(selectedItem);

                                // If we didn't get a track description, then share the app name instead
                                if (textToShare.length() == 0) {
                                    textToShare = getString(R.string.listening_to, AppNames.getName(this, appIconRes));
                                }

                                // Prepare send intent
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;
                }
                // Download, then play. The play intent for AudioService is wrapped in a
                // PendingIntent that the cache service receives for when the download is ready. It
                // carries the index, the playlist id, the manager's action prefix, the title if
                // there is one, and a PendingIntent that loads the saved playlist file.
                case 11: {
                    // Download the track and play it when the download is ready
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {

                            // Fresh request codes from IdGenerator keep these PendingIntents
                            // apart. PendingIntent.getService with an equal intent and the same
                            // request code returns the existing PendingIntent instead of a new
                            // one.
                            int requestCode = IdGenerator.next();
                            Playlist folder = playlist;
                            String title = selectedItem.title;

                            // Construct "play" intent
                            Intent playIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", index);
                            playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                            if (folder != null) {
                                playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", folder.id);
                            }
                            playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX", Audio47133_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", title);
                            }

                            // Create "load" intent for the playlist manager
                            Intent loadIntent = Audio47133_PlaylistManager.createLoadIntent(this, "Audio47133_playlist.json");
                            playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent == null) {

                                // We could not play the URL because we were unable to start AudioService
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // Start downloading now...
                            if (audioCacheService != null) {
                                // With a bound cache service the download starts directly.
                                // Otherwise the DOWNLOAD action starts the cache service with the
                                // same URI and autoplay intent.
                                audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                            } else {

                                // Start the cache service with the autoplay intent
                                Intent cacheIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }
                // Download only: same routing as the case above, but with autoplay false and no
                // play intent.
                case 12: {
                    // Download the track
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(selectedItem.uri, false);
                            } else {
                                Intent cacheIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                }
                // Cancelling needs a bound cache service; without one nothing is done.
                case 13: {
                    // Stop caching the selected item
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 both play the entry, as a tap on the row does.
                case 14:
                case 15: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Pause and stop act only when the chosen entry is the current track of the
                // playlist the service holds; otherwise the selection is ignored.
                case 16: {
                    // Pause the current track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                }
                case 17: {
                    // Stop the current track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                }
                // For the current track the service seeks to 0 and the cached progress is reset.
                // For any other track only the cached progress is reset, which needs the cache
                // service. The list is redrawn only when something changed.
                case 18: {
                    // Reset the playback position
                    if (audioService != null && playlist != null) {

                        boolean updated = false;
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Deleting goes through the bound cache service or, without one, through a DELETE
                // intent that starts it.
                case 19: {
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }

        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views, restores saved state, decides on auto-play and starts preparing the
        // playlist, either synchronously from the resource arrays or through the playlist manager.
        // Service binding and receiver registration wait until onStart.
        super.onCreate(savedInstanceState);

        // Get broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio47133_activity_title);

        // Set view variables
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            // The controls layout is inflated into the stub; if that returns null, the stub is
            // hidden.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Set button click responses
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Prepare recycler with layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Other methods call recyclerView.getAdapter() without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconRes == -1) {
            appIconRes = AppNames.getId(this);
        }

        // Restore state if applicable
        boolean isProbablyApplicationResume = false;
        if (savedInstanceState != null) {

            // Restore display
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Restore last failed URL
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // Check if we were getting track info when the activity was last destroyed or changed...
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was under way when the activity went
            // away; it makes the playlist load below use a maximum age of 0.
            if (pendingTrackItem != null) {
                isProbablyApplicationResume = true;
            }

            // Restore previous track info dialog
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, before the service connects.
                setTrackTitle(statusText);
            }

            // Restored so that a refresh animation requested before recreation starts once the new
            // menu exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for autoplay intent
        boolean wasLaunchedByNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The intent's track index is read only on a fresh start, like shouldAutoPlay.
            if (savedInstanceState == null) {
                // Read only on a fresh start, so recreating the activity does not replay
                // AutoPlayTrack; -1 means no track.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            // A launch from the notification never auto-plays, because shouldAutoPlay below
            // requires that it was not one.
            if (intent.getBooleanExtra("fromNotification", false)) {
                wasLaunchedByNotification = true;
            }
        }

        // Auto-play on a fresh start that wasn't launched from the notification
        shouldAutoPlay = savedInstanceState == null && !wasLaunchedByNotification;

        // Start preparing playlist
        if (!Audio47133_PlaylistManager.isLoading(this)) {

            // Check if this is an expandable playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio47133_track_types, R.array.Audio47133_track_files);
            // An expandable playlist is loaded through the manager asynchronously and gets a
            // refresh action. Any other playlist is built here from the four resource arrays and
            // shown at once.
            if (playlistExpandable) {

                needRefreshAction = true;

                // Load from save (or expand it if no save is available)
                long maximumAgeInMS = showingTrackInfo || isProbablyApplicationResume ? 0L : 86400000L;
                // 0 when the track info dialog was showing or a fetch was pending, and 86,400,000
                // ms, that is 24 hours, otherwise.
                loadPlaylist(maximumAgeInMS);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);

                // Describe this playlist
                expander.folder = "Audio47133/playlist_388441_341420_47133";
                // addTracks returns the expander that build() turns into the playlist; folder,
                // source, modes and owner are set on it before that.
                PlaylistExpander tracks = expander.addTracks(this, R.array.Audio47133_track_files, R.array.Audio47133_track_titles, R.array.Audio47133_track_descriptions, R.array.Audio47133_track_types);
                tracks.source = PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();

                // Create the playlist now
                playlist = tracks.build();

                // With a playlist in place the adapter is created now; auto-play waits for
                // onServiceConnected if the service is not connected yet.
                updateRecyclerAdapter();
            }
        } else {

            // We still want to set the initial state of the playlist
            if (savedInstanceState == null) {
                // The manager is already working, so its result reaches PlaylistManagerReceiver
                // once onStart registers it. On recreation the restored flags are kept rather than
                // computed again.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio47133_track_types, R.array.Audio47133_track_files);
            }

            // If the playlist is being expanded, restart the refresh animation
            if (Audio47133_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Request the volume control stream to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's own text color in applyToolbarTheme; onToolbarSwatchReady
        // may apply another color later.
        applyToolbarTheme(-1);
    }

    /**
     * Builds each managed dialog once. The activity caches it, calls onPrepareDialog before each
     * display, and builds it again only after removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_ENABLED: {

                // Inflate the track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog can fill its rows and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO_PROGRESS: {

                // Create a dialog that waits for the pending item to return a metadata result
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and drops the dialog, so
                // the next request builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Stop the task if it's still running
                        if (pendingTrackTask != null) {

                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;

                            // Dismiss the progress dialog as well
                            removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);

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
     * Called once the options menu is first opened.
     *
     * @param menu The menu that will hold options.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show/hide share action depending on capabilities
        if (showShareAction) {

            // Show the menu item
            MenuItem share = menu.findItem(R.id.share);
            // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar rather than in the overflow menu.
            if (share != null) {

                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {

                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        } else {

            // Remove it
            menu.removeItem(R.id.share);
        }

        // Show/hide the refresh action depending on status
        if (needRefreshAction) {

            // Show the menu item
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the refresh animation if it was requested earlier
            if (startProgressWhenReady) {
                // Honours a refresh started before the menu existed; refreshMenuItem was set just
                // above, so the animation can start now.
                startRefreshAnimation();
            }

        } else {

            // Remove the item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);

        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is configured again when the base class reports a delayed ad load, in addition to
        // the load in onCreate.
        super.onDelayedAdLoad();

        // Configure ad now
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {

        // Stop the pending task if it's still there
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }

        pendingTrackItem = null;

        // Clear local audioService reference
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when the user selects an option from the menu; returns true if handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave result false, including the shuffle items, are also passed to the
        // superclass.
        boolean result;
        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                // This item only shows the no_current_track toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh: {

                // The scroll position is saved first, so updateRecyclerAdapter can restore it
                // after the expanded list arrives.
                savePlaybackState();

                // Expand the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat items count as handled only when there is a playlist; without one
                // they fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            // When the service has a prepared track, the text comes from it: its now-playing text
            // unless that reads no_track, plus the current item's URI if shareable. Otherwise it
            // comes from the playlist's current item through describeTrack. An empty result falls
            // back to the app name.
            case R.id.share: {

                // Format description string
                String descriptionToShare = "";

                // Add current playlist song, if any
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        descriptionToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.hasShareableUri()) {
                        if (descriptionToShare.length() > 0) {
                            descriptionToShare += " ";
                        }
                        descriptionToShare += serviceItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    descriptionToShare = describeTrack(playlist.getCurrentItem());
                }

                // If we didn't get a track description, then share the app name instead
                if (descriptionToShare.length() == 0) {
                    descriptionToShare = getString(R.string.listening_to, AppNames.getName(this, appIconRes));
                }

                // Prepare send intent
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, descriptionToShare);
                startActivity(sendIntent);

                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            // Same stop intent as the stop button in onClick; it counts as handled even without a
            // service.
            case R.id.stop: {

                if (audioService != null) {

                    // Stop playing the track now
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }
            default:
                result = false;
                break;
        }

        // Default behavior
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        // Saves the scroll position and player state each time the activity pauses, for
        // updateRecyclerAdapter to restore.
        super.onPause();

        savePlaybackState();
        retainingConfig = false;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ENABLED: {

                // Fill in the track info if currently displaying a retrieved result
                if (showingTrackInfo && trackInfoView != null) {

                    // Add the title
                    TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title shows the track_has_no_title text.
                    if (v != null) {
                        String title = (trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                        v.setText(title);
                    }

                    // Add artist heading and text
                    View album_heading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each of the five sections (artist, album, year, stream details, description)
                    // has a heading view, a line view and a text view. All three are hidden when
                    // the value is null or empty and shown otherwise. The album_ variables are
                    // reused for every section.
                    View album_line = trackInfoView.findViewById(R.id.artist_line);
                    v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (album_heading != null) { album_heading.setVisibility(View.GONE); }
                        if (album_line != null) { album_line.setVisibility(View.GONE); }
                        if (v != null) { v.setVisibility(View.GONE); }
                    } else {
                        if (album_heading != null ) { album_heading.setVisibility(View.VISIBLE); }
                        if (album_line != null) { album_line.setVisibility(View.VISIBLE); }
                        if (v != null) { v.setText(trackInfoArtist); v.setVisibility(View.VISIBLE); }

                    }

                    // Add album heading and text
                    album_heading = trackInfoView.findViewById(R.id.album_heading);
                    album_line = trackInfoView.findViewById(R.id.album_line);
                    v = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (album_heading != null) { album_heading.setVisibility(View.GONE); }
                        if (album_line != null) { album_line.setVisibility(View.GONE); }
                        if (v != null) { v.setVisibility(View.GONE); }
                    } else {
                        if (album_heading != null ) { album_heading.setVisibility(View.VISIBLE); }
                        if (album_line != null) { album_line.setVisibility(View.VISIBLE); }
                        if (v != null) { v.setText(trackInfoAlbum); v.setVisibility(View.VISIBLE); }

                    }

                    // Add year heading and text
                    album_heading = trackInfoView.findViewById(R.id.year_heading);
                    album_line = trackInfoView.findViewById(R.id.year_line);
                    v = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (album_heading != null) { album_heading.setVisibility(View.GONE); }
                        if (album_line != null) { album_line.setVisibility(View.GONE); }
                        if (v != null) { v.setVisibility(View.GONE); }
                    } else {
                        if (album_heading != null ) { album_heading.setVisibility(View.VISIBLE); }
                        if (album_line != null) { album_line.setVisibility(View.VISIBLE); }
                        if (v != null) { v.setText(trackInfoYear); v.setVisibility(View.VISIBLE); }

                    }

                    // Add shoutcast heading and text
                    album_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    album_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (album_heading != null) { album_heading.setVisibility(View.GONE); }
                        if (album_line != null) { album_line.setVisibility(View.GONE); }
                        if (v != null) { v.setVisibility(View.GONE); }
                    } else {
                        if (album_heading != null ) { album_heading.setVisibility(View.VISIBLE); }
                        if (album_line != null) { album_line.setVisibility(View.VISIBLE); }
                        if (v != null) { v.setText(trackInfoShoutcast); v.setVisibility(View.VISIBLE); }

                    }

                    // Add description heading and text
                    album_heading = trackInfoView.findViewById(R.id.description_heading);
                    album_line = trackInfoView.findViewById(R.id.description_line);
                    v = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (album_heading != null) { album_heading.setVisibility(View.GONE); }
                        if (album_line != null) { album_line.setVisibility(View.GONE); }
                        if (v != null) { v.setVisibility(View.GONE); }
                    } else {
                        if (album_heading != null ) { album_heading.setVisibility(View.VISIBLE); }
                        if (album_line != null) { album_line.setVisibility(View.VISIBLE); }
                        if (v != null) {
                            v.setText(trackInfoDescription);
                            v.setVisibility(View.VISIBLE);

                            // Scroll to last known Y position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted, so it runs after the dialog has laid out its
                            // content, restoring the trackInfoScrollY saved by
                            // onSaveInstanceState.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;
            }
            case DIALOG_GETTING_TRACK_INFO_PROGRESS: {

                // Chooses how to fetch details for pendingTrackItem: stream metadata for live
                // streams, file tags through AssetInfoTask for assets, and MetadataTask by URI
                // otherwise. Each path ends in showTrackInfoDialog or removeDialog.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.trackType.isLiveStream()) {

                        // Don't retry a stream URL that failed last time
                        if (!isDifferentFromLastFailure(trackItem.uri)) {
                            // A stream URL equal to lastFailedUrl, or a null URL, is not fetched
                            // again. The dialog opens at once with empty stream info and shows
                            // only the item's own fields.
                            showTrackInfoDialog(trackItem, StreamInfo.empty(), null);
                            break;
                        }

                        pendingTrackItem = trackItem;

                        // Get stream metadata once the progress dialog is showing
                        MetadataFetchTask.DownloadCallback listener = new MetadataFetchTask.DownloadCallback() {

                            @Override
                            public void onStreamInfo(final StreamInfo info) {

                                // Show the retrieved track info now
                                showTrackInfoDialog(trackItem, info, null);

                            }

                            // On failure the progress dialog is removed; onStreamInfo(null) then shows
                            // the info dialog with the item alone.
                            @Override
                            public void onError(String path, int code) {
                                // Only exception and bad-page errors record the URL, so a stream
                                // that failed for any other reason is fetched again next time.
                                if (code == MetadataFetchTask.ERROR_EXCEPTION || code == MetadataFetchTask.ERROR_BAD_PAGE) {
                                    lastFailedUrl = path;
                                }
                                // Clear out the pending task variables and update the dialog
                                pendingTrackTask = null;
                                // Both are cleared before the dialog is removed, so the cancel
                                // listener and the state save do not act on a finished fetch.
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        };

                        // The task is stored before execute, so cancelling the dialog or onDestroy
                        // can stop it.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        pendingTrackTask = fetchTask;
                        fetchTask.execute(new String[]{trackItem.uri});

                    } else {

                        pendingTrackItem = trackItem;

                        // Get file metadata once the progress dialog is showing
                        InfoCallback listener = new InfoCallback() {

                            @Override
                            public void onTrackInfo(final TrackInfo info) {

                                // Show the retrieved track info now
                                showTrackInfoDialog(trackItem, null, info);

                            }

                        };

                        // Asset items are opened from the app's assets under the playlist folder;
                        // other items are read by URI.
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTrackTask = assetTask;

                            // Open as asset
                            try {
                                String path = trackItem.uri;
                                // The asset path is the folder, "/" and the URI. For example, an
                                // entry "intro.mp3" gives
                                // "Audio47133/playlist_388441_341420_47133/intro.mp3". A null or
                                // empty folder uses the URI alone, and without a playlist the
                                // built-in folder name is used.
                                String folder = playlist != null ? playlist.folder : "Audio47133/playlist_388441_341420_47133";
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, no details dialog appears: the
                                // pending state is cleared and the progress dialog is removed.
                                e.printStackTrace();

                                // Clear item and task
                                pendingTrackTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }

                        } else {

                            MetadataTask metadataTask = new MetadataTask(listener);
                            pendingTrackTask = metadataTask;
                            metadataTask.execute(new String[]{trackItem.uri});

                        }

                    }
                } else if (handler != null) {

                    // No track to get info for
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // With no pending item, the progress dialog is removed at once instead
                            // of waiting for a fetch.
                            removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                break;
            }

            default: {

                break;
            }

        }
    }

    /*
     * Prepare repeat and shuffle mode options menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu m) {

        // Mark shuffle mode
        MenuItem shuffleItem = m.findItem(R.id.shuffle_mode);
        // The check marks follow the preference-backed modes, so the submenus agree with the
        // indicators.
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int shuffleModeItem = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(shuffleModeItem);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Mark repeat mode
        MenuItem repeatItem = m.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatModeItem = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS select their own items; every other mode, OFF included,
                // marks repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatModeItem = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:{
                        repeatModeItem = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem modeItem = subMenu.findItem(repeatModeItem);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(m);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                // An empty grant array counts as denied. On denial nothing is set, and the pending
                // state is still reset below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, 1);

                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, 2);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset our permission values

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. A manager status of EXPANDED expands
        // again, SAVED reloads with a 24-hour maximum age, and any other status leaves the list as
        // it is. The receiver was unregistered while the activity was stopped, so the stored
        // status is read here instead.
        if (playlistExpandable) {

            AdHelper.onActivityRestart();

            // Continue with the playlist manager's last state
            PlaylistStatus status = Audio47133_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that this instance's state is being retained across a configuration change;
        // onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate restores: the pending fetch item, the last failed URL, the dialog
        // state and text, the refresh flags, expandability and the title text.
        super.onSaveInstanceState(outState);

        // Save state of track info dialog if it was loading
        if (pendingTrackItem != null ) {
            // Saving the pending item lets onCreate detect an interrupted fetch and load the
            // playlist with a maximum age of 0.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Save last failed URL
        outState.putString("LastBad7Html", lastFailedUrl);

        // Save whether the track info dialog is showing
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read and saved only while the dialog is showing and has its
        // scroll view.
        if (showingTrackInfo && trackInfoView != null) {

            // Get the scroll view to save its transient Y position
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save state of progress animation
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // Save state of refresh action
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save state of playlist expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save current status message
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onStart() {
        // Reads the default play mode, binds to AudioService once, registers the three local
        // receivers and refreshes the controls; onStop undoes each of these.
        super.onStart();

        // Apply audio player settings
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the AudioService if we're not already bound to it
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action intent is used here only for binding; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

        // Listen for playback changes from the service
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null. onStop unregisters it and
            // sets the field back to null, so each onStart registration is paired with one onStop
            // removal.
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

		// Listen for ringtone updates from the service
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

		// Listen for playlist updates from the manager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.Audio47133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Audio47133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Audio47133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Audio47133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Audio47133.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Shows the current state at once; onServiceConnected refreshes again. audioService may
        // still hold the reference from before onStop.
        refreshPlaybackUi();

    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless a save is already running, cancels the cache task,
        // unbinds, unregisters the receivers and drops view references.
        super.onStop();

        // Save a copy of the playlist in the background
        if (playlistExpandable) {
            if (!Audio47133_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Terminate cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Disconnect from any receivers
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

        // Null out UI references
        titleView = null;
        // A null seekBar also ends the progressUpdater chain, which checks it before reposting.
        seekBar = null;

        // Stop any active refresh animation
        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 leaves the controls background as it is; the text color is applied to
     * the controls either way.
     */
    @Override
    protected void onToolbarSwatchReady(int pageSwatchColor, int textColor) {

        // Apply toolbar color to audio controls
        if (pageSwatchColor != -1) {
            toolbarColor = pageSwatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Apply toolbar text color to the audio controls
        applyToolbarTheme(textColor);
    }


    /*
     * HELPER METHODS
     */

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * When the service holds this playlist, enables the seek bar, shows the title, position and
     * duration when a track is prepared, installs the seek listener and updates the buttons.
     * Otherwise it shows the idle state: a disabled seek bar, 0:00 times and the no_track title.
     */
    private void refreshPlaybackUi() {
        // Update the seekbar if we have an active track
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    // Show the max for the service
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // Update the title now
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when no view is cached, no text is stored or
                        // the text reads no_track, so a status or error text already shown is
                        // kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update current time now
                    int currentPosition = audioService.getPosition();
                    String currentTimeText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.formatTime(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    // Update total time now
                    int totalTime = audioService.getDuration();
                    String totalTimeText;
                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.formatTime(totalTime);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);

                    // Show progress if audio is playing now
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second updater, which stops reposting itself when
                        // playback ends.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only while it holds this playlist; the
                // time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        //Nothing to do
                    }
                });

                // Update buttons now
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Disable the seekbar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Show the play button
                updatePlayPauseButtons(false);

                // Clear current time and total time text and track title
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // Stops any blinking so the idle time stays visible, then redraws the list.
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                // Redraw the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * MEMBER CLASSES
     */

    /**
     * A task used to synchronize the cache service with the playlist and the AudioService,
     * so that the user sees the current cache status of the items.
     */
    final class CacheSyncTask

            extends AsyncTask {

        /**
         * The activity whose playlist, services and recycler view the task reads.
         */
        Audio47133 activity;

        /**
         * Walks the activity's playlist and brings each entry's cache record in line with the
         * files and playback. Kept entries lose the keep flag when their file is missing,
         * downloaded entries become kept or NONE, queued entries may start downloading, and play
         * states follow the service. Returns whether anything changed, which decides whether the
         * list is redrawn.
         */
        @Override
        protected final Object doInBackground(Object[] paramArray) {

            // Sort through the playlist and make sure the cache service reflects our same choices
            Playlist p = activity.playlist;
            boolean hasUpdate = false;
            if (p != null && activity.audioCacheService != null) {

                // When caching is not allowed, fileExists stays false below, so every kept entry
                // loses its keep flag and every downloaded one is set to NONE.
                boolean shouldCache = NetworkUtils.canUseCache();
                boolean shouldPreCache = NetworkUtils.isDownloadAllowed();

                // Check if we're currently playing an item from the list
                if (activity.audioService != null) {

                    // Check which item (if any) is currently playing
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem sourceItem;
                    // For another playlist the empty item makes selected false for every entry.
                    if (isCurrentPlaylist) {
                        sourceItem = activity.audioService.getCurrentItem();
                    } else {
                        sourceItem = AudioItem.empty();
                    }

                    // Get the count of items to update
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {

                        // Check if asynchronous thread was killed
                        if (isCancelled()) {
                            break;
                        }

                        // Load playlist index
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            // Retrieve cache item and check its status
                            String url = item.uri;
                            // selected marks the entry that matches the service's current item, as
                            // decided by isSameAs.
                            boolean selected = item.isSameAs(sourceItem);

                            // If we have a cached entry, check its status
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.keep) {

                                    // For a permanent item, check if the file still exists
                                    boolean fileExists = false;
                                    // The file is looked up only when caching is allowed and the
                                    // record has a file name; otherwise it counts as missing.
                                    if (shouldCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(cachePath);
                                        fileExists = file.exists();
                                    }

                                    // If we're unable to find a file that should exist, then allow the user to delete the entry
                                    if (!fileExists) {
                                        activity.audioCacheService.setKeepFlag(url, false);
                                        hasUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {

                                    // For a downloaded item, check if there's a permanent file
                                    boolean fileExists = false;
                                    if (shouldCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(cachePath);
                                        fileExists = file.exists();
                                    }

                                    // A downloaded entry whose file exists is marked as kept, and
                                    // one whose file is gone goes back to NONE; either way the
                                    // list is redrawn.
                                    if (fileExists) {
                                        activity.audioCacheService.setKeepFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                    hasUpdate = true;
                                }

                                // If we've added the item to the queue, but haven't started downloading it,
                                // then start caching it if pre-caching is allowed
                                CacheState status = cacheItem.state;
                                // QUEUED entries that are remote and not live start downloading,
                                // but only when pre-caching is allowed.
                                if (shouldPreCache && status == CacheState.QUEUED) {
                                    boolean isRemote = item.isDownloadable();
                                    boolean isStreaming = isRemote && item.trackType.isLiveStream();
                                    if (isRemote && !isStreaming) {
                                        activity.audioCacheService.downloadAudio(item.uri, false);
                                    }
                                } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {

                                    // If the item isn't playing, then set it to stopped
                                    if (!isCurrentPlaylist || !selected) {
                                        // A PLAYING or STREAMING record that is not the service's
                                        // current item is set to STOPPED.
                                        activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                        hasUpdate = true;
                                    }
                                }
                            }

                            // If the item is currently selected, then switch to the desired cache state
                            if (isCurrentPlaylist && selected) {
                                // The current item's record becomes STREAMING or PLAYING while the
                                // service plays, PAUSED while it is paused, and is left alone
                                // otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                                    }
                                    hasUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                                    hasUpdate = true;
                                }
                            }
                        }

                    }

                } else {
                    // Get the count of items to update
                    int count = activity.playlist.size();
                    // Without a service only the file checks run; play states are not touched.
                    for (int i = 0; i < count; i++) {

                        // Check if asynchronous thread was killed
                        if (isCancelled()) {
                            break;
                        }

                        // Load playlist index
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            // Retrieve cache item and check its status
                            String url = item.uri;

                            // If we have a cached entry, check its status
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.keep) {

                                    // For a permanent item, check if the file still exists
                                    boolean fileExists = false;
                                    if (shouldCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(cachePath);
                                        fileExists = file.exists();
                                    }

                                    // If we're unable to find a file that should exist, then allow the user to delete the entry
                                    if (!fileExists) {
                                        activity.audioCacheService.setKeepFlag(url, false);
                                        hasUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {

                                    // For a downloaded item, check if there's a permanent file
                                    boolean fileExists = false;
                                    if (shouldCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(cachePath);
                                        fileExists = file.exists();
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setKeepFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                    hasUpdate = true;
                                }
                            }
                        }

                    }

                }
            } else if (activity.playlist != null) {

                AudioCacheService s = activity.audioCacheService;

            }

            // Flag whether we want to show updates or not
            return new Boolean(hasUpdate);
        }

        @Override
        protected final void onCancelled() {
            // Nothing to do
        }

        @Override
        protected final void onPostExecute(Object cacheResults) {

            // onPostExecute runs on the main thread, where the adapter can be notified; a
            // cancelled task does not redraw.
            Boolean hasUpdate = (Boolean)cacheResults;
            if (!isCancelled() && hasUpdate && activity.recyclerView != null) {

                // Show updates in the list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

    /*
     * RECEIVERS
     */

    public class AudioCacheServiceReceiver

            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service holds this
     * activity's playlist.
     */
    public class AudioServiceReceiver

            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {

                // Handle player state change
                String s = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                // A missing STATE extra, or a name that is not a PlaybackState, makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // Preparing shows the pause button and resets the position and time before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:

                        // Reset seekbar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Clear time displays
                        setCurrentTimeText("0:00");

                        // Show play and hide pause button
                        updatePlayPauseButtons(false);

                        // Stop blinking and clear the title
                        startTitleBlink();
                        // The title is emptied unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs the full refresh, which sets the duration and starts the
                        // progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused shows the play button and starts the time blinking; Playing,
                        // Preparing and Stopped stop it through startTitleBlink.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Redraw the list now
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {

                // Update progress
                if (seekBar != null) {
                    // POSITION_CHANGED carries SEEK_POSITION, which defaults to 0.
                    int seekPosition = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Update now playing text
                String nowPlayingText = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. With a stopped service, any other text is blanked
                // unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {

                // Let the user know that there was a problem playing the selected URL
                String errorMessage = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /*
     * LOCAL VARIABLES
     */

    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

}
