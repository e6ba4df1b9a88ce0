/*
 * Lists a podcast's episodes in a RecyclerView and controls playback and downloads through two
 * services, an audio player and an audio cache. onStart starts or binds both and registers four
 * local broadcast receivers, and onStop saves state and undoes all of that, so code touching
 * either service must allow for null. The playlist is built from resource arrays in onCreate, or
 * loaded and expanded by a playlist manager service that returns results through a static stash
 * plus a broadcast. Connections, receivers and a background sync task reconcile cache states with
 * the player and redraw rows, while buttons and menus become service intents.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, item-click and context-menu listener, so the adapter created in
 * updateList receives this activity three times and calls back into onClick, onItemClick and
 * onCreateContextMenu.
 */
public class Podcast30461 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Static, so it is shared by every instance of this activity. When false, onCreateContextMenu
     * leaves out the download-and-play and download entries, while the cancel, stream and playback
     * entries still follow the cache status.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * Shared static helper consulted only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Assigned from the binder in audioConnection and set to null in onDestroy. Binding completes
     * asynchronously after onStart, so nearly every user checks it for null first and skips the
     * action when the service is not connected yet.
     */
    private AudioService audioService;
    /**
     * Assigned when cacheConnection connects and set to null in onStop after unbinding. While it
     * is null, the download and delete actions fall back to intents that start the cache service
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * The list the adapter shows. It can be swapped for the service's own instance when the
     * service already holds the same playlist, or for a loaded or expanded list taken from the
     * playlist manager's stash, so no code should keep an old reference to it.
     */
    private Playlist playlist;
    private CacheSource playlistSource;
    /**
     * Most recent background reconcile, started by a service connection or a cache LOADED
     * broadcast; onStop cancels whichever task this field holds at that moment.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Together with notificationAllowed and alarmAllowed, these gate context groups 1 to 3 in
     * onContextItemSelected; while a flag is false the matching set-as-sound choice is skipped
     * without any message.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Controls both whether onCreateContextMenu adds the share entry and whether
     * onContextItemSelected acts on group 4.
     */
    private boolean shareEnabled = true;

    /**
     * Next visibility the blinker applies; flipped on every run, so successive runs alternate the
     * current-time view between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * serviceBinding is set before each bindService call, and onStop resets both flags only after
     * unbinding, so onStart issues at most one audio bind per start/stop cycle.
     */
    private boolean serviceBound = false;// 	indicates whether activity is bound to the service
    private boolean serviceBinding = false; // 	indicates whether activity is in the process of binding to the service
    /**
     * cacheStarted is set before the cache service is started and bound, and cacheBound is set
     * once it connects. onStart tests both, so a slow connection does not trigger a second start
     * and bind; onStop resets both after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * Vertical offset of the track info dialog's scroll view; captured in onSaveInstanceState,
     * restored in onCreate with a default of 0, and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings hold what dialog 2 shows. showTrackInfo fills them, the saved bundle
     * carries them across recreation, and onPrepareDialog turns each one into a visible row or
     * hides the row when it is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching. It is set before showDialog(3), read by
     * onPrepareDialog to choose the loader, and cleared by showTrackInfo, a cancel or a failed
     * asset open. It is saved as a parcelable, and a restored non-null value makes onCreate treat
     * a dialog as showing.
     */
    AudioItem pendingTrackItem;
    /**
     * Loader currently fetching track details; kept so the progress dialog's cancel listener and
     * onDestroy can cancel it, and cleared when showTrackInfo runs.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Last stream URL whose metadata fetch ended in a bad-page or exception error. hasNewHtml
     * compares against it, so that URL is shown with empty stream info instead of being fetched
     * again. It survives recreation in the saved bundle.
     */
    volatile String lastBadHtml;

    private boolean shareMenuVisible = true;
    /**
     * Refresh item whose action view is expanded as a spinner; null until onCreateOptionsMenu
     * runs, and kept null when the menu drops the refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Pending-spinner flag: true means a refresh started before the refresh menu item existed, so
     * onCreateOptionsMenu starts the spinner once it finds the item. Saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh entry; set in onCreate for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource track list has to be expanded by the playlist manager. It selects
     * manager loading in onCreate, makes onRestart re-check the manager's status and makes onStop
     * save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * audioConnection or updateList first finds both a playlist and a service consumes it,
     * starting track 0 when the service is idle.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
     * means none. It takes precedence over autoPlayPending and is reset to -1 after one attempt,
     * whether or not playback started.
     */
    private int autoPlayTrack = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the list position waiting on a
     * permission answer. -1 in both means nothing is pending, and each branch that ends the flow
     * resets them.
     */
    private int pendingPermRequest = -1;
    private int pendingPermAction = -1;
    /**
     * Last text passed to setTitleText; saved in the bundle so onCreate can put it back after
     * recreation.
     */
    private String statusText;

    /**
     * True from showTrackInfo until the user confirms or cancels dialog 2. It decides whether
     * onPrepareDialog fills the dialog and whether onSaveInstanceState records the scroll
     * position.
     */
    boolean showingTrackInfo;

    /**
     * Content view of dialog 2. It is inflated once in onCreateDialog and then reused, because a
     * managed dialog is created once and only prepared again later.
     */
    private View trackInfoView;
    /**
     * Cached lookup of the title view; reset to null in playTrackAt and onStop so setTitleText
     * searches for the current view again.
     */
    private TextView trackTitleView;
    /**
     * -1 means not set yet; onCreate fills it from AppNames.getId, and the share fallbacks pass it
     * to AppNames.getName.
     */
    int accentColor = -1;

    /**
     * Created lazily by setRepeatMode and reused, so quick successive mode changes replace the
     * shown text instead of queueing several toasts.
     */
    private Toast toast = null;

    private int toolbarColor;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Used to register and unregister all four receivers; because it is a local manager, only
     * broadcasts sent inside this app's process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver; // receives messages from audio service
    private AudioCacheServiceReceiver cacheReceiver; // receives messages from audio cache service
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * showTrackInfo and the loader failure paths post through it, so dialogs and toasts are
     * handled on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;


    /**
     * Connection to the audio service. On connect it stores the service, reconciles this
     * activity's playlist with the one the service holds, starts a cache sync and runs any pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        //****************************************************************************************
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        //****************************************************************************************
        {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null)
            {
                // The service may already be playing a list from an earlier visit, so its list is
                // inspected first. An empty service takes this list. When both are the same
                // playlist, this activity adopts the service's instance instead of replacing it.
                Playlist svcplaylist = audioService.getPlaylist();

                // Copy this playlist to the service unless the service already holds a playlist
                if (svcplaylist == null || svcplaylist.size() == 0)
                {
                    // Player type 2 is the value every call in this activity passes to the
                    // service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                else if (playlist.isSamePlaylist(svcplaylist))
                {
                    // Show the state of the service on this playlist
                    playlist = svcplaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);

                    // The adapter is pointed at the adopted service instance, so rows show the
                    // service's current index and playback state instead of a stale copy.
                    PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcplaylist);
                }

                // Then update the status of local files
                cacheSyncTask = new CacheSyncTask();
                // Now that the service's current item is known, a background sync can mark which
                // row is playing, streaming or paused.
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // sameList is taken after any adoption above. Auto-play is allowed when the
                // service is stopped, or paused on a different list; for example, a service paused
                // on this same playlist is left alone, and one that is playing is not interrupted.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                // An explicit track from the launching intent wins over the generic start-at-zero
                // request. Both requests are dropped after this single attempt, even when
                // canAutoPlay is false.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        //*****************************************************************
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        //*****************************************************************
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the cache files, gives the adapter
     * the cache as its source and syncs cache states; on disconnect it removes the cache from the
     * adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        //****************************************************************************************
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        //****************************************************************************************
        {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file, then preloads this podcast's own file. A LOADED
            // broadcast for either file name starts another sync in AudioCacheServiceReceiver.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast30461_cache.dat");

            // Auto-play on the audio service is re-enabled only when the service already holds
            // this playlist.
            if (audioService != null && playlist != null)
            {
                Playlist svcplaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(svcplaylist))
                {
                    audioService.setAutoPlay(true);
                }
            }

            // recyclerView is set in onCreate, before onStart binds, so it exists here. The
            // adapter may not exist yet; in that case updateList passes the cache in when it
            // creates one.
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(audioCacheService);

            // Then update the status of local files
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        //*****************************************************************
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        //*****************************************************************
        {
            // Clears the bound flag and the adapter's cache source but leaves cacheStarted set, so
            // onStart does not start or bind the service again until onStop resets it.
            cacheBound = false;
            playlistSource = null;

            // Clear the cache from the adapter
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(null);
        }
    };

    //********************************************************************************************************
    private BlinkController blinker = new BlinkController(new Runnable()
    //********************************************************************************************************
    {
        @Override
        public final void run()
        {
            // BlinkController decides when this runs. Each run acts only once timeCurrentView has
            // been found, and then flips it between visible and invisible.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //********************************************************************************************************
    private Runnable progressUpdater = new Runnable()
    //********************************************************************************************************
    {
        @Override
        public final void run()
        {
            // Self-rescheduling progress loop. Each run reads the service position, moves the seek
            // bar and shows the formatted time, then posts itself again after 1000 ms only while
            // the service is playing, so the loop ends by itself once playback pauses or stops.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    String time;
                    int pos = audioService.getPosition();
                    // -1 is the service's no-position value. It is still written to the seek bar,
                    // and the time text shows 0:00 instead of a formatted -1.
                    if (pos != -1)
                    {
                        time = TimeFormatter.formatTime(pos);
                        seekBar.setProgress(pos);
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        time = "0:00";
                    }

                    // The view is looked up lazily and cached, because the layout may not have
                    // been searched yet when the first update arrives.
                    if (timeCurrentView == null)
                        timeCurrentView = (TextView) findViewById(R.id.time_current);

                    if (timeCurrentView != null)
                        timeCurrentView.setText(time);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    //*************************************************************************
    static PendingIntent createPlayIntent(Context context,
                                          Playlist playlist,
                                          int trackIndex,
                                          String track_url,
                                          int nextId)
    //*************************************************************************
    {
        // Builds a PendingIntent asking AudioService to play trackIndex of this podcast's list;
        // the cache service fires it when a download-and-play finishes. nextId is the request
        // code. With flags 0, the system returns an existing PendingIntent whose request code and
        // intent match, without updating its extras, so a fresh id per call keeps each download's
        // own track index.
        Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, context, AudioService.class);

        // Track index, player type, playlist id and the manager's action prefix let the service
        // find this list again even if it no longer holds it.
        intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX", Podcast30461_PlaylistManager.getActionPrefix());

        // Callers pass the item's title here, and it is sent under the TITLE key only when
        // non-empty.
        if (track_url != null && !track_url.isEmpty())
            intent.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", track_url);

        // Intent to be fired by AudioService if the playlist needs to be reloaded
        Intent loadIntent = Podcast30461_PlaylistManager.createLoadIntent(context, "Podcast30461_playlist.json");
        // Nested PendingIntent the service can fire to make the playlist manager reload this
        // podcast's JSON file. Its own request code comes from IdGenerator, so it stays distinct
        // from the outer intent.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);
        intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        PendingIntent pendingIntent = PendingIntent.getService(context, nextId, intent, 0);

        return pendingIntent;
    }

    //***********************************************************
    private String describeTrack(AudioItem item)
    //***********************************************************
    {
        // Builds share text for an item. With a title, the text is the title, then the present
        // parts of (artist, album, date), then a space and the URI; the parentheses are omitted
        // when none of the parts exist. Without a title, only the URI is used. For example, title
        // Ep 1, artist Ann and no album or year give "Ep 1 (Ann)" followed by the URI. The result
        // is wrapped in the listening_to string.
        String track = "";

        if (item != null)
        {
            String t = item.title;
            if (t != null && t.length() > 0)
            {
                String l;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Each part counts only when non-null and non-empty; the branches below join the
                // present parts with ", " and leave no trailing separator.
                boolean hasa = artist != null && artist.length() > 0;
                boolean hasb = album != null && album.length() > 0;
                boolean hasy = year != null && year.length() > 0;

                if (hasa || hasb || hasy)
                {
                    l = t + " (";
                    if (hasa)
                    {
                        l = l + artist;
                        if (hasb)
                            l = l + ", " + album;
                        // The year string is parsed by DateParser and shown as an abbreviated date
                        // in the device's date format, not as the raw text.
                        if (hasy)
                            l = l + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else if (hasb)
                    {
                        l = l + album;
                        if (hasy)
                            l = l + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else if (hasy)
                    {
                        l = l + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    l = l + ")";
                    t = l;
                }

                if (t.length() > 0)
                    t += " ";

                track = t + item.uri;
            }
            else
            {
                // Untitled items fall back to the bare URI; a null or empty URI leaves the text
                // empty before formatting.
                t = item.uri;
                if (t != null && t.length() > 0)
                    track = item.uri;
            }
        }

        // Even a null item reaches this formatting, with an empty track string as its argument.
        track = getString(R.string.listening_to, track);

        return track;
    }

    //***********************************************************************************
    private void requestStoragePermission(int permReq, int action)
    //***********************************************************************************
    {
        // Second step for setting a system sound, run once write-settings access is confirmed. It
        // records the request and position, then asks for storage permission, showing an
        // explanation dialog first when Android suggests one. If the permission is already
        // granted, it sets the sound at once and clears the pending pair. A requested permission
        // continues in onRequestPermissionsResult.
        pendingPermRequest = permReq;
        pendingPermAction = action;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before requesting it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            //************************************************************************
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            //************************************************************************
                            {
                                // OK requests the permission using the stored request code. The
                                // cancel button or a dismissal drops the pending request, so a
                                // later result for it does nothing.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast30461.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                        break;

                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermAction = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            //**************************************************************
                            @Override
                            public void onCancel(DialogInterface dialog)
                            //**************************************************************
                            {
                                pendingPermRequest = -1;
                                pendingPermAction = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permReq);
            }
        }
        else
        {
            // Permission is already set
            switch (permReq)
            {
                // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other
                // code is ignored and still clears the pending pair.
                case 1: // ringtone
                    setAsSystemSound(action, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // notification
                    setAsSystemSound(action, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // alarm
                    setAsSystemSound(action, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermRequest = -1;
            pendingPermAction = -1;
        }
    }

    //***********************************************************************************
    private void loadPlaylistIfStale(long maxAgeMillis)
    //***********************************************************************************
    {
        // Asks the playlist manager service to load this podcast's JSON file, passing maxAgeMillis
        // as the age limit. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
        // which makes PlaylistManagerReceiver expand the playlist from resources.
        Intent loadIntent = new Intent("frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager.action.LOAD", null, this, Podcast30461_PlaylistManager.class);
        loadIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Podcast30461_playlist.json");
        loadIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);	// Will send message to receiver
    }

    // Show a stream or track description
    //***********************************************************************************
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    //***********************************************************************************
    {
        // Final step of the track info flow, called from the loader callbacks. It clears the
        // loader state and posts to the UI thread, where it closes progress dialog 3, stores the
        // text for dialog 2, opens that dialog and leaves filling it to onPrepareDialog.
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        //***********************************************************************************
                        @Override
                        public void run()
                        //***********************************************************************************
                        {
                            removeDialog(3); // close the progress dialog

                            // Store all the values for the dialog
                            String line_separator = System.getProperty("line.separator");
                            String shoutcastInfo = "";

                            // For a stream with real metadata, the title becomes the item title, a
                            // blank line and the current song. The status block shows online or
                            // offline (status 0 means offline), then listeners, peak, maximum and
                            // bitrate on separate lines.
                            if (streamInfo != null && streamInfo != StreamInfo.empty())
                            {
                                trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + line_separator + line_separator + streamInfo.getSongTitle() : item.title;
                                shoutcastInfo += getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + line_separator
                                        + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                        + line_separator
                                        + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                        + line_separator
                                        + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                        + line_separator
                                        + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                            }

                            trackInfoShoutcast = shoutcastInfo;
                            // Artist, album and year are reset to empty here, so onPrepareDialog
                            // hides those rows for any item shown through this path.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            // A new item starts its description at the top; only a restored dialog
                            // keeps an earlier offset.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog(2); // track info dialog

                            hasNewHtml(item.uri);

                        } // run
                    }); // Runnable
        }
    }

    //********************************************************************************************************************************
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    //********************************************************************************************************************************
    {
        // Builds a two-button confirmation whose OK and cancel buttons share one click listener,
        // so the listener tells them apart by its which argument. Back-button or outside
        // dismissals go to the separate cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    //*****************************************************************************
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    //*****************************************************************************
    {
        // Applies a repeat mode to the service, if bound, and to this playlist. It then stores the
        // enum name under REPEAT_MODE in private preferences and shows message in the shared toast
        // when it is non-empty; callers that pass null change the mode silently.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences pref = getSharedPreferences("frog.makcrit.mak.plekenture.SoundBoardActivity", Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    //*****************************************************************************
    private boolean hasNewHtml(String html)
    //*****************************************************************************
    {
        // True when url is non-null and differs from the last URL that failed. Null gives false,
        // so callers treat it as nothing new to fetch.
        return html != null && !html.equals(lastBadHtml);
    }

    //********************************************************************************************************************************
    private void setTitleText(String text)
    //********************************************************************************************************************************
    {
        // Remembers text for state saving and shows it in the title view, retrying the lookup
        // while the view has not been found. The text is still stored when no view exists.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title); // in contentView

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    //***********************************************************************************
    private void requestWriteSettingsPermission(final int permReq, final int action)
    //***********************************************************************************
    {
        // First step for setting a system sound when write-settings access is missing. It explains
        // why access is needed and, on OK, opens the system page for this package with request
        // code 50; onActivityResult then re-checks access and continues with
        // requestStoragePermission. The cancel button or a dismissal clears the pending pair.
        pendingPermRequest = permReq;
        pendingPermAction = action;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    //****************************************************************************
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    //****************************************************************************
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The ACTION_MANAGE_WRITE_SETTINGS Intent is used to open the
                                // Allow modifying system settings page.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:frog.makcrit.mak.plekenture"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermRequest = -1;
                                pendingPermAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    //****************************************************************************
                    @Override
                    public void onCancel(DialogInterface dialog)
                    //****************************************************************************
                    {
                        pendingPermRequest = -1;
                        pendingPermAction = -1;
                    }
                });
    }

    // Give the new playlist the service's state and hand it to the service
    //***********************************************************************************
    private void syncServicePlaylist(Playlist newPlaylist)
    //***********************************************************************************
    {
        // Hands newPlaylist to the service after giving it the service's playback state and, where
        // possible, the service's current position. Callers assign playlist before calling, so the
        // isEqualTo test compares the service's list with the new list itself. When the service
        // holds an unrelated playlist, the method returns early and the service keeps its own
        // list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcplaylist = audioService.getPlaylist();
            if (svcplaylist != null)
            {
                Playlist.prepare();

                if (!svcplaylist.isEqualTo(playlist))
                {
                    if (!svcplaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Make sure the current position is at the same item as in the service's playlist
                    int currentIndex = svcplaylist.getCurrentIndex();
                    // The service list's own index is trusted only when it points at the item the
                    // service is actually on. Otherwise that item is searched in the new list,
                    // first as an item and then by URI. For example, if the service list reports
                    // index 2 but the service is on episode X, X is found in the new list, say at
                    // 5, and 5 becomes current.
                    if (currentIndex == -1 || !AudioItem.areSame(svcplaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied even when the lists were equal, so the adapter's
                // icons match the service.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    //***********************************************************************************
    private void playTrackAt(int position)
    //***********************************************************************************
    {
        // Plays the row at position. It marks the row current in the playlist, then, only when the
        // adapter has an item there and the service is connected, makes this playlist the
        // service's, sends a play command for that index and binds if not bound yet. A saved cache
        // progress of 0 or more is passed as the seek position, so a partly heard episode resumes.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so an index the adapter cannot resolve yields null and
        // nothing is sent.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            // Copy the playlist to the audio service, making it current, start it and set position
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent parameterIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            parameterIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", position);

            if (audioCacheService != null)
            {
                int pos = audioCacheService.getProgress(item.uri);
                if (pos >= 0)
                    parameterIntent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", pos);
            }

            startService(parameterIntent);

            trackTitleView = null; // old one may no longer be in use if we had a rotation

            // The play intent doubles as the bind intent. Binding is skipped when already bound,
            // so the connection count does not grow.
            if (!serviceBound) // Bind our connection handler to the audio service if not already bound
            {
                serviceBinding = true;
                bindService(parameterIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    //*********************************************************
    private void setAsSystemSound(int position, final int type)
    //*********************************************************
    {
        // Checks preconditions before handing the item to SetRingtoneService, which reports back
        // by broadcast. External storage must be mounted, the position must be a valid item, live
        // streams are refused, and a ringtone is refused on devices whose phone type is NONE. Each
        // refusal shows a toast and stops.
        final boolean mExternalStorageAvailable = ("mounted".equals(Environment.getExternalStorageState()));

        if (mExternalStorageAvailable) // If storage available
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean useOnWifi = true;
                    final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null)
                    {
                        // A device with no telephony radio reports PHONE_TYPE_NONE; notification
                        // and alarm sounds are still allowed there.
                        useOnWifi = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    }

                    if (!useOnWifi && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist's asset folder and the sound type travel in the
                    // intent; the work runs in the service, not on this thread.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", type);

                    // Start IntentService
                    startService(intent);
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
        }
        else // if storage not available
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    //******************************************************
    private String getSoundTypeName(int type)
    //******************************************************
    {
        // Maps one of the three RingtoneManager types to its display string. Any other type throws
        // IllegalArgumentException, so callers must pass only ringtone, notification or alarm.
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }


    //*******************************************
    static private String getEventName()
    //*******************************************
    {
        // Lower-cases the activity type and appends _event, giving podcast_event.
        return "Podcast".toLowerCase() + "_event";
    }


    //******************************************
    private void expandPlaylist()
    //******************************************
    {
        // Asks the playlist manager to rebuild this podcast's playlist from the resource arrays. A
        // template list with folder, source, play order, repeat mode and owning screen goes into
        // the manager's static stash instead of the intent. The manager answers with
        // PLAYLIST_EXPANDED or ERROR and is asked to save the result afterwards. The refresh
        // spinner runs until one of those answers arrives.
        Intent expandIntent = new Intent("frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30461_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Podcast30461/podcast_playlist_388441_341420_30461";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "frog.makcrit.mak.plekenture.Podcast30461_Episode";

        Playlist pl = expander.build();
        Podcast30461_PlaylistManager.setCurrentPlaylist(pl);

        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30461_track_files);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30461_track_titles);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30461_track_descriptions);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30461_track_types);
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Podcast30461_playlist.json");
        expandIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // If the menu is not built yet, this only records the request, and onCreateOptionsMenu
        // starts the spinner later.
        startRefreshSpinner();
    }

    //******************************************
    private void updateList()
    //******************************************
    {
        // Shows the current playlist, restores the saved scroll position, then tries the pending
        // auto-play once. After recreation the RecyclerView has no adapter yet, so one is created
        // with this activity as all three listeners. Otherwise the existing adapter gets the new
        // list and, when connected, the cache.
        if (recyclerView == null)
            return;

        final boolean hasAdapter = recyclerView.getAdapter() != null;

        if (!hasAdapter) // the activity may be recreated after a rotation
        {
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30461));
        }
        else
        {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null)
                    adapter.setCacheSource(audioCacheService);
            }
        }

        // Restore the saved position
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null)
        {
            // listIndex is written by saveListPosition; 0 is used when none was saved.
            int id = pref.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(id);
        }

        // Same auto-play rule as in audioConnection: a stopped service plays, a paused one plays
        // only when it holds another list, and a playing one is left alone. For example, if the
        // activity is launched with AutoPlayTrack 3 while the service is paused on a different
        // podcast, track 3 of this list starts. If the service is paused on this list, nothing
        // starts, but the request is still dropped.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped())
                {
                    playTrackAt(autoPlayTrack);
                }
                else if (audioService.isPaused())
                {
                    if (!sameList)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                }

                autoPlayTrack = -1;
            }
            else
            {
                // With neither request pending there is nothing to consume, so the flags are left
                // as they are.
                if (!autoPlayPending)
                    return;

                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped())
                {
                    playTrackAt(0);
                }
                else if (audioService.isPaused())
                {
                    if (!sameList)
                    {
                        playTrackAt(0);
                    }
                }
            }

            autoPlayPending = false;
        }
    }

    //***********************************************************
    private Playlist.ShuffleMode getPlayOrder()
    //***********************************************************
    {
        // Returns SEQUENTIAL, the play order given to each playlist this activity builds or
        // receives from the manager.
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;

        if (order == null)
        {
            if (playlist != null)
                order = playlist.shuffleMode;
            else if (audioService != null)
                order = audioService.getShuffleMode();
            else
                order = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return order;
    }

    //*********************************************************************
    private void saveListPosition()
    //*********************************************************************
    {
        // Saves the first fully visible row under listIndex, together with the playlist's player
        // state name and current track, in this activity's private preferences. When no row is
        // fully visible, for example with an empty list, findFirstCompletelyVisibleItemPosition
        // returns -1 and 0 is stored instead.
        if (layoutManager != null)
        {
            int id = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (id == -1)
                id = 0;

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", id);

                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    //*************************************************************
    private boolean isPlayingThisPlaylist()
    //*************************************************************
    {
        // True only when the service is connected and holds the same playlist as this activity. It
        // decides whether prev and next go to the service and whether AudioServiceReceiver reacts
        // at all.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //***********************************************************************************
    private boolean canWriteSettings()
    //***********************************************************************************
    {
        // Runtime write-settings access exists from API 23 on. Older versions have nothing to
        // check, so this returns true and set-as-sound requests go straight to the storage
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }


    //*******************************************************
    private void startRefreshSpinner()
    //*******************************************************
    {
        // Expands the refresh item's action view as a progress indicator. When the item does not
        // exist yet, the request is kept in refreshSpinning, which is also saved across
        // recreation.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true; // start it when the menu item is ready
    }

    //*******************************************************
    private void stopRefreshSpinner()
    //*******************************************************
    {
        // Collapses the spinner if the item exists and drops any pending request, so a menu built
        // later does not start it.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshSpinning = false;
    }

    //****************************************************
    private void savePlaylist()
    //****************************************************
    {
        // Puts this playlist in the manager's static stash and asks the manager to write it to
        // this podcast's JSON file; the intent itself carries only the file name.
        Intent saveIntent = new Intent("frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager.action.SAVE", null, this, Podcast30461_PlaylistManager.class);
        saveIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Podcast30461_playlist.json");
        // Put the playlist in our local stash to keep Intents smaller
        Podcast30461_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    //***********************************************************************************************************************************
    @Override
    public final void onItemClick(final int position) 			// handle touchscreen clicks
    //***********************************************************************************************************************************
    {
        // Opens the episode screen for the tapped row and ignores negative positions. CLEAR_TOP
        // closes any activities above an existing episode screen in the task. The playlist travels
        // through the manager's stash, not the intent. The launch is handed to
        // AdHelper.showInterstitial wrapped in an ActivityLauncher instead of being started
        // directly.
        if (position < 0)
            return;

        // Open the audio file action
        Intent playIntent = new Intent(this, Podcast30461_Episode.class);
        // Clear all activities above this one and make this one visible
        playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        playIntent.putExtra("TRACK_INDEX", position);
        // Copy the playlist to the local stash
        Podcast30461_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(this, new ActivityLauncher(this, playIntent));
    }

    //***********************************************************************************************************************************
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) // handle long clicks on the list
    //***********************************************************************************************************************************
    {
        // Builds the long-press menu for one row. Each entry's group id names the action and its
        // item id carries the row position, which onContextItemSelected decodes. Apart from share,
        // entries are added only while the cache service is connected, and their choice depends on
        // whether the item still needs downloading and on its cache state.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null)
            {
                // If the item is downloadable, not local and not cached yet
                if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isCached(item.uri))
                {
                    // Remote, downloadable items not yet in the cache get download and stream
                    // choices. With downloads enabled: NONE offers download and play, download,
                    // and stream; STREAMING offers only download; DOWNLOADING offers only cancel;
                    // QUEUED offers stream but no download.
                    if (downloadMenuEnabled)
                    {
                        // If item has not been started or downloaded then enable download menu
                        CacheItem.CacheState cs = audioCacheService.getStatus(item.uri);
                        boolean downloadOK = cs != CacheItem.CacheState.QUEUED
                                && cs != CacheItem.CacheState.DOWNLOADING
                                && cs != CacheItem.CacheState.DOWNLOADED
                                && cs != CacheItem.CacheState.PLAYING
                        ;

                        if (downloadOK)
                        {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                    // If item has not been cached, downloaded or started then enable stream menu
                    CacheItem.CacheState cs = audioCacheService.getStatus(item.uri);
                    boolean streamOK = (cs != CacheItem.CacheState.STREAMING)
                            && (cs != CacheItem.CacheState.DOWNLOADING)
                            && (cs != CacheItem.CacheState.DOWNLOADED)
                            && (cs != CacheItem.CacheState.PLAYING)
                    ;

                    if (streamOK)
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);

                    // Pause, stop and rewind apply to the row the service is on in this same list
                    // while it plays or is paused. Otherwise, including that row while stopped,
                    // rewind appears only when the cache remembers a position above zero.
                    boolean sameTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                    if (sameTrack && audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);

                    if (sameTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        // Rewind option enabled if current audio has a position
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if
                            (audioCacheService.getProgress(item.uri) > 0)
                    {
                        // Rewind option enabled if saved audio position > zero
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // Local, cached or non-downloadable items use the playlist's stored player
                    // state instead of asking the service. Play is offered unless this row is the
                    // one playing; pause while playing or preparing; stop unless stopped; delete
                    // only when the cache holds the file.
                    boolean sameTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    AudioService.PlaybackState state = playlist.playerState;

                    if (!sameTrack || state != AudioService.PlaybackState.Playing)
                        menu.add(15, position, 0, R.string.audio_context_menu_play);

                    if (sameTrack)
                    {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);

                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null)
                    {
                        if (audioCacheService.isCached(item.uri))
                            menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is offered for any valid row, whether or not the cache service is connected.
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    //****************************************************************************************
    @Override // 	AndromoActivity
    protected String getActivityTitleForAnalytics()
    //****************************************************************************************
    {
        // The title and type returned below identify this screen to the base activity's analytics.
        return getString(R.string.Podcast30461_activity_title);
    }

    //****************************************************************************************
    @Override // 	AndromoActivity
    protected String getActivityTypeForAnalytics()
    //****************************************************************************************
    {
        return "Podcast";
    }

    //****************************************************************************************
    @Override // 	AndromoActivity
    protected boolean getHandleCustomWindowColor()
    //****************************************************************************************
    {
        return false;
    }

    //**************************************************************
    @Override // 	AndromoActivity
    public String[] getParentClassNamesArray()
    //**************************************************************
    {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //**************************************************************
    @Override // 	AndromoActivity
    protected boolean isDetailActivity()
    //**************************************************************
    {
        return false;
    }

    //**************************************************************
    @Override // 	AndromoActivity
    protected boolean isParentReachable()
    //**************************************************************
    {
        return activityHelper.isReachable(this, "material");
    }

    //**************************************************************
    @Override // 	AndromoActivity
    protected boolean isToolbarEnabled()
    //**************************************************************
    {
        return true;
    }

    //*****************************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    //*****************************************************************
    {
        // Request code 50 comes from the write-settings page opened by
        // requestWriteSettingsPermission. The result code is not used; access is checked again
        // directly. If it is granted, the stored request continues to the storage-permission step;
        // otherwise it is dropped.
        switch (requestCode)
        {
            case 50: // write settings
                if (canWriteSettings())
                {
                    if (pendingPermRequest != -1 && pendingPermAction != -1)
                        requestStoragePermission(pendingPermRequest, pendingPermAction);
                }
                else // permission was not granted
                {
                    pendingPermRequest = -1;
                    pendingPermAction = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //****************************************************************
    @Override
    public void onBackPressed()
    //****************************************************************
    {
        super.onBackPressed();
    }

    //***************************************************
    @Override
    public void onClick(final View v)
    //***************************************************
    {
        // Handles the player buttons. Play hands this playlist to the service and plays its
        // current index, or 0 without a list. Pause and stop go to the service only while it is
        // connected. Prev and next move the service when it is playing this list; otherwise they
        // only move the local current index and redraw, without starting playback.
        if (v != null)
        {
            int viewId = v.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Set the current track or start from 0 if the list is not set yet
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            else if (viewId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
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
                }
            }

            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        // Ensure the views are also updated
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
                }
            }

            else if (viewId == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode order = getPlayOrder();

                if (order == Playlist.ShuffleMode.SEQUENTIAL)
                    getString(R.string.audio_shuffle_is_on);
                else
                    getString(R.string.audio_shuffle_is_off);
            }

            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                switch (mode)
                {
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

    //***********************************************************
    @Override
    public boolean onContextItemSelected(MenuItem item)
    //***********************************************************
    {
        // Carries out a context menu choice: the group id picks the action and the item id is the
        // row position. An item id of -1 goes to the base class, as does any unknown group. Each
        // known group returns true even when its preconditions fail and nothing happens.
        int viewId = item.getItemId();
        if (viewId != -1)
        {
            int reqCode = item.getGroupId();

            Intent intent = null;

            switch (reqCode)
            {
                // Set-as-sound groups first make sure write-settings access exists; only then is
                // storage permission requested, and the sound is set once both are granted.
                case 1: // set as ringtone
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(1, viewId);
                        else
                            requestWriteSettingsPermission(1, viewId);
                    }
                    break;

                case 2: // set as notification sound
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(2, viewId);
                        else
                            requestWriteSettingsPermission(2, viewId);
                    }
                    break;

                case 3: // set as alarm sound
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(3, viewId);
                        else
                            requestWriteSettingsPermission(3, viewId);
                    }
                    break;

                case 4: // share
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(viewId);
                            if (audioItem != null)
                            {
                                // describeTrack wraps its text in listening_to; an empty result
                                // falls back to naming the app.
                                String track = describeTrack(audioItem);
                                if (track.length() == 0)
                                    track = getString(R.string.listening_to, AppNames.getName(this, accentColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, track);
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

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Track info only remembers the item and opens progress dialog 3; onPrepareDialog
                // starts the matching loader, and showTrackInfo replaces the dialog with the
                // details.
                case 6: // track info
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(viewId);
                        if (audioItem != null)
                        {
                            audioItem.trackType.isLiveStream();

                            pendingTrackItem = audioItem;
                            showDialog(3); // progress dialog while getting the track info
                        }
                    }
                    break;

                case 11: // download and play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(viewId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                        {
                            // A fresh request code per download keeps each PendingIntent's extras
                            // separate, as described at createPlayIntent.
                            int requestId = IdGenerator.next();
                            PendingIntent playIntent = createPlayIntent(this, playlist, viewId, audioItem.title, requestId);

                            if (playIntent != null)
                            {
                                // With the cache service connected, the download starts directly
                                // with the play intent to fire at completion. Otherwise the same
                                // request goes as a DOWNLOAD intent, which also starts the
                                // service.
                                if (audioCacheService != null)
                                    audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                                else
                                {
                                    Intent downloadIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(viewId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                        {
                            // A plain download without auto-play; completion is reported by a
                            // DOWNLOADED broadcast.
                            if (audioCacheService != null)
                                audioCacheService.downloadAudio(audioItem.uri, false); // Go downloading - will broadcast message upon completion
                            else
                            {
                                Intent downloadIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs the connected cache service; without it the choice is
                    // silently ignored.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(viewId);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                // Streaming and playing both go through playTrackAt; whether the audio comes from
                // the cache or the network is left to the service.
                case 14: // stream
                case 15: // play
                    playTrackAt(viewId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop are sent only when the row is the service's current track
                        // in this same list, so a stale menu cannot pause a different track.
                        boolean sameTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId));

                        if (sameTrack)
                        {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null)
                    {
                        boolean sameTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId));

                        if (sameTrack)
                        {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // rewind
                    if (audioService != null && playlist != null)
                    {
                        // Rewind on the playing track seeks the service to 0 and clears the saved
                        // progress. On any other row it only clears the saved progress, which
                        // playTrackAt would otherwise pass as a seek position. Rows redraw only
                        // when something changed.
                        boolean sameTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId));
                        boolean change = false;

                        if (sameTrack)
                        {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0); // set play position ready to start
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(viewId), 0);
                            change = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(viewId), 0);
                            change = true;
                        }

                        if (change)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19: // delete
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(viewId);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                // Deletion runs in the cache service, which announces it with a
                                // DELETED broadcast; AudioCacheServiceReceiver then shows a toast.
                                audioCacheService.deleteCached(audioItem.uri); // Go deleting - will broadcast message upon completion
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        else
            return super.onContextItemSelected(item);
    }

    //************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState)
    //************************************************************
    {
        // Sets up the list, restores dialog and menu state from a saved bundle, reads auto-play
        // requests from the launching intent, and obtains the playlist. With the manager idle, an
        // expandable playlist is requested from the manager, while a plain one is built from
        // resources and shown at once. If the manager is already loading, the result arrives later
        // through PlaylistManagerReceiver.
        super.onCreate(savedInstanceState);

        // The receivers registered in onStart use this manager, so it must exist before onStart
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30461_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppNames.getId(this);
        }

        boolean showingDialog = false;

        if (savedInstanceState != null) // restore local variables
        {
            // A restored pending track item also counts as a dialog in progress, which makes the
            // playlist load below use a zero age limit.
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingDialog = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean showingBrowser = false;

        // AutoPlayTrack is read only on a fresh launch, so a rotation does not start the track
        // again; fromNotification suppresses the start-at-zero auto-play.
        Intent intent = getIntent(); // this is called from notification to start playing immediately
        if (intent != null)
        {
            if (savedInstanceState == null)
            {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            showingBrowser = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !showingBrowser;

        // If there is no saved playlist use the default playlist
        if (!Podcast30461_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast30461_track_types,
                    R.array.Podcast30461_track_files
            );

            // The playlist will need to be expanded or recreated
            if (playlistExpandable)
            {
                // Keeps the refresh entry in the options menu for expandable playlists.
                needRefreshAction = true;

                // One day is 24 x 60 x 60 x 1000 = 86,400,000 ms; while a dialog is being restored
                // the limit drops to 0.
                long maxAge = !showingTrackInfo && !showingDialog
                        ? (24 * 60 * 60) * 1000 // if a day old or unknown
                        : 0; // force a reload while the track info is shown

                loadPlaylistIfStale(maxAge);
            }
            else // no expansion is needed. Just load the default playlist from resources
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the same folder and settings expandPlaylist uses, then shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Podcast30461/podcast_playlist_388441_341420_30461";

                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Podcast30461_track_files,
                        R.array.Podcast30461_track_titles,
                        R.array.Podcast30461_track_descriptions,
                        R.array.Podcast30461_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getPlayOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = "frog.makcrit.mak.plekenture.Podcast30461_Episode";
                playlist = resourceExpander.build();

                updateList();
            }
        }
        else
        {
            // A rotation keeps the flags restored from the saved bundle; only a fresh launch
            // recomputes them.
            if (savedInstanceState == null) // don't do this if we are keeping the list on a rotation
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast30461_track_types,
                        R.array.Podcast30461_track_files
                );
            }

            // If loading at start up it shows a progress bar until the loading is finished
            if (Podcast30461_PlaylistManager.isExpanding(this))
            {
                // While the manager is expanding, the spinner starts now or, if the menu does not
                // exist yet, is remembered for onCreateOptionsMenu.
                startRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
                displayRotation = display.getRotation();
        }
    }

    //****************************************************************
    @Override
    protected Dialog onCreateDialog(int id)
    //****************************************************************
    {
        // Creates the two managed dialogs. The system calls this once per id and afterwards calls
        // only onPrepareDialog on later showDialog calls, which is why dialog 2's view is kept in
        // trackInfoView and filled in onPrepareDialog. Dialog 3 is an indeterminate progress
        // dialog whose cancellation stops the loader.
        switch (id)
        {
            case 2: // track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Leaving by OK or cancel clears the flag, so onPrepareDialog and
                                // onSaveInstanceState stop treating the dialog as open.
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

            case 3: // progress dialog while getting the track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        // Only a running loader is cancelled and cleared. removeDialog discards
                        // the managed instance, so the next showDialog(3) builds a new dialog.
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    //********************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    //********************************************************
    {
        // Inflates the options menu and either pins share to the toolbar or removes it. The
        // refresh item is kept only when the playlist can be refreshed, and a spinner requested
        // before the menu existed starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible)
        {
            android.view.MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    //****************************************************************
    @Override // 	AndromoActivity
    public void onDelayedAdLoad()
    //****************************************************************
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //********************************
    @Override
    protected void onDestroy()
    //********************************
    {
        // Cancels any running loader and drops the item and service references; unbinding already
        // happened in onStop.
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    //***********************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    //***********************************************************
    {
        // Handles the options menu; anything left unhandled, including the shuffle items, goes to
        // the base class.
        boolean handled;

        switch (item.getItemId())
        {
            // Opens the episode screen at the current track, but only when the service holds this
            // same playlist and the list has a current index; otherwise a toast says there is no
            // current track.
            case R.id.goto_current_track:
            {
                boolean sameTrack = false;

                if (playlist != null && audioService != null)
                    sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());

                int currentTrack = -1;

                if (sameTrack)
                    currentTrack = playlist.getCurrentIndex();

                if (!sameTrack || currentTrack == -1)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Open the audio file action
                    Intent playIntent = new Intent(this, Podcast30461_Episode.class);
                    // Clear all activities above this one and make this one visible
                    playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    playIntent.putExtra("TRACK_INDEX", currentTrack);
                    // Copy the playlist to the local stash
                    Podcast30461_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(playIntent);
                }
                handled = true;
                break;
            }

            // Repeat items change the mode without a toast and count as handled only when a
            // playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = playlist != null;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = playlist != null;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = playlist != null;
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handled = false;
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            // The scroll position is saved before expanding, so updateList can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Share text prefers what the service is playing: its now-playing text, unless it is
            // the no_track placeholder, wrapped in listening_to, followed by the current item's
            // URI. Without a prepared service it describes this playlist's current item; with
            // neither, it names the app.
            case R.id.share:
            {
                String track = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        track = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (track.length() > 0) track += " ";
                        track += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    track = describeTrack(playlist.getCurrentItem());
                }

                if (track.length() == 0)
                    track = getString(R.string.listening_to, AppNames.getName(this, accentColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }

            return false;
        }

        return true;
    }

    //****************************************************************
    @Override
    protected void onPause()
    //****************************************************************
    {
        // Saving the scroll position on each pause lets updateList restore it when the list is
        // shown again.
        super.onPause();

        saveListPosition();

        retainedInstance = false;
    }

    //**********************************************************************************
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    //**********************************************************************************
    {
        // Dialog 2 is filled from the stored strings, and each section is hidden with GONE when
        // its text is null or empty. Dialog 3 starts the loader for pendingTrackItem: a metadata
        // fetch for streams, otherwise an asset or URI metadata task. Each path ends in
        // showTrackInfo or a toast.
        super.onPrepareDialog(id, dialog);

        if (id == 2) // track info dialog
        {
            // Filled only while the dialog is meant to be showing; otherwise the view keeps its
            // earlier content.
            if (showingTrackInfo && trackInfoView != null) // if orientation changed after onResume() this may need to be restored
            {
                TextView descTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (descTitle != null)
                    descTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView descArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (descArtist != null)
                    {
                        descArtist.setText(trackInfoArtist);
                        descArtist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (descArtist != null)
                        descArtist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView descAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (descAlbum != null)
                    {
                        descAlbum.setText(trackInfoAlbum);
                        descAlbum.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (descAlbum != null)
                        descAlbum.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView descYear = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (descYear != null)
                    {
                        descYear.setText(trackInfoYear);
                        descYear.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (descYear != null)
                        descYear.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView descShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (descShoutcast != null)
                    {
                        descShoutcast.setText(trackInfoShoutcast);
                        descShoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (descShoutcast != null)
                        descShoutcast.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descTxt = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descTxt != null)
                    {
                        descTxt.setText(trackInfoDescription);
                        descTxt.setVisibility(View.VISIBLE);

                        // The restored offset is applied in a posted runnable because the scroll
                        // view cannot scroll into content that has not been laid out yet.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descTxt != null)
                        descTxt.setVisibility(View.GONE);
                }
            }
        }

        else if (id == 3) // progress dialog while getting the track info
        {
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // Streams get live server statistics, unless their URL failed before; in that case
                // the dialog opens at once with empty stream info.
                if (item.trackType.isLiveStream()) // Only available for streams
                {
                    if (hasNewHtml(item.uri))
                    {
                        pendingTrackItem = item;

                        MetadataFetchTask.DownloadCallback updater = new MetadataFetchTask.DownloadCallback()
                        {
                            //***********************************************************************************
                            public void onStreamInfo(final StreamInfo streamInfo)
                            //***********************************************************************************
                            {
                                showTrackInfo(item, streamInfo);
                            }

                            public void onError(String url, int code)
                            {
                                // Only a bad page or an exception marks the URL as bad; other
                                // errors leave it eligible for another fetch.
                                if (code == MetadataFetchTask.ERROR_BAD_PAGE || code == MetadataFetchTask.ERROR_EXCEPTION)
                                    lastBadHtml = url;
                            }
                        };

                        MetadataFetchTask fetchTask = new MetadataFetchTask(updater);
                        trackInfoLoader = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else // Not a stream
                {
                    pendingTrackItem = item;

                    // Non-stream loaders end in showTrackInfo with null stream info, so the dialog
                    // shows the item's own title and description.
                    InfoCallback updater = new InfoCallback()
                    {
                        //***********************************************************************************
                        public void onTrackInfo(final TrackInfo trackInfo)
                        //***********************************************************************************
                        {
                            showTrackInfo(item, null);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(updater);
                        trackInfoLoader = assetTask;
                        try
                        {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder when one is set;
                            // folder f and uri a.mp3 open f/a.mp3.
                            if (playlist.folder != null && !"".equals(playlist.folder))
                                path = playlist.folder + "/" + path;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the pending state is cleared, and
                            // on the UI thread the progress dialog is removed and a toast names
                            // the track.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(
                                        new Runnable()
                                        {
                                            //***********************************************************************************
                                            @Override
                                            public void run()
                                            //***********************************************************************************
                                            {
                                                removeDialog(3);

                                                Toast.makeText(Podcast30461.this, getString(R.string.unable_to_get_track_info, item.title), Toast.LENGTH_LONG).show();
                                            }
                                        }); // Runnable
                            }
                        }
                    }
                    else
                    {
                        MetadataTask metadataTask = new MetadataTask(updater);
                        trackInfoLoader = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Without a pending item, only a toast is shown.
                if (handler != null)
                {
                    handler.post(
                            new Runnable()
                            {
                                //***********************************************************************************
                                @Override
                                public void run()
                                //***********************************************************************************
                                {
                                    Toast.makeText(Podcast30461.this, R.string.unable_to_get_track_info_no_pending, Toast.LENGTH_LONG).show();
                                }
                            }); // Runnable
                }
            }
        }
    }

    //***********************************************************************
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    //***********************************************************************
    {
        // Shows goto_current_track only when the service holds this playlist and the playlist has
        // a current index, the same check onOptionsItemSelected makes.
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null)
        {
            boolean enabled = false;

            if (playlist != null && audioService != null)
            {
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                enabled = sameTrack && currentTrack != -1;
            }

            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //*****************************************************************************************************
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    //*****************************************************************************************************
    {
        // Completes the request made in requestStoragePermission: if the permission was granted,
        // the sound type matching the request code is set for the stored position. An empty grant
        // array means the request was interrupted. The pending pair is cleared afterwards for
        // every code, including those passed to the base class.
        switch (requestCode)
        {
            case 1: // ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSystemSound(pendingPermAction, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2: // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSystemSound(pendingPermAction, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3: // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSystemSound(pendingPermAction, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermRequest = -1;
        pendingPermAction = -1;
    }

    //**************************************************************
    @Override
    protected void onRestart() // called when activity was stopped and is becoming visible again
    //**************************************************************
    {
        // On return from the background, an expandable playlist is refreshed according to the
        // manager's saved status. EXPANDED expands again, and SAVED reloads under a one-day limit,
        // 1 x 1000 x 60 x 60 x 24 = 86,400,000 ms. Other statuses do nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Podcast30461_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) // 	Load the file if it is younger than one day
                loadPlaylistIfStale(1 * 1000 * 60 * 60 * 24);
        }
    }

    //********************************************************************************
    @Override
    protected void onRestoreInstanceState(Bundle bundle)
        //********************************************************************************
    {
        super.onRestoreInstanceState(bundle);
    }

    //****************************************************************
    @Override
    protected void onResume()
    //****************************************************************
    {
        super.onResume();
    }

    //****************************************************************
    @Override
    public Object onRetainCustomNonConfigurationInstance()
        //****************************************************************
    {
        // Set before delegating; onPause resets it.
        retainedInstance = true;
        final Object retain = super.onRetainCustomNonConfigurationInstance();

        return retain;
    }


    //************************************************************************
    @Override
    public void onSaveInstanceState(Bundle bundle)
        //************************************************************************
    {
        // Saves the dialog and menu state that onCreate restores. The keys must match those read
        // there, including LastBad7Html.
        super.onSaveInstanceState(bundle);

        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the info dialog is showing. Otherwise the key
        // is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) // Save scroller position
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    //**********************************
    @Override // 	android.app.Activity
    protected void onStart() // should be paired with onStop()
        //**********************************
    {
        // Starts and binds the two services once per start/stop cycle and registers the four local
        // receivers, each only when not already registered; onStop undoes all of it.
        super.onStart();

        // Update preferences
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) // Don't bind the service again or the counter will not go to zero and it will not get cleaned up
        {
            serviceBinding = true;

            // Start and bind to the audio service
            Intent parameterIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, this, AudioService.class);
            // BIND_AUTO_CREATE creates the audio service if it is not running, and audioConnection
            // receives it once connected.
            parameterIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
            bindService(parameterIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted)
        {
            cacheStarted = true;

            // Start and bind to the audio cache service
            Intent parameterIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running for downloads
            // after onStop unbinds. BIND_IMPORTANT asks the system to give it the importance of
            // this screen.
            startService(parameterIntent);
            bindService(parameterIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // Already bound: the cache files are selected and preloaded again, so a LOADED
            // broadcast triggers a fresh sync.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast30461_cache.dat");
        }

        // Cache broadcasts cover downloads, status changes, files already cached, deletions,
        // loaded files, cancellations and errors.
        if (cacheReceiver == null)
        {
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

        // Player broadcasts cover state, now-playing text, position, track and errors;
        // AudioServiceReceiver ignores them unless the service is playing this playlist.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Manager broadcasts deliver loaded, missing, saved and expanded playlists and their
        // errors.
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    //****************************************************************
    @Override // 	android.app.Activity
    protected void onStop() // should be paired with onStart()
        //****************************************************************
    {
        // Undoes onStart in this order: save an expandable playlist unless the manager is already
        // saving, cancel the cache sync, unbind the player, detach the cache from the adapter, ask
        // the cache to save, unbind the cache service, unregister the four receivers, and drop
        // view references.
        super.onStop();

        // Save the playlist if it has not been saved yet
        if (playlistExpandable)
        {
            if (!Podcast30461_PlaylistManager.isSaving(this))
                savePlaylist(); // in case the app is killed soon
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Clear the cache from the adapter
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        // The adapter loses its cache source before the service reference is set to null, so rows
        // do not read cache state from an unbound service.
        if (adapter != null)
            adapter.setCacheSource(null);

        // Called before the cache unbind, while audioCacheService still holds its reference.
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
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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

        trackTitleView = null;

        seekBar = null; // drop the reference to the UI so we can be recreated after a rotation

        stopRefreshSpinner();
    }

    //****************************************************************
    @Override // 	AndromoActivity
    protected void onToolbarSwatchReady(int color, int titleColor)
    //****************************************************************
    {
        // -1 is treated as no colour and keeps the previous toolbar colour.
        if (color != -1)
            toolbarColor = color;
    }

    //****************************************************************
    @Override
    protected void onUserLeaveHint()
    //****************************************************************
    {
    }

    //****************************************************************
    @Override // 	AndromoActivity
    protected void setContentView()
    //****************************************************************
    {
        setContentView(R.layout.audio_main);
    }

    //**************************************************************************************
    public class SetRingtoneReceiver extends BroadcastReceiver
        //**************************************************************************************
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    //**************************************************************************************
    public class PlaylistManagerReceiver extends BroadcastReceiver
        //**************************************************************************************
    {
        /**
         * Applies the playlist manager's answers. A loaded or expanded playlist replaces this one
         * and is synced with the service, a missing one triggers an expansion, and an expansion
         * error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it tests whether the service has no
                // list or holds the old version of this playlist; only then is the new list pushed
                // to the service below.
                boolean updateAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist loaded = Podcast30461_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    // The stashed list becomes current with repeat OFF and this activity's play
                    // order, overriding whatever the file held.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();
                    // A loaded list is saved back straight away. The expanded branch does not
                    // save, and the expand request sent by expandPlaylist already sets
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (updateAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }

            else if ("frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was loaded, so the list is rebuilt from resources.
                expandPlaylist();
            }

            else if ("frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist expanded = Podcast30461_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    if (updateAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the stash was empty.
                stopRefreshSpinner();
            }

            else if ("frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);

                    switch (error)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    //****************************************************************************************
    public class AudioServiceReceiver extends BroadcastReceiver
    //****************************************************************************************
    {
        /**
         * Reacts to player broadcasts only while the service is playing this playlist. State
         * changes redraw the rows, position changes move the seek bar and time text, and errors
         * replace the title text.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // cull unwanted commands if our playlist is not the active one
            boolean sameList = isPlayingThisPlaylist();

            if (!sameList)
                return;

            if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                int messagePlayerType = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);

                // Update the adapter state icon for each item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position reads as 0 and shows as the start of the track.
                    int pos = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    String time = TimeFormatter.formatTime(pos);

                    if (timeCurrentView == null)
                        timeCurrentView = (TextView) findViewById(R.id.time_current);

                    if (timeCurrentView != null)
                        timeCurrentView.setText(time);
                }
            }

            else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }

            else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                if (error != null)
                    setTitleText(error);
            }
        }
    }

    //****************************************************************************************
    final class CacheSyncTask extends AsyncTask
        //****************************************************************************************
    {
        //***********************************
        @Override // 	AsyncTask
        protected final Object doInBackground(Object[] params) // returns true if any cache status changed
            //***********************************
        {
            // Runs on a background thread and reconciles each playlist item's cache entry with the
            // keep policy, the files on disk and the player's current item. It returns TRUE when
            // it changed anything, and onPostExecute redraws only then. The cache service is
            // copied to a local first, so onStop setting the field to null does not affect this
            // run.
            final AudioCacheService audioCacheService = Podcast30461.this.audioCacheService;
            boolean success = false;

            if (playlist != null && audioCacheService != null)
            {
                // keepSomeAudio decides whether downloaded files may be kept, and downloadNewAudio
                // whether queued downloads may start now.
                final boolean keepSomeAudio = NetworkUtils.canUseCache();
                final boolean downloadNewAudio = NetworkUtils.isDownloadAllowed();

                if (audioService != null)
                {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With another playlist in the service, the empty placeholder stands in for
                    // the current item, and isActive below also requires sameList.
                    AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // isCancelled is checked for each item, so the cancel in onStop stops the loop
                    // at the next item.
                    for (int id = 0; id < count && !isCancelled(); id++) // for each cached item
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            boolean requireKeep = keepSomeAudio;

                            if (audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);

                                // A kept entry loses its keep flag when keeping is not allowed or
                                // its file is missing. A downloaded entry not yet kept becomes
                                // kept when keeping is allowed and the file exists, and is reset
                                // to NONE otherwise. For example, a DOWNLOADED entry whose file
                                // was removed goes to NONE and the run reports a change.
                                if (cacheItem.keep)
                                {
                                    if (!requireKeep || audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(audioCacheService.getCachePath(cacheItem.fileName)).exists())
                                    {
                                        audioCacheService.setKeepFlag(url, false);
                                        success = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (requireKeep
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getCachePath(cacheItem.fileName)).exists()
                                            )
                                        audioCacheService.setKeepFlag(url, true);
                                    else
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                                    success = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // A queued item starts downloading only when downloads are allowed
                                // and the item is downloadable and not live; a download started
                                // here is not counted as a change.
                                if (downloadNewAudio && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        audioCacheService.downloadAudio(item.uri, false); // Go downloading - will broadcast message upon completion
                                    }
                                }
                                else
                                {
                                    // Playing or streaming marks become STOPPED on every item
                                    // except the service's current one in this same list.
                                    if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent))
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        success = true;
                                    }
                                }

                            }

                            // The service's current item then gets STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped service leaves its mark
                            // unchanged.
                            boolean isActive = sameList && isCurrent;

                            if (isActive)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    success = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    success = true;
                                }
                            }
                        }
                    }
                }
                else // no audio service
                {
                    // Without the player, only the keep and downloaded rules apply, and playing
                    // marks are not touched.
                    int count = playlist.size();
                    for (int id = 0; id < count && !isCancelled(); id++) // for each cached item
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean requireKeep = keepSomeAudio;

                            if (audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);

                                if (cacheItem.keep)
                                {
                                    if (!requireKeep || audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(audioCacheService.getCachePath(cacheItem.fileName)).exists())
                                    {
                                        audioCacheService.setKeepFlag(url, false);
                                        success = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (requireKeep
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getCachePath(cacheItem.fileName)).exists()
                                            )
                                        audioCacheService.setKeepFlag(url, true);
                                    else
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                                    success = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(success);
        }

        //***********************************
        @Override // 	AsyncTask
        protected final void onCancelled()
            //***********************************
        {
        }

        //***********************************
        @Override // 	AsyncTask
        protected final void onPostExecute(Object result)
            //***********************************
        {
            // Redraws only after an uncancelled run that changed something.
            Boolean success = (Boolean) result;

            if (isCancelled() == false && success)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //****************************************************************************************
    public class AudioCacheServiceReceiver extends BroadcastReceiver
        //****************************************************************************************
    {
        /**
         * Handles cache broadcasts. Status changes redraw the rows, deleting one of this
         * playlist's files shows a toast, loading either cache file starts a new sync, and errors
         * with text are shown as toasts.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED".equals(action) || "frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUrl = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0 && playlist != null)
                {
                    int trackIndex = playlist.indexOfUri(fromUrl);
                }
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUrl = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0 && playlist != null)
                {
                    int trackIndex = playlist.indexOfUri(fromUrl);
                    if (trackIndex != -1)
                    {
                        Toast.makeText(Podcast30461.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
                // Only the two files selected in cacheConnection and onStart count; other cache
                // files the service loads are ignored here.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30461_cache.dat")))
                {
                    // Update the cache status of all the items in the playlist with downloaded files
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();

                    // Update the list adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");

                if (error != null && error.length() > 0)
                    Toast.makeText(Podcast30461.this, error, Toast.LENGTH_LONG).show();
            }
        }
    }

} // Podcast30461
