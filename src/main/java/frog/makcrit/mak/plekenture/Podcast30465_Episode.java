/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, download, cancel or
 * delete it. Playback runs in a bound AudioService and the download cache in a bound
 * AudioCacheService. Both are bound in onStart and unbound in onStop, so every use of audioService
 * or audioCacheService is guarded against null. Changes from the services come back as local
 * broadcasts, which three inner receivers filter down to the displayed file. The state that ties
 * everything together is the playlist plus trackIndex: loadTrack sets them and fills the views,
 * and getCurrentFileName turns them into the file key used by the cache, the menus and the
 * broadcast filters.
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

import frog.makcrit.mak.plekenture.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for the episode at trackIndex within playlist. Whether a track counts as "active"
 * depends on the service's playlist matching this one and on its currentTrackIndex equalling
 * trackIndex, not just on the file name.
 */
public class Podcast30465_Episode extends AndromoActivity
{
    /**
     * Id looked up from the podcast class name, used for the analytics title
     */
    int themeId = -1;

    /**
     * Static, so every instance of this screen shares one checker. isParentReachable asks it with
     * the fixed key "material".
     */
    private static ParentChecker navigationHelper = new ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        // Reads the string array resource each time it is called, so nothing is cached here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() { return navigationHelper.isReachable(this, "material"); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return true; }


    //========================================================================
    // DynamicUI constants
    //========================================================================
    private int tintColor = 0xDFFFFFFF;


    private LocalBroadcastManager localBroadcastManager;
    /**
     * When true, onCreateOptionsMenu keeps the share item and forces it into the action bar with a
     * share icon. When false, the item is removed from the menu entirely.
     */
    private boolean showShareOption = true;

    /**
     * Static switch shared by all instances. It gates the download entries of the context menu and
     * all three download-related items in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;


    //========================================================================
    // Inner classes
    //========================================================================

    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            playTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Click handler for the pause button and for the buttons container while this track is
     * playing. pausePlayback ignores the click unless the service is on this exact track.
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Receives AudioService broadcasts through LocalBroadcastManager. It is registered in onStart
     * and unregistered in onStop, so it only updates the views while the screen is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each handled action returns or falls through to the end, so one broadcast updates
            // the screen for at most one action.
            String action = intent.getAction();

            if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action))
            {
                // Player state changed
                String stateName = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                int playerType = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("frog.makcrit.mak.plekenture.extra.CURRENT_ITEM");

                // The state only describes this screen when the service is in player type 2, the
                // playlist's current index is the displayed index, and the broadcast item matches
                // the playlist's current item. For example, if the service plays index 3 while
                // index 5 is shown, the else branch below resets the controls to idle.
                if (playerType == 2 && playlist != null && currentItem != null
                    && playlist.getCurrentIndex() == trackIndex
                    && currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // Control buttons
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    // Seekbar
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        startBlink();

                        // The cache status overrides the plain Playing label when the cache knows
                        // something more specific. A cached file stays labelled with its cache
                        // state, and NONE falls back to PLAYING.
                        CacheState cacheStatus = resolveCacheStatus(getCurrentFileName(), CacheState.PLAYING);
                        updateStatusText(cacheStatus);

                    } else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopBlink();

                        updateStatusText(CacheState.PAUSED);

                    } else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        startBlink();

                        CacheState cacheStatus = resolveCacheStatus(getCurrentFileName(), CacheState.STOPPED);
                        updateStatusText(cacheStatus);

                    } else if (state == AudioService.PlaybackState.Preparing)
                    {
                        startBlink();

                        // "Buffering" is only shown when the audio must come over the network: the
                        // item is downloadable and either the cache service is unbound or the file
                        // is not cached.
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()
                                && (audioCacheService == null || ! audioCacheService.isCached(item.uri)))
                            {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // Update menu
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoCurrentTrackItem();
                    }
                } else // The state change is not for the displayed track
                {
                    // Another track or playlist changed state, so this screen shows idle controls
                    // with a zeroed seek bar.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
                return;
            } else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action))
            {
                String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");

                // isCurrentFile rejects null and empty names, so a broadcast without a FILE extra
                // never moves this seek bar.
                if (isCurrentFile(filename))
                {
                    int position = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        // The broadcast position is written straight into the seek bar. It is on
                        // the same scale as the maximum set in loadTrack or updateSeekBar, and it
                        // is formatted as the elapsed time.
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null)
                    {
                        // The position is mirrored into the cache service so restoreProgress and
                        // updateSeekBar can show it later while the track is not playing.
                        audioCacheService.setProgress(filename, position);
                    }
                }
                return;
            } else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                ; // Nothing to do
            } else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action))
            {
                // This local trackIndex shadows the field, which is why the comparison qualifies
                // the field with the outer instance. An index of -1 means the extra was missing.
                int trackIndex = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", -1);
                // The screen only follows the player to another track when the service plays this
                // same playlist, so browsing an unrelated playlist is not pulled away.
                if (trackIndex != Podcast30465_Episode.this.trackIndex && isPlayingThisPlaylist())
                {
                    loadTrack(trackIndex);
                }
                return;
            } else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action))
            {
                // An error is only reflected while the audio service is bound; otherwise the
                // broadcast is ignored.
                if (audioService != null)
                {
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives AudioCacheService broadcasts. Every branch except LOADED acts only when the
     * broadcast's URI equals getCurrentFileName(), so events for other episodes leave this screen
     * untouched.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
                // LOADED only matters for the two cache files this screen selects and preloads
                // when the cache connects or restarts. Broadcasts about other cache files are
                // ignored.
                if (filename != null && (filename.equals("audio_cache.dat")
                                         || filename.equals("Podcast30465_cache.dat")))
                {
                    updateMenuItems();
                }

            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                // The length check matters because getCurrentFileName returns "" when no track is
                // shown, and an empty FROM_URI must not match it.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
                {
                    updateMenuItems();
                }

            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
                {
                    // A finished download or a file that was already cached both end the same way:
                    // the progress bar is hidden, and the menus switch from download to delete.
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheState.DOWNLOADED);

                    // Store the status, together with the playing position if known
                    if (fromUri != null && audioCacheService != null && playlist != null)
                    {
                        int position = -1;
                        // The position is only taken from the player when the service is on this
                        // exact track. Otherwise it stays -1, and only the DOWNLOADED status is
                        // stored, so the saved progress is left unchanged.
                        if (isCurrentTrackActive())
                        {
                            position = audioService.getPosition();
                        }
                        if (position != -1)
                        {
                            audioCacheService.setProgressStatus(fromUri, position, CacheState.DOWNLOADED);
                        } else
                        {
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }

            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED".equals(action))
            {
                final String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
                {
                    // The "deleted" text is temporary. The delayed runnable below puts back the
                    // status matching the current playback or cache state.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        // Restore the regular status text after a while
                        handler.postDelayed(new Runnable()
                        {
                            // Runs 4500 ms later on the main handler. The order is player playing,
                            // then player paused, then the cache's stored status. The cache status
                            // is used whenever the player is idle or unbound and the cache service
                            // is still bound.
                            @Override
                            public final void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        updateStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused())
                                    {
                                        updateStatusText(CacheState.PAUSED);
                                    } else if (audioCacheService != null)
                                    {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                    }
                                } else if (audioCacheService != null)
                                {
                                    updateStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // Show a Toast as well
                    Toast.makeText(Podcast30465_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
                {
                    updateStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }

            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
                {
                    String error = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");

                    // An empty or missing message falls back to the generic ERROR label. Otherwise
                    // the message is inserted into the error_message format string.
                    if (error == null || error.length() <= 0)
                    {
                        updateStatusText(CacheState.ERROR);
                    } else
                    {
                        setStatusText(context.getString(R.string.error_message, error));
                    }

                    updateMenuItems();
                }

            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String file = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");

                if (file != null && file.length() > 0 && file.equals(getCurrentFileName()))
                {
                    String statusName = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATUS");

                    if (statusName != null)
                    {
                        // STATUS must be a CacheState constant name, because valueOf throws on
                        // unknown names. A null STATUS is skipped by the check above.
                        CacheState state = CacheState.valueOf(statusName);
                        updateStatusText(state);
                        updateMenuItems();
                    }
                }

            }
        }
    }

    /**
     * Receives FileDownloader broadcasts for byte progress, cancellation and errors. Like the
     * cache receiver, it only reacts to broadcasts whose FROM_URI equals the displayed file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
                {
                    long progress = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.TOTAL_BYTES", 0);

                    // With a known total, the text reads "x of y" and the progress bar is driven.
                    // With an unknown total (zero), only the byte count is shown and the bar is
                    // left as it was.
                    if (total > 0)
                    {
                        setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // ProgressBar only takes int values, so both byte counts go through the
                        // same scaleBytes conversion. That keeps their ratio consistent.
                        int intProgress = TimeFormatter.scaleBytes(progress);
                        int intTotal = TimeFormatter.scaleBytes(total);

                        if (downloadProgress == null)
                        {
                            // The progress bar reference is looked up lazily and cached, because
                            // the first progress broadcast can arrive before anything else needed
                            // it.
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(intTotal);
                            downloadProgress.setProgress(intProgress);
                            // The bar hides itself when the scaled progress reaches the total. For
                            // example, 100 of 100 gives GONE and 40 of 100 gives VISIBLE.
                            downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE : View.GONE);
                        }
                    } else
                    {
                        setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }

            } else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
                {
                    updateStatusText(CacheState.CANCELLED);

                    // Cancel and error both hide the bar here. The cache service sends its own
                    // CANCELLED and ERROR broadcasts, which only update the text and the menus.
                    hideDownloadProgress();

                    updateMenuItems();
                }

            } else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
                {
                    String error = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");

                    if (error == null || error.length() <= 0)
                    {
                        updateStatusText(CacheState.ERROR);
                    } else
                    {
                        setStatusText(context.getString(R.string.error_message, error));
                    }

                    hideDownloadProgress();

                    updateMenuItems();
                }

            }
        }
    }


    //========================================================================
    // Member variables
    //========================================================================
    private boolean serviceBound;
    /**
     * serviceBinding is set just before bindService, so onStart does not issue a second bind while
     * the first is pending. serviceBound becomes true only once onServiceConnected obtains a
     * service, and onStop clears both flags.
     */
    private boolean serviceBinding;
    /**
     * Same pair of flags for the cache service. cacheBound is set in onServiceConnected even if
     * the weak reference yields no service, so it only means the connection exists.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Non-null only between a successful onServiceConnected and onServiceDisconnected or onStop.
     * Every reader must check it.
     */
    private AudioService audioService;
    /**
     * Non-null only while the cache service is bound. All download, cache status and
     * saved-progress features degrade to no-ops or direct startService intents when it is null.
     */
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Comes from Podcast30465_PlaylistManager in onStart or onNewIntent, or is adopted from the
     * audio service when the service's playlist belongs to this screen or is the same playlist.
     */
    private Playlist playlist;
    /**
     * -1 means no track shown. It changes only inside loadTrack and when restored from the "Track"
     * saved-state key, so together with playlist it defines the current file.
     */
    private int trackIndex = -1;

    /**
     * Reloaded from the podcast preferences in every onStart. It decides between streaming and
     * downloading for downloadable items that are not cached yet.
     */
    private PlayerType playerMode = PlayerType.STREAM; // Preference

    /**
     * Created with the activity, so it posts to the main thread. It is only used for the delayed
     * status restore after a deletion.
     */
    private final Handler handler = new Handler();

    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    private TextView statusText;

    private ProgressBar downloadProgress;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Options menu references are null until onCreateOptionsMenu runs. Every updater checks them
     * first.
     */
    private MenuItem gotoCurrentTrackItem;

    private MenuItem downloadItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    /**
     * The container around the play and pause icons. Its click listener is swapped by
     * updatePlayPauseButtons, so a tap on it toggles playback.
     */
    private View buttonsView;

    /**
     * Looked up lazily by getSeekBar and reset to null in onStop. updateSeekBar always looks it up
     * again.
     */
    private SeekBar seekBar;

    private TextView totalTimeText;

    private TextView currentTimeText;

    //========================================================================
    // Status text and seekbar
    //========================================================================

    private SeekBar getSeekBar()
    {
        // Lazy lookup so callers work before and after onStop clears the cached reference. It
        // still returns null if the layout has no seek bar.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's view of the file and falls back when the cache is unbound or reports
     * NONE. For example, DOWNLOADED is returned unchanged, while NONE with fallback PLAYING yields
     * PLAYING.
     */
    private CacheState resolveCacheStatus(String filename, CacheState fallback)
    {
        final CacheState state = audioCacheService != null
            ? audioCacheService.getStatus(filename)
            : CacheState.NONE;
        return state != CacheState.NONE ? state : fallback;
    }

    private void applyIconTint(int animatedColor)
    {
        // -1 means no swatch color was supplied, so the tint comes from the toolbar_theme
        // attribute. A theme reference of 0 means the attribute did not resolve, and the previous
        // tint is kept.
        if (animatedColor == -1)
        {
            // Take the color from the toolbar theme
            int themeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRef != 0)
            {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeRef));
            }
        } else
        {
            tintColor = animatedColor;
        }

        // The tint goes on the play and pause icons and on five text views. These locals shadow
        // the cached fields, so this lookup does not fill the caches used elsewhere.
        ImageView playButtonIcon = (ImageView) findViewById(R.id.play);
        if (playButtonIcon != null)
        {
            playButtonIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonIcon = (ImageView) findViewById(R.id.pause);
        if (pauseButtonIcon != null)
        {
            pauseButtonIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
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

    private void startAndBindService(Intent serviceIntent)
    {
        // The service is started before binding, so it keeps running after this screen unbinds in
        // onStop.
        startService(serviceIntent);

        // Only the first call binds, and the seek bar is then synced in onServiceConnected. When
        // already bound, no connection callback will come, so the seek bar is refreshed right
        // away.
        if (! serviceBound)
        {
            serviceBinding = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else
        {
            updateSeekBar();
        }
    }

    private static void addMenuItem(ContextMenu menu, int menuId, int resId)
    {
        // Skips ids the menu already contains, so the same entry is not added twice while building
        // the context menu.
        if (menu.findItem(menuId) == null)
        {
            menu.add(Menu.NONE, menuId, Menu.NONE, resId);
        }
    }

    private void updateStatusText(CacheState cacheStatus)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            // STOPPED and READY clear the status line rather than showing a label. Every other
            // state shows its own label.
            if (cacheStatus == CacheState.STOPPED || cacheStatus == CacheState.READY)
            {
                statusText.setText("");
            } else
            {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlayActive)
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

        // The container's click action follows the visible icon: pause while playing, play
        // otherwise.
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(
                isPlayActive ? pauseClickListener : playClickListener
                          );
        }
        if (playButton != null)
        {
            // The two buttons swap visibility, so whenever both exist exactly one of them shows.
            // Play is shown when idle and pause when playing.
            playButton.setVisibility(isPlayActive ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlayActive ? View.VISIBLE : View.GONE);
        }
    }

    private boolean canDownload(String filename)
    {
        // Nothing can be downloaded without the cache service, so every download entry stays
        // hidden while it is unbound.
        if (audioCacheService == null)
        {
            return false;
        }

        CacheState state = audioCacheService.getStatus(filename);
        // A download is allowed in any state except queued, downloading, downloaded or playing.
        // For example, CANCELLED or ERROR allow a retry.
        return (state != CacheState.QUEUED)
               && (state != CacheState.DOWNLOADING)
               && (state != CacheState.DOWNLOADED)
               && (state != CacheState.PLAYING);
    }

    private void playTrack(PlayerType playerType)
    {
        // Ignores the call until a playlist is loaded and trackIndex points inside it, for example
        // while trackIndex is still -1.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }

        // When bound, the service gets this playlist, player type 2 and autoplay before the PLAY
        // intent is sent, so the intent's TRACK_INDEX refers to this playlist.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
        {
            return;
        }

        // There are three ways to play. Local and asset files play directly. Downloadable items
        // play from the cache or stream, or are downloaded when the mode is not STREAM.
        if (item.isLocal() || item.isAsset())
        {
            // Play stored file

            Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null,
                                              getApplicationContext(),
                                              AudioService.class);
            serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);

            // Playback starts where the seek bar shows, which may be progress restored from the
            // cache. The same position is written back to the cache first.
            int seekPosition = getSeekPosition();
            serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null)
            {
                audioCacheService.setProgress(item.uri, seekPosition);
            }

            updateStatusText(CacheState.PLAYING);

            startAndBindService(serviceIntent);

        } else if (!item.isStreamOnly() && item.isDownloadable())
        {
            // Downloadable items need the cache service to decide between cache, stream and
            // download, so the user is told when it is missing.
            if (audioCacheService == null)
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioCacheService.isCached(item.uri))
            {
                // Play from the cache
                Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null,
                                                  getApplicationContext(),
                                                  AudioService.class);
                serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);

                int seekPosition = getSeekPosition();
                serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress(item.uri, seekPosition);

                boolean isPlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                // A cached file is labelled STREAMING only when the service is already on this
                // file and reports streaming. Otherwise it is labelled PLAYING.
                updateStatusText(isPlaying && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);

                startAndBindService(serviceIntent);
            } else if (playerType == PlayerType.STREAM)
            {
                // Stream, because mode is set to STREAM

                Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null,
                                                  getApplicationContext(),
                                                  AudioService.class);
                serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);

                int seekPosition = getSeekPosition();
                serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress(item.uri, seekPosition);

                boolean isLocal = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                // In stream mode, the label is PLAYING only if the service is already on this file
                // and playing it locally. Otherwise it is STREAMING.
                updateStatusText(isLocal && audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING);

                startAndBindService(serviceIntent);
            } else if (canDownload(item.uri))
            {
                // Download mode
                final String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0)
                {
                    // A download only starts when the network utility allows it. Otherwise the
                    // user gets the external-storage error.
                    if (NetworkUtils.isDownloadAllowed())
                    {
                        int seekPosition = getSeekPosition();
                        audioCacheService.setProgress(item.uri, seekPosition);

                        // The second argument of downloadAudio is true here, while the
                        // download-only menu entries pass false.
                        boolean downloadStarted = audioCacheService.downloadAudio(fromUri, true);

                        if (!downloadStarted)
                        {
                            Toast.makeText(Podcast30465_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(Podcast30465_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Used for the cancel entries: a download can be cancelled while queued or running. This
     * returns false while the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String filename)
    {
        if (audioCacheService == null) { return false; }

        CacheState state = audioCacheService.getStatus(filename);
        return (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
    }

    private void loadTrack(int index)
    {
        if (playlist == null)
        {
            return;
        }

        final AudioItem item = playlist.getItem(index);

        // A missing item leaves trackIndex and every view unchanged, so an out-of-range index has
        // no effect.
        if (item == null)
        {
            return;
        } else
        {
            trackIndex = index;
        }

        // Add date text
        String dateText = item.year;
        {
            // When the year parses as a date, it is shown relative to now with abbreviated units
            // and months. Otherwise the raw string is shown, and an empty value hides the date
            // view below.
            if (item.year != null && item.year.length() > 0)
            {
                java.util.Date date = DateParser.parse(item.year);
                java.util.Date now = new java.util.Date();
                if (date != null)
                {
                    dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                }
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
        {
            titleText.setText(item.title);
        }

        TextView trackIndexText = (TextView) findViewById(R.id.track_text);
        {
            if (trackIndex != -1 && playlist != null)
            {
                // Shown one-based. For example, trackIndex 0 in a 12-item playlist gives the
                // x_of_y string with 1 and 12.
                String trackInfoText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (trackIndexText != null)
                {
                    trackIndexText.setText(trackInfoText);
                    trackIndexText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (trackIndexText != null)
                {
                    trackIndexText.setVisibility(View.GONE);
                }
            }
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        {
            if (dateText != null && dateText.length() > 0)
            {
                if (dateTextView != null)
                {
                    dateTextView.setText(dateText);
                    dateTextView.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (dateTextView != null)
                {
                    dateTextView.setVisibility(View.GONE);
                }
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null)
        {
            String description = item.description;
            // A null description shows the no_description placeholder, while an empty string is
            // shown as is.
            descriptionText.setText(description == null ? getString(R.string.no_description)
                                    : description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line); // Separator
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        {
            String artistName = "";
            if (artistName != null && artistName.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null)
                {
                    artistText.setText(artistName);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }
        }

        // The status comes from the cache first. The player-state block further down then
        // overrides it when the service is bound.
        updateStatusFor(item.uri);

        String filename = item.uri;
        final CacheState state = audioCacheService != null ? audioCacheService.getStatus(filename) : CacheState.NONE;

        // The download bar is only kept for a file that is still downloading, so switching tracks
        // does not leave another file's bar visible.
        if (state != CacheState.DOWNLOADING)
        {
            hideDownloadProgress();
        }

        // Saved progress is applied before the player state is read, so a track that is not
        // playing still shows where the user left off.
        restoreProgress(item.uri);

        if (item.duration > 0)
        {
            // Show duration
            setTotalTimeText(TimeFormatter.formatDuration(item.duration));
            // item.duration is multiplied by 1000 for the seek bar maximum. For example, a
            // duration of 90 gives a maximum of 90000, matching the scale of positions from the
            // service.
            if (getSeekBar() != null)
            {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // The menu visibility is recomputed because trackIndex may now equal or differ from the
        // service's current track.
        updateGotoCurrentTrackItem();

        updateMenuItems();

        if (audioService != null)
        {
            // The same state mapping as the STATE_CHANGED broadcast is applied here, so the screen
            // is right even when no broadcast follows loading.
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState playerState = audioService.getState();

            if (playerState == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                startBlink();
                updateStatusText(resolveCacheStatus(getCurrentFileName(), CacheState.PLAYING));

            } else if (playerState == AudioService.PlaybackState.Paused)
            {
                stopBlink();
                updateStatusText(CacheState.PAUSED);

            } else if (playerState == AudioService.PlaybackState.Stopped)
            {
                resetSeekBar();
                startBlink();
                updateStatusText(resolveCacheStatus(getCurrentFileName(), CacheState.STOPPED));

            } else if (playerState == AudioService.PlaybackState.Preparing)
            {
                startBlink();

                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && (audioCacheService == null || ! audioCacheService.isCached(trackItem.uri)))
                    {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (")
            .append(AppNames.getName(this, themeId))
            .append(")");
    }

    private boolean isPlayingThisPlaylist()
    {
        // True when the service holds this same playlist, whatever track it is on.
        return audioService != null && playlist != null
               && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrackActive()
    {
        // Stricter than isPlayingThisPlaylist: the service's current track must also be the
        // displayed one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    private boolean isCurrentFile(String filename)
    {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFileName());
    }

    private void pausePlayback()
    {
        if (audioService != null && playlist != null)
        {
            // Pausing is only sent when the service is on the displayed track, so pausing from
            // another episode's screen does nothing.
            boolean ctaPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (ctaPlaying)
            {
                if (audioCacheService != null)
                {
                    // PAUSED is written to the cache before the PAUSE intent, so the stored status
                    // matches the intended state even before the service broadcasts.
                    audioCacheService.setStatus(getCurrentFileName(), CacheState.PAUSED);
                }

                Intent pauseIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PAUSE", null,
                                                getApplicationContext(),
                                                AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    private void setStatusText(String status)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            statusText.setText(status);
        }
    }

    private int getSeekPosition()
    {
        if (getSeekBar() != null)
        {
            // The seek bar progress serves as the resume position for playTrack, or 0 when no seek
            // bar exists.
            return seekBar.getProgress();
        }

        return 0;
    }

    private void updateStatusFor(String fromUri)
    {
        if (audioCacheService != null)
        {
            CacheState cacheStatus = audioCacheService.getStatus(fromUri);

            updateStatusText(cacheStatus);
        }
    }

    private String getCurrentFileName()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                return item.uri;
            }
        }

        // "" stands for no current file. Every filename comparison in the receivers also requires
        // a non-empty name, so "" never matches a broadcast.
        return "";
    }

    private void restoreProgress(String filename)
    {
        if (audioCacheService != null)
        {
            int progress = audioCacheService.getProgress(filename);

            // Only positive progress is applied. A stored 0 leaves the bar and the time text as
            // they are.
            if (progress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatTime(progress));
            }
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

    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    private void updateGotoCurrentTrackItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean current = gotoCurrentTrackItem.isVisible();
            boolean update = false;

            // Visible only when the service plays this playlist and its current index is
            // elsewhere, so the item offers a jump back to what is playing.
            if (audioService != null && trackIndex != -1
                    && isPlayingThisPlaylist()
                    && (playlist == null || playlist.getCurrentIndex() != trackIndex)
               )
            {
                update = true;
            }

            // The menu is only invalidated on a real change, which avoids rebuilding it on every
            // broadcast.
            if (current != update)
            {
                gotoCurrentTrackItem.setVisible(update);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    /**
     * Toggles the three download items incrementally and invalidates the menu once at the end if
     * any of them changed. onPrepareOptionsMenu then recomputes them, including the
     * downloadEnabled switch and the queued-or-downloading rule for cancel.
     */
    private void updateMenuItems()
    {
        boolean invalidateOptionsMenu = false;

        // Menus can be null

        if (audioCacheService != null && playlist != null)
        {
            final String filenameCurrent = getCurrentFileName();

            final AudioItem item = playlist.getItem(trackIndex);
            // Cacheable means downloadable and not yet in the cache. Download and cancel both
            // require it, while delete requires the opposite.
            final boolean isCacheable = (item != null && item.isDownloadable() && !audioCacheService.isCached(filenameCurrent));

            if (downloadItem != null)
            {
                boolean isCurrentVisible = downloadItem.isVisible();
                boolean newVisible = isCacheable && canDownload(filenameCurrent);

                if (isCurrentVisible != newVisible)
                {
                    downloadItem.setVisible(newVisible);
                    invalidateOptionsMenu = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean isCurrentVisible = cancelDownloadItem.isVisible();
                boolean newVisible = isCacheable
                                     && audioCacheService != null && audioCacheService.getStatus(filenameCurrent) == CacheState.DOWNLOADING;

                if (isCurrentVisible != newVisible)
                {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidateOptionsMenu = true;
                }
            }

            if (deleteItem != null)
            {
                boolean current = deleteItem.isVisible();
                boolean update = item != null && item.isDownloadable() && audioCacheService.isCached(filenameCurrent);

                if (current != update)
                {
                    deleteItem.setVisible(update);
                    invalidateOptionsMenu = true;
                }
            }
        } else
        {
            // Without the cache service or a playlist, any visible download, cancel or delete item
            // is hidden.
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }

            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
        }

        if (invalidateOptionsMenu)
        {
            supportInvalidateOptionsMenu();
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            // Only the progress and elapsed time are reset. The seek bar maximum and total time
            // stay as they were.
            seekBar.setProgress(0);
        }

        final String timeText = "0:00";
        setCurrentTimeText(timeText);
    }

    private void updateSeekBar()
    {
        // The seek bar is always looked up again here rather than trusted from the cache, because
        // onStop cleared it and the view may have been recreated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null)
        {
            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean currentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
            // The service's position and duration are only trusted when it is prepared and on this
            // exact track. Otherwise the progress stored in the cache is shown.
            boolean ready = audioService.isPrepared() && currentTrack;

            if (ready)
            {
                // The maximum comes from the service's duration, replacing the item duration set
                // in loadTrack once playback is prepared.
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                String timeText;

                if (position > 0)
                {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.formatTime(position);
                } else
                {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }

                setCurrentTimeText(timeText);

                int duration = audioService.getDuration();
                String totalTimeText = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
                setTotalTimeText(totalTimeText);

                if (audioService.isPlaying())
                {
                    // Starts the once-per-second refresh, which keeps rescheduling itself only
                    // while the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else
            {
                AudioItem item = null;
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                }

                // Take the stored progress from the cache
                if (audioCacheService != null && item != null)
                {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
            }

            // A new listener is installed on every call. Only changes made by the user are acted
            // on, so setProgress calls from the code do not seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        // A drag seeks the player only when it is on this track. On another track
                        // the drag just moves the bar and saves the position, so the next
                        // playTrack starts there.
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex)
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(getCurrentFileName(), progress);
                        }
                    }
                }
            });

            // The play and pause icons match the real player only when it plays this track.
            // Otherwise play is shown.
            boolean isPlayActive = audioService.isPlaying() && currentTrack;
            updatePlayPauseButtons(isPlayActive);
        }
    }

    private void stopBlink()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    private void startBlink()
    {
        if (blinkController != null && currentTimeText != null)
        {
            blinkController.stop();
            // The blink runnable may have left the current time INVISIBLE, so it is made visible
            // again here.
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef, which can yield null. In that
            // case the connection is ignored and serviceBound stays false.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null)
            {
                return;
            }
            serviceBound = true;

            // The seek bar is synced first so a track already playing in the service shows its
            // position at once.
            updateSeekBar();

            if (playlist != null)
            {
                Playlist aplaylist = audioService.getPlaylist();
                // An empty service gets this playlist. If the playlists are the same, this screen
                // switches to the service's instance so both share one current index.
                if (aplaylist == null || aplaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else
                {
                    if (playlist.isSamePlaylist(aplaylist))
                    {
                        playlist = aplaylist;
                    } else
                    {
                        // Replace the service playlist only when it is not active
                        if (aplaylist.playerState != AudioService.PlaybackState.Preparing
                            && aplaylist.playerState != AudioService.PlaybackState.Playing
                            && aplaylist.playerState != AudioService.PlaybackState.Paused)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Forces onPrepareOptionsMenu to rerun now that the service, and with it the
                // go-to-current-track rule, is available.
                supportInvalidateOptionsMenu();

                // When the displayed track is the service's paused track, the current time
                // blinks.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem item = playlist.getCurrentItem();

                    if (item != null && item.isSameAs(audioService.getCurrentItem()))
                    {
                        stopBlink();
                    }
                }
            }
            // If not then get one from service
            else
            {
                Playlist aplaylist = audioService.getPlaylist();

                // With no playlist of its own, the screen adopts the service's non-empty type-2
                // playlist. It does so only if the playlist names this class as its owner or the
                // class name contains the playlist's fragment, and then it shows the playlist's
                // current index.
                if (aplaylist != null && aplaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String className = Podcast30465_Episode.this.getClass().getName();

                    if (className.equals(aplaylist.ownerClassName)
                            || className.contains(aplaylist.classNameFragment))
                    {
                        // The service playlist belongs to this activity
                        playlist = aplaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
            // The system dropped the service, so the reference is cleared. serviceBinding is left
            // as it was, so onStart does not bind again until onStop resets the flags.
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            if (audioCacheService != null)
            {
                // The connection selects audio_cache.dat and preloads this podcast's cache file.
                // The LOADED broadcast for either name later refreshes the menus.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preload("Podcast30465_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateStatusFor(item.uri);

                        boolean currentTrack = audioService != null &&
                                               (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

                        // Show the stored progress only if it is not the playing track
                        if (!currentTrack)
                        {
                            restoreProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * The runnable flips the current time between visible and invisible on each run, using
     * blinkVisible as the toggle.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    private boolean blinkVisible;

    /**
     * Refreshes the seek bar from the service once a second. It reschedules only while the service
     * reports playing, so a pause produces one final update and then the loop ends.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null)
            {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused()))
                {
                    // Determine from trackIndex whether it's this track that is playing
                    boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

                    boolean currentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;

                    if (currentTrack)
                    {
                        int position = audioService.getPosition();

                        if (position > 0)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        } else
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                    {
                        // Reposts itself on the seek bar, so the loop lives only as long as the
                        // service keeps playing.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() { setContentView(R.layout.audio_episode_main); }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30465_activity_title);

        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null)
        {
            // The stub inflates the controls layout. With the inflated id set to NO_ID, the
            // inflated root keeps the id from its own layout. If inflation yields nothing, the
            // stub is hidden.
            musicControlsView.setLayoutResource(R.layout.episode_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            View musicControlsInflated = musicControlsView.inflate();

            if (musicControlsInflated == null)
            {
                musicControlsView.setVisibility(View.GONE);
            }
        }


        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);

            // Registering the buttons for a context menu makes a long press open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);

            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        if (themeId == -1)
        {
            themeId = AppNames.getId(this, "frog.makcrit.mak.plekenture.Podcast30465");
        }

        if (savedInstanceState != null)
        {
            // Restore the displayed track
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }


        // Track index passed with the starting intent
        if (playlist != null && this.trackIndex == -1)
        {
            Intent intent = getIntent();

            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Get the last playlist from the manager
                playlist = Podcast30465_PlaylistManager.getCurrentPlaylist();

                loadTrack(trackIndex);
            }
        }

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set the initial icon tint
        applyIconTint(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Every entry depends on the cache service and the playlist. While either is missing, the
        // menu shows only its header title.
        if (audioCacheService != null && playlist != null)
        {
            final String filenameCurrent = getCurrentFileName();

            final AudioItem item = playlist.getItem(trackIndex);
            final boolean isCacheable = (item != null && item.isDownloadable() && ! audioCacheService.isCached(filenameCurrent));

            // Entries 11 to 19 map one-to-one to the cases in onContextItemSelected. This branch
            // covers tracks not yet cached: download, cancel and stream, plus pause and stop when
            // this track is active.
            if (isCacheable)
            {
                // May have a downloadable file
                if (downloadEnabled && canDownload(filenameCurrent))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileName()))
                {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String fileName = getCurrentFileName();
                CacheState state = audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheState.NONE;
                // Stream is offered only while the file is in none of the streaming, downloading,
                // downloaded, playing or paused states.
                boolean streamAsWell = audioCacheService != null && state != CacheState.STREAMING && state != CacheState.DOWNLOADING
                                       && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;

                if (streamAsWell)
                {
                    // Show 'stream'
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // The current track is playing
                if (isCurrentTrackActive() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }

            } else
            {
                if (audioService == null)
                {
                    if (! isCurrentTrackActive() || ! audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else
                {
                    if (! isCurrentTrackActive() || ! audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    // The current track is playing
                    if (isCurrentTrackActive() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind available?
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // The file has been downloaded
            if (audioCacheService.isCached(getCurrentFileName()))
            {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case 11: // Download file and play when finished

                if (playlist == null)
                {
                    return true;
                }

                final AudioItem item1 = playlist.getItem(trackIndex);
                if (item1 == null)
                {
                    return true;
                }

                // A fresh id is used for the pending intent that plays the track once the download
                // finishes.
                int notificationId = IdGenerator.next();
                PendingIntent pi = Podcast30465.buildPlayPendingIntent(this, playlist, trackIndex, item1.title, notificationId);

                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFileName(), false, true, pi); // Autoplay
                } else
                {
                    Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null,
                                                      getApplicationContext(),
                                                      AudioCacheService.class);
                    serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileName());
                    serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                    serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", pi);
                    startService(serviceIntent);
                }
                getActivityTitleForAnalytics();
                return true;
            case 12: // Download file (only)

                if (audioCacheService != null)
                {
                    audioCacheService.downloadAudio(getCurrentFileName(), false);
                } else
                {
                    Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null,
                                                      getApplicationContext(),
                                                      AudioCacheService.class);
                    serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileName());
                    serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case 13: // Cancel file download

                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case 14: // Stream item

                // Forces streaming for this call, whatever the preferred player mode is.
                playTrack(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                return true;
            case 15: // Play

                playTrack(playerMode);
                getActivityTitleForAnalytics();
                return true;
            case 16: // Pause

                if (isCurrentTrackActive())
                {
                    pausePlayback();
                }
                return true;
            case 17: // Stop

                if (isPlayingThisPlaylist())
                {
                    intent = new Intent("frog.makcrit.mak.plekenture.audio.action.STOP", null,
                                        getApplicationContext(),
                                        AudioService.class);

                    startService(intent);
                }
                return true;
            case 18: // Rewind

                // Rewind seeks the service to 0 whenever it plays this playlist. It resets the
                // progress saved for the playlist's current item, and touches the seek bar only if
                // this track is active.
                if (isPlayingThisPlaylist())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem trackItem = playlist.getCurrentItem();
                        if (trackItem != null)
                        {
                            audioCacheService.setProgress(trackItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);

                        String progressText = "0:00";
                        setCurrentTimeText(progressText);
                    }
                }
                return true;
            case 19: // Delete
                if (audioCacheService != null)
                {
                    // Deletion either goes to the bound cache service or to a DELETE intent. The
                    // DELETED broadcast then updates the status and the menus.
                    audioCacheService.deleteCached(getCurrentFileName());
                } else
                {
                    intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                    intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        // setIntent makes later getIntent calls, such as the fallback in onStart, see the new
        // extras.
        setIntent(intent);

        Playlist playlist = null;

        // The playlist is replaced only when the manager has one. A missing TRACK_INDEX keeps the
        // displayed track.
        playlist = Podcast30465_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
            this.playlist = playlist;
        }

        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1)
        {
            loadTrack(trackIndex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references let updateMenuItems and onPrepareOptionsMenu toggle the items later
        // without looking them up again.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);

        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast30465_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.share:
                // The share text is built as title, then an optional part in parentheses, then the
                // URI. For example, title "Ep", artist "A", album "B" and a parseable date give
                // "Ep (A, B, <date>) <uri>".
                String text = "";
                String title = getTitle().toString();

                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);

                    if (item1 != null)
                    {
                        String s = item1.title;
                        String artist = item1.artist;
                        String album = item1.album;
                        String date = item1.year;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        // Attempt: "Title (Artist, Album, Date)"

                        if (hasArtist || hasAlbum || hasDate)
                        {
                            s += " (";

                            if (hasArtist)
                            {
                                s += artist;

                                if (hasAlbum)
                                {
                                    s += ", " + album;
                                }

                                if (hasDate)
                                {
                                    Date d = DateParser.parse(date);

                                    if (d != null)
                                    {
                                        s += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                            } else if (hasAlbum)
                            {
                                s += album;

                                if (hasDate)
                                {
                                    Date d = DateParser.parse(date);

                                    if (d != null)
                                    {
                                        s += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate)
                            {
                                Date d = DateParser.parse(date);

                                if (d != null)
                                {
                                    s += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            s += ")";
                        }

                        s += " ";

                        s += item1.uri;

                        text = s;
                    }

                    // This replaces the window title with the built text even when the item was
                    // missing and the text is still empty.
                    title = text;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                startActivity(intent);
                return true;
            case R.id.goto_current_track:

                if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    // -1 from getCurrentIndex means the playlist has no current track, which is
                    // reported with a toast.
                    if (index != -1)
                    {
                        loadTrack(index);

                        return true;
                    } else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            case R.id.rewind:
                if (isPlayingThisPlaylist())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem trackItem = playlist.getCurrentItem();
                        if (trackItem != null)
                        {
                            audioCacheService.setProgress(trackItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);

                        String progressText = "0:00";
                        setCurrentTimeText(progressText);
                    }
                }
                return true;
            case R.id.stop:
                if (isPlayingThisPlaylist())
                {
                    Intent stopIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.STOP", null,
                                                   getApplicationContext(),
                                                   AudioService.class);

                    startService(stopIntent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null)
                {
                    audioCacheService.downloadAudio(getCurrentFileName(), false);
                } else
                {
                    Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null,
                                                      getApplicationContext(),
                                                      AudioCacheService.class);
                    serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileName());
                    serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);

                    startService(serviceIntent);
                }
                return true;
            case R.id.cancel_download:

                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case R.id.delete:

                if (audioCacheService != null)
                {
                    audioCacheService.deleteCached(getCurrentFileName());
                } else
                {
                    intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                    intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }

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
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentTrackItem != null)
        {
            // Shown only when the service holds this playlist and its current index is set and
            // differs from the displayed track.
            if (playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Menus can be null

        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            final String filenameCurrent = getCurrentFileName();

            final AudioItem item = playlist.getItem(trackIndex);
            final boolean isCacheable = (item != null && item.isDownloadable() && ! audioCacheService.isCached(filenameCurrent));

            if (downloadItem != null)
            {
                downloadItem.setVisible(isCacheable && canDownload(filenameCurrent));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(filenameCurrent));
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(filenameCurrent));
            }
        } else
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
    public void onBackPressed()
    {
        finish();

        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Read back under the same key in onCreate, so the displayed track survives recreation.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // A screen opened without a playlist takes the manager's last one here, before the
        // services connect.
        if (playlist == null)
        {
            // Get the last playlist from the manager
            playlist = Podcast30465_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            int trackIndex = -1;

            // An index already held, for example one restored from saved state, wins over the
            // intent's TRACK_INDEX.
            if (this.trackIndex != -1)
            {
                trackIndex = this.trackIndex;
                loadTrack(trackIndex);
            } else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                    {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Re-read on every start, so a change made on the preferences screen applies when
        // returning.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service if not bound yet
        if (! serviceBound && ! serviceBinding)
        {
            serviceBinding = true;

            // Only bound here, not started. The service is started later by startAndBindService
            // when the user plays.
            Intent serviceIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null,
                                              getApplicationContext(),
                                              AudioService.class);
            serviceIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (! cacheBound && ! cacheBinding)
        {
            cacheBinding = true;

            Intent cacheServiceIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.START", null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);

            startService(cacheServiceIntent);
            // The cache service is started and bound. BIND_IMPORTANT raises its priority while
            // this screen holds the binding.
            bindService(cacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else
        {
            // When the cache is still bound, the files are reselected directly, because no new
            // onServiceConnected will run.
            if (cacheBound && audioCacheService != null)
            {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preload("Podcast30465_cache.dat");
            }
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // clears the field, so every start registers each receiver once.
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
            {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null)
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

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Syncs the seek bar with whatever is already bound or stored. This is a no-op until a
        // service connects.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is requested before the cache reference is cleared, so it still receives the
        // bound instance.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached view references are dropped, so lazy lookups find fresh views after a restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * Last animated toolbar color applied to the control and header backgrounds.
     */
    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int animatedColor, int animatedPrimary)
    {
        // -1 means no swatch color. The backgrounds then keep their current color, while the tint
        // still falls back to the toolbar theme.
        if (animatedColor != -1)
        {
            toolbarColor = animatedColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null)
            {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyIconTint(animatedPrimary);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the ad into the same container onCreate used, once the delayed load fires.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
