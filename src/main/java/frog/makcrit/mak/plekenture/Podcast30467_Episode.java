package frog.makcrit.mak.plekenture;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

/**
 * This activity is called to show the controls for a single podcast episode.
 */
public class Podcast30467_Episode extends AndromoActivity {
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // A value of TRUE in this variable means that the download options must appear in the context and
    // options menu.
    private static boolean downloadEnabled = true;
    /**
     * -1 means not resolved yet; onCreate looks the index up once.
     */
    int analyticsId = -1;


    /**
     * A "binding" flag means bindService was called; a "bound" flag means the connection arrived.
     * The two are tracked separately for each service.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private boolean cacheServiceBinding;
    private boolean cacheServiceBound;
    /**
     * -1 means no track shown. It is set only by showTrack and by the saved instance state.
     */
    private int trackIndex = -1;
    private boolean showShareOption = true;
    private int swatchColor;
    private PlayerType playbackMode = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    // accent color used for text and buttons
    private int accentColor = 0xdfffffff;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private boolean statusVisible;
    /**
     * The Handler is created with the activity, so delayed status resets run on the main thread.
     */
    private final Handler handler = new Handler();

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Returns the cache state of a file if the cache service knows it, otherwise the default state specified.
     *
     * @param fileUri      the URI or local path of the file to check.
     * @param defaultState the state to be returned if no cache info is available for the specified file.
     * @return the cache state of the file, or defaultState if it's NONE.
     */
    private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState defaultState) {
        // Without a bound cache service the state counts as NONE, so the caller's default is
        // returned.
        CacheItem.CacheState result = (audioCacheService != null) ? audioCacheService.getStatus(fileUri) : CacheItem.CacheState.NONE;
        return result != CacheItem.CacheState.NONE ? result : defaultState;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // we've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            // A released service reference is ignored, and serviceBound stays false.
            if (audioService == null) return;

            serviceBound = true;
            // update seek bar
            updateSeekBar();
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    // audioservice already has a playlist: if it's the same as the source for this activity, use it,
                    // otherwise load this activity's playlist if the other one isn't in use
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Adopt the service's own instance rather than the equal copy from the
                        // playlist manager. Later reads such as getCurrentIndex() then follow what
                        // the service is actually playing.
                        playlist = audioServicePlaylist;
                    } else if ((audioServicePlaylist.playerState != AudioService.PlaybackState.Preparing) && (audioServicePlaylist.playerState != AudioService.PlaybackState.Playing) && (audioServicePlaylist.playerState != AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        // This is the same player type value sent in the PLAYER_TYPE extras and
                        // checked when adopting the service's playlist and when filtering
                        // STATE_CHANGED broadcasts. All of these places must stay in sync.
                        audioService.playerType = 2;
                    }
                } else {
                    // audioservice is empty: load this podcast into it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The options menu is rebuilt because the playlist in use may have changed.
                supportInvalidateOptionsMenu();
                // if the track of this activity is paused in audioservice, make the time blink
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
                    AudioItem playingItem = playlist.getCurrentItem();
                    if ((playingItem != null) && playingItem.isSameAs(audioService.getCurrentItem())) {
                        startTimeBlinking();
                    }
                }
            } else {
                // no playlist yet: if audioservice is playing a podcast playlist belonging to this activity, show its current track
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
                    String activityName = Podcast30467_Episode.this.getClass().getName();
                    // A service playlist belongs to this screen if its activityClassName equals
                    // this class name, or if this class name contains its sourceTag.
                    if (activityName.equals(audioServicePlaylist.ownerClassName) || activityName.contains(audioServicePlaylist.classNameFragment)) {
                        playlist = audioServicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // we've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // load the correct cache files
            if (audioCacheService != null) {
                // These two cache file names must match the names accepted by the LOADED branch of
                // AudioCacheServiceReceiver. The same pair is reloaded in onStart when the service
                // is already bound.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preload("Podcast30467_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // update status of this file
                        updateStatusForFile(item.uri);

                        // restore the bookmarked position only if this track isn't the one being played
                        if ((audioService == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) || (audioService.currentTrackIndex != trackIndex)) {
                            restoreSavedPosition(item.uri);
                        }
                    }
                    // update the Download, Cancel download and Delete menu items
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                // Visibility is set from statusVisible and then flipped, so the label alternates
                // between visible and invisible on each tick.
                currentTimeText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar == null) || (audioService == null)) {
                return;
            }
            // While playing, this runnable reposts itself every 1000 ms on the seek bar. In the
            // paused state it refreshes once and stops. It only moves the bar when the service is
            // on this playlist and this track.
            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean playlistMatch = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean trackMatch = playlistMatch && (audioService.currentTrackIndex == trackIndex);
                if (trackMatch) {
                    int playbackPosition = audioService.getPosition();
                    if (playbackPosition > 0) {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(playbackPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Sets the accent color for text and buttons.
     *
     * @param swatchColor the color to use, or -1 to derive it from the toolbar theme.
     */
    private void applyToolbarColor(int swatchColor) {
        // -1 derives the color from the theme. If the theme attribute resolves to 0, the default
        // 0xdfffffff is kept.
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = swatchColor;
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN tints the opaque pixels of the icon with the accent color.
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(accentColor);
        }
        TextView status_text = (TextView) findViewById(R.id.status_text);
        if (status_text != null) {
            status_text.setTextColor(accentColor);
        }
        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(accentColor);
        }
        TextView track_text = (TextView) findViewById(R.id.track_text);
        if (track_text != null) {
            track_text.setTextColor(accentColor);
        }
        TextView date_text = (TextView) findViewById(R.id.date_text);
        if (date_text != null) {
            date_text.setTextColor(accentColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30467_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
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
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // close this activity when going back
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // These IDs are the ones added in onCreateContextMenu. Renumbering one side without the
        // other leaves menu items without a handler.
        switch (item.getItemId()) {
            case 15: // play
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
                return true;
            case 14: // stream
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                if (isPlaylistActive()) {
                    // just send a stop command
                    intent = new Intent("frog.makcrit.mak.plekenture.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // rewind
                if (isPlaylistActive()) {
                    // isPlaylistActive guarantees audioService isn't null here.
                    audioService.seekTo(0);
                    // update progress entry
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                // The bookmark reset is for the playlist's current item, which is
                                // the one the service just rewound.
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }
                    // getSeekBar fills the seekBar field before the field is used on the next
                    // line.
                    if ((getSeekBar() != null) && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each download-and-play request gets a new request ID, so its auto-play
                        // PendingIntent is a separate one.
                        int requestId = IdGenerator.next();
                        PendingIntent autoStart = Podcast30467.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestId);
                        // download the file, then autostart it
                        if (audioCacheService != null) {
                            // When bound, the cache service is called directly. Otherwise the same
                            // request goes out as a DOWNLOAD command with the same URI and
                            // auto-play data.
                            audioCacheService.startDownload(getCurrentUri(), false, true, autoStart);
                        } else {
                            intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", autoStart);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12: // download
                if (audioCacheService != null) {
                    audioCacheService.downloadAudio(getCurrentUri(), false);
                } else {
                    // just download the file to the cache, without autostarting it
                    intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 19: // delete download
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentUri());
                } else {
                    intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30467_activity_title);

        // Inflate the stub with the player controls into the actual layout
        ViewStub musicControlsIncluder = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsIncluder != null) {
            musicControlsIncluder.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ID from their own layout.
            musicControlsIncluder.setInflatedId(-1);
            // If the stub inflates nothing, it is hidden.
            if (musicControlsIncluder.inflate() == null) {
                musicControlsIncluder.setVisibility(View.GONE);
            }
        }

        // Get player controls
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (analyticsId == -1) {
            analyticsId = AppNames.getId(this, "frog.makcrit.mak.plekenture.Podcast30467");
        }

        if (savedInstanceState != null) {
            // The key "Track" must match the one written in onSaveInstanceState.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                // if a playlist is already available, show the restored track
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            // get the track index from the intent
            Intent intent = getIntent();
            if (intent != null) {
                int startTrack = intent.getIntExtra("TRACK_INDEX", -1);

                // get a global reference to the current playlist
                playlist = Podcast30467_PlaylistManager.getCurrentPlaylist();
                // show track
                showTrack(startTrack);
            }
        }

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // build colors for toolbar
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Nothing is added if the menu is null.
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            // The first branch is for remote files not yet in the cache. The else branch covers
            // local files and cached remote files, which can simply be played.
            if ((item != null) && item.isDownloadable() && (!audioCacheService.isCached(getCurrentUri()))) {
                // remote file not present in local cache
                if (downloadEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // streaming is offered only if the file isn't already streaming, downloading, downloaded, playing or paused
                CacheItem.CacheState status;
                // status is assigned inside the first comparison, and && short-circuits. It is
                // therefore set before the later comparisons read it.
                boolean isStreamable = (audioCacheService != null)
                        && ((status = audioCacheService.getStatus(getCurrentUri())) != CacheItem.CacheState.STREAMING)
                        && (status != CacheItem.CacheState.DOWNLOADING)
                        && (status != CacheItem.CacheState.DOWNLOADED)
                        && (status != CacheItem.CacheState.PLAYING)
                        && (status != CacheItem.CacheState.PAUSED);
                if (isStreamable) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive()) {
                    if (audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                }
                if (isCurrentTrackActive()) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        // this audio source is being played by the app: show the STOP menu item
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                if (audioService == null) {
                    if (!isCurrentTrackActive() || (!audioService.isPlaying())) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackActive() || (!audioService.isPlaying())) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive()) {
                        if (audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                        }
                    }
                    if (isCurrentTrackActive()) {
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            // this audio source is being played by the app: show the STOP menu item
                            addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }
            }
            // Rewind is offered only when the handle isn't at 0.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                // position isn't 0: allow rewinding the item
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isCached(getCurrentUri())) {
                // file present in cache
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // get references to some of the main menu items
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            // show the share option if enabled
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove the share option
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        int trackIndex;

        if (intent != null) {
            // Set the new intent as the current intent of this activity
            setIntent(intent);

            // A null playlist from the manager keeps the current one.
            Playlist currentPlaylist = Podcast30467_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            // This local variable has the same name as the field. The field changes only through
            // showTrack, and only when that index has an item.
            trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.share:
                String podcastTitle = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        podcastTitle = audioItem.title;
                        // add information about the author, artist and date if present
                        String author = audioItem.artist;
                        String artist = audioItem.album;
                        String date = audioItem.year;
                        boolean isAuthor = (author != null) && (author.length() > 0);
                        boolean isArtist = (artist != null) && (artist.length() > 0);
                        boolean isDate = (date != null) && (date.length() > 0);
                        if (isAuthor || isArtist || isDate) {
                            podcastTitle += " (";
                            Date parsedDate;
                            if (isAuthor) {
                                podcastTitle += author;
                                if (isArtist) {
                                    podcastTitle += ", " + artist;
                                }
                                if (isDate) {
                                    // append the formatted date, skipping it if it can't be parsed
                                    parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        podcastTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (isArtist) {
                                podcastTitle += artist;
                                if (isDate) {
                                    // append the formatted date, skipping it if it can't be parsed
                                    parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        podcastTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else {
                                // only the date is present: append it, skipping it if it can't be parsed
                                parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    podcastTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            // close the parenthesis block
                            podcastTitle += ")";
                        }
                        // add the URL of this episode
                        podcastTitle += " " + audioItem.uri;
                    }
                    // use the "podcast title" for the message to share
                    title = podcastTitle;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The share text is the listening_to string formatted with the title. For example,
                // title "Ep 1", author "A", artist "B" and a parsed date give "Ep 1 (A, B,
                // <formatted date>)" followed by a space and the episode URI.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    // just send a stop command
                    Intent stopIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    // update progress entry
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.preferences:
                // show the preferences page
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadAudio(getCurrentUri(), false);
                } else {
                    // just download the file to the cache, without autostarting it
                    Intent downloadIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            case R.id.goto_current_track:
                // show the currently playing track
                int errorString = 0;
                if (playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    } else {
                        // no track has been played yet
                        errorString = R.string.no_current_track;
                    }
                } else {
                    // no audio playlist is currently available
                    errorString = R.string.error_no_playlist;
                }
                if (errorString != 0) {
                    Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Only the share and preferences cases reach this point. Every other case returns inside
        // the switch.
        startActivity(intent);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int activeTrack = playlist.getCurrentIndex();
                // visible only if this playlist is active and its current track isn't the one shown
                goToCurrentTrackItem.setVisible(playlistActive && activeTrack != -1 && activeTrack != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            String fileUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // This local flag has the same name as the isDownloadable method. The call on the next
            // lines is to the method.
            boolean isDownloadable = (item != null) && item.isDownloadable() && (!audioCacheService.isCached(fileUri));
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isDownloadable() && audioCacheService.isCached(fileUri));
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate. onStart then shows this track again once a playlist is available.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            // try to get the playlist from the playlist manager
            playlist = Podcast30467_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                // restore track
                showTrack(trackIndex);
            } else {
                // get the index of the track from the intent
                Intent intent = getIntent();
                if (intent != null) {
                    // This local variable has the same name as the field. showTrack sets the field
                    // only when the index has an item.
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // get the current global settings
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the AudioService
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to audio cache service
        if ((!cacheServiceBound) && (!cacheServiceBinding)) {
            cacheServiceBinding = true;
            Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The service is started as well as bound. A started service keeps running after
            // onStop unbinds it, so downloads aren't ended by leaving this screen.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When already bound, the cache files are reloaded because no new onServiceConnected
            // will run.
            if (cacheServiceBound) {
                if (audioCacheService != null) {
                    // audio cache service already bound: reload the cache files
                    audioCacheService.selectFile("audio_cache.dat");
                    audioCacheService.preload("Podcast30467_cache.dat");
                }
            }
        }

        // Build the Broadcast Receiver for the AudioService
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

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save cache
        AudioCacheService.requestSave(this, audioCacheService);

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // clear references to UI controls
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tone) {
        // change color scheme for the controls
        if (toolbarColor != -1) {
            this.swatchColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(tone);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Updates the UI when the status of the audio player has changed.
     *
     * @param newState the new state of the audio player.
     */
    private void applyPlayerState(AudioService.PlaybackState newState) {
        // show the play or the pause button
        updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);
        // This state handling mirrors the block at the end of showTrack. Any change to one must be
        // made to the other.
        if (newState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopTimeBlinking();
            // If the cache knows a more specific state, such as STREAMING, it is shown. PLAYING is
            // used only when the cache reports NONE or isn't bound.
            setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
        } else if (newState == AudioService.PlaybackState.Paused) {
            // make the current time blink while paused
            startTimeBlinking();
            setStatusText(CacheItem.CacheState.PAUSED);
        } else if (newState == AudioService.PlaybackState.Stopped) {
            // reset the seek bar and set the current time to 0:00
            resetProgress();
            stopTimeBlinking();
            setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
        } else if (newState == AudioService.PlaybackState.Preparing) {
            stopTimeBlinking();
            // show a buffering message if this remote audio isn't cached
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if ((item != null) && item.isDownloadable() && !((audioCacheService != null) && audioCacheService.isCached(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Sets a custom status message in the statusText TextView.
     *
     * @param statusMessage the message to display in statusText.
     */
    private void setStatusMessage(String statusMessage) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    /**
     * Shows either the play or the pause button and sets the matching click listener on the buttons area.
     *
     * @param playing true if playing (the pause button is shown), false otherwise (the play button is shown).
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility((!playing) ? View.VISIBLE : View.GONE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Updates the seek bar for this episode and, while it's playing, starts the periodic progress updates.
     */
    private void updateSeekBar() {
        // The view is looked up every time, since onStop clears the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null)) {
            boolean playlistMatch = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean trackMatch = playlistMatch && (audioService.currentTrackIndex == trackIndex);

            // Real duration and position are used only if the player is prepared and on this exact
            // track. Otherwise the bookmark stored in the cache is shown.
            if (audioService.isPrepared() && trackMatch) {
                // this track is loaded in the player: use its real duration and position
                seekBar.setMax(audioService.getDuration());

                int playbackPosition = audioService.getPosition();
                if (playbackPosition > 0) {
                    seekBar.setProgress(playbackPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(playbackPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // update total time
                int duration = audioService.getDuration();
                // A duration of 0 or less is shown as "0:00".
                setTotalTimeText((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // this track isn't loaded in the player: show its saved position
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (item != null)) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Set OnSeekBarChangeListener to handle scrubbing
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean playlistMatch = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean trackMatch = playlistMatch && (audioService.currentTrackIndex == trackIndex);
                        // only seek in the audio stream if the track that's currently playing is this one
                        if (trackMatch) {
                            // Seek the player only when it is on this track. Otherwise the drag
                            // just moves the handle and the bookmark, and startPlayback sends that
                            // position as SEEK_TO.
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));

                        // update bookmark
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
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

            // The pause button is shown only when the player is playing this track.
            updatePlayPauseButtons(audioService.isPlaying() && (trackMatch));
        }
    }

    /**
     * Sets the value of the total time label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Sets the value of the current time label.
     *
     * @param time the text to set to the current time textview.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Shows the "go to current track" option only if the playlist is active and its current track isn't the one shown.
     */
    private void updateGotoItemVisibility() {
        if (goToCurrentTrackItem != null) {
            boolean isVisible = goToCurrentTrackItem.isVisible();
            // The item is visible only when the service is bound, a track is shown, this playlist
            // is active, and its current index differs from the shown track. Invalidating only on
            // a change keeps the menu stable.
            boolean sameList = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
            if (isVisible != sameList) {
                goToCurrentTrackItem.setVisible(sameList);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows the text for the given cache state in the status label; STOPPED and READY clear it.
     *
     * @param statusText the state to display.
     */
    private void setStatusText(CacheItem.CacheState statusText) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            // STOPPED and READY leave the label blank; every other state shows its label.
            if (statusText == CacheItem.CacheState.STOPPED || statusText == CacheItem.CacheState.READY) {
                this.statusText.setText("");
            } else {
                this.statusText.setText(statusText.getLabel(this));
            }
        }
    }

    /**
     * Stores the cache status of a file, together with the playback position if one is available.
     *
     * @param source the URI of the file.
     * @param status the status to store.
     */
    private void applyCacheStatus(String source, CacheItem.CacheState status) {
        // The status is stored only when there is a source, a bound cache service and a playlist.
        if ((source != null) && (audioCacheService != null) && (playlist != null)) {
            // Unless the audio service is on this track no position is stored, only the status.
            int playbackPosition = isCurrentTrackActive() ? audioService.getPosition() : -1;
            if (playbackPosition != -1) {
                audioCacheService.setProgressStatus(source, playbackPosition, status);
            } else {
                audioCacheService.setStatus(source, status);
            }
        }
    }

    /**
     * Resets the seek bar and the current time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Hides the download progress bar.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the download progress; the bar is hidden once the progress reaches the total.
     */
    private void setDownloadProgress(int progress, int total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            // The bar stays visible only while progress is below total. For example, 400 of 1000
            // shows it, and 1000 of 1000 hides it. A total of 0 with a progress of 0 also hides
            // it.
            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the cache status of an audio file.
     *
     * @param fileUri the URI or local path of the file.
     */
    private void updateStatusForFile(String fileUri) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(fileUri));
        }
    }

    /**
     * @return true if the audio service is playing the playlist of this activity.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * @return true if the audio service is playing the playlist of this activity and its current track is the one shown.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * @return the URI of the track shown, or an empty string if none.
     */
    private String getCurrentUri() {
        if (this.playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        // With no playlist or no item this is "". isCurrentFile rejects empty strings, so
        // broadcasts never match when no track is shown.
        return "";
    }

    /**
     * Gets the seek position set into the seek bar.
     *
     * @return the current position of the seek bar handle.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Moves the seek bar to the position saved for the given file, if any.
     *
     * @param fileUri the file whose saved position is restored.
     */
    private void restoreSavedPosition(String fileUri) {
        if (audioCacheService != null) {
            int bookmark = audioCacheService.getProgress(fileUri);
            if ((bookmark > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(bookmark);
                setCurrentTimeText(TimeFormatter.formatTime(bookmark));
            }
        }
    }

    /**
     * Starts blinking the current time.
     */
    private void startTimeBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops blinking the current time and leaves it visible.
     */
    private void stopTimeBlinking() {
        // Blinking is stopped only once currentTimeText has been looked up, and the text is left
        // visible.
        if ((blinkController != null) && (currentTimeText != null)) {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pauses the playback if the track shown is the one being played.
     */
    private void pausePlayback() {
        // The cache records PAUSED before the PAUSE command goes out, and only when the player is
        // on this track.
        boolean playlistMatch = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean trackMatch = playlistMatch && (audioService.currentTrackIndex == trackIndex);
        if (trackMatch) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            // just send a pause command
            Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Adds an item to the context menu only if it isn't already present there.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int text) {
        // Several branches may add the same ID, so each item is added at most once. IDs 11 to 19
        // must match the cases in onContextItemSelected.
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, text);
        }
    }

    /**
     * @return true if the file is queued for download or downloading, false otherwise or if the cache service isn't available.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
        // QUEUED counts as well as DOWNLOADING, so a download can be cancelled before it begins.
        return (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Checks whether a download can be requested for the file.
     *
     * @param sourceUri the audio file to check.
     * @return false if the file is queued, downloading, downloaded or playing, or if the cache service isn't available.
     */
    private boolean isDownloadable(String sourceUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(sourceUri);
        // STREAMING and PAUSED aren't excluded, so a file being streamed or paused can still be
        // offered for download.
        return (status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING);
    }

    /**
     * Shows the track at the given position of the playlist; nothing happens if there's no item there.
     *
     * @param position the position of the track in the playlist.
     */
    private void showTrack(int position) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // trackIndex changes only when the position has an item. An invalid position
                // leaves the current track shown.
                this.trackIndex = position;
                String title = item.title;
                String description = item.description;
                String date = "";
                // show the date relative to now, or as it is if it can't be parsed
                if ((item.year != null) && (item.year.length() > 0)) {
                    Date parsedDate = DateParser.parse(item.year);
                    Date currentDate = new Date();
                    if (parsedDate != null) {
                        // The date is shown relative to now, with minutes as the smallest unit and
                        // abbreviated labels.
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                                currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.year;
                    }
                }

                // Update all the UI views
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                // show the track as "x of y"
                if ((trackIndex != -1) && (playlist != null)) {
                    // Shown 1-based, so trackIndex 0 in a 12-item playlist reads as the values 1
                    // and 12.
                    String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackLabel);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                // Set the date text: if the date is available, show it, otherwise hide the TextView
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0)) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // Only a null description gets the placeholder; an empty one is shown as
                    // empty.
                    descriptionText.setText(description == null ? getString(R.string.no_description) : description);
                }
                // artist section (its text is always empty, so it stays hidden)
                TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
                View artistDivider = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                StringBuilder buffer = new StringBuilder();
                if (buffer.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(buffer.toString());
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // get the current status of this track
                updateStatusForFile(item.uri);
                // hide the download progress bar unless this file is downloading
                String fileUri = item.uri;
                // Keep the bar when the file is downloading, so progress broadcasts keep filling
                // it.
                if (((audioCacheService != null) ? audioCacheService.getStatus(fileUri) : CacheItem.CacheState.NONE) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreSavedPosition(item.uri);
                // set the length of this track
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        // The item's duration is multiplied by 1000 to match the unit of the
                        // player positions that this seek bar shows. For example, a duration of 95
                        // sets the maximum to 95000, and the label shows the unscaled 95 through
                        // formatDuration.
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // menu items that may be shown or hidden
                updateGotoItemVisibility();
                updateCacheMenuItems();
                // show the player state
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopTimeBlinking();
                        setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startTimeBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopTimeBlinking();
                        setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopTimeBlinking();
                        if (playlist != null) {
                            AudioItem shownItem = playlist.getItem(this.trackIndex);
                            if ((shownItem != null) && shownItem.isDownloadable() && ((audioCacheService == null) || !audioCacheService.isCached(shownItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics();

                new StringBuilder("Podcast (").append(AppNames.getName(this, analyticsId)).append(")");
            }
        }
    }

    /**
     * Updates the visibility of the Download, Cancel Download and Delete items in the Options menu.
     */
    private void updateCacheMenuItems() {
        // Menu items are only changed, and the menu only invalidated, when a visibility actually
        // differs. This avoids rebuilding the options menu on every progress broadcast.
        if ((audioCacheService != null) && (playlist != null)) {
            String fileUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // The Download and Cancel items are shown only for a remote item that isn't cached yet,
            // Delete only for a cached one.
            boolean isDownloadable = (item != null) && item.isDownloadable() && (!audioCacheService.isCached(fileUri));
            boolean doInvalidate = false;
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean newIsVisible = isDownloadable && isDownloadable(fileUri);
                if (isVisible != newIsVisible) {
                    downloadItem.setVisible(newIsVisible);
                    doInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean newIsVisible = isDownloadable && ((audioCacheService != null) && audioCacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING);
                if (isVisible != newIsVisible) {
                    cancelDownloadItem.setVisible(newIsVisible);
                    doInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean newIsVisible = (item != null) && item.isDownloadable() && audioCacheService.isCached(fileUri);
                if (isVisible != newIsVisible) {
                    deleteItem.setVisible(newIsVisible);
                    doInvalidate = true;
                }
            }
            if (doInvalidate) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean doInvalidate = false;
            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                doInvalidate = true;
            }
            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                doInvalidate = true;
            }
            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                doInvalidate = true;
            }
            if (doInvalidate) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Handler for the pause button.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Handler for the play button.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Plays the track shown, or starts its download if it must be downloaded first.
     *
     * @param playerType the requested way of playing a remote file.
     */
    private void startPlayback(PlayerType playerType) {
        // Nothing happens if the playlist refuses to select this track. On success the service is
        // given this playlist before any PLAY command is sent.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and app resources are played directly and don't need the cache
                // service. Live streams fall through every branch below and start nothing.
                if (item.isLocal() || item.isAsset()) {
                    // local item: play it directly
                    Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
                    // The handle position becomes both the SEEK_TO of the PLAY command and the
                    // stored bookmark, so playback starts where the seek bar shows.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAndBindAudio(intent);
                } else if (!item.isStreamOnly() && item.isDownloadable()) {
                    // Every remote path below uses the cache service, so without it the user only
                    // gets a toast.
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (audioCacheService.isCached(item.uri)) {
                        // the file is in the cache: play it
                        Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);
                        // Show STREAMING if the service is already streaming this same file,
                        // PLAYING otherwise.
                        setStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        startAndBindAudio(intent);
                        return;
                    }
                    // In STREAM mode an uncached remote file is played from its URI instead of
                    // being downloaded first.
                    if (playerType == PlayerType.STREAM) {
                        // stream the file
                        Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);
                        setStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        startAndBindAudio(intent);
                        return;
                    }
                    // In the other modes the file is downloaded with true as the second argument,
                    // unlike the Download menu items, which pass false. Nothing happens if the
                    // file is already queued, downloading, downloaded or playing.
                    if (isDownloadable(item.uri)) {
                        // download the file and play it when it's ready
                        String fileUri = item.uri;
                        if (fileUri != null && fileUri.length() > 0) {
                            if (NetworkUtils.isDownloadAllowed()) {
                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                // A false return means the cache service didn't start the
                                // download.
                                if (!audioCacheService.downloadAudio(fileUri, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks if a file is the one of the track shown by this activity.
     *
     * @param fileUri the URI or local path to check.
     * @return true if it's the file of the track shown, false otherwise.
     */
    private boolean isCurrentFile(String fileUri) {
        // Empty or null URIs never count as the current file.
        return (fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(getCurrentUri()));
    }

    /**
     * Sends a command to the audio service, binding to it if it isn't bound yet.
     *
     * @param intent the command for the service.
     */
    private void startAndBindAudio(Intent intent) {
        // The command is always sent with startService. If the service isn't bound yet, the same
        // intent is also used to bind, and onServiceConnected refreshes the seek bar. Otherwise
        // the seek bar is refreshed here.
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the received messages from the audio service.
         */
        @Override
        public void onReceive(Context context, Intent messageIntent) {
            String action = messageIntent.getAction();
            if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {
                String broadcastState = messageIntent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                int playerType = messageIntent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                AudioItem item = messageIntent.getParcelableExtra("frog.makcrit.mak.plekenture.extra.CURRENT_ITEM");
                // apply state-based UI changes only if this event corresponds to this audio track
                if (playerType == 2 && (playlist != null) && (item != null) && (playlist.getCurrentIndex() == trackIndex) && item.isSameAs(playlist.getCurrentItem())) {
                    // valueOf requires STATE to hold the exact name of a PlaybackState constant.
                    // An unknown name makes valueOf throw.
                    applyPlayerState(AudioService.PlaybackState.valueOf(broadcastState));
                    if (AudioService.PlaybackState.valueOf(broadcastState) == AudioService.PlaybackState.Playing) {
                        updateGotoItemVisibility();
                    }
                } else {
                    // this message refers to a different track: reset the controls
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlinking();
                }
            } else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {
                String file = messageIntent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");
                if (isCurrentFile(file)) {
                    int seekPosition = messageIntent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }

                    // update the saved position
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing on this screen shows the now playing text
            } else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action)) {
                final int newTrackIndex = messageIntent.getIntExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", -1);
                // showTrack ignores -1 and positions with no item, so trackIndex keeps its old
                // value in those cases.
                if ((newTrackIndex != trackIndex) && isPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            } else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action) && (audioService != null)) {
                setStatusText(CacheItem.CacheState.ERROR);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the received messages from the audio cache service.
         */
        @Override
        public void onReceive(Context context, Intent messageIntent) {
            String action = messageIntent.getAction();
            if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED".equals(action)) {
                // a cache file has been loaded: update the menu items if it's one used here
                String fileName = messageIntent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
                // Only the two cache files this screen loads trigger a menu refresh.
                if ((fileName != null) && (fileName.equals("audio_cache.dat") || (fileName.equals("Podcast30467_cache.dat")))) {
                    updateCacheMenuItems();
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String sourceUri = messageIntent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                // Download start broadcasts for other files are ignored.
                if ((sourceUri != null) && (sourceUri.length() > 0) && sourceUri.equals(getCurrentUri())) {
                    updateCacheMenuItems();
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED".equals(action) || "frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // download completed: update the UI only if it's this file
                String sourceUri = messageIntent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if ((sourceUri != null) && (sourceUri.length() > 0) && sourceUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    applyCacheStatus(sourceUri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = messageIntent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(getCurrentUri()))) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // restore the status after 4.5 seconds
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast30467_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fileUri = messageIntent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(getCurrentUri()))) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    // Update the download or cancel menu items based on the new file status
                    updateCacheMenuItems();
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = messageIntent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(getCurrentUri()))) {
                    final String errorMessage = messageIntent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // show the error message
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    // Update the download or cancel menu items based on the new file status
                    updateCacheMenuItems();
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = messageIntent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");
                if ((file != null) && (file.length() > 0) && (file.equals(getCurrentUri()))) {
                    final String state = messageIntent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATUS");
                    if (state != null) {
                        // show the new status and update the menu items
                        CacheItem.CacheState itemStatus = CacheItem.CacheState.valueOf(state);
                        setStatusText(itemStatus);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles the received messages from the file downloader.
         */
        @Override
        public void onReceive(Context context, Intent messageIntent) {
            String action = messageIntent.getAction();
            if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String sourceUri = messageIntent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if ((sourceUri != null) && (sourceUri.length() > 0) && sourceUri.equals(getCurrentUri())) {
                    final long progressSize = messageIntent.getLongExtra("frog.makcrit.mak.plekenture.extra.PROGRESS_BYTES", 0);
                    final long totalSize = messageIntent.getLongExtra("frog.makcrit.mak.plekenture.extra.TOTAL_BYTES", 0);
                    // show the progress (with the total size if it's known)
                    if (totalSize > 0) {
                        setStatusMessage(
                                TimeFormatter.formatProgress(context, progressSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize))
                        );
                        // ProgressBar only takes int values, so both long byte counts go through
                        // toIntSize. The bar is updated only when the total size is known, meaning
                        // greater than 0. Otherwise only the text shows the byte count.
                        setDownloadProgress(TimeFormatter.scaleBytes(progressSize), TimeFormatter.scaleBytes(totalSize));
                    } else {
                        setStatusMessage(
                                TimeFormatter.formatProgress(context, progressSize, context.getString(R.string.downloading_x_bytesize))
                        );
                    }
                    updateCacheMenuItems();
                }
            } else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sourceUri = messageIntent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if ((sourceUri != null) && (sourceUri.length() > 0) && sourceUri.equals(getCurrentUri())) {
                    // update the status and hide the download progress indicator
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR".equals(action)) {
                String sourceUri = messageIntent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if ((sourceUri != null) && (sourceUri.length() > 0) && sourceUri.equals(getCurrentUri())) {
                    final String errorMessage = messageIntent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // show the error message
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    // After a download error, the progress bar is hidden whichever message is
                    // shown.
                    hideDownloadProgress();
                    // Update the download or cancel menu items based on the new file status
                    updateCacheMenuItems();
                }
            }
        }
    }

}
