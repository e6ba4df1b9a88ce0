/*
 * Shows one podcast episode from the current playlist and runs its playback and download through
 * two bound services, an audio player and an audio cache. onStart fetches the playlist, shows the
 * track, binds both services and registers three local broadcast receivers. onStop saves the
 * cache, unbinds and unregisters, so each start is paired with one stop. The receivers turn player
 * state, position, download progress and cache events into seek bar, status text, button and menu
 * updates, each filtered to the shown track's uri. Menu and button handlers call the bound
 * services when present, or start them with action intents.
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

import frog.makcrit.mak.plekenture.AudioService.PlaybackState;

import java.util.Date;

/**
 * playlist and trackIndex together pick the shown AudioItem. Most handlers go through
 * getCurrentFilePath(), which maps that pair to the item's uri, both to filter incoming events and
 * to address the cache service.
 */
public class Podcast30468_Episode extends AndromoActivity
{
    /**
     * Set from the binder's weak reference in onServiceConnected and cleared on disconnect and in
     * onStop. Callers guard it with a null check, or with isPlaylistActive or
     * isPlayingCurrentTrack, which both include one, because events and clicks can arrive while it
     * is unbound.
     */
    private AudioService                    audioService;					// Connection to the audio player
    private AudioServiceReceiver            audioServiceReceiver;           // Receives broadcasts from AudioService
    private FileDownloaderReceiver          fileDownloaderReceiver;         // Receives broadcasts from FileDownloader
    /**
     * Same lifecycle as audioService but set through cacheConnection. When it is null, the
     * download and delete commands fall back to starting AudioCacheService with an action intent
     * instead of calling it directly.
     */
    private AudioCacheService               audioCacheService;              // The audio cache controller
    private AudioCacheServiceReceiver       audioCacheServiceReceiver;      // Receives broadcasts from AudioCacheService
    /**
     * Obtained in onCreate. onStart registers all three receivers with it and onStop unregisters
     * them, so they only hear broadcasts sent through the same local manager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private Playlist                        playlist;						// The current playlist
    private MenuItem                        goToCurrentTrackItem;			// "Go to current track" menu item
    /**
     * These menu item references are captured in onCreateOptionsMenu and stay null until the menu
     * exists, so updateMenuItems, updateGoToCurrentTrackItem and onPrepareOptionsMenu check each
     * one before touching it.
     */
    private MenuItem                        downloadItem;
    private MenuItem                        cancelDownloadItem;
    private MenuItem                        deleteItem;
    /**
     * Looked up lazily on the first download progress event or hide request. It is shown only
     * while the scaled progress is below the scaled total.
     */
    private ProgressBar downloadProgress;
    private SeekBar                         seekBar;				    // Seek bar for the audio player
    private TextView                        currentTimeText;
    private TextView                        totalTimeText;
    private TextView statusText;
    private ImageButton                     playButton;
    private ImageButton                     pauseButton;
    private View buttonsView;

    /**
     * Resolved once in onCreate with AppNames.getId while it is still -1. showTrack later passes
     * it to AppNames.getName.
     */
    int                             colorThemeId = -1;			// For analytics
    /**
     * Saved under the key "Track" in onSaveInstanceState and read back in onCreate. showTrack
     * changes it only when the playlist has an item at the new index, so a bad index leaves the
     * previous track in place.
     */
    private int trackIndex = -1;		        	// The index of the track to play, or -1 if none
    /**
     * audioServiceBinding is raised before bindService is called, so a second onStart while the
     * first connection is still pending does not bind again. onStop clears both flags together.
     */
    private boolean                         audioServiceBound;		    // Is the audio service bound?
    private boolean                         audioServiceBinding;		// Is the audio service being bound?
    /**
     * Same pair of flags for the cache connection. When the cache is already bound, onStart does
     * not bind again and only reselects and preloads the cache files.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Read in onCreateOptionsMenu. True pins the share item to the toolbar with an icon, and false
     * removes it from the menu.
     */
    private boolean showShareItem = true;

    // The type of audio player that should be used next
    private PlayerType playerMode = PlayerType.STREAM;

    // Used to post the delayed status update after a deletion
    private final Handler handler = new Handler();
    /**
     * Flipped after each run of the blink runnable, so the current time text alternates between
     * visible and invisible on successive runs.
     */
    private boolean blinkVisible;                   // Blink display on or off
    /**
     * Stored by onToolbarSwatchReady only when the swatch is not -1. The controls and episode
     * header backgrounds are painted with the same color at that moment.
     */
    private int swatchColor;                        // Swatch color from the toolbar image

    /**
     * Overwritten by applyToolbarColor. onCreate calls it with -1 to take the theme's primary
     * color, so this initial value remains only if the toolbar_theme attribute cannot be resolved.
     */
    private int toolbarColor = -536870913;

    /**
     * Static, so every instance shares it. When false, onPrepareOptionsMenu hides the download,
     * cancel and delete items, and the context menu omits both download entries.
     */
    private static boolean downloadEnabled = true;

    // Parent activity checker
    private static ParentChecker parentReachability = new ParentChecker();


    /**
     * Looks the seek bar up only while the cached reference is null. onStop clears the field and
     * refreshPlaybackUi reassigns it, so callers get the current view after a restart. Returns
     * null when the layout has no seekbar.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * Called when the Play button is clicked
     *
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        /**
         * Plays the shown track with playerMode, the default play mode that onStart read from the
         * preferences.
         */
        @Override
        public final void onClick(View buttonView) { playEpisode(playerMode); getActivityTitleForAnalytics(); }
    }

    /**
     * One instance of each listener is kept, so updateControlButtons can swap the buttons view's
     * click target between them without allocating new listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();


    /**
     * Called when the pause button is clicked
     *
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        /**
         * pausePlayback ignores the click unless the shown track is the one currently loaded in
         * the player.
         */
        @Override
        public final void onClick(View buttonView) { pausePlayback(); }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Reconciles this screen's playlist with the player's. With a local playlist, an empty
        // player gets ours, and the same playlist means we adopt the player's instance. A
        // different playlist replaces the player's only when the player is not Preparing, Playing
        // or Paused. Without a local playlist, the player's playlist is adopted when its player
        // type is 2 and its owner matches this class.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef is read with get(), so it can yield null. In that case the method returns
            // before marking the service bound, and audioServiceBound stays false.
            audioService = (AudioService) binder.serviceRef.get();

            // The service is only weakly referenced, so it may already be gone
            if (audioService == null)
                return;                     

            audioServiceBound = true;
            refreshPlaybackUi(); 			// May need to update play/pause button icons

            // If we have a playlist, bring the audio service up-to-date with it
            if (playlist != null)
            {
                Playlist activePlaylist = audioService.getPlaylist();

                // If the audio service has no active playlist, or if we have a new one,
                // set the new playlist
                if (activePlaylist == null || activePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this activity puts in its play and start intents
                    // and tests in state broadcasts. Setting it here marks the playlist handed to
                    // the player as this activity's.
                    audioService.playerType = 2;
                }

                // Otherwise use the active playlist
                else 
                {
                    // Adopting the service's own instance means later getCurrentIndex and
                    // getCurrentItem calls read the same object the player advances, not a stale
                    // local copy.
                    if (playlist.isSamePlaylist(activePlaylist))
                        playlist = activePlaylist;

                    // Unless we are preparing or playing media, update the existing playlist
                    // with our local one, so tracks may be played from this activity
                    else if (activePlaylist.playerState != PlaybackState.Preparing &&
                            activePlaylist.playerState != PlaybackState.Playing &&
                            activePlaylist.playerState != PlaybackState.Paused)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Playlist ownership may have just changed, so the options menu is rebuilt and
                // onPrepareOptionsMenu recomputes the go-to-current-track item.
                supportInvalidateOptionsMenu();

                // If the selected track is the paused one, update the blinking
                if (audioService != null)
                {
                    // When the shown track is the one paused in the player, the time text
                    // blinks.
                    if (playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == PlaybackState.Paused)
                    {
                        AudioItem activeItem = playlist.getCurrentItem();
                        
                        // The comparison with the service's current item runs only when the
                        // playlist's current item exists, and only a match reaches stopBlinking.
                        if (activeItem != null && activeItem.isSameAs(audioService.getCurrentItem()))
                            stopBlinking();
                    }
                }
            }

            // No playlist: See if audio service has one we can use
            else
            {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() > 0)
                {
                    // Use the active playlist?
                    if (audioService.getPlayerType() == 2)
                    {
                        // The runtime class name is matched either exactly against ownerClassName
                        // or by containing classNameFragment. A playlist whose owner is named by
                        // that fragment is therefore accepted as well.
                        String className = Podcast30468_Episode.this.getClass().getName();

                        // Only use the activePlaylist if its playlist manager matches this activity
                        if (className.equals(activePlaylist.ownerClassName) ||
                                className.contains(activePlaylist.classNameFragment))
                        {
                            playlist = activePlaylist;
                            // Showing the player's current index makes this screen open on
                            // whatever track is loaded in the player.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Android calls this only when the connection is lost, not after unbindService. onStop
            // clears the same fields itself for a normal unbind.
            audioServiceBound = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Unlike the audio connection, cacheBound becomes true even when the weak reference is
        // already empty. The cache work below then runs only when the service is still alive.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            if (audioCacheService != null)
            {
                // Selects the shared cache file and preloads this podcast's cache file. The LOADED
                // broadcast for either name later triggers updateMenuItems in
                // AudioCacheServiceReceiver.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preload("Podcast30468_cache.dat");

                if (playlist != null)
                {
                    // trackIndex may still be -1 here. A missing item skips the status and
                    // position work, but the menu is still updated below.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // The status text is set first, then the position. The saved position is
                        // restored unless the shown track is the one in the player, whose live
                        // position arrives through POSITION_CHANGED broadcasts and
                        // refreshPlaybackUi.
                        updateCacheStatus(item.uri);

                        // Restore progress unless this track is the one in the player
                        boolean trackPlaying = false;
                        if (audioService != null)
                        {
                            Playlist activePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(activePlaylist) &&
                                    audioService.currentTrackIndex == trackIndex)
                                trackPlaying = true;
                        }

                        if (! trackPlaying)
                            restoreDownloadProgress(item.uri); 
                    }
                    
                    // Download, cancel and delete visibility depend on cache state, which could
                    // not be read before this connection existed.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Receives broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches on the action. STATE_CHANGED drives buttons, blinking and status, and
         * POSITION_CHANGED moves the seek bar and stores the position. TRACK_CHANGED follows the
         * player to another track, and ERROR shows the error status. NOW_PLAYING_TEXT_CHANGED is
         * registered in onStart but needs no work here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Service state changed
            if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                // A missing PLAYER_TYPE reads as 0, which never passes the type 2 test below, so
                // such broadcasts take the reset branch.
                int playerType = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                AudioItem foundCurrentItem = intent.getParcelableExtra("frog.makcrit.mak.plekenture.extra.CURRENT_ITEM");
            
                // Only pay attention to changes we're interested in
                if (playerType == 2 &&
                        playlist != null &&
                        foundCurrentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        foundCurrentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // Reached only for player type 2, when the broadcast's item is the playlist's
                    // current track and that track is the one shown. PlaybackState.valueOf throws
                    // for a missing or unknown state name.
                    updateControlButtons(PlaybackState.valueOf(stateName) == PlaybackState.Playing);

                    // Playing refreshes the seek bar range and position, which also posts
                    // progressUpdater. It then shows the cache state, falling back to PLAYING when
                    // the cache reports NONE.
                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing)
                    {
                        refreshPlaybackUi();
                        startBlinking();
                        setStatusText(resolveCacheState(getCurrentFilePath(), CacheItem.CacheState.PLAYING));
                    }

                    else if (PlaybackState.valueOf(stateName) == PlaybackState.Paused)
                    {
                        // Paused shows the fixed PAUSED label whatever the cache holds for the
                        // file.
                        stopBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    }

                    else if (PlaybackState.valueOf(stateName) == PlaybackState.Stopped)
                    {
                        resetSeekBar();                                 // Set play position to 0 
                        startBlinking();
                        // STOPPED clears the status line in setStatusText, so a file with no cache
                        // state ends up with an empty status.
                        setStatusText(resolveCacheState(getCurrentFilePath(), CacheItem.CacheState.STOPPED));    
                    }

                    else if (PlaybackState.valueOf(stateName) == PlaybackState.Preparing)
                    {
                        // The buffering message appears only for downloadable items that are not
                        // yet cached, or when the cache service is unbound. Local and cached items
                        // keep their previous status text while preparing.
                        startBlinking();
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                        
                            if (item != null)
                            {
                                if (item.isDownloadable())
                                    if (audioCacheService == null || ! audioCacheService.isCached(item.uri))
                                        setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    
                    // Checked after the status update, so the go-to-current-track item reflects
                    // that the player is now on the shown track.
                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing)
                        updateGoToCurrentTrackItem();
                }

                else
                {
                    // Any state broadcast for another player type, another track, or with no
                    // current item resets the seek bar to 0 and shows the Play button.
                    resetSeekBar();
                    updateControlButtons(false);
                    startBlinking();
                }

            }

            // Position changed. Ignore if file not current
            else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action))
            {
            	String file = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");
            	
            	// isCurrentFile rejects null and empty names, so positions for other files, or
            	// with no FILE extra, are dropped.
            	if (isCurrentFile(file))
            	{
	                // A missing SEEK_POSITION reads as 0, which moves the seek bar back to the
	                // start.
	                int position = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
	
	                if (getSeekBar() != null)
	                {
	                    // getSeekBar() in the condition has just filled seekBar, so the field can
	                    // be used directly here.
	                    seekBar.setProgress(position);
	                    setCurrentTimeText(TimeFormatter.formatTime(position));
	                }
	                
	                // Each reported position is stored in the cache, so a later visit to this
	                // track can restore it through restoreDownloadProgress.
	                if (audioCacheService != null)
	                	audioCacheService.setProgress(file, position);
            	}
            }

            // Program text changed: nothing to do
            else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }

            // The current track has changed
            else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action))
            {
                // A missing index reads as -1, and showTrack ignores indices with no playlist
                // item. The switch happens only while this screen's playlist is the one loaded in
                // the player.
                int receivedIndex = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", -1);

                if ((receivedIndex != trackIndex) && isPlaylistActive())
                    showTrack(receivedIndex); 
            }

            else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action))
            {
                // The error status is shown whenever the audio service is bound; the broadcast is
                // not filtered by track.
                if (audioService != null) 
                {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives broadcasts from FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            // Each handled action accepts only events whose FROM_URI is non-empty and equals the
            // shown track's uri. Downloads of other episodes therefore never touch this screen.
            String action = intent.getAction();

            // Download progress
            if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                // Accept only messages related to this Episode
                if (fromUri != null && fromUri.length() > 0)
                	if (fromUri.equals(getCurrentFilePath()))
                    {
                        // Missing byte counts read as 0, and a total of 0 or less selects the
                        // unknown-size message below.
                        long progressBytes = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.TOTAL_BYTES", 0);

                        if (totalBytes > 0)
                        {
	                        String statusMessage = TimeFormatter.formatProgress(
	                                context, progressBytes, totalBytes,
	                                context.getString(R.string.downloading_x_of_y_bytesize));
	                        setStatusMessage(statusMessage);

							// Both counts go through TimeFormatter.scaleBytes before reaching the
							// ProgressBar, whose max and progress are int values.
							int progress = TimeFormatter.scaleBytes(progressBytes);
							int max = TimeFormatter.scaleBytes(totalBytes);               	
                           
	                       	if (downloadProgress == null)
	                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	
	                        if (downloadProgress != null)
	                        {
	                            downloadProgress.setMax(max);
	                            downloadProgress.setProgress(progress);
	                            // For example, scaled values of 40 out of 100 show the bar, while
	                            // 100 out of 100 hides it, so the bar disappears by itself when
	                            // the last chunk arrives.
	                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
	                        }
                        }

                        else
                        {
                        	// Total size unknown
	                        String statusMessage = TimeFormatter.formatProgress(
	                                context, progressBytes,
	                                context.getString(R.string.downloading_x_bytesize));
	                        setStatusMessage(statusMessage);
                        }

                        updateMenuItems(); // Update deletion item, for example
                    }
            }

            // Download cancelled
            else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                // Accept only messages related to this Episode
                if (fromUri != null && fromUri.length() > 0)
                    if (fromUri.equals(getCurrentFilePath()))
                    {
                    	setStatusText(CacheItem.CacheState.CANCELLED);
                        // A cancel ends progress reporting, so the bar is hidden here rather than
                        // left at its last value.
                        hideDownloadProgress();
                        updateMenuItems(); // Deletion item should be enabled if some data was downloaded
                    }
            }

            // FileDownload error
            else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                // Accept only messages related to this Episode
                if (fromUri != null && fromUri.length() > 0)
                    if (fromUri.equals(getCurrentFilePath()))
                    {
                        String errorMessage = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                        // A non-empty ERROR_MESSAGE is shown inside the error_message string.
                        // Otherwise the generic ERROR label is shown.
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            String statusMessage = context.getString(R.string.error_message, errorMessage);
                            setStatusMessage(statusMessage);
                        }
                        else
							setStatusText(CacheItem.CacheState.ERROR);

                        hideDownloadProgress();
                        updateMenuItems(); // Deletion item should be enabled if some data was downloaded
                    }
            }
        }
    }

    /**
     * Receives broadcasts from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles cache events. LOADED matches on the cache file name; every other branch
            // first checks that the event's uri is non-empty and is the shown track's uri.
            String action = intent.getAction();

            // Cache info has been loaded
            if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED".equals(action))
            {
                // Check if the cache file is the audio cache or this podcast's cache
                String fileName = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");

                // Only the two cache files selected in cacheConnection and onStart trigger a menu
                // update. Loads of any other cache file are ignored.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                         fileName.equals("Podcast30468_cache.dat")))
                    updateMenuItems();
            }

            // Starting a download
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // The start of a download changes which of the download, cancel and delete items
                // apply, so only the menu is refreshed.
                String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                // Accept only messages related to this Episode
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath()))
                    updateMenuItems();
            }

            // Download finished
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            		 "frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                // Accept only messages related to this Episode
                if (fromUri != null && fromUri.length() > 0)
                    if (fromUri.equals(getCurrentFilePath()))
	                {
                        // The file is complete, so the progress bar is hidden and the menu swaps
                        // the download item for delete.
                        hideDownloadProgress();
                        updateMenuItems();
                        
                    	setStatusText(CacheItem.CacheState.DOWNLOADED);
                    	if (fromUri != null)
	                    	if (audioCacheService != null)
	                    		if (playlist != null)
	                    		{
	                    			// -1 means the shown track is not in the player, so only the
	                    			// DOWNLOADED status is written. Otherwise the live position is
	                    			// saved with it; for example, a track playing at 61000 gives
	                    			// setProgressStatus(uri, 61000, DOWNLOADED).
	                    			int position = - 1;
	                    			
	                    			if (isPlayingCurrentTrack())
	                    				position = audioService.getPosition();
	                    			
	                    			if (position != -1)
	                    				audioCacheService.setProgressStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
	                    			else
	                    				audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
	                    		}
	                }
            }

            // The selected cached item has been deleted
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                // Accept only messages related to this Episode
                if (fromUri != null && fromUri.length() > 0)
                    if (fromUri.equals(getCurrentFilePath()))
                    {
                        // The deleted message is shown now and replaced 4500 ms later by whatever
                        // status the runnable works out at that time.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // Replace the message after a few seconds
                        if (handler != null)
                        {
	                        Runnable runnable = new Runnable() 
	                        {
	                            @Override
	                            public void run() 
	                            {
	                            	// Playing and paused take priority over whatever the cache
	                            	// reports. Otherwise the cache status for the shown file is
	                            	// shown, and the text stays as it is if the cache is unbound.
	                            	if (audioService != null)
	                            	{
	                            		if (audioService.isPlaying())
			                                setStatusText(CacheItem.CacheState.PLAYING);
	
		                            	else if (audioService.isPaused())
		     		                        setStatusText(CacheItem.CacheState.PAUSED);

		                            	else if (audioCacheService != null)
			                                setStatusText(audioCacheService.getStatus(getCurrentFilePath()));
	                            	}
	                            	else
	                            	{
		                            	if (audioCacheService != null)
			                                setStatusText(audioCacheService.getStatus(getCurrentFilePath()));
	                            	}
	                            	
		                            updateMenuItems();
	                            }
	                        };
	                        
	                        handler.postDelayed(runnable, 4500);
                        }

                        // The duration argument 1 is the value of Toast.LENGTH_LONG.
                        Toast.makeText(Podcast30468_Episode.this, context.getString(R.string.downloaded_file_deleted), 1).show();
                    }
            }

            // The selected item's download has been cancelled
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                // Accept only messages related to this Episode
                if (fromUri != null && fromUri.length() > 0)
                    if (fromUri.equals(getCurrentFilePath()))
                    {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
            }

            // An error has occurred
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                // Accept only messages related to this Episode
                if (fromUri != null && fromUri.length() > 0)
                    if (fromUri.equals(getCurrentFilePath()))
                    {
                        String errorMessage = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            String statusMessage = context.getString(R.string.error_message, errorMessage);
                            setStatusMessage(statusMessage);
                        }
                        else
							setStatusText(CacheItem.CacheState.ERROR);

                        updateMenuItems();
                    }
            }

            // The status of a download has changed
            else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
            	// STATUS_CHANGE carries the uri in the FILE extra rather than in FROM_URI like the
            	// other cache events.
            	String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");

                // Accept only messages related to this Episode
                if (fromUri != null && fromUri.length() > 0)
                    if (fromUri.equals(getCurrentFilePath()))
                    {
	                	String status = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATUS");
	                	if (status != null)
	                	{
	                		// CacheState.valueOf throws IllegalArgumentException for a name that
	                		// is not a CacheState constant. A null STATUS is already skipped
	                		// above.
	                		CacheItem.CacheState enumStatus = CacheItem.CacheState.valueOf(status);
		                	setStatusText(enumStatus);
		                	updateMenuItems();
	                	}
                    }
            }
        }
    }

    /**
     * Inflates the controls, wires buttons and context menus, resolves the theme id, reads a saved
     * track index and loads the ad. Binding, the playlist and the receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30468_activity_title);

        // Set playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the id defined in the episode_controls layout on the inflated view
            // instead of replacing it with another id.
            stub.setInflatedId(ViewStub.NO_ID);

            View controls = stub.inflate();
        
            // If controls are not inflated, just hide the controls ViewStub
            if (controls == null)
                stub.setVisibility(View.GONE);
        }

        // Set up custom buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // The play, pause and buttons views are registered, so a long press on any of them
            // opens the menu built by onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = (View) findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);
        
        if (colorThemeId == -1)
            colorThemeId = AppNames.getId(this, "frog.makcrit.mak.plekenture.Podcast30468");

        if (savedInstanceState != null)
        {
            // The restored index is kept even if it cannot be shown yet. onStart shows it once the
            // playlist has been fetched.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // If playlist is already set, set selected track for display
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();

            if (intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30468_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // Display content ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set up the volume buttons to control the audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initially, use the theme color as the toolbar color
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean isDetailActivity() { return true; }
    @Override protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override protected boolean isParentReachable() { return parentReachability.isReachable(this, "material"); }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    // Get the name to be used for analytics for this activity.
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast30468_activity_title);
    }

    // Handle toolbar and app bar coloring, optionally based on a swatch color from the toolbar image
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch, and the backgrounds are left untouched. The text color is applied
        // either way, and -1 there makes applyToolbarColor fall back to the theme's primary color.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(swatchColor);

            // Also set controls header color
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(swatchColor);
        }

        // Apply proposed toolbar color
        applyToolbarColor(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Captures the four items that updateMenuItems and onPrepareOptionsMenu toggle later.
        // Their visibility is decided in onPrepareOptionsMenu, not here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     *  Prepare popup menu options as needed
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Only show the "Go to current track" button if the current playlist
        // is active and there is a currently playing or paused track
        if (goToCurrentTrackItem != null)
        {
            // The item needs the player to hold this playlist and to have a current index, and
            // that index must differ from the shown track.
            if (playlist != null && audioService != null)
            {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(activePlaylist && index != -1 && index != trackIndex);
            }
            else
                goToCurrentTrackItem.setVisible(false);
        }

        // Disable buttons if necessary
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {    
            // Download needs a downloadable, uncached item whose cache state allows download.
            // Cancel needs such an item that is queued or downloading. Delete needs a downloadable
            // item whose file is cached.
            String fileName = getCurrentFilePath();
            AudioItem item = playlist.getItem(trackIndex);

        	boolean downloadable = item != null && item.isDownloadable() &&
        		           		   ! audioCacheService.isCached(fileName);

            if (downloadItem != null)
                downloadItem.setVisible(downloadable && isDownloadable(fileName));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueued(fileName));

            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFilePath()));
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the menu from cache and player state using ids 11 to 19, which onContextItemSelected
     * maps back to actions. Uncached downloadable items get download, cancel, stream, pause and
     * stop entries, and other items get play, pause and stop. Rewind and delete depend only on the
     * seek bar and the cache.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null &&
                                  item.isDownloadable() &&
                                  ! audioCacheService.isCached(getCurrentFilePath());

            if (canDownload)
            {
                if (downloadEnabled && isDownloadable(getCurrentFilePath()))
                {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueued(getCurrentFilePath()))
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);

                // Add 'Stream' option if not streaming, downloading, downloaded, playing or paused
                String fileName = getCurrentFilePath();
                // state is assigned inside the condition, so each later comparison reads the
                // status fetched once here. Stream is offered for states such as NONE, QUEUED or
                // CANCELLED, but not while streaming, downloading, downloaded, playing or paused.
                CacheItem.CacheState state;
                if (audioCacheService != null &&
                        (state = audioCacheService.getStatus(fileName)) != CacheItem.CacheState.STREAMING &&
                        state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING &&
                        state != CacheItem.CacheState.PAUSED)
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);

                // Add Pause item if playing current track upon selection
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);

                // Add Stop item if playing current track or paused with current track
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }

            else if (audioService == null)
            {
                // With no audio service, isPlayingCurrentTrack returns false, so the first operand
                // is true and audioService is never dereferenced. Play is always added in this
                // branch.
                if (! isPlayingCurrentTrack() || !audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            }

            else
            {
                // Add Play item if not playing current track upon selection
                if (! isPlayingCurrentTrack() || !audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);

                // Add Pause item if playing current track upon selection
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);

                // Add Stop item if playing current track or paused with current track
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
            

            // Add Rewind item if seek bar not at start position
            if (seekBar != null)
                if (seekBar.getProgress() > 0)
                    addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            
            // Delete is offered whenever the cache holds the file, whatever kind of item it is.
            if (audioCacheService.isCached(getCurrentFilePath()))
            	addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Skips any id already present in the menu, so no action appears twice when several conditions
     * above add the same entry.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int menuId, int titleResId)
    {
        // Prevent duplicate menu items
        if (menu.findItem(menuId) == null)
            menu.add(Menu.NONE, menuId, Menu.NONE, titleResId);
    }

    /**
     * Ids map as 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17
     * stop, 18 rewind and 19 delete. Id 11 after starting a download, 14 and 15 break out to the
     * analytics call at the end. The others return true directly, and unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 13:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFilePath());
                return true;
                
            case 12:
                if (audioCacheService != null)
                {
                    String name = getCurrentFilePath();
                    // The false argument means download only, matching the AUTOPLAY false extra in
                    // the intent fallback below.
                    audioCacheService.downloadAudio(name, false);
                }
                else
                {
                    // With no bound cache, the same request is sent by starting AudioCacheService
                    // with the DOWNLOAD action and the uri in FROM_URI.
                    Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class); 
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 11:
                if (playlist != null)
                {
                    AudioItem song = playlist.getItem(trackIndex);
                    if (song != null)
                    {
                    	// A fresh id from IdGenerator goes with the playlist and index into
                    	// createPlayIntent. The resulting PendingIntent is passed to
                    	// startDownload, or as AUTOPLAY_INTENT in the fallback intent.
                    	int id = IdGenerator.next();
                        PendingIntent startAudioIntent = Podcast30468.createPlayIntent(this, playlist, trackIndex, song.title, id);
                        if (audioCacheService != null)
                            audioCacheService.startDownload(getCurrentFilePath(), false, true, startAudioIntent);
                        else
                        {
                            Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class); 
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFilePath());
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", startAudioIntent);
                            startService(intent);
                        }
                    }
                    else
                        return true;
                }
                else
                    return true;
                break;

            case 14:
                playEpisode(PlayerType.STREAM);
                break;

            case 15:
                playEpisode(playerMode);
                break;

            case 16:
                if (isPlayingCurrentTrack())
                    pausePlayback();
                
                return true;

            case 17:
                if (isPlaylistActive())
                {
                    // Stop is sent only while this screen's playlist is in the player, so playback
                    // started from another playlist is left alone.
                    Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.STOP", null, getApplicationContext(), AudioService.class); 
                    startService(intent);
                }
                return true;

            case 18:
                if (isPlaylistActive())
                {
                    // isPlaylistActive has confirmed that audioService is non-null. The player's
                    // current item, which is not necessarily the shown one, has its cached
                    // progress reset. The seek bar is reset only when the shown track is the
                    // player's.
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                    {
                        // Update the cache so the same point will be used if restarted
                        if (playlist != null)
                        {
                            AudioItem song = playlist.getCurrentItem();
                            if (song != null)
                                audioCacheService.setProgress(song.uri, 0);
                        }
                    }

                	if (getSeekBar() != null)
                		if (isPlayingCurrentTrack())
		                {
		                	seekBar.setProgress(0);
		                    setCurrentTimeText("0:00");
		                }
                }

                return true;

            case 19:
                if (audioCacheService != null)
                    audioCacheService.deleteCached(getCurrentFilePath());
                else
                {
                    Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class); 
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFilePath());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Toolbar actions mirror the context menu. Download and delete fall back to starting
     * AudioCacheService with an action intent when unbound, and cancel has no fallback. Rewind and
     * stop act only while this screen's playlist is in the player.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.download:
            	if (audioCacheService != null)
            	{
	                String name = getCurrentFilePath();
	                audioCacheService.downloadAudio(name, false);
            	}
            	else
            	{
                    intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class); 
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                    startService(intent);
            	}

                break;
                

            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFilePath());

                break;

            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteCached(getCurrentFilePath());
                else
                {
                    intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class); 
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFilePath());
                    startService(intent);
                }
                break;
                
            case R.id.preferences:
            	intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            // Rewind: Update display and set position for next play
            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                    {
                        // Update the cache so the same point will be used if restarted
                        if (playlist != null)
                        {
                            AudioItem song = playlist.getCurrentItem();
                            if (song != null)
                                audioCacheService.setProgress(song.uri, 0);
                        }
                    }

                	if (getSeekBar() != null)
                		if (isPlayingCurrentTrack())
		                {
		                	seekBar.setProgress(0);
		                    setCurrentTimeText("0:00");
		                }
                }

                break;

            case R.id.stop:
                if (isPlaylistActive())
                    startService(new Intent("frog.makcrit.mak.plekenture.audio.action.STOP", null, getApplicationContext(), AudioService.class));

                break;

            case R.id.goto_current_track:
                if (playlist != null)
                {
                    // Shows the index the playlist marks as current. -1 means the player has no
                    // current track, and a toast says so.
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                        showTrack(index);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                break;
                
            // Builds "title (details) uri", where details joins artist, album and the formatted
            // date with commas. For example, artist A, album B and a parseable year give "T (A, B,
            // date) uri". An unparseable year adds nothing, and with no playlist the activity
            // title is shared instead.
            case R.id.share:
	            String shareText = "";
	            String activityTitle = getTitle().toString();
	            
	            if (playlist != null)
	            {
	            	AudioItem song = playlist.getItem(trackIndex);
	            	
	            	if (song != null)
	            	{
	            		String title = song.title;
	            		String artist = song.artist;
	            		String album = song.album;
	            		String date = song.year;
	            		
	            		boolean haveArtist = artist != null && artist.length() > 0;
	            		boolean haveAlbum = album != null && album.length() > 0;
	            		boolean haveDate = date != null && date.length() > 0;
	            		
	            		if (haveArtist || haveAlbum || haveDate)
	            		{
	            			title = title + " (";
	            			
	            			if (haveArtist)
	            			{
	            				title += artist;
	            				if (haveAlbum)
	            					title += ", " + album;
	            				
	                			if (haveDate)
	                			{
		    						Date parsed = DateParser.parse(date);
		    			            if (parsed != null)
		    			            {
		    			            	long time = parsed.getTime();
		    			            	// FORMAT_SHOW_DATE together with FORMAT_ABBREV_ALL gives
		    			            	// an abbreviated date in the device's locale.
		    			            	title += ", " + DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_DATE|
		    			         		    																 DateUtils.FORMAT_ABBREV_ALL);
		    			            }	            					
	                			}	            				
	            			}
	            			
	            			else if (haveAlbum)
	            			{
	            				title += album;
	                			if (haveDate)
	                			{
		    						Date parsed = DateParser.parse(date);
		    			            if (parsed != null)
		    			            {
		    			            	long time = parsed.getTime();
		    			            	title += ", " + DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_DATE|
		    			         		    																 DateUtils.FORMAT_ABBREV_ALL);
		    			            }	            					
	                			}	            				
	            			}
	            			
	            			else if (haveDate)
	            			{
								Date parsed = DateParser.parse(date);
					            if (parsed != null)
					            {
					            	long time = parsed.getTime();
					            	title += DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_DATE|
					         		    																 DateUtils.FORMAT_ABBREV_ALL);
					            }	            					
	            			}
	            			
	            			title = title + ")";
	            		}
	            		
	            		shareText = title + " ";
	            		shareText = shareText + song.uri;	            		
	            	}
	            }

	            else
	                shareText = activityTitle;

	            intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            // The share text is wrapped by the listening_to string and sent as plain text
	            // through ACTION_SEND.
	            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
	            startActivity(intent);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the content ad again into the same layout that onCreate uses.
        super.onDelayedAdLoad();

        // Display content ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Runs when this activity is reused for a new intent. The intent replaces getIntent(), so a
     * later onStart reads its TRACK_INDEX. The manager's current playlist replaces the local one
     * when it exists, and a given index is shown at once.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            Playlist newPlaylist = Podcast30468_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                showTrack(index);
        }
    }

    /**
     * -1 asks for the theme's toolbar primary color, and any other value is used as given. The
     * result tints the play and pause icons with SRC_IN, which keeps each icon's shape but
     * replaces its color. It also colors the current time, status, total time, track and date
     * texts.
     */
    private void applyToolbarColor(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            // If toolbar_theme resolves to 0, this.toolbarColor keeps its previous value and that
            // value is used for all tinting below.
            int attribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attribute != 0)
            {
                Context theme = ThemeUtils.createThemedContext(this, attribute);
                toolbarColor = ThemeUtils.getPrimaryColor(theme);
                this.toolbarColor = toolbarColor;
            }
        }
        else
        {
            this.toolbarColor = toolbarColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.toolbarColor);

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(this.toolbarColor);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.toolbarColor);

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(this.toolbarColor);

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(this.toolbarColor);
    }

    /**
     * The playlist and track are set before binding, so onServiceConnected can reconcile them with
     * the player's playlist. Each binding and registration step is guarded, so a second onStart
     * without an onStop neither binds nor registers twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart(); // Always call the superclass method first
    
        // Get the playlist
        if (playlist == null)
            playlist = Podcast30468_PlaylistManager.getCurrentPlaylist();

        // If the track index was selected, use it for display
        if (playlist != null)
        {
            // A track chosen earlier, including one restored from saved state, wins over the
            // intent's TRACK_INDEX.
            if (trackIndex != -1)
                showTrack(trackIndex);

            // Otherwise use any intent index value
            else
            {
                Intent intent = getIntent();

                if (intent != null)
                {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        showTrack(index);

                }
            }
        }

        // Get default audio play mode for quick and context play commands
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        
        // Bind the audio playback service
        if (! audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            Intent playIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The start intent carries player type 2 like the play intents, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);

            // Establish a connection with the service - will start it if not already started
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (! cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            Intent cacheIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. The audio service is only bound here and is started later by play commands.
            startService(cacheIntent);

            // Establish a connection with the service - will start it if not already started
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        	if (cacheBound)
        		if (audioCacheService != null)
        		{
                	// When the cache is already bound, both cache files are selected and preloaded
                	// again, as cacheConnection does on a fresh connection.
                	audioCacheService.selectFile("audio_cache.dat");
                	audioCacheService.preload("Podcast30468_cache.dat");
        		}

        // Register receiver for audio service broadcasts
        if (audioServiceReceiver == null)
        {
            // Receivers are created only while null. onStop unregisters them and sets them back to
            // null, so each start cycle registers exactly one of each.
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register receiver for FileDownloader broadcasts
        if (fileDownloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }

        // Register receiver for AudioCacheService broadcasts
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR");
            intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // If media is playing, set progress bar
        refreshPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        // Always call the superclass method first
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Always call the superclass method first
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Save state */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Only the track index is saved. The playlist is fetched again from
        // Podcast30468_PlaylistManager in onStart.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStop()
    {
        // Always call the superclass method first
        super.onStop();

        // Asks AudioCacheService to save first. Then both services are unbound with their flags
        // and references cleared, the three receivers are unregistered, and the status and seek
        // bar views are dropped so they are looked up again after the next start.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioServiceBound)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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

        statusText = null;
        seekBar = null;
    }

    /**
     * Start and bind audio service for playback
     * 
     * @param intent  Intent that starts the service
     */
    private void startAndBindAudioService(Intent intent)
    {
        // Start service in case it's not already started
        startService(intent);

        // Bind to the service, or if already bound, refresh
        if (! audioServiceBound)
        {
            // When unbound, a bind is started and onServiceConnected refreshes the UI once
            // connected. When already bound, the UI is refreshed at once with the existing
            // service.
            audioServiceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            refreshPlaybackUi(); 
    }

    /**
     * Refresh controls (and other UI elements if needed) to display info for the current program
     */
    private void refreshPlaybackUi()
    {
        // Refresh the seek bar if used, and get playing state
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Nothing is refreshed without both a seek bar and a bound audio service, including the
        // seek listener and the buttons.
        if (seekBar != null)
            if (audioService != null)
            {
                // activeTrack means the player holds this playlist and its current index is the
                // shown track. Only then do the player's duration and position apply to this
                // screen.
                boolean activePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean activeTrack = activePlaylist && audioService.currentTrackIndex == trackIndex;

                // Track prepared, so display total time and update position info
                if (audioService.isPrepared() && activeTrack)
                {
                    // Set seekbar range
                    seekBar.setMax(audioService.getDuration());

                    // Display the audio service's progress
                    int progress = audioService.getPosition();
                    String progressText;

                    // Positions of 0 or below display as 0:00, and a duration of 0 or below
                    // likewise shows 0:00 as the total.
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        progressText = TimeFormatter.formatTime(progress);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }
                    setCurrentTimeText(progressText);

                    // Display total time
                    int totalTime = audioService.getDuration();
                    String totalTimeText;

                    if (totalTime > 0)
                        totalTimeText = TimeFormatter.formatTime(totalTime);
                    else
                        totalTimeText = "0:00";

                    setTotalTimeText(totalTimeText);            

                    if (audioService.isPlaying())
                    {
                        // progressUpdater reposts itself every 1000 ms while playing, so this
                        // single post starts the periodic updates.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                else
                {
                    // For any other track, the seek bar shows the position stored in the cache for
                    // this item, or 0 when the cache is unbound or has no item.
                    AudioItem item = null;

                    if (playlist != null)
                        item = playlist.getItem(trackIndex);

                    if (audioCacheService != null && item != null)
                    {
                        int pos = audioCacheService.getProgress(item.uri);

                        String progressText;

                        if (pos > 0)
                        {
                            seekBar.setProgress(pos);
                            progressText = TimeFormatter.formatTime(pos);
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            progressText = "0:00";
                        }
                        setCurrentTimeText(progressText);
                    }
                    else
                        seekBar.setProgress(0);
                }
                
                // Enable the user to change the audio service position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // Only drags by the user act here. The player seeks only when the shown track
                    // is loaded. The time text and cached position are updated either way, so the
                    // next playEpisode starts from the dragged point through getSeekPosition.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Allow to seek other than automatic progress updates
                        if (fromUser && audioService != null)
                        {
                        	// If viewing the track reached by seek, seek immediately
                    		if (playlist != null)
                    		{
                    			boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                                boolean activeTrack = activePlaylist && audioService.currentTrackIndex == trackIndex;
                                if (activeTrack)
                                	audioService.seekTo(progress);
                    		}

                            // Set seekbar current position
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                            
                        	// Set cache 
                            if (audioCacheService != null)
                            	audioCacheService.setProgress(getCurrentFilePath(), progress);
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

                // The pause button shows only when the player is playing and the shown track is
                // the loaded one.
                updateControlButtons(audioService.isPlaying() && activeTrack);
            }
    }

    /**
     * Sets visibility for pause and play buttons
     * 
     * @param playing  true if audio is or is being played
     */
    private void updateControlButtons(boolean playing)
    {
        // Get images for seek bar buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        // Set listener for both buttons
        if (buttonsView == null)
            buttonsView = (View) findViewById(R.id.buttons);
        // The surrounding buttons view gets the listener that matches the visible button. A tap
        // anywhere on it pauses while playing and plays otherwise.
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        // Set visibility of buttons
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Display the selected track from the current playlist
     * 
     * @param trackIndex  index of the selected track
     */
    private void showTrack(int trackIndex)
    {
        // An index with no item leaves the screen and trackIndex unchanged. Otherwise the texts,
        // cache status, saved position, duration and menu items are refreshed. With a bound
        // player, the buttons and status are also set from the player's state.
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                this.trackIndex = trackIndex; 	// Remember for re-displays on screen rotations during playback etc

                // Extract all required info for display
                String title = item.title;
                String description = item.description;

                // Convert packed date format to one suitable for display
                String date;
                if (item.year != null)
                {
                    if (item.year.length() > 0)
                    {
                        // A year that DateParser accepts becomes a span relative to now, at minute
                        // resolution. One it cannot parse is shown as written, and a null or empty
                        // year hides the date view.
                        Date parsed = DateParser.parse(item.year);
                        Date now = new Date();

                        if (parsed != null)
                        {
                            long pastTime = parsed.getTime();
                            long nowTime = now.getTime();
                            date = DateUtils.getRelativeTimeSpanString(pastTime, nowTime, DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                        }
                        else
                            date = item.year;
                    }
                    else
                        date = "";
                }
                else
                    date = "";

                // Set the header text
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(title);

                // Set the track text (current track # of total # if the track index is known)
                textView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null)
                {
                    // The count is 1-based. Index 0 in a 12-track playlist passes 1 and 12 to the
                    // x_of_y string.
                    String text = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (textView != null)
                    {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                   if (textView != null)
                       textView.setVisibility(View.GONE);

                // Set the date text
                textView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0)
                {
                    if (textView != null)
                    {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                   if (textView != null)
                       textView.setVisibility(View.GONE);
                
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null)
                	textView.setText(description != null ? description : getString(R.string.no_description));

                // For now, hide the artist text
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = (View) findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Update cache status
                String uri = item.uri;
                updateCacheStatus(uri);

                // NONE is passed as the default, so the progress bar stays visible only when the
                // cache reports DOWNLOADING.
                CacheItem.CacheState status = resolveCacheState(item.uri, CacheItem.CacheState.NONE);
                if (status != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();

                // Restore the saved position
                restoreDownloadProgress(item.uri); 

                // duration is multiplied by 1000 for the seek bar range, so a duration of 90 gives
                // a max of 90000. A duration of 0 or less leaves both the total time text and the
                // range untouched.
                if (item.duration > 0)
                {
                	setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                	if (getSeekBar() != null)
                		seekBar.setMax(item.duration * 1000);
                }

                updateGoToCurrentTrackItem();
                updateMenuItems();

                if (audioService != null)
                {
                    // Set control buttons for the player's current state
                    updateControlButtons(audioService.isPlaying());

                    // If we are playing, paused, stopped or preparing, we may need to update the status
                    PlaybackState playerState = audioService.getState();

                    // Same handling as the STATE_CHANGED branches, applied at once so a newly
                    // shown track reflects the player without waiting for the next broadcast.
                    if (playerState == PlaybackState.Playing)
                    {
                        refreshPlaybackUi();
                        startBlinking();
                        setStatusText(resolveCacheState(getCurrentFilePath(), CacheItem.CacheState.PLAYING));
                    }

                    else if (playerState == PlaybackState.Paused)
                    {
                        stopBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    }

                    else if (playerState == PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        startBlinking();
                        setStatusText(resolveCacheState(getCurrentFilePath(), CacheItem.CacheState.STOPPED));
                    }

                    else if (playerState == PlaybackState.Preparing)
                    {

                        startBlinking();
                        if (playlist != null)
                        {
                            AudioItem foundItem = playlist.getItem(this.trackIndex);
                        
                            if (foundItem != null)
                            {
                                if (foundItem.isDownloadable())
                                {
                                    if (audioCacheService == null || ! audioCacheService.isCached(foundItem.uri))
                                        setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                // Analytics names for this page
                String name = getActivityTitleForAnalytics();
                String tip = "Podcast (" + AppNames.getName(this, colorThemeId) + ")";
            }
        }
    }

    /**
     * Resets the seek bar and its related text after audio has been stopped
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        // The time text is reset to 0:00 even when no seek bar is found.
        setCurrentTimeText("0:00");
    }

    /**
     * Handler to update progress view every 1000 milliseconds when audio is playing
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Stops rescheduling once the player is neither playing nor paused, or when the seek
            // bar or service is gone. While paused it updates once and does not post again.
            if (seekBar != null)
                if (audioService != null)
                    if (audioService.isPlaying() || audioService.isPaused())
                    {  
                        boolean activePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean activeTrack = activePlaylist && audioService.currentTrackIndex == trackIndex;

                        if (activeTrack)
                        {
                            int position = audioService.getPosition();
				
                            if (position > 0)
                            {
                                seekBar.setProgress(position);
                                String progressText = TimeFormatter.formatTime(position);
                                setCurrentTimeText(progressText);
                            }
                            else
                            {
                                seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                            }
                        }
                        
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000);
                    }
        }
    };

    /**
     * Starts playback with the specified player type
     * 
     * @param playerType  player type
     */
    private void playEpisode(PlayerType playerType)
    {
        // Chooses how to play the shown track. Local and asset items play directly. Downloadable
        // items need the cache and play from it when cached, stream when playerType is STREAM, and
        // otherwise start a download. Each play intent carries the track index, player type 2 and
        // the seek bar position, which is also saved to the cache.
        if (playlist != null)
        {
            if (playlist.isValidIndex(trackIndex))
            {
                // Reset the audio service and use this activity's playlist
                if (audioService != null)
                {
                    // The activity's playlist replaces the player's whatever the player is doing,
                    // and autoplay is switched on before the play command is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                        
                    audioService.setAutoPlay(true);
                }

                AudioItem item = playlist.getItem(trackIndex);

                if (item != null)
                {
                	if (item.isLocal() || item.isAsset())
                	{
	                    Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class); 
	                    intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
	                    intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
						
	                    // The seek bar's current progress becomes SEEK_TO, so playback resumes
	                    // where the bar shows, including a point restored from the cache.
	                    int position = getSeekPosition();
	                    intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", position);
                    
	                    // Save the start position in the cache
	                    if (audioCacheService != null)
	                        audioCacheService.setProgress(item.uri, position);
	                    
	                    setStatusText(CacheItem.CacheState.PLAYING);
	
	                    startAndBindAudioService(intent);
	                    return;
                	}
                	
                	if (! item.isStreamOnly())
                	{
	                	if (item.isDownloadable())
	                	{
		                	// Downloadable items need the cache service to choose between cache,
		                	// stream and download. Without it the user gets an error toast and
		                	// nothing plays.
		                	if (audioCacheService == null)
		                	{
			                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		                		return;
		                	}

		                	// Play from the cache
		                	if (audioCacheService.isCached(item.uri))
		                	{
			                    Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class); 
			                    intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
			                    intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);

			                    int position = getSeekPosition();
			                    intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", position);

			                    // Save the start position in the cache
			                    audioCacheService.setProgress(item.uri, position);

			                    CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
			                    // The status reads STREAMING instead of PLAYING when the player
			                    // already holds this file and is streaming it.
			                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
				                    if (audioService.isStreaming())
				                    	state = CacheItem.CacheState.STREAMING;
			                    setStatusText(state);
			                    	
			                    startAndBindAudioService(intent);
			                    return;
		                	}
		                	else
			                	if (playerType == PlayerType.STREAM)
			                	{
				                    Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class); 
				                    intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
				                    intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);

				                    int position = getSeekPosition();
				                    intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", position);

				                    // Save the start position in the cache
				                    audioCacheService.setProgress(item.uri, position);

				                    CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
				                    // Mirrors the cached branch: PLAYING replaces STREAMING when
				                    // the player already holds this file and plays it from a local
				                    // copy.
				                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
					                    if (audioService.isPlayingLocalFile())
					                    	state = CacheItem.CacheState.PLAYING;
				                    setStatusText(state);
				                    	
				                    startAndBindAudioService(intent);
			                	}
			                	else
			                	{
			                		// Start the download
				                	if (isDownloadable(item.uri))
					                	if (item.uri != null && item.uri.length() > 0)
					                	{
					                		// Before downloading, make sure that external storage is available
					                	    if (NetworkUtils.isDownloadAllowed())
					                	    {
						                		// Remember the starting point
						                		audioCacheService.setProgress(item.uri, getSeekPosition()); 
					                	    	
						                		// The true flag pairs with autoplay, as the false
						                		// calls in the menu handlers pair with an AUTOPLAY
						                		// false extra. A false result means the download was
						                		// not started, and a toast reports it.
						                		boolean downloading = audioCacheService.downloadAudio(item.uri, true);
						                		if (! downloading)
							                		Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							                }
					                	    else
						                		Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					                	}
			                	}
	                	}
                	}
                }
            }
        }
    }

    /**
     * Hides the download progress bar
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Restores the saved position and displays it in the seek bar
     * 
     * @param fileName  full name of the audio file
     */
    private void restoreDownloadProgress(String fileName)
    {
        // Only positive cached positions are applied. A position of 0 or below leaves the seek bar
        // and time text as they are.
        if (audioCacheService != null)
        {
			int position = audioCacheService.getProgress(fileName);

			if (position > 0)
            {
				if (getSeekBar() != null)
				{
					seekBar.setProgress(position);
				    setCurrentTimeText(TimeFormatter.formatTime(position));
				}
            }
        }
    }

    /**
     * Updates the cache status text. Call when file is first displayed. 
     */
    private void updateCacheStatus(String selectedFileName)
    {
        if (audioCacheService != null)
        {
        	// The raw cache status is shown with no default, so NONE goes to setStatusText
        	// unchanged.
        	CacheItem.CacheState status = audioCacheService.getStatus(selectedFileName);
            setStatusText(status);
        }
    }

    /**
     * Sets the seek bar total time text
     * 
     * @param totalTimeText  text to set
     */
    private void setTotalTimeText(String totalTimeText)
    {
        // Looks the view up once. Unlike statusText and seekBar, this reference is not cleared in
        // onStop.
        if (this.totalTimeText == null)
            this.totalTimeText = (TextView) findViewById(R.id.time_total);

        if (this.totalTimeText != null)
            this.totalTimeText.setText(totalTimeText);
    }

    /**
     * Makes the "go to current track" item visible if we have an audio service 
     * and the playlist's current index doesn't equal this activity's track index,
     * or invisible otherwise.
     */
    private void updateGoToCurrentTrackItem()
    {
        if (goToCurrentTrackItem != null)
        {
            // Only a real change toggles the item and invalidates the menu, so repeated calls do
            // not rebuild it each time. onPrepareOptionsMenu then sets the final visibility with
            // its own playlist check.
            boolean isVisible = goToCurrentTrackItem.isVisible();
            boolean makeVisible = audioService != null &&
                                  trackIndex != -1 &&
                                  isPlaylistActive() &&
                                  ! (playlist != null && playlist.getCurrentIndex() == trackIndex);

            // If the menu item's visibility will change, invalidate the options
            // menu to force a new call to onPrepareOptionsMenu()
            if (isVisible != makeVisible)
            {
                goToCurrentTrackItem.setVisible(makeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates the various items on the options menu as needed
     */
    private void updateMenuItems()
    {
        // Recomputes download, cancel and delete visibility, and invalidates the options menu only
        // if any item changed. Download needs a downloadable, uncached item whose state allows
        // download, cancel needs that item to be DOWNLOADING, and delete needs its file to be
        // cached. With no cache or no playlist, all three are hidden.
        boolean menuItemChange = false;
        
        if (audioCacheService != null && playlist != null)
        {    
            String fileName = getCurrentFilePath();
            AudioItem item = playlist.getItem(trackIndex);

        	boolean downloadable = item != null && item.isDownloadable() &&
                                   ! audioCacheService.isCached(fileName);

            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean visibility = downloadable && isDownloadable(fileName);
                if (visible != visibility)
                {
                    downloadItem.setVisible(visibility);
                    menuItemChange = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean visibility = downloadable &&
                                     audioCacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING;
                if (visible != visibility)
                {
                    cancelDownloadItem.setVisible(visibility);
                    menuItemChange = true;
                }
            }

            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean visibility = item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFilePath());
                if (visible != visibility)
                {
                    deleteItem.setVisible(visibility);
                    menuItemChange = true;
                }
            }
        }
        else
        {
            // Make sure that none of the download items are displayed
            if (downloadItem != null)
                if (downloadItem.isVisible())
                {
                    downloadItem.setVisible(false);
                    menuItemChange = true;
                }

            if (cancelDownloadItem != null)
                if (cancelDownloadItem.isVisible())
                {
                    cancelDownloadItem.setVisible(false);
                    menuItemChange = true;
                }

            if (deleteItem != null)
                if (deleteItem.isVisible())
                {
                    deleteItem.setVisible(false);
                    menuItemChange = true;
                }
        }

        // Menu was changed, so make sure that invalidation causes menu to be re-created
        if (menuItemChange)
            supportInvalidateOptionsMenu();
    }

    private void stopBlinking()
    {
        // Calls start on the BlinkController, whose runnable below flips currentTimeText between
        // visible and invisible.
        if (blinkController != null)
            blinkController.start();
    }

    private void startBlinking()
    {
        // Needs the time text to have been looked up already; the text is left visible and
        // steady.
        if (blinkController != null)
            if (currentTimeText != null)
            {
                blinkController.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
    }

    private void setCurrentTimeText(String currentTimeText)
    {
        // The view is looked up once here, and startBlinking depends on this reference having been
        // set.
        if (this.currentTimeText == null)
            this.currentTimeText = (TextView) findViewById(R.id.time_current);

        if (this.currentTimeText != null)
            this.currentTimeText.setText(currentTimeText);
    }

    /**
     * Controls the blinking of the current time text
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing happens until the time text has been looked up by setCurrentTimeText.
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Gets the current cache entry item status
     * 
     * @return cache item state; the default state if the item has none or cache is unavailable
     */
    private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState defaultState)
    {
        // Starts from NONE, so an unbound cache also yields the default. For example, a cache
        // state of DOWNLOADED with default PLAYING returns DOWNLOADED, while a cache state of NONE
        // returns PLAYING.
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        
        if (audioCacheService != null)
            state = audioCacheService.getStatus(fileName);

        if (state == CacheItem.CacheState.NONE)
            state = defaultState;
        
        return state;
    }

    private int getSeekPosition()
    {
        // The seek bar's progress is the resume point for playback and downloads. It is 0 when
        // there is no seek bar.
        if (getSeekBar() != null)
            return seekBar.getProgress();

        return 0;
    }

    private void setStatusText(CacheItem.CacheState state)
    {
        // Display status text
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        // STOPPED and READY clear the status line. Every other state shows the label from
        // getLabel.
        if (statusText != null)
            if (state == CacheItem.CacheState.STOPPED ||
                state == CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(state.getLabel(this));
    }

    private void setStatusMessage(String message)
    {
        // Display status text
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
           statusText.setText(message); 
    }

    /**
     * Returns whether the current playlist is active in the audio service
     */
    private boolean isPlaylistActive()
    {
        // True only with a bound player holding a playlist that isSamePlaylist accepts, whichever
        // track it is playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns whether the specified cached file is currently being downloaded
     * or queued
     */
    private boolean isQueued(String fileName)
    {
        // Both QUEUED and DOWNLOADING count, so cancel is offered before the transfer actually
        // begins.
        if (audioCacheService != null)
        {
        	CacheItem.CacheState state = audioCacheService.getStatus(fileName);
        	if (state != null)
	            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
	            	return true;
        }

        return false; 
    }

    /**
     * Returns whether the specified file may be downloaded, that is, the cache is available
     * and the file is not queued, downloading, downloaded or playing
     */
    private boolean isDownloadable(String fileName)
    {
        if (audioCacheService == null)
            return false;

        // Any state other than queued, downloading, downloaded or playing allows a download, so a
        // streaming, paused, cancelled or ERROR file can be downloaded again.
        CacheItem.CacheState state = audioCacheService.getStatus(fileName);

        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
               state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }
    
    /**
     * Returns whether the current active playing track is this screen's track
     */
    private boolean isPlayingCurrentTrack()
    {
        // Checks only that the shown track is the player's current track in this playlist. Callers
        // add isPlaying or isPaused where the play state matters.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
               audioService.currentTrackIndex == trackIndex; 
    }

    /**
     * Returns whether the specified file path is the file of this screen's track
     */
    private boolean isCurrentFile(String filePath)
    {
    	// Null and empty paths never match, so events with no file are never taken for the shown
    	// track, even when no track is shown.
    	return filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath());
    }
    
    /**
     * Returns the file path of this screen's track, or an empty string if none
     */
    private String getCurrentFilePath()
    {
        if (playlist != null)
        {
            // Returns the item's uri, or an empty string when there is no playlist or getItem
            // gives no item for trackIndex.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        
        return "";
    }

    /**
     * Pause playback
     */
    private void pausePlayback()
    {
        // The PAUSED status is written to the cache before the PAUSE intent is sent, so the cache
        // already reads paused when the player's state broadcast arrives.
        if (audioService != null && playlist != null)
            // Pause only if this screen's track is the one in the player
            if (isPlayingCurrentTrack())
            {
                // Set the status to paused before sending the pause command
                if (audioCacheService != null)
                	audioCacheService.setStatus(getCurrentFilePath(), CacheItem.CacheState.PAUSED);

                Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PAUSE", null, getApplicationContext(), AudioService.class); 
                startService(intent);
            }
    }
}
