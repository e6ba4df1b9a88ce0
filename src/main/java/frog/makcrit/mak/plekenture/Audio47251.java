/*
 * Shows a list of audio tracks and controls a bound playback service through intents. It also
 * offers per-track context actions: ringtone, notification or alarm sound, share, cache download,
 * pause, stop, restart, delete and track info. When the resource arrays describe an expandable
 * playlist, onCreate asks a playlist manager service to load or expand it and waits for that
 * service's local broadcasts; otherwise it builds the playlist at once from the arrays. onStart
 * binds the playback service and registers the local receivers, and onStop unbinds and unregisters
 * them, so service updates reach the UI only while the activity is started. Shuffle and repeat
 * choices live in shared preferences and are pushed to both the local playlist and the service's
 * playlist. Track info is fetched by a background task behind progress dialog 3, then shown in
 * detail dialog 2.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the row-click and context-menu listener
 * for the playlist adapter, so row taps and long-presses arrive through onItemClick and
 * onCreateContextMenu.
 */
public class Audio47251 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Inflated in onCreateDialog(2); onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset while the detail dialog is showing.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved and restored across recreation; showTrackInfo resets
     * it to 0 so fresh info starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the info dialog, filled by showTrackInfo on the UI thread and kept
     * in the saved state so dialog 2 can be rebuilt after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    AudioItem trackInfoItem;         // non-null if getting info
    TrackInfoTask trackInfoTask;              // only created if getting info
    /**
     * Holds the uri of the last live stream whose metadata came back null or empty;
     * differsFromLastBad compares against it to skip a repeat fetch.
     */
    volatile String lastBadHtml;      // volatile, for threads
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio47251.CacheSyncTask cacheSyncTask;
    private int pendingAutoPlayTrack = -1;  // track to start once the service is ready, or -1
    /**
     * True when the track resource arrays need the playlist manager to expand them. It decides
     * whether onCreate builds the playlist directly, whether onRestart reloads, and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retaining;
    /**
     * Set only on a fresh launch that did not come from a notification; consumed once both the
     * service and the playlist are present, starting track 0 at most once.
     */
    private boolean shouldAutoPlay;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * applies it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists and carried through the
     * saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the detail dialog should show info; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate looks the id up; used to name the app in share text when nothing else is
     * available.
     */
    int appNameId = -1;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private CacheSource trackInfoLoader;
    /**
     * pendingType and pendingIndex carry a set-as request across the settings screen and the
     * storage-permission request; -1 means no request. Types 1, 2 and 3 are menu group ids, and
     * they map to setTrackAs types 1, 2 and 4.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from the podcast preferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    private TextView titleView;
    /**
     * Both tints start as this value until applyToolbarTint replaces them with theme or swatch
     * colors.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect.
     * bindingStarted stops onStart from calling bindService a second time while a bind is still
     * pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    private SeekBar seekBar;
    private AudioService audioService;
    /**
     * Capability flags checked both when building the context menu and again when an item is
     * chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item entirely.
     */
    private boolean showShareAction = true;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Flipped by each run of titleBlinker, so consecutive runs alternate between hiding and
     * showing the time.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread; task callbacks post dialog work here so it
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Rotation of the default display at creation time.
     */
    private int displayRotation = -1;
    /**
     * Last text passed to setTitleText, even when no title view was found. It is saved and
     * restored, and compared with the no_track string to decide whether a title may be replaced.
     */
    private String statusText;
    private int swatchColor;
    /**
     * Each run toggles the current-time view between visible and invisible. It is started while
     * the service is paused on this playlist, and stopBlinking stops it and leaves the view
     * visible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The time view is found lazily by setCurrentTime, so a blink before the first time
            // update does nothing.
            if (currentTimeView == null) {
                return;
            }
            if (blinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
        }
    });

    private static boolean sDefaultFlag = true;
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio47251_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs when the playback service binds: it takes the service from the binder's weak reference,
     * refreshes the controls, reconciles the two playlists and then consumes any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference may come back empty. The later steps all check audioService for null,
            // and updatePlayerControls then shows the no-track state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayerControls();

            // Reopening the screen while the service is paused on this playlist resumes the
            // blinking time display.
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // If the service has no playlist, it takes this one. If it holds the same playlist,
            // the activity adopts the service's instance so the current index and state match, and
            // the adapter is pointed at it. A different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // && binds tighter than ||, so this reads as stopped, or paused on another
                // playlist. Example: service paused on this same playlist gives false, so coming
                // back does not restart from the top.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit track from the launch intent wins over the generic autoplay. Both
                // flags are cleared even when playing was not allowed, so autoplay is tried only
                // once per launch.
                if (pendingAutoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            // Indicators always follow the saved preferences, not whatever the service reports.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, it selects the shared cache file and then preloads this
     * screen's own cache file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Audio47251_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // trackInfoLoader is dropped together with the cache connection.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Refreshes the seek bar and time label, then reschedules itself every 1000 ms for as long as
     * the service reports playing. It returns early once onStop has cleared seekBar, which ends
     * the loop.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // A position of -1 means the service has none; the bar is handed that value as is, and
            // the label shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(positionUpdater, 1000L);
            }
        }
    };

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Builds the share text for one item. Example: title "Song", album "A", no artist, year "2000"
     * gives "Song (A, 2000)". If the uri is shareable, a space and the uri follow. With no title,
     * the uri alone is used and album, artist and year are ignored. The result is always wrapped
     * in the listening_to format string.
     */
    private String getListeningText(AudioItem audioItem) {
        String listening = "";
        if (audioItem != null) {
            listening = audioItem.title;
            if (listening == null || listening.length() <= 0) {
                listening = "";
                String fromUri = audioItem.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    listening = audioItem.uri;
                }
            } else {
                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }

                // The album, artist and year branches put commas only between the parts that are
                // present, so no comma leads or trails inside the brackets.
                if (haveAlbum || haveArtist || haveYear) {
                    listening += " (";

                    if (haveAlbum) {
                        listening += album;
                        if (haveArtist) {
                            listening += ", " + artist;
                        }
                        if (haveYear) {
                            listening += ", " + year;
                        }
                    } else if (haveArtist) {
                        listening += artist;
                        if (haveYear) {
                            listening += ", " + year;
                        }
                    } else if (haveYear) {
                        listening += year;
                    }

                    listening += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }
                    listening += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listening);
    }

    /**
     * Negative positions, such as a tap on a row being removed, are ignored.
     */
    @Override
    public final void onItemClick(int clickedPosition) {
        if (clickedPosition < 0) {
            return;
        }
        playTrack(clickedPosition);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Each context item uses its group id for the action and its item id for the track position;
     * onContextItemSelected reads both back. The info entry appears only for a real item, and the
     * ringtone entry only on a device with a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Remembers the request first, so the dialog callbacks and onRequestPermissionsResult can
     * resume it. Without storage permission it asks, after a rationale dialog if needed, and uses
     * the type itself as the request code. With permission it calls setTrackAs at once and clears
     * the pending values.
     */
    private void startSetAs(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have the necessary permission. Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation, then request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The same listener serves both buttons. Only the positive button leaves
                        // the pending request in place for the permission result; every other
                        // answer clears it.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type (1 to 3), which
                                // onRequestPermissionsResult switches on to pick the sound type.
                                ActivityCompat.requestPermissions(Audio47251.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We already have the necessary permission. We can do the work.
            switch (type) {
                // Menu type 3 maps to sound type 4. Example: startSetAs(3, 5) calls setTrackAs(5,
                // 4), which getTypeLabel calls the alarm sound.
                case 1:
                    setTrackAs(index, 1);
                    break;
                case 2:
                    setTrackAs(index, 2);
                    break;
                case 3:
                    setTrackAs(index, 4);
                    break;
                default:
                    break;
            }
            // Cleared here because the work above is started directly and nothing waits for a
            // callback.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds. onCreate passes one day (86,400,000 ms), or 0 when the info dialog was
     * involved. The outcome arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    private void startPlaylistLoad(long maxAgeMS) {
        Intent loadIntent = new Intent("frog.makcrit.mak.plekenture.Audio47251.PlaylistManager.action.LOAD", null, this,
                Audio47251_PlaylistManager.class);
        loadIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio47251_playlist.json");
        loadIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(loadIntent);
    }

    /**
     * The item id is the track position set in onCreateContextMenu; -1 marks items that did not
     * come from the track menu and goes to the superclass. The group id selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackPosition = menuItem.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem audioItem;
        switch (menuItem.getGroupId()) {
            // The set-as actions need two grants in turn: the write-settings screen first (request
            // code 50, resumed in onActivityResult), then storage permission inside startSetAs.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startSetAs(1, trackPosition);
                    } else {
                        requestWriteSettings(1, trackPosition);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startSetAs(2, trackPosition);
                    } else {
                        requestWriteSettings(2, trackPosition);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startSetAs(3, trackPosition);
                    } else {
                        requestWriteSettings(3, trackPosition);
                    }
                }
                return true;
            // The share text comes from getListeningText, with the app name as a last resort, and
            // is sent as a plain-text ACTION_SEND.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        audioItem = playlist.getItem(trackPosition);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String listening = getListeningText(audioItem);
                            if (listening.length() == 0) {
                                listening = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Records the item and shows progress dialog 3; onPrepareDialog for id 3 starts the
            // actual fetch using trackInfoItem.
            case 6:
                if (playlist == null) {
                    return true;
                }
                audioItem = playlist.getItem(trackPosition);
                if (audioItem == null) {
                    return true;
                }
                audioItem.trackType.isLiveStream();
                trackInfoItem = audioItem;
                this.showDialog(3);
                return true;
            // Download-then-play. It builds a PendingIntent for the audio service's PLAY action
            // carrying the track index, player type, playlist id, manager action prefix, an
            // optional title and a nested PendingIntent that reloads the playlist file. The cache
            // download receives it so playback can start when the file is ready. Live streams and
            // items that are not downloadable are skipped.
            case 11:
                if (playlist == null) {
                    return true;
                }
                audioItem = playlist.getItem(trackPosition);
                if (audioItem == null) {
                    return true;
                }
                if (!audioItem.isDownloadable() || audioItem.trackType.isLiveStream()) {
                    return true;
                }
                {
                    // Each PendingIntent gets a fresh request code from IdGenerator, so it is not
                    // matched to an earlier PendingIntent built from an equal intent.
                    int notificationId = IdGenerator.next();
                    Playlist currentList = playlist;
                    String title = audioItem.title;
                    Intent autoplayIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, this,
                            AudioService.class);
                    autoplayIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackPosition);
                    autoplayIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                    if (currentList != null) {
                        autoplayIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", currentList.id);
                    }
                    autoplayIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio47251_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        autoplayIntent.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", title);
                    }
                    Intent playlistLoadIntent = Audio47251_PlaylistManager.createLoadIntent(this, "Audio47251_playlist.json");
                    autoplayIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                    PendingIntent autoplayPendingIntent = PendingIntent.getService(this, notificationId, autoplayIntent, 0);
                    if (autoplayPendingIntent != null) {
                        // Calls the bound cache service directly when available; otherwise the
                        // same request goes as a DOWNLOAD intent with the autoplay flag and the
                        // PendingIntent attached.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, autoplayPendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                            startService(cacheIntent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // Leaves the switch to the shared analytics tail instead of returning, as
                    // cases 14 and 15 do.
                    break;
                }
            // Download only: same checks as case 11, but no autoplay intent is attached.
            case 12: {
                if (playlist == null) {
                    return true;
                }
                audioItem = playlist.getItem(trackPosition);
                if (audioItem == null) {
                    return true;
                }
                if (!audioItem.isDownloadable() || audioItem.trackType.isLiveStream()) {
                    return true;
                }
                if (cacheService != null) {
                    cacheService.downloadAudio(audioItem.uri, false);
                    return true;
                }
                Intent cacheIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD",
                        null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                startService(cacheIntent);
                return true;
            }
            // Cancelling needs a bound cache service; without one the item is ignored.
            case 13:
                if (playlist == null || cacheService == null) {
                    return true;
                }
                audioItem = playlist.getItem(trackPosition);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
                return true;
            // Both group ids simply play the tapped track.
            case 14:
            case 15:
                playTrack(trackPosition);
                break;
            // Pauses only when the service is on this playlist and the tapped row is its current
            // track; other rows do nothing.
            case 16: {
                if (audioService == null) {
                    return true;
                }
                if (playlist == null) {
                    return true;
                }
                boolean currentIsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (currentIsService && playlist.isCurrentIndex(trackPosition)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            // Same check as the pause case, but sends the service's stop action.
            case 17: {
                if (audioService == null) {
                    return true;
                }
                if (playlist == null) {
                    return true;
                }
                boolean currentIsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (currentIsService && playlist.isCurrentIndex(trackPosition)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            // Restart. For the current track, the service seeks to 0 and the stored cache progress
            // is reset. For any other track, only the cache progress is reset, which needs the
            // cache service. The list is redrawn only if one of these happened.
            case 18: {
                if (audioService == null || playlist == null) {
                    return true;
                }
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackPosition);
                boolean success = false;
                if (isCurrentTrack) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackPosition), 0);
                    }
                    success = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(trackPosition), 0);
                    success = true;
                }
                if (success) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Deletes the cached copy, directly through the bound cache service or through a
            // DELETE intent when the service is not bound.
            case 19: {
                if (playlist == null) {
                    return true;
                }
                audioItem = playlist.getItem(trackPosition);
                if (audioItem == null) {
                    return true;
                }
                if (cacheService != null) {
                    cacheService.deleteCached(audioItem.uri);
                    return true;
                }
                Intent cacheIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE",
                        null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                startService(cacheIntent);
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Reached only by the cases that break out of the switch (11, 14 and 15); all others
        // return inside it.
        getEventAction();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Publishes a playlist built from the expander with the saved shuffle and repeat modes as the
     * manager's current playlist, then sends EXPAND with the four track resource array ids. The
     * manager saves after expanding. The refresh spinner runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("frog.makcrit.mak.plekenture.Audio47251.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio47251_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio47251/playlist_388441_341420_47251";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio47251_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio47251_track_files);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio47251_track_titles);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio47251_track_descriptions);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio47251_track_types);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio47251_playlist.json");
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * index saved by saveListPosition. It then runs the same one-time autoplay as
     * onServiceConnected, covering the case where the playlist arrives after the service.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio47251));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file, separate from the shared file used by
        // getPrefs for modes.
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        // Autoplay needs both the playlist and the service. If either is missing, the flags stay
        // set for onServiceConnected or a later refresh to consume.
        if (playlist == null || audioService == null) {
            return;
        }
        // Same rule as in onServiceConnected: play only if the service is stopped, or paused on
        // another playlist; clear the flags either way.
        if (pendingAutoPlayTrack >= 0) {
            boolean currentIsService = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !currentIsService) {
                playTrack(pendingAutoPlayTrack);
            }
            pendingAutoPlayTrack = -1;
            shouldAutoPlay = false;
            return;
        }
        if (!shouldAutoPlay) {
            return;
        }
        boolean currentIsService = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !currentIsService) {
            playTrack(0);
        }
        shouldAutoPlay = false;
    }

    /**
     * Marks the position as current, then looks it up through the adapter; with no adapter or no
     * item there, it returns after only moving the index. With a service, it hands over the
     * playlist, sends the play action with the index, and binds first if not yet bound. Without a
     * service, nothing plays.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter adapter2 = (PlaylistAdapter)adapter;
        AudioItem audioItem = adapter2 != null ? (AudioItem) adapter2.getItem(pos) : null;
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", pos);
            startService(startIntent);
            // Dropping the cached title view makes the next setTitleText look it up again.
            this.titleView = null;
            if (!serviceBound) {
                bindingStarted = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Maps a sound type to its label: 1 is ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws, so callers must map menu type 3 to 4 first.
     */
    private String getTypeLabel(int type) {
        String label = null;
        switch (type) {
            case 1:
                label = getString(R.string.ringtone);
                break;
            case 2:
                label = getString(R.string.notification_sound);
                break;
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and a phone radio exists for ringtones. Each failure shows a
     * toast and stops. On success, SetRingtoneService gets the item, the playlist folder and the
     * type.
     */
    private void setTrackAs(int index, int type) {
        String state = Environment.getExternalStorageState();
        boolean available = Environment.MEDIA_MOUNTED.equals(state);

        if (!available) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean hasFlag = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasFlag = Settings.System.canWrite(this);
        }

        return hasFlag;
    }

    /**
     * Stores the request, explains it in a dialog, and on OK opens the system write-settings
     * screen for this package with request code 50. Any other answer clears the pending request.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "frog.makcrit.mak.plekenture"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Rechecks the grant, since the user can return from the settings screen without allowing it.
     * If allowed, the stored request resumes through startSetAs, which may then ask for storage
     * permission; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (50 == requestCode) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    startSetAs(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. valueOf either returns a constant or throws,
     * so the fallback chain below runs only when prefs is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A private shared file named after the package plus ".AudioActivity", holding the shuffle and
     * repeat choices.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("frog.makcrit.mak.plekenture" + ".AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Same pattern as getSavedRepeatMode, with SEQUENTIAL as the default and fallback.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's player state and current index. commit writes synchronously, so the values are
     * stored before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == -1) {
            firstVisiblePosition = 0;
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Shows pause instead of play only when playing is true and the service is on this playlist;
     * the two buttons swap between VISIBLE and GONE.
     */
    private void updateControls(boolean playing) {
        boolean showingPause = playing && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A value of -1 means the toolbar theme's primary color is used; any other value is used as
     * given. The secondary tint starts as the primary one and is replaced by the theme's secondary
     * color derived from it. Play, pause, prev, next and both time labels get the primary tint;
     * the indicators get the secondary one.
     */
    private void applyToolbarTint(int newColor) {
        if (newColor == -1) {
            int themeId2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId2 != 0) {
                primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId2));
            }
        } else {
            primaryTint = newColor;
        }

        secondaryTint = primaryTint;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), primaryTint);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * A device counts as having a phone unless the telephony manager reports PHONE_TYPE_NONE; a
     * missing manager also counts as a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhoneService = true;
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    /**
     * Before the options menu exists, the request is only remembered; onCreateOptionsMenu replays
     * it once refreshMenuItem is set.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem == null) {
            startProgressWhenReady = true;
        } else {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Always clears the deferred request, even when no menu item exists yet.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets up the views, restores the saved state, decides how the playlist is obtained, then
     * loads ads and applies the default tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio47251_activity_title);

        // The controls stub is inflated before the buttons are looked up, since the buttons live
        // in the inflated layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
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

        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNames.getId(this);
        }

        // True when the info dialog was open or a fetch was in progress before recreation; either
        // forces a fresh playlist load with age 0.
        boolean showingTrackInfoBackup = false;
        if (savedInstanceState != null) {
            showingTrackInfoBackup = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoBackup;

            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfoBackup = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = this.getIntent();

        boolean fromNotification = false;
        if (activityIntent != null) {
            // The launch intent's track is read only on first creation, so recreation does not
            // autoplay it again.
            if (savedInstanceState == null) {
                pendingAutoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }

        shouldAutoPlay = false;

        // Only a fresh start from outside the app autoplays; notification taps and recreations do
        // not.
        if (savedInstanceState == null && !fromNotification) {
            // From outside app
            shouldAutoPlay = true;
        }

        // While the manager is already loading, no second load is started; expandability is
        // computed only on a fresh start, and the spinner shows if an expansion is running. The
        // result arrives through PlaylistManagerReceiver.
        if (Audio47251_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio47251_track_types,
                        R.array.Audio47251_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio47251_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio47251_track_types,
                    R.array.Audio47251_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // One day: 1000 ms x 60 x 60 x 24 = 86,400,000 ms.
                long maxAge = 1000L * 60 * 60 * 24;
                if (showingTrackInfo || showingTrackInfoBackup) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio47251/playlist_388441_341420_47251";
                expander = expander.addTracks(this, R.array.Audio47251_track_files, R.array.Audio47251_track_titles,
                        R.array.Audio47251_track_descriptions, R.array.Audio47251_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                this.refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display theDisplay = wm.getDefaultDisplay();
        if (theDisplay != null) {
            displayRotation = theDisplay.getRotation();
        }

        // -1 selects the theme's primary color until onToolbarSwatchReady supplies one.
        applyToolbarTint(-1);
    }

    /**
     * For expandable playlists only: an EXPANDED status on disk triggers a fresh expansion, and
     * SAVED a load with the one-day age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio47251_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000L * 60 * 60 * 24;
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds with the START action and player type 0. Each receiver is registered only when its
     * field is null, which onStop restores, so repeated starts do not double-register.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent bindIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
            filter.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "frog.makcrit.mak.plekenture.Audio47251.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("frog.makcrit.mak.plekenture.Audio47251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("frog.makcrit.mak.plekenture.Audio47251.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("frog.makcrit.mak.plekenture.Audio47251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("frog.makcrit.mak.plekenture.Audio47251.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerControls();
    }

    /**
     * Saves the playlist unless the manager is already saving. It then cancels the cache task,
     * unbinds, and unregisters the receivers. Clearing seekBar stops the position loop, and
     * stopRefreshProgress clears any spinner request.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio47251_PlaylistManager.isSaving(this)) {
            saveCurrentPlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected  void onUserLeaveHint() {
    }

    /**
     * The list position is saved on every pause, so refreshPlaylistView can restore it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state and the title. The scroll offset is read from the live dialog
     * only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The share item is forced into the action bar or removed. The refresh item is kept only when
     * needRefreshAction is set, and a deferred spinner request is applied now that it exists. The
     * last call goes to AndromoActivity's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels any running info fetch so its callback does not work on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A swatch of -1 leaves the control bar background alone; the tint goes to applyToolbarTint,
     * where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int tint) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTint(tint);
    }

    /**
     * Items that set success are handled here; all others, including the shuffle items, which
     * leave success false, also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean success = false;
        switch (menuItem.getItemId()) {
            case R.id.share:
                // Share text comes from the prepared service's now-playing text (unless it is
                // no_track) plus a shareable uri, or else from the playlist's current item. If
                // both are empty, the app name is used.
                String listening = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listening.length() > 0) {
                            listening += " ";
                        }
                        listening += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listening = getListeningText(playlist.getCurrentItem());
                }
                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }
                success = true;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(shareIntent);
                break;
            // Repeat changes are applied only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    success = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    success = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    success = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.shuffle_mode_off:
                success = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                success = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                success = true;
                if (audioService != null) {
                    Intent   service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;
            // Saves the scroll position before the playlist is rebuilt by expansion.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                success = true;
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            default:
                break;
        }
        if (success) {
            return success;
        } else {
            return super.onOptionsItemSelected(menuItem) ? true : false;
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, saves the
     * mode name under REPEAT_MODE, and shows the optional confirmation toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String savedString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String name = mode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }
        if (savedString != null && savedString.length() > 0) {
            showToast(savedString);
        }
    }

    /**
     * Shuffles the local playlist first. The service's playlist gets the mode too, but for SHUFFLE
     * it is reshuffled only when hasSameOrder reports a different order from the local list, or
     * when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String savedString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }

            }
        }
        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE, the key getSavedShuffleMode reads.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String name = mode.name();
                editor.putString("PLAYLIST_MODE", name);
                editor.commit();
            }
        }

        if (savedString != null && savedString.length() > 0) {
            showToast(savedString);
        }
    }

    /**
     * Reuses a single Toast, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String savedString) {
        if (savedString != null && savedString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(savedString);
                toast.show();
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears it. If the service is not
     * on this playlist, the controls are reset to the no-track state. Otherwise the bar max is set
     * to the duration, position and duration are shown (-1 shows 0:00), the position loop starts
     * if playing, and a listener that seeks on user drags is installed.
     */
    private void updatePlayerControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isServicePlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when missing or still no_track, so an error message or
            // stream text already shown stays.
            if (titleView == null || statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                String title = audioService.getNowPlayingText();
                setTitleText(title);
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.formatTime(duration));
            } else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(positionUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only while the service is on this playlist; progress
                // set by code does not feed back into the service.
                if (fromUser) {
                    if (audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                }
            }
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updateControls(audioService.isPlaying());
    }

    /**
     * The view is found once and cached; setTotalTime and setTitleText follow the same lazy
     * pattern.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the primary tint; SEQUENTIAL and
     * anything else reset the shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end up with the primary
     * tint, and OFF with the secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text survives into the saved
     * state.
     */
    private void setTitleText(String titleString) {
        statusText = titleString;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleString);
        }
    }

    /**
     * Without a time view there is nothing to reset, so the blinker is left as is.
     */
    private void stopBlinking() {
        if (titleBlinker == null || currentTimeView == null) {
            return;
        }

        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView == null) {
            return;
        }
        int id = clickedView.getId();
        // Play hands the playlist to the service and starts the playlist's current index, or 0
        // without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent   service = new Intent(audioService.getPlayAction(), null, Audio47251.this, audioService.getClass());
                int track = 0;
                if (playlist != null) {
                    track = playlist.getCurrentIndex();
                }
                service.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", track);
                service.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                startService(service);
                getEventAction();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent   service = new Intent(audioService.getPauseAction(), null, Audio47251.this, audioService.getClass());
                startService(service);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent   service = new Intent(audioService.getStopAction(), null, Audio47251.this, audioService.getClass());
                startService(service);
            }
        } else if (id == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                Intent   service = new Intent(audioService.getPreviousAction(), null, Audio47251.this, audioService.getClass());
                startService(service);
                return;
            }
            if (this.playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio47251.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent   service = new Intent(audioService.getNextAction(), null, Audio47251.this, audioService.getClass());
                startService(service);
                return;
            }
            if (this.playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio47251.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle is based on the saved preference, not on the playlist's own field.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
        }
    }

    /**
     * Registered in onStart for the state, now-playing, position, track and error broadcasts from
     * the playback service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();

            // Only broadcasts about this activity's playlist are handled.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = receivedIntent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                receivedIntent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, since valueOf accepts
                // nothing else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and the new title, and resets the position
                    // to 0:00 before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTitleText(nowPlaying);
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updateControls(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Playing runs the full control refresh, which also restarts the position
                    // loop.
                    case Playing:
                        updatePlayerControls();
                        updateControls(true);
                        stopBlinking();
                        break;
                    // Stopped resets the bar and time, and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = receivedIntent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = receivedIntent.getStringExtra("frog.makcrit.mak.plekenture.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTitleText(nowPlaying);
            } else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text.
                String message = receivedIntent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            final String action = receivedIntent.getAction();

            if ("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the local one
     * with the saved modes applied; a missing saved playlist triggers expansion; only an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            final String action = receivedIntent.getAction();

            if ("frog.makcrit.mak.plekenture.Audio47251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's list
                // against the old local playlist; a service with no list counts as ours.
                boolean currentIsService = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio47251_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries over the service's current track and state to the new list before
                    // the view shows it.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Saves the loaded list back through the manager.
                    saveCurrentPlaylist();

                    if (currentIsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("frog.makcrit.mak.plekenture.Audio47251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing saved to load, the playlist is built by expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("frog.makcrit.mak.plekenture.Audio47251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement steps as the loaded case, without saving or the control
                // refresh; the spinner stops whether or not a playlist came back.
                boolean currentIsService = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio47251_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (currentIsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("frog.makcrit.mak.plekenture.Audio47251.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("frog.makcrit.mak.plekenture.Audio47251.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect, stopping the spinner; load and save
                // errors leave the UI unchanged.
                String statusString = receivedIntent.getStringExtra(
                        "frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the new playlist to the service. If the service's list differs in content but is the
     * same playlist, the current index is carried over. The service's own index is kept when it
     * still points at the service's current item; otherwise the new list is searched by item, then
     * by uri. Example: index 3 no longer matches, but the item is found at 5, so the new list's
     * current index becomes 5.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        // Fix up the playlist track index to match the old one, if we find a match
        if (serviceList != null) {
            // prepare runs before isEqualTo and isSamePlaylist so both comparisons see the same
            // prepared state.
            Playlist.prepare();
            if (!serviceList.isEqualTo(playlist)) {
                if (!serviceList.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int trackIndex = serviceList.getCurrentIndex();
                if (trackIndex == -1 || !AudioItem.areSame(
                        serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        trackIndex = newPlaylist.indexOf(currentItem);
                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }
                // An index of -1 or one out of range leaves the new list's current index
                // untouched.
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The player state is copied whenever the service held a list, even one that matched.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 0;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the cache
     * path for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; cancelling
     * the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the set-as type from startSetAs. Codes 1 and 2 keep their sound type and
     * 3 becomes type 4, run only if the first result is a grant. The pending request is cleared in
     * every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Checks the submenu entries that match the saved modes, so the menu reflects the preferences
     * each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int subItemId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItemId = R.id.shuffle_mode_off;
                } else {
                    subItemId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = shuffleMenu.findItem(subItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int subItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(subItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while
     * fetching. Cancelling dialog 3 cancels the task and removes the dialog, so the next
     * showDialog(3) builds and prepares it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated here, so trackInfoView stays set for onPrepareDialog and
                // onSaveInstanceState while the dialog exists.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2 it fills each section from the trackInfo fields, hiding an empty section's
     * heading, divider and text. For dialog 3 it starts the fetch chosen by the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoText = null;
                View trackInfoLine = null;
                View trackInfoHeadingView = null;
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoText != null) {
                    // A null or empty title shows the no-title placeholder instead of hiding the
                    // section.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        trackInfoText.setText(getString(R.string.track_has_no_title));
                    } else {
                        trackInfoText.setText(trackInfoTitle);
                    }
                }
                trackInfoHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                trackInfoHeadingView = trackInfoView.findViewById(R.id.album_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                trackInfoHeadingView = trackInfoView.findViewById(R.id.year_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                trackInfoHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                trackInfoHeadingView = trackInfoView.findViewById(R.id.description_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);
                        // post defers the scroll until after the current pass, once the
                        // description text is set, so the restored offset applies to the filled
                        // view.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // With no item to fetch, the progress dialog is removed on the next message-loop turn
            // rather than during its own preparation.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }

            // A live stream uri that last gave no info is not fetched again; the item's own info
            // is shown at once.
            if (audioItem.trackType.isLiveStream()) {
                // Live stream: the info comes from the stream server.
                if (differsFromLastBad(audioItem.uri)) {
                    trackInfoItem = audioItem;
                    MetadataFetchTask.DownloadCallback callback = new MetadataFetchTask.DownloadCallback() {
                        @Override
                        public void onStreamInfo(StreamInfo info) {
                            // A null or empty result records this uri, so the next request for it
                            // skips the fetch.
                            if (info == null || info == StreamInfo.empty()) {
                                lastBadHtml = audioItem.uri;
                            }
                            showTrackInfo(audioItem, info, null);
                        }

                        @Override
                        public void onError(String url, int code) {
                        }
                    };
                    MetadataFetchTask streamInfoTask = new MetadataFetchTask(callback);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioItem.uri});
                } else {
                    // Same address as the last one that gave no info; show the item's own info.
                    StreamInfo info = StreamInfo.empty();
                    showTrackInfo(audioItem, info, null);
                }
            } else {
                trackInfoItem = audioItem;
                InfoCallback callback = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        showTrackInfo(audioItem, StreamInfo.empty(), info);
                    }
                };
                // Assets are opened from the playlist folder when one is set. Example: folder
                // "music" and uri "a.mp3" open "music/a.mp3"; an empty or missing folder opens
                // "a.mp3".
                if (audioItem.isAsset()) {
                    // Bundled asset file.
                    AssetInfoTask localInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = localInfoTask;
                    try {
                        String fileName = audioItem.uri;
                        String playlistDir = (playlist != null) ? playlist.folder : null;
                        String path = playlistDir != null && !"".equals(playlistDir) ?
                                playlistDir + "/" + fileName : fileName;
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        localInfoTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showTrackInfo(audioItem, StreamInfo.empty(), null);
                                }
                            });
                        }
                    }
                } else {
                    // Stream.
                    MetadataTask streamInfoTask = new MetadataTask(callback);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioItem.uri});
                }
            }
        }
    }

    /**
     * A null uri returns false, so it counts as the last failure and no fetch is started.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the running fetch, then posts the dialog work to the handler so it runs on the UI
     * thread even when called from a task. Artist, album and year come from the file's tags, or are
     * empty without them.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamInfo trackInfo, final TrackInfo tags) {
        // Cleared at once, so a cancel from the progress dialog after this point finds no task.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcastText;
                    // Without stream info, the title is just the item title and the stream server
                    // section is left empty, which hides it.
                    if (trackInfo == null || trackInfo == StreamInfo.empty()) {
                        trackInfoTitle = trackItem.title;
                        shoutcastText = "";
                    } else {
                        // Example of the title: "Song" + sep + sep + "Now on air" puts the stream
                        // title two lines below the item title. A nonzero status counts as
                        // online.
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = trackItem.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += sep + sep + trackInfo.getSongTitle();
                        }

                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, listener limit and bitrate.
                        shoutcastText = getString(
                                trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                        getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + sep +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + sep +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + sep +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;

                    // Without file tags, artist, album and year are empty, so their sections are
                    // hidden.
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    // Setting showingTrackInfo before showDialog(2) makes onPrepareDialog fill the
                    // views.
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBad(trackItem.uri);
                }
            });
        }
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot, not inside the
     * intent, so it is set before the SAVE service is started.
     */
    private void saveCurrentPlaylist() {
        Intent saveIntent = new Intent("frog.makcrit.mak.plekenture.Audio47251.PlaylistManager.action.SAVE", null, this,
                Audio47251_PlaylistManager.class);
        saveIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio47251_playlist.json");
        Audio47251_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Reconciles cache entries with the playlist in the background. Keep flags and downloaded
     * states follow whether the cached file exists, queued downloads resume when allowed, and play
     * states follow the service. The Boolean result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio47251 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist list = activity.playlist;
            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if (list != null && activity.cacheService != null) {
                boolean expectToCache = NetworkUtils.canUseCache();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                String address = null;
                int numTracks = 0;

                if (activity.audioService != null) {
                    // The empty placeholder stays in use when the service is on another playlist,
                    // so no row matches as current.
                    AudioItem currentItem = AudioItem.empty();
                    boolean currentIsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (currentIsService) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        // The loop stops early when the task is cancelled, as onStop does, and
                        // returns what changed so far.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            address = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(address)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(address);
                                // Keep flags and downloaded states follow whether the cached file still exists.
                                if (cacheItem.keep) {
                                    // A keep flag survives only when caching is expected and the
                                    // file is present; otherwise it is cleared.
                                    if (!(expectToCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setKeepFlag(address, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (expectToCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setKeepFlag(address, true);
                                    } else {
                                        activity.cacheService.setStatus(address, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.downloadAudio(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!currentIsService || !isCurrentItem)) {
                                    activity.cacheService.setStatus(address, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets the playing, streaming or paused state of the service.
                            if (currentIsService && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(address, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(address, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(address, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            address = audioItem.uri;
                            if (activity.cacheService.hasItem(address)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(address);
                                if (cacheItem.keep) {
                                    if (!(expectToCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setKeepFlag(address, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (expectToCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setKeepFlag(address, true);
                                    } else {
                                        activity.cacheService.setStatus(address, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for an uncancelled run that changed something and only while
         * the recycler view exists.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
