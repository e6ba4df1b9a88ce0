/*
 * Shows one podcast episode from a playlist and controls its playback and offline copy through two
 * bound services: AudioService plays tracks, and AudioCacheService downloads files and keeps each
 * file's status and saved position. onStart picks up the playlist, shows the track at trackIndex,
 * binds both services and registers three local broadcast receivers. onStop saves the cache,
 * unbinds and unregisters, so the service fields are null outside that window. User actions from
 * the play and pause buttons, the options menu, the long-press context menu and the seek bar
 * either call a bound service directly or, when it is not bound, send a start intent carrying the
 * same action. Broadcasts from the player, the downloader and the cache are filtered to the shown
 * track's URI or index. They then update the status text, seek bar, time labels, download progress
 * bar and menu visibility.
 */
package frog.makcrit.mak.plekenture;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

// Activity class
public class Podcast30471_Episode extends AndromoActivity
{
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new ParentChecker();
    
    /**
     * -1 means the app-name id has not been looked up yet; onCreate fills it once, and showTrack
     * passes it to AppNames.getName.
     */
    int analyticsId = -1;

    /**
     * True from cacheConnection's onServiceConnected until onStop unbinds, and set even when the
     * binder yields no service object.
     */
    private boolean cacheServiceBound;
    /**
     * Set when onStart starts and binds the cache service and cleared in onStop. Together with
     * cacheServiceBound it stops onStart from starting and binding a second time while a bind is
     * still pending.
     */
    private boolean cacheServiceStarted;

    /**
     * Playlist whose item at trackIndex is shown. It may be replaced by the PlaylistManager's
     * current playlist, by onNewIntent, or by the service's own instance when both describe the
     * same playlist.
     */
    private Playlist playlist;
    /**
     * Read only in onCreateOptionsMenu: true pins the share item to the toolbar with its icon,
     * false removes the item from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and the context-menu play item; onStart overwrites this default
     * from PodcastPreferences on every start.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Light swatch colour used as the background of the control bar and the header; stays 0 until
     * a non-white swatch arrives.
     */
    private int toolbarColor;
    /**
     * ARGB tint for the play and pause icons and for the time, status, track and date text;
     * applyToolbarColor replaces it.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * Static, so it applies to every instance. When false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and the download-and-play and download context items are
     * not offered.
     */
    private static boolean downloadsEnabled = true;
    private TextView statusView;
    private ProgressBar downloadProgress;
    // Used to restore the status text after a delay.
    private final Handler handler = new Handler();
    // Toggles the current time text to make it blink.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            // The view is resolved lazily, so ticks before the first lookup do nothing. Each run
            // applies blinkVisible and then flips it; the flag starts false, so the first run
            // hides the text, the next shows it, and so on.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Set when a bind to the audio service has been requested. Together with audioServiceBound it
     * stops onStart from binding again before the connection callback arrives; onStop clears it.
     */
    private boolean audioServiceBinding;
    private boolean audioServiceBound;
    private boolean blinkVisible;
    /**
     * Live service object taken from the binder; null before the connection, after a disconnection
     * and after onStop.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * One listener instance each, so showPlayingControls can swap them on the buttons container
     * without creating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Index into playlist of the shown episode; -1 until showTrack accepts an index.
     * onSaveInstanceState saves it under "Track".
     */
    private int trackIndex = -1;

    /**
     * Menu item references captured in onCreateOptionsMenu. They are null until the menu exists,
     * and every method that toggles them checks for that first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // The layout has to provide every id looked up later: the music_controls stub, seekbar,
        // play, pause, buttons, status and time texts, and contentAdLayout.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtained before onStart registers any receiver and used again for unregistering in
        // onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30471_activity_title);

        // The control bar arrives as a ViewStub. It is inflated with episode_controls here, before
        // the play and pause buttons are looked up below.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            musicControls.setInflatedId(-1);
            View view = musicControls.inflate();
            // If inflation produced no view, the stub is hidden so it takes no space.
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each getter caches its view in a field on first lookup. Registering these views for a
        // context menu makes a long press open the menu built in onCreateContextMenu.
        ImageButton playButton = getPlayButton();
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        ImageButton pauseButton = getPauseButton();
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        View buttonsView = getButtonsView();
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Set analytics ID
        if (analyticsId == -1) {
            analyticsId = AppNames.getId(this, "frog.makcrit.mak.plekenture.Podcast30471");
        }

        if (savedInstanceState != null) {
            // Restores the index written by onSaveInstanceState. onStart later shows
            // this.trackIndex whenever it is not -1, so the restored track is displayed there.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30471_PlaylistManager.getCurrentPlaylist();

                showTrack(trackIndex);
            }
        }

        LinearLayout layoutElement = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this, layoutElement);
        
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // White makes applyToolbarColor take the icon colour from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(Color.WHITE);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String analyticsTitle = getString(R.string.Podcast30471_activity_title);
        return analyticsTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColorLight, int swatchColorDark)
    {
        // A white light swatch leaves the control bar and header backgrounds unchanged. The dark
        // swatch is still passed on below, where white again means "use the theme colour".
        if (swatchColorLight != Color.WHITE) {
            toolbarColor = swatchColorLight;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerControls = (LinearLayout) findViewById(R.id.episode_header);
            if (headerControls != null) {
                headerControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(swatchColorDark);
    }

    private void applyToolbarColor(int swatchColorDark)
    {
        // White stands for "no usable swatch": the icon colour becomes the primary colour of a
        // context themed with toolbar_theme. If that attribute resolves to 0, iconColor keeps its
        // previous value.
        if (swatchColorDark == Color.WHITE) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            iconColor = swatchColorDark;
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps the icon's shape from its own alpha and paints it in iconColor.
            playImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(iconColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(iconColor);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(iconColor);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(iconColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(iconColor);
        }
    }

    /**
     * Lazy getters look a view up once and keep it. onStop clears statusView and seekBar, so those
     * two are looked up again after a restart, while the other cached views keep their first
     * reference.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private TextView getCurrentTimeView()
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        return currentTimeView;
    }

    private TextView getTotalTimeView()
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        return totalTimeView;
    }

    private TextView getStatusView()
    {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        return statusView;
    }

    /**
     * Returns the cache service's status for filename unless the service is unbound or the status
     * is NONE; in those cases defaultState is returned. For example, DOWNLOADED comes back
     * unchanged, while NONE with a default of PLAYING gives PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState defaultState)
    {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(filename);
        }
        if (cacheState != CacheItem.CacheState.NONE) {
            return cacheState;
        }

        return defaultState;
    }

    private ProgressBar getDownloadProgress()
    {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        return downloadProgress;
    }

    private ImageButton getPlayButton()
    {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        return playButton;
    }

    private ImageButton getPauseButton()
    {
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        return pauseButton;
    }

    private View getButtonsView()
    {
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        return buttonsView;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service. When get() returns null, nothing is
            // marked as bound and the callback ends here.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            if (audioService == null) {
                return;
            }

            audioServiceBound = true;
            // Brings the seek bar, time labels and play/pause buttons in line with the service as
            // soon as the connection exists.
            updateSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this screen's playlist and player type 2, the same type
                // this screen sends in its PLAY intents and checks for in STATE_CHANGED
                // broadcasts.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else {
                    // A different playlist that is preparing, playing or paused stays in the
                    // service. In any other state, this screen's playlist replaces it.
                    if (servicePlaylist.playerState == AudioService.PlaybackState.Preparing
                        || servicePlaylist.playerState == AudioService.PlaybackState.Playing
                        || servicePlaylist.playerState == AudioService.PlaybackState.Paused) {
                        // Keep existing playlist; skip setPlaylist()
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Menu visibility depends on the service, so the menu is rebuilt through
                // onPrepareOptionsMenu.
                supportInvalidateOptionsMenu();

                // When the service is paused on the same item this screen shows, the time text
                // blinks.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                    && audioService.state == AudioService.PlaybackState.Paused) {
                    // Check if audioservice is using this playlist
                    AudioItem thisItem = playlist.getCurrentItem();
                    // stopBlinking is called only when the playlist's current item matches the
                    // service's item under isSameAs.
                    if (thisItem != null && thisItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // Without a playlist of its own, the screen takes the service's playlist when it
                // is non-empty, has player type 2 and belongs to this activity class. Belonging
                // means an exact class-name match or a name containing the stored fragment. The
                // screen then shows that playlist's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0
                    && audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast30471_Episode.this.getClass().getName();
                    if (activityClassName.equals(servicePlaylist.ownerClassName)
                        || activityClassName.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;

                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The system calls this when the connection is lost. Clearing the reference turns
            // later service calls into their null-service branches.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // Same binder pattern as the audio connection. cacheServiceBound is set even if the
            // reference yields null, and the work below then runs only with a real service.
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();

            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Selects the shared cache file and preloads this podcast's own file. A LOADED
                // broadcast for either name refreshes the menu items. onStart issues the same pair
                // when the service is already bound.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preload("Podcast30471_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);

                        // When the audio service is already on this exact track, updateSeekBar
                        // shows its live position. The saved progress is therefore restored only
                        // in the other case.
                        boolean useQueue = false;
                        if (audioService != null) {
                            Playlist activePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(activePlaylist) && audioService.currentTrackIndex == trackIndex) {
                                useQueue = true;
                            }
                        }
                        if (!useQueue) {
                            restoreProgress(item.uri);
                        }
                    }

                    // Menu items follow the cache state that has just become available.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Arrives when the running instance is reused. setIntent makes later getIntent calls, such
        // as the one in onStart, see the new TRACK_INDEX.
        if (intent != null) {
            setIntent(intent);
            // Prefers the manager's latest playlist and keeps the current one when the manager has
            // none.
            Playlist mostRecentPlaylist = Podcast30471_PlaylistManager.getCurrentPlaylist();
            if (mostRecentPlaylist != null) {
                playlist = mostRecentPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // A missing extra reads as -1 and leaves the shown track unchanged.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string-array resource.
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        finish();

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References are kept so that updateCacheMenuItems, updateGotoCurrentItem and
        // onPrepareOptionsMenu can toggle visibility later.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go-to-current is offered only when the service runs this same playlist and the
        // playlist's current index is set and differs from the shown one. For example, shown 2
        // with current 5 is visible; current 2 or -1 is hidden.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean visible = samePlaylist
                                && currentIndex != -1
                                && currentIndex != trackIndex;
                gotoCurrentItem.setVisible(visible);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // The three cache items need downloads enabled, a bound cache service and a playlist;
        // otherwise the else branch hides all three.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            boolean visible = false;
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable means an item exists at trackIndex, allows downloading and is not
            // cached yet. Download additionally needs canDownload; cancel needs QUEUED or
            // DOWNLOADING; delete needs a downloadable item that is already cached.
            boolean isDownloadable = item != null && item.isDownloadable()
                                     && !audioCacheService.isCached(uri);
            if (downloadItem != null) {
                visible = isDownloadable && canDownload(uri);
                downloadItem.setVisible(visible);
            }
            if (cancelDownloadItem != null) {
                visible = isDownloadable && isDownloading(uri);
                cancelDownloadItem.setVisible(visible);
            }
            if (deleteItem != null) {
                visible = item != null && item.isDownloadable() && audioCacheService.isCached(uri);
                deleteItem.setVisible(visible);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Default message when there is no playlist; replaced by no_current_track when a
            // playlist exists but its current index is -1.
            int toastMessage = R.string.error_no_playlist;
            if (playlist != null) {
                int currentIndex = playlist.getCurrentIndex();
                if (currentIndex != -1) {
                    showTrack(currentIndex);
                    return true;
                }

                toastMessage = R.string.no_current_track;
            }
            Toast.makeText(Podcast30471_Episode.this, toastMessage, Toast.LENGTH_LONG).show();
            return true;

        case R.id.download:
            // A bound service downloads directly. Otherwise a DOWNLOAD action intent starts
            // AudioCacheService, carrying the URI and AUTOPLAY false.
            if (audioCacheService != null) {
                audioCacheService.downloadAudio(getCurrentUri(), false);
            } else {
                intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentUri());
                intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;

        case R.id.cancel_download:
            if (audioCacheService != null) {
                // Cancel has no intent fallback, so nothing happens while the cache service is
                // unbound.
                audioCacheService.cancelDownload(getCurrentUri());
            }
            return true;

        case R.id.delete:
            if (audioCacheService != null) {
                audioCacheService.deleteCached(getCurrentUri());
            } else {
                intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
            return true;

        // Acts only when the service runs this playlist. It seeks to 0 and stores progress 0 for
        // the playlist's current item, which may differ from the shown one. The seek bar and time
        // text are reset only when the service's track is the shown track.
        case R.id.rewind:
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCacheService.setProgress(currentItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    getSeekBar().setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            return true;

        case R.id.stop:
            // Stop goes to AudioService as a STOP action intent rather than a direct call, and
            // only while the service runs this playlist.
            if (isPlaylistActive()) {
                intent = new Intent("frog.makcrit.mak.plekenture.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        case R.id.share:
            // Without a playlist, the shared text uses the activity title. With an item, it is the
            // title, an optional bracketed part, a space and the item URI.
            String title = "";
            String albumTitle = getTitle().toString();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    title = currentItem.title;
                    String author = currentItem.artist;
                    String album = currentItem.album;
                    String date = currentItem.year;

                    boolean showAuthor = author != null && author.length() > 0;
                    boolean showAlbum = album != null && album.length() > 0;
                    boolean showDate = date != null && date.length() > 0;
                    // Example: author "Ann", album "Show" and a date that parses give "Ep 1 (Ann,
                    // Show, formatted date) uri". Album "Show" alone gives "Ep 1 (Show) uri". A
                    // date alone that fails to parse leaves the brackets empty.
                    if (showAuthor || showAlbum || showDate) {
                        title += " (";
                        if (showAuthor) {
                            title += author;

                            if (showAlbum) {
                                title += ", " + album;
                            }

                            if (showDate) {
                                // DateParser.parse returns null for text it cannot read, and then
                                // the date part is left out.
                                Date postDate = DateParser.parse(date);
                                if (postDate != null) {
                                    title += ", " + DateUtils.formatDateTime(this, postDate.getTime(),
                                                                             DateUtils.FORMAT_ABBREV_ALL
                                                                             | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (showAlbum) {
                            title += album;

                            if (showDate) {
                                Date postDate = DateParser.parse(date);
                                if (postDate != null) {
                                    title += ", " + DateUtils.formatDateTime(this, postDate.getTime(),
                                                                             DateUtils.FORMAT_ABBREV_ALL
                                                                             | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (showDate) {
                            Date postDate = DateParser.parse(date);
                            if (postDate != null) {
                                title += DateUtils.formatDateTime(this, postDate.getTime(),
                                                                  DateUtils.FORMAT_ABBREV_ALL
                                                                  | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        title += ")";
                    }

                    title += " ";
                    title += currentItem.uri;
                }

                // When the playlist has no item at trackIndex, title is still "" at this point,
                // and that empty title is what gets shared.
                albumTitle = title;
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The assembled text is wrapped in the listening_to format string and offered to any
            // app that handles ACTION_SEND for plain text.
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                 getString(R.string.listening_to, albumTitle));
            startActivity(shareIntent);

            return true;

        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Guards against a null menu before the header and items are added.
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Every item below needs both a bound cache service and a playlist; otherwise the menu
        // shows only its header.
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable()
                                     && !audioCacheService.isCached(getCurrentUri());
            // This branch covers an item that may be downloaded and is not yet cached; the else
            // branch covers items that cannot be downloaded or are already cached.
            if (isDownloadable) {
                // Download context menu items.
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 11,
                                        R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12,
                                        R.string.audio_context_menu_download);
                }
                if (isDownloading(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 13,
                                        R.string.audio_context_menu_cancel_download);
                }
                // Streaming context menu items.
                boolean drawable = true;
                String uri = getCurrentUri();
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getStatus(uri);
                    if (state == CacheItem.CacheState.STREAMING
                        || state == CacheItem.CacheState.DOWNLOADING
                        || state == CacheItem.CacheState.DOWNLOADED
                        || state == CacheItem.CacheState.PLAYING
                        || state == CacheItem.CacheState.PAUSED) {
                        drawable = false;
                    }
                }
                if (drawable) {
                    addMenuItemIfAbsent(menu, 14,
                                        R.string.audio_context_menu_stream);
                }
                // isCurrentTrackPlaying is true only with a non-null audioService, so isPlaying is
                // reached only then. Pause, id 16, is offered while playing; stop, id 17, while
                // playing or paused.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16,
                                        R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17,
                                        R.string.audio_context_menu_stop);
                }
            } else {
                // Download is not supported. Only offer streaming/playing file.
                if (audioService == null) {
                    // With no service, isCurrentTrackPlaying is false, so the negation
                    // short-circuits and play, id 15, is added without touching audioService.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15,
                                            R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15,
                                            R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16,
                                            R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17,
                                            R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind, id 18, reads the seekBar field directly, so it is offered only after the
            // seek bar has been looked up and its progress is above 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete, id 19, is added whenever the current URI is cached, whichever branch ran
            // above.
            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds the item only when its id is absent, so an id reached through several branches appears
     * once.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResId)
    {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId()) {
        // Id 11 builds a PendingIntent that plays this track, using a new request code from
        // IdGenerator.next(). It then downloads with autoplay, either through the bound service or
        // through a DOWNLOAD intent carrying AUTOPLAY true and that pending intent.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    int requestCode = IdGenerator.next();
                    PendingIntent pendingIntent = Podcast30471.createPlayPendingIntent(this,
                                                                                  playlist,
                                                                                  trackIndex,
                                                                                  audioItem.title,
                                                                                  requestCode);
                    if (audioCacheService != null) {
                        // Podcast can be downloaded.
                        audioCacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
                    } else {
                        // Service is not active. Start it up.
                        intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentUri());
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }
                    getActivityTitleForAnalytics();
                }
            }
            return true;

        case 12:
            if (audioCacheService != null) {
                // Podcast can be downloaded.
                audioCacheService.downloadAudio(getCurrentUri(), false);
            } else {
                // Service is not active. Start it up.
                intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentUri());
                intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;

        // Cancel, like the options-menu version, has no fallback when the cache service is
        // unbound.
        case 13:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentUri());
            }
            return true;

        case 19:
            if (audioCacheService != null) {
                audioCacheService.deleteCached(getCurrentUri());
            } else {
                intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
            return true;

        // Id 15 plays in the preferred mode from PodcastPreferences; id 14 forces streaming.
        case 15:
            playEpisode(playMode);
            getActivityTitleForAnalytics();
            return true;

        case 14:
            playEpisode(PlayerType.STREAM);
            getActivityTitleForAnalytics();
            return true;

        case 16:
            // Pauses only when the service is on this track; the item counts as handled either
            // way.
            if (isCurrentTrackPlaying()) {
                pausePlayback();
                return true;
            }
            return true;

        case 17:
            if (isPlaylistActive()) {
                intent = new Intent("frog.makcrit.mak.plekenture.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        // Same steps as the rewind options item: seek to 0, store progress 0 for the playlist's
        // current item, and reset the seek bar only for the shown track.
        case 18:
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCacheService.setProgress(currentItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    getSeekBar().setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
        }

        // Ids not listed fall through to the base handling.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The playlist is fetched from the manager only when none is set, so a playlist adopted
        // from the service or set by onNewIntent survives a stop and start.
        if (playlist == null) {
            playlist = Podcast30471_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A restored or already shown index wins over the intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                showTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // The preference is read again on every start, so a change made in PodcastPreferences
        // applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags must be clear, so neither a live binding nor a pending one is duplicated. The
        // intent carries player type 2.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start audio cache service and bind to it.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast30471_cache.dat");
        }

        // Listen to audio player service changes (e.g. StateChanged, PositionChanged).
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
            filter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen to file downloader service state changes (e.g. downloading, cancelled, error).
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS");
            filter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED");
            filter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Listen to audio cache service state changes (e.g. DOWNLOADED, DELETED, STATUS_CHANGE).
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED");
            filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Runs last so the seek bar reflects whatever service was already bound; a fresh bind
        // refreshes it again in onServiceConnected.
        updateSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is requested before the cache reference is cleared below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind from the services and stop listening to their broadcasts.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Stop listening to file downloader service state changes (e.g. progress, cancelled, error).
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        // Stop listening to audio cache service state changes (e.g. DOWNLOADED, DELETED, STATUS_CHANGE).
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cleared so that the next lookups find the current views; updateSeekBar looks the seek
        // bar up on every call anyway.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The key is read back in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the ad into the same container as onCreate does.
        LinearLayout layoutElement = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layoutElement);
    }

    /**
     * Acts only when the service runs this playlist and is on this track. It sets the cache status
     * to PAUSED first, then sends a PAUSE action intent to AudioService; in any other case nothing
     * happens.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null) {
            boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isPlaylistActive && audioService.currentTrackIndex == trackIndex) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PAUSE", null,
                                           getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    private void playEpisode(PlayerType player)
    {
        AudioItem item;
        // Nothing is played without a playlist or with an index that the playlist rejects.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            // Playlist not set, cannot play.
            return;
        }
        // A bound service gets this playlist, player type 2 and autoplay before the PLAY intent.
        // When it is unbound, the intent alone carries the track index and player type.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        boolean useStream = player == PlayerType.STREAM;
        item = playlist.getItem(trackIndex);
        if (item != null) {
            // Local and asset items play at once with a PLAY intent, with or without a cache
            // service.
            if (item.isLocal() || item.isAsset()) {
                // Play from local/remote file.
                Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
                // Playback starts from the seek bar's position, or 0 without a seek bar, and that
                // position is also stored as the item's saved progress.
                int seekTo = getSeekPosition();
                intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekTo);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, seekTo);
                }
                updateStatus(CacheItem.CacheState.PLAYING);
                startAudioService(intent);
            } else if (!item.isStreamOnly() && item.isDownloadable()) {
                if (audioCacheService != null) {
                    if (audioCacheService.isCached(item.uri)) {
                        // This file is cached. Local playback.
                        Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        // The status reads STREAMING only when the service's current item is this
                        // URI and it is still streaming; otherwise PLAYING.
                        boolean isStreaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                        updateStatus(isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        startAudioService(intent);
                    } else if (useStream) {
                        Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        // The status reads PLAYING when the service is already playing a local
                        // copy of this URI; otherwise STREAMING.
                        boolean isPlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();
                        updateStatus(isPlaying ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        startAudioService(intent);
                    } else if (canDownload(item.uri)) {
                        if (item.uri != null && item.uri.length() > 0) {
                            // When NetworkUtils.isDownloadAllowed returns false, a toast shows the
                            // external-storage message instead.
                            if (NetworkUtils.isDownloadAllowed()) {
                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                // The saved progress is set first; a false result from
                                // downloadAudio shows a toast.
                                boolean success = audioCacheService.downloadAudio(item.uri, true);
                                if (!success) {
                                    Toast.makeText(Podcast30471_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Podcast30471_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(Podcast30471_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Starts the service, then binds if needed. When a bind happens, onServiceConnected runs
     * updateSeekBar; when the service is already bound, updateSeekBar runs here.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }


    /**
     * Plays in the preferred mode, the same path as context-menu item 15.
     */
    private class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            playEpisode(playMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses through pausePlayback, which acts only when the service is on this track.
     */
    private class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * true shows pause, hides play and makes a tap on the buttons container pause. false shows
     * play, hides pause and makes a tap there play.
     */
    private void showPlayingControls(boolean playingControls)
    {
        ImageButton playButton = getPlayButton();
        ImageButton pauseButton = getPauseButton();
        View buttonsView = getButtonsView();
        if (buttonsView != null) {
            if (playingControls) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }
        if (playButton != null) {
            playButton.setVisibility(playingControls ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playingControls ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for QUEUED or DOWNLOADING; false when the cache service is unbound.
     */
    private boolean isDownloading(String filename)
    {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(filename);
        boolean supported = status == CacheItem.CacheState.QUEUED
                            || status == CacheItem.CacheState.DOWNLOADING;
        return supported;
    }

    /**
     * True for every status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, for example NONE,
     * PAUSED, STREAMING, CANCELLED or ERROR. False when the cache service is unbound.
     */
    private boolean canDownload(String filename)
    {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(filename);
        boolean supported = status != CacheItem.CacheState.QUEUED
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING;
        return supported;
    }

    /**
     * True when the service runs the same playlist, on any track.
     */
    private boolean isPlaylistActive()
    {
        boolean isThisActive = audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
        return isThisActive;
    }

    /**
     * True when the service runs this playlist and its current track index equals trackIndex.
     * Playback state is not checked, so paused or stopped also count.
     */
    private boolean isCurrentTrackPlaying()
    {
        boolean isCurrentTrack = audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.currentTrackIndex == trackIndex;
        return isCurrentTrack;
    }

    /**
     * True only for a non-empty name that equals the shown item's URI.
     */
    private boolean isCurrentFile(String filename)
    {
        boolean isFilename = filename != null && filename.length() > 0
            && filename.equals(getCurrentUri());
        return isFilename;
    }

    /**
     * Returns the seek bar progress, or 0 when there is no seek bar.
     */
    private int getSeekPosition()
    {
        int position = 0;
        if (getSeekBar() != null) {
            position = getSeekBar().getProgress();
        }
        return position;
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Receivers
     * compare broadcast URIs against this value.
     */
    private String getCurrentUri()
    {
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    private void showTrack(int trackIndex)
    {
        if (playlist == null) {
            return;
        }

        // An index with no item returns here, leaving trackIndex and the screen unchanged.
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        this.trackIndex = trackIndex;

        String title = item.title;
        String artist = "";
        String description = item.description;
        String date = "";
        // A parsable date becomes a relative string at minute resolution with abbreviated relative
        // and month format; unparsable text is shown as it is.
        if (item.year != null && item.year.length() > 0) {
            Date dateTime = DateParser.parse(item.year);
            Date currentDate = new Date();
            if (dateTime != null) {
                date = DateUtils.getRelativeTimeSpanString(dateTime.getTime(),
                                                           currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                                           DateUtils.FORMAT_ABBREV_RELATIVE |
                                                           DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.year;
            }
        }

        int duration = 0;
        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // Shown 1-based: index 0 in a playlist of 5 passes 1 and 5 to x_of_y.
            String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackView != null) {
                trackView.setText(trackText);
                trackView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackView != null) {
                trackView.setVisibility(View.GONE);
            }
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }
        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            if (description == null) {
                // A null description is replaced by the no_description string.
                description = getString(R.string.no_description);
            }
            descriptionView.setText(description);
        }
        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        // artist is assigned "" above and not changed, so the else branch runs and the artist
        // heading, line and text are hidden.
        if (artist.length() > 0) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }

        // Update status label and menu items based on current activities and state.
        updateStatusFor(item.uri);

        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(item.uri);
        }

        // Hide download progress bar - only set when needed.
        if (cacheState != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Restore the saved playing progress.
        restoreProgress(item.uri);
        if (item.duration > 0) {
            // Set total play time.
            duration = item.duration;
            setTotalTime(TimeFormatter.formatDuration(duration));
            if (getSeekBar() != null) {
                // The item's duration is multiplied by 1000, so a duration of 90 gives a seek bar
                // maximum of 90000.
                getSeekBar().setMax(duration * 1000);
            }
        }

        // The go-to-current and cache menu items follow the newly shown track.
        updateGotoCurrentItem();
        updateCacheMenuItems();

        // Without a bound service, the buttons, blink and status keep their earlier state until
        // onServiceConnected's updateSeekBar refreshes them.
        if (audioService != null) {
            // Show play or pause option based on current player status.
            showPlayingControls(audioService.isPlaying());

            AudioService.PlaybackState currentState = audioService.getState();
            // The per-state handling matches the STATE_CHANGED branch of AudioServiceReceiver.
            if (currentState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                String uri = getCurrentUri();
                CacheItem.CacheState fallbackState = CacheItem.CacheState.PLAYING;
                CacheItem.CacheState newCacheState = resolveCacheState(uri, fallbackState);
                updateStatus(newCacheState);

            } else if (currentState == AudioService.PlaybackState.Paused) {
                stopBlinking();
                CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
                updateStatus(newState);

            } else if (currentState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                String uri = getCurrentUri();
                CacheItem.CacheState fallbackState = CacheItem.CacheState.STOPPED;
                CacheItem.CacheState newState = resolveCacheState(uri, fallbackState);
                updateStatus(newState);

            } else if (currentState == AudioService.PlaybackState.Preparing) {
                // Show buffering status (except for cached files).
                startBlinking();
                if (playlist != null) {
                    item = playlist.getItem(this.trackIndex);
                    // Buffering is shown only for a downloadable item that is not cached or whose
                    // cache cannot be checked.
                    if (item != null && item.isDownloadable()
                        && (audioCacheService == null
                            || !audioCacheService.isCached(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }

        getActivityTitleForAnalytics();
        String title2 = "Podcast (" + AppNames.getName(this, analyticsId) + ")";
    }

    /**
     * Calls start() on the blink controller, which drives the runnable that toggles the current
     * time text.
     */
    private void stopBlinking()
    {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void startBlinking()
    {
        // Only after the time view has been resolved: the blink stops and the view is left
        // visible.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setStatusMessage(String statusMessage)
    {
        if (getStatusView() != null) {
            getStatusView().setText(statusMessage);
        }
    }

    /**
     * STOPPED and READY clear the status text; any other state shows its label.
     */
    private void updateStatus(CacheItem.CacheState newState)
    {
        if (getStatusView() != null) {
            if (newState == CacheItem.CacheState.STOPPED || newState == CacheItem.CacheState.READY) {
                getStatusView().setText("");
            } else {
                getStatusView().setText(newState.getLabel(this));
            }
        }
    }

    /**
     * Does nothing while the cache service is unbound.
     */
    private void updateStatusFor(String filename)
    {
        if (audioCacheService != null) {
            updateStatus(audioCacheService.getStatus(filename));
        }
    }

    /**
     * Changes only items whose visibility differs from the computed value, and requests a single
     * menu rebuild when any did. An unchanged state therefore triggers no rebuild.
     */
    private void updateCacheMenuItems()
    {
        boolean refreshMenu = false;
        boolean isVisible = false;
        AudioItem item = null;

        // Supported only if the cache service is bound and a playlist is set.
        if (audioCacheService != null && playlist != null) {
            // Determine canonical file URI to find in cache.
            String uri = getCurrentUri();
            item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable()
                                     && !audioCacheService.isCached(uri);

            if (downloadItem != null) {
                isVisible = downloadItem.isVisible();
                boolean supported = isDownloadable && canDownload(uri);
                if (isVisible != supported) {
                    downloadItem.setVisible(supported);
                    refreshMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                isVisible = cancelDownloadItem.isVisible();
                // Only DOWNLOADING counts here, whereas isDownloading, used by
                // onPrepareOptionsMenu, also counts QUEUED.
                boolean supported = isDownloadable && audioCacheService != null
                                    && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                if (isVisible != supported) {
                    cancelDownloadItem.setVisible(supported);
                    refreshMenu = true;
                }
            }
            if (deleteItem != null) {
                isVisible = deleteItem.isVisible();
                boolean supported = item != null && item.isDownloadable() && audioCacheService.isCached(uri);
                if (isVisible != supported) {
                    deleteItem.setVisible(supported);
                    refreshMenu = true;
                }
            }
        } else {
            // Service is not active. Turn off download items.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                // isVisible is still false on this branch, so this hides the delete item.
                deleteItem.setVisible(isVisible);
                refreshMenu = true;
            }
        }

        if (refreshMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * For example, 40 of 100 shows the bar at 40; 100 of 100 hides it.
     */
    private void updateDownloadProgressView(int value, int maxValue)
    {
        if (getDownloadProgress() != null) {
            getDownloadProgress().setMax(maxValue);
            getDownloadProgress().setProgress(value);
            getDownloadProgress().setVisibility(value < maxValue ? View.VISIBLE
                                                     : View.GONE);
        }
    }

    private void hideDownloadProgress()
    {
        if (getDownloadProgress() != null) {
            getDownloadProgress().setVisibility(View.GONE);
        }
    }

    /**
     * Visible when a service is bound, a track is shown, the service runs this playlist, and the
     * playlist's current index differs from trackIndex. The menu is rebuilt only when the
     * visibility flips.
     */
    private void updateGotoCurrentItem()
    {
        if (gotoCurrentItem != null) {
            boolean oldVisible = gotoCurrentItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1
                                 && isPlaylistActive()
                                 && !(this.playlist != null && this.playlist.getCurrentIndex() == trackIndex);
            if (oldVisible != newVisible) {
                gotoCurrentItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Puts the seek bar and the current time back to the start.
     */
    private void resetProgress()
    {
        SeekBar progress = getSeekBar();
        if (progress != null) {
            progress.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Only a positive saved progress moves the seek bar; 0 leaves it where it is.
     */
    private void restoreProgress(String filename)
    {
        // Possibly restore progress position if cache service is active.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(filename);
            if (progress > 0 && getSeekBar() != null) {
                getSeekBar().setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Looks the seek bar up on every call and stores it in the field. It returns early when there
     * is no seek bar or service, and then no seek listener is installed.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isIndexActive = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
        // When the service is prepared and on this track, the maximum comes from the service
        // duration and the progress from its position. While playing, progressUpdater is scheduled
        // after 1000 ms.
        if (audioService.isPrepared() && isIndexActive) {
            boolean isPlaying = audioService.isPlaying();

            seekBar.setMax(audioService.getDuration());

            int mCurrentPosition = audioService.getPosition();
            String positionText = "0:00";
            // A position of 0 or below shows "0:00".
            if (mCurrentPosition > 0) {
                seekBar.setProgress(mCurrentPosition);
                positionText = TimeFormatter.formatTime(mCurrentPosition);
            } else {
                seekBar.setProgress(0);
            }

            setCurrentTime(positionText);

            int duration = audioService.getDuration();
            String durationText = "0:00";
            if (duration > 0) {
                durationText = TimeFormatter.formatTime(duration);
            }
            setTotalTime(durationText);

            // Keep updating the position while playing.
            if (isPlaying) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Possibly restore progress position if cache service is active.
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && item != null) {
                int progress = audioCacheService.getProgress(item.uri);
                String positionText = "0:00";
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    positionText = TimeFormatter.formatTime(progress);
                } else {
                    seekBar.setProgress(0);
                }

                setCurrentTime(positionText);
            } else {
                seekBar.setProgress(0);
            }
        }

        // Listen to user changing position in the seek bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only react to changes made by the user.
                if (fromUser && audioService != null) {
                    boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isIndexActive = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
                    // Seeks the service only when it is on this track. In every case the new
                    // position is stored as saved progress, and playEpisode later starts from the
                    // seek bar's position.
                    if (isIndexActive) {
                        // Skip to user-specified position.
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentUri(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Show play option if not playing.
        showPlayingControls(audioService.isPlaying() && isIndexActive);
    }

    private void setCurrentTime(String currentTime)
    {
        TextView timeView = getCurrentTimeView();
        if (timeView != null) {
            timeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime)
    {
        TextView timeView = getTotalTimeView();
        if (timeView != null) {
            timeView.setText(totalTime);
        }
    }

    /**
     * Update UI in response to changes in audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                int playerType = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("frog.makcrit.mak.plekenture.extra.CURRENT_ITEM");
                // Active only when all five hold: player type 2, a playlist, a current item, the
                // playlist's current index equal to trackIndex, and that item matching the
                // playlist's current item.
                boolean isPlaylistActive = playerType == 2
                                           && playlist != null
                                           && currentItem != null
                                           && playlist.getCurrentIndex() == trackIndex
                                           && currentItem.isSameAs(playlist.getCurrentItem());
                // For any other player or track, the screen returns to its idle look and ignores
                // the rest.
                if (!isPlaylistActive) {
                    resetProgress();
                    showPlayingControls(false);
                    startBlinking();
                    return;
                }

                // Enum.valueOf throws when the STATE extra names no PlaybackState constant or is
                // missing.
                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(newState);
                showPlayingControls(currentState == AudioService.PlaybackState.Playing);
                if (currentState == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    startBlinking();
                    String uri = getCurrentUri();
                    CacheItem.CacheState fallbackState = CacheItem.CacheState.PLAYING;
                    CacheItem.CacheState newCacheState = resolveCacheState(uri, fallbackState);
                    updateStatus(newCacheState);

                } else if (currentState == AudioService.PlaybackState.Paused) {
                    stopBlinking();
                    CacheItem.CacheState newCacheState = CacheItem.CacheState.PAUSED;
                    updateStatus(newCacheState);

                } else if (currentState == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    startBlinking();
                    String uri = getCurrentUri();
                    CacheItem.CacheState fallbackState = CacheItem.CacheState.STOPPED;
                    CacheItem.CacheState newCacheState = resolveCacheState(uri, fallbackState);
                    updateStatus(newCacheState);

                } else if (currentState == AudioService.PlaybackState.Preparing) {
                    // Show buffering status (except for cached files).
                    startBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable()
                            && (audioCacheService == null
                                || !audioCacheService.isCached(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }

                // Update the menu only when playback starts.
                if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
                    updateGotoCurrentItem();
                }
            } else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {
                // Only position updates for the shown URI are applied.
                String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");
                boolean isPlayingFile = isCurrentFile(filename);
                if (!isPlayingFile) {
                    return;
                }

                int seekPosition = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
                if (getSeekBar() != null) {
                    getSeekBar().setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }

                // Store the position in the cache.
                if (audioCacheService != null) {
                    // Keeps the saved position in step, so restoreProgress resumes here later.
                    audioCacheService.setProgress(filename, seekPosition);
                }
            } else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action)) {
                int track = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", -1);
                // Follows the service to another track only when it runs this playlist.
                if (track != Podcast30471_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(track);
                }
            } else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // The error status is shown only while a service is bound.
                    updateStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Update UI in response to changes in downloader service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                // Progress for other URIs, or with a missing or empty URI, is ignored.
                if (uri == null || uri.length() <= 0 || !uri.equals(getCurrentUri())) {
                    return;
                }

                long progressSize = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.PROGRESS_BYTES", 0);
                long fileSize = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.TOTAL_BYTES", 0);
                // With a known size, the status shows "x of y" and the progress bar moves. With a
                // size of 0, only the downloaded amount is shown and the bar is left as it is.
                if (fileSize > 0) {
                    setStatusMessage(TimeFormatter.formatProgress(context, progressSize, fileSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both byte counts pass through TimeFormatter.scaleBytes before they reach the
                    // int-valued progress bar.
                    updateDownloadProgressView(TimeFormatter.scaleBytes(progressSize),
                                               TimeFormatter.scaleBytes(fileSize));
                } else {
                    setStatusMessage(TimeFormatter.formatProgress(context, progressSize, context.getString(R.string.downloading_x_bytesize)));
                }
                updateCacheMenuItems();
            } else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !uri.equals(getCurrentUri())) {
                    return;
                }

                // A cancelled download shows CANCELLED, hides the bar and refreshes the menu
                // items.
                updateStatus(CacheItem.CacheState.CANCELLED);
                hideDownloadProgress();
                updateCacheMenuItems();
            } else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !uri.equals(getCurrentUri())) {
                    return;
                }

                String message = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                // A non-empty message from the downloader is shown in place of the generic ERROR
                // label.
                if (message != null && message.length() > 0){
                    setStatusMessage(context.getString(R.string.error_message, message));
                } else {
                    updateStatus(CacheItem.CacheState.ERROR);
                }
                hideDownloadProgress();
                updateCacheMenuItems();
            }
        }
    }

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Update UI in response to changes in audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
                if (filename != null) {
                    // Reacts to LOADED for either file selected or preloaded in onStart and
                    // cacheConnection.
                    if (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast30471_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                // A download starting for the shown URI makes the cancel item available.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateCacheMenuItems();
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED".equals(action) || "frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !uri.equals(getCurrentUri())) {
                    return;
                }

                hideDownloadProgress();
                updateCacheMenuItems();
                updateStatus(CacheItem.CacheState.DOWNLOADED);

                // Store the playing position together with the downloaded status.
                if (audioCacheService != null) {
                    if (playlist != null) {
                        // When the service is on this track, its position is stored together with
                        // DOWNLOADED in one call.
                        int progress = 0;
                        if (isCurrentTrackPlaying()) {
                            progress = audioService.getPosition();
                        } else {
                            // -1 marks "not this track": only the DOWNLOADED status is stored,
                            // and any saved position is not overwritten with a made-up value.
                            progress = -1;
                        }
                        if (progress != -1) {
                            audioCacheService.setProgressStatus(uri, progress, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !uri.equals(getCurrentUri())) {
                    return;
                }

                // Shows "deleted" first; 4500 ms later the runnable puts back the playback or
                // cache status.
                setStatusMessage(context.getString(R.string.status_deleted));
                if (handler != null) {
                    // Restore playing/streaming/paused status after a delay.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            // Playing wins, then paused, then the cache service's own status for
                            // the shown URI.
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    updateStatus(CacheItem.CacheState.PLAYING);
                                } else if (audioService.isPaused()) {
                                    updateStatus(CacheItem.CacheState.PAUSED);
                                } else if (audioCacheService != null) {
                                    updateStatus(audioCacheService.getStatus(getCurrentUri()));
                                }
                            } else if (audioCacheService != null) {
                                updateStatus(audioCacheService.getStatus(getCurrentUri()));
                            }
                            updateCacheMenuItems();
                        }
                    },
                    4500);
                }
                Toast.makeText(Podcast30471_Episode.this, context.getString(R.string.downloaded_file_deleted),
                               Toast.LENGTH_LONG).show();
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateStatus(CacheItem.CacheState.CANCELLED);
                    // A cancellation reported by the cache service updates the status and menu
                    // items like the downloader's.
                    updateCacheMenuItems();
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // A non-empty message is shown in place of the generic ERROR label.
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        updateStatus(CacheItem.CacheState.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the URI under the FILE extra rather than FROM_URI.
                String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    String currentState = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATUS");
                    if (currentState != null) {
                        // Enum.valueOf throws when STATUS names no CacheState constant.
                        CacheItem.CacheState stateOfEvent = CacheItem.CacheState.valueOf(currentState);
                        updateStatus(stateOfEvent);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Reposts itself after 1000 ms while the service is playing; a pause or stop ends the chain,
     * and updateSeekBar starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null
                && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isPlaylistActive
                                         && audioService.currentTrackIndex == trackIndex;
                // The position is updated only when the service is on this track, but the
                // rescheduling below continues while it plays any track.
                if (isCurrentTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
