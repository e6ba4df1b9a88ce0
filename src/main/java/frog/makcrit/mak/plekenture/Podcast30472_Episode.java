/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, rewind, seek,
 * stream, download, cancel or delete it. onStart binds to AudioService and AudioCacheService and
 * registers three local broadcast receivers, and onStop undoes all of these. Because either
 * binding may not be ready yet, most actions check for a null service first, and cache actions
 * fall back to start-service intents when the cache service is not bound. Playback requests reach
 * AudioService as intents. Broadcasts from the services then drive the play/pause buttons, seek
 * bar, status text, download progress bar and the options menu items for the episode at
 * trackIndex.
 */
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

public class Podcast30472_Episode extends AndromoActivity
{
    /**
     * Holds -1 until onCreate looks the id up through AppNames. loadTrack later uses it to name
     * the podcast.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode shown on this screen, or -1 when none is loaded. Only
     * loadTrack changes it, and only when the playlist has an item at the new index. It is saved
     * under "Track" across recreation.
     */
    private int trackIndex = -1;
    /**
     * The playlist comes from Podcast30472_PlaylistManager. When AudioService already holds an
     * equal playlist (isSamePlaylist), onServiceConnected swaps this reference for the service's
     * instance, so current index and player state are read from the object the service updates.
     */
    private Playlist playlist;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar. When false, it removes
     * the share item from the menu.
     */
    private boolean showShareOption = true;

    /**
     * Shared by every instance of this activity. isParentReachable passes it the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Gates the download, cancel and delete options menu items and the two download entries of the
     * context menu. With false, onPrepareOptionsMenu hides all three options items.
     */
    private static boolean downloadEnabled = true;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        // A swatch colour of -1 means the palette produced no colour. In that case the control and
        // header backgrounds keep their layout colours and only the tint is applied.
        if (swatchColor != -1)
        {
            // The stored swatch is only set here when a real colour arrives.
            this.swatchColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(swatchColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null)
            {
                headerLayout.setBackgroundColor(swatchColor);
            }
        }

        // Runs even without a swatch. If swatchTextColor is also -1, applyTint falls back to the
        // primary colour of the toolbar theme.
        applyTint(swatchTextColor);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // onCreate reads this key back, so a recreated activity shows the same episode. The value
        // -1 is saved when no episode was loaded.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The item references are kept so that onPrepareOptionsMenu, updateMenuItems and
        // updateGotoCurrentItem can toggle visibility later without a Menu argument. They are null
        // until the menu has been created, which is why every later use checks them.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption)
        {
            // The share item is pinned to the toolbar and given the share icon. Both steps are
            // skipped if the inflated menu has no such item.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The menu is passed on with the inflater so the base activity can add its own entries.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go-to-current is visible only when the service holds this playlist, the playlist has a
        // current index, and that index differs from the shown episode. Example: the service is on
        // track 3 while this screen shows track 1, so the item is visible. While showing track 3
        // it is hidden.
        if (gotoCurrentItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                Playlist service_playlist = audioService.getPlaylist();
                boolean currentPlaylist = playlist.isSamePlaylist(service_playlist);
                int playlist_current_index = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(currentPlaylist && (playlist_current_index != -1) && (playlist_current_index != trackIndex));
            }
            else
            {
                gotoCurrentItem.setVisible(false);
            }
        }

        // All three cache items depend on the bound cache service and a playlist. Without them, or
        // with downloads disabled, the else branch hides the items.
        if (downloadEnabled && (audioCacheService != null) && (playlist != null))
        {
            // When no item sits at trackIndex this returns "". The audio lookup then yields null
            // and every cache item ends up hidden.
            String currentFile = getCurrentFileName();
            AudioItem audio = playlist.getItem(trackIndex);
            // Download and cancel are considered only for remote items that are not yet cached,
            // delete only for cached ones.
            boolean visible = ((audio != null) && audio.isDownloadable() && (!audioCacheService.isCached(currentFile)));
            if (downloadItem != null)
            {
                // Download also requires canDownload: the file must not already be queued,
                // downloading, downloaded or playing.
                downloadItem.setVisible(visible && canDownload(currentFile));
            }

            if (cancelDownloadItem != null)
            {
                // Cancel shows for QUEUED or DOWNLOADING files (isQueued). In updateMenuItems the
                // same item tracks DOWNLOADING only.
                cancelDownloadItem.setVisible(visible && isQueued(currentFile));
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible((audio != null) && audio.isDownloadable() && audioCacheService.isCached(currentFile));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        boolean performAction = true;

        // Each handled id leaves performAction true, so the click is consumed. Unknown ids reach
        // the default case and go to the base class.
        switch (item.getItemId())
        {
            case R.id.stop:
                // Stop is sent only when the service is playing this playlist. That keeps this
                // screen from stopping playback started from another playlist.
                if (isPlaylistActive())
                {
                    intent = new Intent("frog.makcrit.mak.plekenture.audio.action.STOP",
                        null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case R.id.rewind:
                // Rewind seeks the service to 0 and clears the stored position of the playlist's
                // current item in the cache. It resets the visible bar only when the shown episode
                // is the one being played.
                if (isPlaylistActive())
                {
                    // Seek to the start
                    audioService.seekTo(0);

                    // Reset the stored position
                    if (audioCacheService != null)
                    {
                        AudioItem audioItem = (playlist != null ? playlist.getCurrentItem() : null);
                        if (audioItem != null)
                        {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                break;
            case R.id.delete:
                // With the cache service bound, the file is deleted directly. Otherwise a DELETE
                // intent carrying FROM_URI starts the service to do it.
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCached(getCurrentFileName());
                }
                else
                {
                    intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }

                break;
            case R.id.download:
                // Both paths request a download without autoplay. playTrack passes true instead
                // when it downloads a file in order to play it.
                if (audioCacheService != null)
                {
                    audioCacheService.downloadAudio(getCurrentFileName(), false);
                }
                else
                {
                    intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                    startService(intent);
                }

                break;
            case R.id.cancel_download:
                // Cancel has no intent fallback, so nothing happens while the cache service is
                // unbound.
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }

                break;
            case R.id.goto_current_track:
                // Jumps the page to the playlist's current index. If the playlist has no current
                // index, or there is no playlist, a long toast explains why instead.
                String errorMessage = null;
                if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        loadTrack(currentIndex);
                    }
                    else
                    {
                        errorMessage = getString(R.string.no_current_track);
                    }
                }
                else
                {
                    errorMessage = getString(R.string.error_no_playlist);
                }

                if (errorMessage != null)
                {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.share:
                // Builds "title (artist, album, date) uri" from the shown item. Example: title "Ep
                // 5", artist "Ann", no album, parseable date gives "Ep 5 (Ann, <short date>)
                // <uri>". With no playlist the window title is shared instead. If the playlist has
                // no item at trackIndex, the shared text becomes empty.
                String shareString = "";
                String activity = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    if (currentAudioItem != null)
                    {
                        String title = currentAudioItem.title;
                        String fromUri = currentAudioItem.uri;
                        String albumartist = currentAudioItem.artist;
                        String album = currentAudioItem.album;
                        String dateString = currentAudioItem.year;
                        boolean displayArtist = false;
                        boolean displayAlbum = false;
                        boolean displayDate = false;
                        if ((albumartist != null) && (albumartist.length() > 0))
                        {
                            displayArtist = true;
                        }

                        if ((album != null) && (album.length() > 0))
                        {
                            displayAlbum = true;
                        }

                        if ((dateString != null) && (dateString.length() > 0))
                        {
                            displayDate = true;
                        }

                        // The bracket opens only when at least one of artist, album or date is
                        // non-empty. Commas are inserted only between parts actually written.
                        if (displayArtist || displayAlbum || displayDate)
                        {
                            title = title + " (";
                            if (displayArtist)
                            {
                                title += albumartist;
                                if (displayAlbum)
                                {
                                    title += ", " + album;
                                }

                                if (displayDate)
                                {
                                    Date date;
                                    date = DateParser.parse(dateString);
                                    if (date != null)
                                    {
                                        // The date is shown without a time and with abbreviated
                                        // names. An unparseable date string is dropped from the
                                        // text.
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (displayAlbum)
                            {
                                title += album;
                                if (displayDate)
                                {
                                    Date date;
                                    date = DateParser.parse(dateString);
                                    if (date != null)
                                    {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (displayDate)
                            {
                                Date date = DateParser.parse(dateString);
                                if (date != null)
                                {
                                    title += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        title += " ";
                        title += fromUri;
                        shareString = title;
                    }

                    activity = shareString;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The collected text fills the listening_to format string, and the system share
                // chooser handles ACTION_SEND for plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activity));
                startActivity(intent);
                break;
            default:
                performAction = false;
                break;
        }

        if (performAction)
        {
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the three receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30472_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            // An inflated id of -1 (View.NO_ID) keeps the id that the episode_controls root
            // declares, instead of giving it a new one.
            musicControlsStub.setInflatedId(-1);
            View audioControls = musicControlsStub.inflate();
            if (audioControls == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            // Besides tapping, a long press on play, pause or the buttons area opens
            // onCreateContextMenu.
            playButton.setOnClickListener(playClickListener);

            // Allow interaction using the context menu as well
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);

            // Allow interaction using the context menu as well
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            // The click listener for this area is set later by updatePlayPauseButtons, which
            // switches it between play and pause.
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1)
        {
            podcastId = AppNames.getId(this, "frog.makcrit.mak.plekenture.Podcast30472");
        }

        // After recreation, trackIndex is restored here. The episode itself is loaded in onStart,
        // once a playlist is available.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");

            if ((playlist != null) && (trackIndex != -1))
            {
                // Load details about the currently playing track
                loadTrack(trackIndex);
            }
        }

        // Applies only when a playlist exists but no episode is chosen. The launching intent's
        // TRACK_INDEX (default -1) selects it, and loadTrack ignores indexes without an item.
        if ((playlist != null) && (trackIndex == -1))
        {
            Intent parentIntent = getIntent();

            if (parentIntent != null)
            {
                int playlistTrackIndex = parentIntent.getIntExtra("TRACK_INDEX", -1);

                // Load the current playlist
                playlist = Podcast30472_PlaylistManager.getCurrentPlaylist();

                loadTrack(playlistTrackIndex);
            }
        }

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set default tint while waiting for palette generation
        applyTint(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Each start resolves the playlist and episode, re-reads the play mode, rebinds both services,
     * and re-registers the receivers that onStop removed.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The activity is about to become visible

        if (playlist == null)
        {
            // An existing playlist is kept, so an episode chosen earlier is not replaced on
            // return.
            playlist = Podcast30472_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            int playlistTrackIndex;

            // A restored or previously shown trackIndex wins over the intent's TRACK_INDEX.
            // Rotation or coming back therefore keeps the same episode.
            if (trackIndex != -1)
            {
                playlistTrackIndex = trackIndex;
                loadTrack(playlistTrackIndex);
            }
            else
            {
                Intent parentIntent = getIntent();

                if (parentIntent != null)
                {
                    playlistTrackIndex = parentIntent.getIntExtra("TRACK_INDEX", -1);

                    // Load details about the currently playing track
                    if (playlistTrackIndex != -1)
                    {
                        loadTrack(playlistTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences takes effect after the user
        // returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding blocks a second bindService while the first is pending.
            // onServiceConnected then sets serviceBound, and onStop clears both flags.
            serviceBinding = true;
            Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.START",
                    null, getApplicationContext(), AudioService.class);
            // The same player-type value 2 goes into every PLAY intent here. onServiceConnected
            // and the STATE_CHANGED receiver also check it.
            intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding)
        {
            audioCacheBinding = true;
            Intent cacheIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while bound.
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && (audioCacheService != null))
        {
            // When the connection is still up, the same cache files are selected and preloaded as
            // audioCacheConnection does on connect.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast30472_cache.dat");
        }

        // Handle user feedback from the audio service
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Handle user feedback from the downloader service
        if (fileDownloaderReceiver == null)
        {
            IntentFilter downloaderIntentFilter = new IntentFilter("frog.makcrit.mak.plekenture.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR");

            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderIntentFilter);
            }
        }

        // Handle user feedback from the audio cache service
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter cacheReceiverFilter = new IntentFilter("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED");
            cacheReceiverFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE");
            cacheReceiverFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheReceiverFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED");
            cacheReceiverFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED");
            cacheReceiverFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR");
            cacheReceiverFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED");
            cacheReceiverFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADING");

            cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheReceiverFilter);
            }
        }

        // If AudioService is not bound yet this does nothing. onServiceConnected calls it again
        // once the service reference exists.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Asks the cache service to persist its state before the connection is dropped below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding on every stop and resetting both flags lets the next onStart bind afresh.
        // Service references are nulled so no callback uses a stale service.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (audioCacheBound)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clearing these views makes the lazy getters look them up again. It also ends the
        // progress updater, which stops when seekBar is null.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo info)
    {
        super.onCreateContextMenu(contextMenu, view, info);

        if (contextMenu == null)
        {
            return;
        }

        // The menu is filled only when the cache service is bound and a playlist exists; otherwise
        // it shows just its header. Item ids 11 to 19 are matched by onContextItemSelected.
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // A remote, downloadable file that is not yet cached gets download, cancel, stream,
            // pause and stop choices. Any other file falls to the play, pause and stop branch.
            if ((audioItem != null) && audioItem.isDownloadable() && (!audioCacheService.isCached(getCurrentFileName())))
            {
                // 11 downloads and then plays, 12 only downloads. Neither appears while the file
                // is queued, downloading, downloaded or playing.
                if (downloadEnabled && canDownload(getCurrentFileName()))
                {
                    addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                }

                if (isQueued(getCurrentFileName()))
                {
                    addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered only while the file is not streamed, downloaded, playing or paused
                boolean streamEnabled = false;
                // Stream (14) is hidden while the cache reports the file as streaming,
                // downloading, downloaded, playing or paused.
                if (audioCacheService != null)
                {
                    CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentFileName());
                    streamEnabled = (cacheState != CacheItem.CacheState.STREAMING)
                            && (cacheState != CacheItem.CacheState.DOWNLOADING)
                            && (cacheState != CacheItem.CacheState.DOWNLOADED)
                            && (cacheState != CacheItem.CacheState.PLAYING)
                            && (cacheState != CacheItem.CacheState.PAUSED);
                }

                if (streamEnabled)
                {
                    addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                }

                // Only pause current file
                if (isCurrentTrackActive() && (audioService.isPlaying()))
                {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }

                // Allow the current playlist to be stopped
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                if (audioService == null)
                {
                    // isCurrentTrackActive returns false when audioService is null. The condition
                    // is therefore true, audioService is never dereferenced, and Play is always
                    // added in this branch.
                    if (!(isCurrentTrackActive() && (audioService.isPlaying())))
                    {
                        // Only play music not already playing
                        addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    // Play is offered unless this very episode is already playing. Pause and stop
                    // need the service to be on this episode.
                    if (!(isCurrentTrackActive() && (audioService.isPlaying())))
                    {
                        // Only play music not already playing
                        addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                    }

                    // Only pause current file
                    if (isCurrentTrackActive() && (audioService.isPlaying()))
                    {
                        addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }

                    // Allow the current playlist to be stopped
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind (18) appears only once the bar has moved past 0.
            if ((seekBar != null) && (seekBar.getProgress() > 0))
            {
                addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete (19) appears for any cached file, whichever branch ran above.
            if (audioCacheService.isCached(getCurrentFileName()))
            {
                addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        boolean performAction = true;
        PlayerType playerType;

        switch (item.getItemId())
        {
            // Stream (14) forces PlayerType.STREAM, while Play (15) uses the play mode read from
            // preferences in onStart.
            case 14:
            {
                playerType = PlayerType.STREAM;
                playTrack(playerType);
                getActivityTitleForAnalytics();
            }

            break;
            case 15:
            {
                playerType = playMode;
                playTrack(playerType);
                getActivityTitleForAnalytics();
            }

            break;
            case 16:
            {
                // Pause acts only when the service is on this exact playlist and track.
                if (isCurrentTrackActive())
                {
                    pausePlayback();
                }
            }

            break;
            case 17:
            {
                if (isPlaylistActive())
                {
                    intent = new Intent("frog.makcrit.mak.plekenture.audio.action.STOP",
                        null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }

            break;
            case 18:
            {
                // Same rewind steps as the options menu: service to 0, stored progress of the
                // playlist's current item to 0, and the visible bar reset only for the active
                // episode.
                if (isPlaylistActive())
                {
                    // Seek to the start
                    audioService.seekTo(0);

                    // Reset the stored position
                    if (audioCacheService != null)
                    {
                        AudioItem audioItem = (playlist != null ? playlist.getCurrentItem() : null);
                        if (audioItem != null)
                        {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }

            break;
            case 19:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCached(getCurrentFileName());
                }
                else
                {
                    intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
            }

            break;
            case 11:
            {
                // Download-and-play (11) builds a PendingIntent that replays this playlist at
                // trackIndex under a fresh notification id. The cache service uses it to start
                // playback after the download. The fallback intent carries the same PendingIntent
                // with AUTOPLAY true.
                if (playlist != null)
                {
                    AudioItem item_index = playlist.getItem(trackIndex);

                    if (item_index != null)
                    {
                        // Tell the downloader to start the service with this intent.
                        int notificationId = IdGenerator.next();
                        PendingIntent autoplayIntent = Podcast30472.createPlayIntent(this,
                                playlist, trackIndex, item_index.title, notificationId);

                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(getCurrentFileName(), false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileName());
                            cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(cacheIntent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }
            }

            break;
            case 12:
            {
                // Plain download (12), with the same direct call or DOWNLOAD intent fallback as
                // the options menu.
                if (audioCacheService != null)
                {
                    audioCacheService.downloadAudio(getCurrentFileName(), false);
                }
                else
                {
                    intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }

            break;
            case 13:
            {
                // Cancel (13) requires the bound cache service. Without it the item is still
                // consumed, but nothing is done.
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
            }

            break;
            default:
                performAction = false;
                break;
        }

        if (performAction)
        {
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();

        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // setIntent makes later getIntent calls see the new TRACK_INDEX. The current playlist
        // replaces the old one only when the manager returns one.
        if (intent != null)
        {
            setIntent(intent);

            // Load the current playlist
            Playlist newPlaylist = Podcast30472_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                playlist = newPlaylist;
            }

            int playlistTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // An intent without TRACK_INDEX keeps the episode already on screen.
            if (playlistTrackIndex != -1)
            {
                loadTrack(playlistTrackIndex);
            }
        }
    }

    /**
     * Bound to the play button, and to the buttons area while not playing. It plays in the
     * preference play mode.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            playTrack(playMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Chooses how to play the shown episode. Local or asset items are played directly. Remote
     * downloadable items need the cache: a cached copy is played, STREAM mode streams, and
     * otherwise the file is downloaded with autoplay. Any path that returns early, or an invalid
     * index, sends nothing to the player.
     */
    private void playTrack(PlayerType playerType)
    {
        Intent intent;

        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            if (audioService != null)
            {
                // Handing the playlist to a bound service first ensures the TRACK_INDEX in the
                // PLAY intent refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem audioAtIndex = playlist.getItem(trackIndex);
            if (audioAtIndex != null)
            {
                if (!audioAtIndex.isLocal() && !audioAtIndex.isAsset())
                {
                    if (!audioAtIndex.isStreamOnly() && audioAtIndex.isDownloadable())
                    {
                        if (audioCacheService == null)
                        {
                            // Without the cache service, cached status and downloads cannot be
                            // checked, so playback is refused with a toast.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (audioCacheService.isCached(audioAtIndex.uri))
                        {
                            // Play the cached file
                            intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
                            // Playback resumes from the seek bar's position, which also becomes
                            // the stored progress. That lets a later visit restore it.
                            int seekPosition = getSeekPosition();
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(audioAtIndex.uri, seekPosition);
                            // The label is STREAMING only if the service is already streaming this
                            // same file; otherwise it is PLAYING.
                            setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAudioService(intent);
                            return;
                        }

                        if (playerType == PlayerType.STREAM)
                        {
                            intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(audioAtIndex.uri, seekPosition);
                            // The reverse rule: PLAYING if the service already plays a local copy
                            // of this file, else STREAMING.
                            setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
                                    ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAudioService(intent);
                            return;
                        }

                        // With the default mode and no cached copy, the file is downloaded first.
                        // The true argument requests playback once it finishes, and the stored
                        // progress gives the start point.
                        if (canDownload(audioAtIndex.uri))
                        {
                            // Download the file before playing it
                            String fileName = audioAtIndex.uri;
                            if ((fileName != null) && (fileName.length() > 0))
                            {
                                // If downloading is not allowed now, no download is tried. The
                                // toast reports that external storage is unavailable.
                                if (NetworkUtils.isDownloadAllowed())
                                {
                                    audioCacheService.setProgress(audioAtIndex.uri, getSeekPosition());
                                    // A false return means the cache service did not accept the
                                    // download; the user is told and nothing else changes.
                                    if (!audioCacheService.downloadAudio(fileName, true))
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }

                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                    }
                }
                else
                {
                    // Local files and bundled assets need no cache, so they go straight to the
                    // player. Storing progress here is optional.
                    intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(audioAtIndex.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }

    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    private void pausePlayback()
    {
        // Pause only applies when the service is playing this playlist at this track; otherwise
        // the tap has no effect.
        boolean currentPlaylist = ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
        if (currentPlaylist && (audioService.currentTrackIndex == trackIndex))
        {
            if (audioCacheService != null)
            {
                // The cache status is set to PAUSED before the PAUSE intent, so status text from
                // the cache already reads paused.
                audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PAUSE",
                    null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private SeekBar getSeekBar()
    {
        // Looked up lazily and kept until onStop clears it.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return (seekBar);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    private SeekBar seekBar;
    private MenuItem gotoCurrentItem;
    private ProgressBar downloadProgress;
    /**
     * Created with the activity on the main thread, so its delayed runnables run there and may
     * touch views. Used to restore the status text after a deletion.
     */
    final private Handler handler = new Handler();
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected with a live service. serviceBinding
     * marks a bind in progress and blocks duplicate binds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Invoked when the connection to the audio service is established. We can then interact with the service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder wraps a reference to the service. If that reference is already cleared,
            // the method returns without marking the service as bound.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // Get a reference to the service object so we can interact with it.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            if (audioService == null)
            {
                return;
            }

            serviceBound = true;
            updateSeekBar();

            // With a playlist of its own, the activity reconciles it with the service. An equal
            // playlist is adopted, and an idle different one is replaced. A different one that is
            // preparing, playing or paused is left alone.
            if (playlist != null)
            {
                // Load current playlist
                Playlist servicePlaylist = audioService.getPlaylist();

                // Check whether the correct playlist is available from the service
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Taking the service's instance means current index and player state come from
                    // the same object the service updates.
                    boolean currentPlaylist = playlist.isSamePlaylist(servicePlaylist);

                    if (currentPlaylist)
                    {
                        // This instance has the current playback information
                        playlist = servicePlaylist;
                    }
                    else if ((servicePlaylist.playerState != AudioService.PlaybackState.Preparing)
                            && (servicePlaylist.playerState != AudioService.PlaybackState.Playing)
                            && (servicePlaylist.playerState != AudioService.PlaybackState.Paused))
                    {
                        // Another playlist is presently loaded but idle.
                        // Switch to this one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else
                {
                    // Set this playlist as the current
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-current and cache items depend on the service, so the options menu is
                // rebuilt.
                supportInvalidateOptionsMenu();

                // Update play controls to the selected item if paused
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex))
                {
                    // When the shown track is paused in the service, the time starts blinking
                    // again as it did before the connection dropped.
                    if (audioService.state == AudioService.PlaybackState.Paused)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if ((audioItem != null) && audioItem.isSameAs(audioService.getCurrentItem()))
                        {
                            startTimeBlink();
                        }
                    }
                }
            }
            else
            {
                // Load playlist from the audio service
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without a playlist, the service's playlist is taken over only for player type 2
                // and when this class equals its owner class name or contains its class name
                // fragment. The screen then shows the service's current track.
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0))
                {
                    if (audioService.getPlayerType() == 2)
                    {
                        String activityClass = Podcast30472_Episode.this.getClass().getName();
                        if (activityClass.equals(servicePlaylist.ownerClassName) || activityClass.contains(servicePlaylist.classNameFragment))
                        {
                            playlist = servicePlaylist;

                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // A lost connection clears the service reference. serviceBinding stays set until
            // onStop.
            serviceBound = false;
            audioService = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast30472_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // STATE_CHANGED updates the page only when it reports player type 2 and the playlist's
            // current index is trackIndex. The reported item must also be the playlist's current
            // item. Any other state change shows this page idle.
            if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateStr = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                int playerType = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("frog.makcrit.mak.plekenture.extra.CURRENT_ITEM");

                if ((playerType == 2) && (playlist != null) && (currentItem != null)
                        && (playlist.getCurrentIndex() == trackIndex)
                        && currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // Enum.valueOf needs the extra to hold an exact PlaybackState constant name;
                    // otherwise it throws.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);

                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();

                        stopTimeBlink();
                        // resolveCacheStatus lets a known cache state such as DOWNLOADED replace
                        // the plain PLAYING label.
                        setStatusText(resolveCacheStatus(getCurrentFileName(), CacheItem.CacheState.PLAYING));
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped)
                    {
                        // Stopped returns the bar and time to 0:00 and stops the blink.
                        resetProgress();

                        stopTimeBlink();
                        setStatusText(resolveCacheStatus(getCurrentFileName(), CacheItem.CacheState.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing)
                    {
                        stopTimeBlink();

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                // Buffering is shown only for remote files without a cached copy.
                                // Cached and local files start without a network fetch.
                                if (audioItem.isDownloadable() && ((audioCacheService == null) || (!audioCacheService.isCached(audioItem.uri))))
                                {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Refresh the go-to-current-track option once playback starts
                    if (AudioService.PlaybackState.valueOf(playbackStateStr) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoCurrentItem();
                    }
                }
                else
                {
                    // Not the track shown here
                    resetProgress();

                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                }
            }
            else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates name the file, so only the shown episode moves its bar. Each
                // position is also stored in the cache for later restoring.
                String fileName = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");
                boolean currentFile = isCurrentFile(fileName);

                if (currentFile)
                {
                    int seekPosition = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            }
            else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action))
            {
                int track_index = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", -1);
                // The page follows the service to its new track only while the service plays this
                // playlist.
                if ((track_index != trackIndex) && isPlaylistActive())
                {
                    loadTrack(track_index);
                }
            }
            else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action))
            {
                if (audioService != null)
                {
                    // Errors are shown only while the service is bound; the broadcast carries no
                    // file to match.
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    // Stops the blinking of the current time and shows it
    final private void stopTimeBlink()
    {
        // Besides stopping the controller, the time is made visible, since a blink may have left
        // it invisible.
        if (blinkController != null && currentTimeText != null)
        {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // Makes the current time blink while playback is paused
    final private void startTimeBlink()
    {
        // The blink runs until stopTimeBlink; callers start it only for the paused state.
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    private String getCurrentFileName()
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                return audioItem.uri;
            }
        }

        // Returns "" when there is no playlist or no item at trackIndex. isCurrentFile and the
        // receivers reject empty names, so "" never matches a broadcast.
        return "";
    }

    private boolean isCurrentFile(String fileName)
    {
        return ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileName())));
    }

    private boolean isCurrentTrackActive()
    {
        // True only when the service holds this playlist and its current index equals the shown
        // track. A bound service is not enough.
        return (audioService != null)
            && (playlist != null)
            && (playlist.isSamePlaylist(audioService.getPlaylist()))
            && (audioService.currentTrackIndex == trackIndex);
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null)
        {
            currentTimeText.setText(timeText);
        }
    }

    private int getSeekPosition()
    {
        // Returns 0 when the layout has no seek bar, so playback then starts at the beginning.
        if (getSeekBar() != null)
        {
            return seekBar.getProgress();
        }
        else
        {
            return 0;
        }
    }

    /**
     * Used on Stopped and for other tracks. The bar is looked up directly here, and the time text
     * resets even when no bar exists.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void updateSeekBar()
    {
        // Always looks the bar up again, as onStop may have cleared it. With no service bound,
        // nothing below runs and the bar keeps its state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null))
        {
            boolean currentPlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
            boolean currentTrack = (currentPlaylist && (audioService.currentTrackIndex == trackIndex));

            // Live values apply only when the service is prepared and on this track. Otherwise the
            // bar shows the position the cache stored for this file, or 0.
            if (audioService.isPrepared() && currentTrack)
            {
                int max = audioService.getDuration();
                seekBar.setMax(max);

                int seekPosition = audioService.getPosition();

                if (seekPosition > 0)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();

                // A duration of 0 or less shows 0:00 as the total.
                String totalTimeText = (duration > 0) ? TimeFormatter.formatTime(duration) : "0:00";
                setTotalTimeText(totalTimeText);

                // Starts the once-per-second updater only while playing. A paused track keeps its
                // last position without posting.
                if (audioService.isPlaying())
                {
                    // Update progress so long as the service is playing the current content
                    seekBar.postDelayed(progressUpdater, ONE_SECOND);
                }
            }
            else
            {
                AudioItem audioItem = null;

                if (playlist != null)
                {
                    audioItem = playlist.getItem(trackIndex);
                }

                if ((audioCacheService != null) && (audioItem != null))
                {
                    int seekPosition = audioCacheService.getProgress(audioItem.uri);
                    if (seekPosition > 0)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                {
                    // Without the cache service the bar goes to 0, but the time text is left as it
                    // was.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // setProgress calls from this class report fromUser false, so only drags by
                    // the user seek. Updates from the service never feed back into seekTo.
                    if (fromUser && (audioService != null))
                    {
                        boolean isCurrentlyPlaying = ((playlist != null)
                                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (audioService.currentTrackIndex == trackIndex));

                        if (isCurrentlyPlaying)
                        {
                            // Dragging while another episode plays only moves this bar and stores
                            // the position. playTrack later starts from it through
                            // getSeekPosition.
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null)
                        {
                            String fileName = getCurrentFileName();
                            audioCacheService.setProgress(fileName, progress);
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

            // currentTrack already requires a bound service, so the button shows pause only for
            // this episode while it plays.
            boolean isPlaying = ((audioService != null) && audioService.isPlaying() && currentTrack);
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Shows exactly one of play and pause. A tap on the buttons area does the opposite of the
     * current state.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Progress is reported only for the shown file. Broadcasts for other downloads are
            // ignored.
            if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if ((filename != null) && (filename.length() > 0) && filename.equals(getCurrentFileName()))
                {
                    long fileSizeLong = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.PROGRESS_BYTES", 0);
                    long totalSizeLong = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.TOTAL_BYTES", 0);

                    // When the total size is known, the text reads "x of y".
                    // TimeFormatter.scaleBytes turns both byte counts into ints for the
                    // ProgressBar, which hides once progress reaches the total.
                    if (totalSizeLong > 0)
                    {
                        // Display current progress to the user
                        setStatusMessage(TimeFormatter.formatProgress(context, fileSizeLong, totalSizeLong, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int fileSizeKiB = TimeFormatter.scaleBytes(fileSizeLong);
                        int totalSizeKiB = TimeFormatter.scaleBytes(totalSizeLong);

                        // Update the progress bar
                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(totalSizeKiB);
                            downloadProgress.setProgress(fileSizeKiB);
                            downloadProgress.setVisibility((fileSizeKiB < totalSizeKiB) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        // An unknown total (0 or less) gives only the downloaded amount, and the
                        // progress bar is left untouched.
                        setStatusMessage(TimeFormatter.formatProgress(context, fileSizeLong, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Menu items follow the cache state, which changes as the download advances.
                    updateMenuItems();
                }
            }
            else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileName())))
                {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileName())))
                {
                    String errorMessage = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                    // A message sent with the error is shown in the error_message format. Without
                    // one, the generic ERROR label appears.
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED names a cache file, not an episode. Only the two files selected in onStart
            // and on connect refresh the menu.
            if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");

                if (filename != null)
                {
                    // Check whether one of the cache files used here was loaded
                    boolean isCurrentFile = (filename.equals("audio_cache.dat") || filename.equals("Podcast30472_cache.dat"));
                    if (isCurrentFile)
                    {
                        updateMenuItems();
                    }
                }
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileName())))
                {
                    updateMenuItems();
                }
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileName())))
                {
                    hideDownloadProgress();
                    updateMenuItems();

                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    // Store the status together with the current playback position, if known
                    if ((audioCacheService != null) && (playlist != null))
                    {
                        // -1 marks that the player is not on this track. Only the status is then
                        // stored, and the earlier stored position is kept.
                        int seekPosition = isCurrentTrackActive() ? audioService.getPosition() : -1;
                        if (seekPosition != -1)
                        {
                            audioCacheService.setProgressStatus(filename, seekPosition, CacheItem.CacheState.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setStatus(filename, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED".equals(action))
            {
                String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileName())))
                {
                    // The deleted notice shows at once. After status_duration_ms the runnable
                    // restores a status drawn from the player or the cache.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // Restore the playback status after a delay
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The runnable reads both service fields when it runs, not when
                                // posted. Services unbound in the meantime just lead to the cache
                                // status or no change.
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    }
                                    else
                                    {
                                        // Not playing
                                        if (audioCacheService != null)
                                        {
                                            setStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                        }
                                    }
                                }
                                else
                                {
                                    if (audioCacheService != null)
                                    {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                    }
                                }

                                updateMenuItems();
                            }
                        }, status_duration_ms);
                    }

                    // Deletion is also confirmed with a long toast, since the status line changes
                    // back after the delay.
                    Toast.makeText(Podcast30472_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileName())))
                {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileName())))
                {
                    String errorMessage = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            }
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // STATUS_CHANGE names its file in the FILE extra, not FROM_URI. The status must be
                // an exact CacheState constant name for valueOf.
                String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");

                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileName())))
                {
                    String statusString = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATUS");
                    if (statusString != null)
                    {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusString);

                        setStatusText(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    // Cannot insert the same menu item twice
    private static void addMenuItem(ContextMenu menu, int menuItemId, int stringResourceId)
    {
        // Context menu items are added without a group or order, so they appear in the order the
        // add calls are made.
        if (menu.findItem(menuItemId) == null)
        {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, stringResourceId);
        }
    }

    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        // Invoked when the connection to the audio cache service is established. We can then interact with the service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder wraps a reference to the cache service. audioCacheBound is set even if
            // that reference is already cleared, so onStop still unbinds.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // We've bound to AudioCacheService. Perform casting and get a reference to
            // the service object so we can interact with it.
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();

            audioCacheBound = true;

            if (audioCacheService != null)
            {
                // The shared cache file is selected and this podcast's cache file preloaded. A
                // later LOADED broadcast for either refreshes the menu.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preload("Podcast30472_cache.dat");

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        // Show the cached status of the file
                        updateCacheStatus(audioItem.uri);

                        // A stored position is restored only when the player is not on this
                        // episode. Otherwise updateSeekBar shows the live position.
                        boolean restoreProgress = ((audioService == null)
                                || !playlist.isSamePlaylist(audioService.getPlaylist())
                                || (audioService.currentTrackIndex != trackIndex));

                        if (restoreProgress)
                        {
                            restoreCachedProgress(audioItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the references are cleared; onStop decides about unbinding.
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    private boolean audioCacheBound = false;
    private boolean audioCacheBinding = false;
    private AudioCacheService audioCacheService;

    private void updateCacheStatus(String fileName)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheState status = audioCacheService.getStatus(fileName);
            setStatusText(status);
        }
    }

    private void setStatusMessage(String statusString)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            statusText.setText(statusString);
        }
    }

    /**
     * STOPPED and READY clear the status line. Any other state shows its label, so an idle, ready
     * file shows no text.
     */
    private void setStatusText(CacheItem.CacheState state)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY))
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    private CacheItem.CacheState resolveCacheStatus(String fileName, CacheItem.CacheState defaultStatus)
    {
        // Example: a file cached as DOWNLOADED and now playing reads DOWNLOADED. With status NONE,
        // or the cache service unbound, the default, such as PLAYING, is returned.
        CacheItem.CacheState statusState = ((audioCacheService != null) ? audioCacheService.getStatus(fileName) : CacheItem.CacheState.NONE);

        if (statusState != CacheItem.CacheState.NONE)
        {
            return statusState;
        }
        else
        {
            return defaultStatus;
        }
    }

    /**
     * Time in milliseconds (postDelayed) that the "deleted" notice stays before the status is
     * restored.
     */
    static protected int status_duration_ms = 4500;

    /**
     * A file counts as queued while QUEUED or DOWNLOADING. Without the cache service it never
     * does.
     */
    private boolean isQueued(String fileName)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(fileName);
        return ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING));
    }

    /**
     * Any state but QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download, including NONE
     * and CANCELLED. Without the cache service, nothing can be downloaded.
     */
    private boolean canDownload(String fileName)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(fileName);
        return ((status != CacheItem.CacheState.QUEUED)
                && (status != CacheItem.CacheState.DOWNLOADING)
                && (status != CacheItem.CacheState.DOWNLOADED)
                && (status != CacheItem.CacheState.PLAYING));
    }

    /**
     * Used from broadcasts and loadTrack between menu builds. Visibility changes only where it
     * differs, and the menu is rebuilt at most once, when something changed.
     */
    private void updateMenuItems()
    {
        boolean invalidate = false;

        if ((audioCacheService != null) && (playlist != null))
        {
            String fileName = getCurrentFileName();

            AudioItem item = playlist.getItem(trackIndex);
            // The same rule as onPrepareOptionsMenu: only remote items that are not yet cached get
            // download and cancel, only cached ones delete.
            boolean actionItemsVisible = ((item != null) && item.isDownloadable() && (!audioCacheService.isCached(fileName)));

            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean newValue = (actionItemsVisible && canDownload(fileName));
                if (visible != newValue)
                {
                    downloadItem.setVisible(newValue);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, cancel is shown here only while the status is
                // DOWNLOADING.
                boolean newValue = (actionItemsVisible && (audioCacheService != null) && (audioCacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING));
                if (visible != newValue)
                {
                    cancelDownloadItem.setVisible(newValue);
                    invalidate = true;
                }
            }

            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean newValue = ((item != null) && item.isDownloadable() && audioCacheService.isCached(fileName));

                if (visible != newValue)
                {
                    deleteItem.setVisible(newValue);
                    invalidate = true;
                }
            }
        }
        else
        {
            // Without the cache service or a playlist, every visible cache item is hidden.
            if ((downloadItem != null) && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidate = true;
            }

            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if ((deleteItem != null) && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate)
        {
            supportInvalidateOptionsMenu();
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null)
        {
            totalTimeText.setText(timeText);
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void restoreCachedProgress(String fileName)
    {
        // Only a positive stored position moves the bar. A zero or missing one leaves it where it
        // was.
        int seekPosition = (audioCacheService != null) ? audioCacheService.getProgress(fileName) : 0;
        if (seekPosition > 0)
        {
            if (getSeekBar() != null)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
            }
        }
    }

    private void updateGotoCurrentItem()
    {
        if (gotoCurrentItem != null)
        {
            boolean visible = gotoCurrentItem.isVisible();
            // Visible when a track is shown, the service holds this playlist, and the playlist's
            // current index is a different track.
            boolean newValue = ((audioService != null)
                    && (trackIndex != -1)
                    && isPlaylistActive()
                    && ((playlist == null) || (playlist.getCurrentIndex() != trackIndex)));
            if (visible != newValue)
            {
                gotoCurrentItem.setVisible(newValue);
                supportInvalidateOptionsMenu();
            }
        }

    }

    private void startAudioService(Intent intent)
    {
        // The service is started before binding, so it keeps playing after onStop unbinds. If not
        // yet bound, binding follows; if bound, the seek bar refreshes now.
        startService(intent);

        if (!serviceBound)
        {
            serviceBinding = true;
            // Bind to the service
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Shows the item at playlistTrackIndex and makes it the page's episode. An index with no item,
     * such as -1, changes nothing. trackIndex is set first because helpers below, such as
     * getCurrentFileName, read it.
     */
    private void loadTrack(int playlistTrackIndex)
    {
        if (playlist != null)
        {
            AudioItem audioAtIndex = playlist.getItem(playlistTrackIndex);
            if (audioAtIndex != null)
            {
                trackIndex = playlistTrackIndex;
                String title = audioAtIndex.title;
                String description = audioAtIndex.description;

                // Turn the publication date into "5 hours ago", "2 days ago"
                String datePublishedString = "";
                if ((audioAtIndex.year != null) && (audioAtIndex.year.length() > 0))
                {
                    Date date = null, currentDate;
                    date = DateParser.parse(audioAtIndex.year);

                    currentDate = new Date();

                    if (date != null)
                    {
                        // Relative to now in whole minutes with abbreviated units. An unparseable
                        // date string is shown as stored.
                        datePublishedString = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        datePublishedString = audioAtIndex.year;
                    }
                }

                TextView titleText;
                titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null))
                {
                    // trackIndex is 0-based, so the first of 12 episodes reads as "1" of "12" in
                    // the x_of_y format.
                    String trackOfTracks = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null)
                    {
                        trackText.setText(trackOfTracks);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackText != null)
                    {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if ((datePublishedString != null) && (datePublishedString.length() > 0))
                {
                    if (dateText != null)
                    {
                        dateText.setText(datePublishedString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateText != null)
                    {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null)
                {
                    // An item without a description shows the no_description text instead.
                    if (description == null)
                    {
                        description = getString(R.string.no_description);
                    }

                    descriptionText.setText(description);
                }

                TextView authorsHeadingText, authorsText;
                View authorsLine;
                authorsHeadingText = (TextView) findViewById(R.id.artist_heading);
                authorsLine = findViewById(R.id.artist_line);
                authorsText = (TextView) findViewById(R.id.artist_text);

                String authors = "";
                if (authors.length() > 0)
                {
                    if (authorsHeadingText != null)
                    {
                        authorsHeadingText.setVisibility(View.VISIBLE);
                    }

                    if (authorsLine != null)
                    {
                        authorsLine.setVisibility(View.VISIBLE);
                    }

                    if (authorsText != null)
                    {
                        authorsText.setText(authors);
                        authorsText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (authorsHeadingText != null)
                    {
                        authorsHeadingText.setVisibility(View.GONE);
                    }

                    if (authorsLine != null)
                    {
                        authorsLine.setVisibility(View.GONE);
                    }

                    if (authorsText != null)
                    {
                        authorsText.setVisibility(View.GONE);
                    }
                }

                String currentFileName = audioAtIndex.uri;
                // The status line first shows the cache state of the new file. The player state
                // below can still replace it.
                updateCacheStatus(currentFileName);

                boolean isProgressVisible = false;
                if (audioCacheService != null)
                {
                    CacheItem.CacheState cacheLoadStatus = audioCacheService.getStatus(currentFileName);
                    boolean isDownloading = (cacheLoadStatus == CacheItem.CacheState.DOWNLOADING);

                    if (isDownloading)
                    {
                        isProgressVisible = true;
                    }
                }

                // The download progress bar stays visible only when the new file is downloading.
                if (!isProgressVisible)
                {
                    hideDownloadProgress();
                }

                restoreCachedProgress(audioAtIndex.uri);

                if (audioAtIndex.duration > 0)
                {
                    setTotalTimeText(TimeFormatter.formatDuration(audioAtIndex.duration));

                    if (getSeekBar() != null)
                    {
                        // The bar maximum is the item's duration times 1000; a duration of 90
                        // gives 90000. The total time text is formatted from the unscaled value.
                        seekBar.setMax(audioAtIndex.duration * 1000);
                    }
                }

                // Menu visibility depends on trackIndex, so both refreshes run after it changed.
                updateGotoCurrentItem();

                updateMenuItems();

                // This mirrors the STATE_CHANGED handler but takes the state straight from the
                // bound service.
                if (audioService != null)
                {
                    updatePlayPauseButtons(audioService.isPlaying());

                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();

                        stopTimeBlink();
                        setStatusText(resolveCacheStatus(currentFileName, CacheItem.CacheState.PLAYING));
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();

                        stopTimeBlink();
                        setStatusText(resolveCacheStatus(currentFileName, CacheItem.CacheState.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing)
                    {
                        stopTimeBlink();

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                if (audioItem.isDownloadable() && ((audioCacheService == null) || (!audioCacheService.isCached(audioItem.uri))))
                                {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppNames.getName(this, podcastId)).append(")");
            }
        }
    }

    private int tintColor = 0xDFFFFFFF;

    /**
     * -1 selects the primary colour of the toolbar theme. If that attribute does not resolve, the
     * previous tintColor stays. The views are looked up fresh into locals named like the fields,
     * so the cached fields are not changed.
     */
    private void applyTint(int color)
    {
        if (color == -1)
        {
            // Fall back to the tint of the default toolbar theme
            int attributeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attributeResourceId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, attributeResourceId));
                tintColor = color;
            }
        }
        else
        {
            tintColor = color;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(tintColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            statusText.setTextColor(tintColor);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(tintColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
        {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
        {
            dateText.setTextColor(tintColor);
        }
    }

    private boolean isPlaylistActive()
    {
        // True when the bound service holds a playlist equal to this one, whichever track it is
        // on.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reposts itself every ONE_SECOND only while the service is playing. A pause gives one final
     * update, then the chain ends until updateSeekBar starts it again. Other tracks just keep it
     * alive without moving the bar.
     */
    final private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The bar is cleared in onStop, so the chain also ends once the activity stops.
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
            {
                final boolean isCurrentPlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                final boolean isCurrentTrack = isCurrentPlaylist && (audioService.currentTrackIndex == trackIndex);
                if (isCurrentTrack)
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition > 0)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    // Update progress so long as the service is playing the current content
                    seekBar.postDelayed(progressUpdater, ONE_SECOND);
                }
            }
        }
    };

    private TextView currentTimeText;
    private TextView totalTimeText;

    /**
     * Each run flips the time's visibility, so repeated runs by the controller make it blink.
     */
    private Runnable blinkStatusText = new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Drives blinkStatusText while paused. startTimeBlink and stopTimeBlink control it.
     */
    private BlinkController blinkController = new BlinkController(blinkStatusText);

    private boolean blinkVisible;

    /**
     * The last real swatch colour the toolbar reported.
     */
    private int swatchColor;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * STREAM until onStart reads the preferred mode. The play button and context Play (15) use it.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Milliseconds between seek bar updates posted by updateSeekBar and progressUpdater.
     */
    final static int ONE_SECOND = 1000;
}
