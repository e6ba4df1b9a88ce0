/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, an audio player and an audio cache. onStart picks up the playlist
 * and track, binds both services and registers three local broadcast receivers; onStop saves the
 * cache, unbinds both and unregisters the receivers, so both service fields are null between a
 * stop and the next connection. The service connections reconcile this screen's playlist with the
 * one the audio service holds, then helper methods refresh the seek bar, play and pause buttons,
 * status text and menu items. User actions go out as direct service calls when a service is bound,
 * or as start-service intents otherwise, and results come back as broadcasts that the inner
 * receivers turn into the same UI updates.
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

public class Podcast30461_Episode extends AndromoActivity {
    /**
     * Static, so it is shared by every instance of this screen; it gates the download entries in
     * both the context menu and the options menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static helper consulted by isParentReachable with the "material" key.
     */
    private static ParentChecker themeChecker = new ParentChecker();
    /**
     * Stays -1 until onCreate looks the id up by the podcast's class name through AppNames.
     */
    int podcastId = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Index into playlist of the episode on screen; -1 means none. Only loadTrack sets it, and
     * only for an index that yields an item, so an invalid index leaves the previous episode
     * shown.
     */
    private int trackIndex = -1;
    /**
     * Holds the last toolbar swatch colour passed to onToolbarSwatchReady, used as background for
     * the controls and header.
     */
    private int toolbarColor;
    private Playlist playlist;
    /**
     * These four items are captured in onCreateOptionsMenu and stay null until the menu exists, so
     * every updater checks them for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * audioBinding is set when bindService is called and audioBound when the connection arrives;
     * onStart binds only while both are false, which stops repeated starts from stacking binds,
     * and onStop clears both.
     */
    private boolean audioBound;
    private boolean audioBinding;
    private boolean showShareItem = true;
    /**
     * Replaced in onStart by the play mode from the podcast preferences; the play button and
     * context item 15 use it, while item 14 always streams.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Created when the activity is constructed, on the main thread; it only runs the delayed
     * status restore after a deleted download.
     */
    private final Handler handler = new Handler();
    /**
     * Overwritten by applyToolbarTint, which falls back to this value when no theme colour can be
     * resolved.
     */
    private int tintColor = 0xDFFFFFFF;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Same pattern as the audio flags; cacheServiceBound becomes true on connection even when the
     * service reference turns out null.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Flipped on every blink tick so successive ticks alternate between showing and hiding the
     * elapsed time.
     */
    private boolean blinkOn;
    /**
     * The controller runs this runnable on its own schedule; each run sets timeCurrentText visible
     * or invisible from blinkOn and then inverts the flag, so repeated runs make the elapsed time
     * flash.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The elapsed-time view is looked up lazily by setCurrentTime and cleared by nothing
            // here, but it can still be missing before the first time update.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Reconciles playlists when the audio service connects. With a playlist of its own, this
     * screen either adopts the service's equal playlist or hands its own over; with none, it
     * adopts the service's playlist only when that playlist belongs to this screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only carries a reference; if it yields null nothing below runs and
            // audioBound stays false, so later calls keep using the intent fallbacks.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService != null) {
                audioBound = true;

                // Runs before the reconciliation, so the seek bar already shows either the live
                // position or the stored one.
                refreshSeekBar();

                // Three cases: the service holds an equal playlist, so its instance is adopted and
                // current index and state are shared; it holds another playlist that is not
                // preparing, playing or paused, so ours replaces it; it holds none or an empty
                // one, so ours is handed over. A playlist in active playback elsewhere is left
                // alone.
                if (playlist != null) {
                    Playlist ps = audioService.getPlaylist();

                    if ((ps != null) && (ps.size() != 0)) {
                        if (playlist.isSamePlaylist(ps)) {
                            playlist = ps;
                        } else if ((ps.playerState != AudioService.PlaybackState.Preparing) && (ps.playerState != AudioService.PlaybackState.Playing) && (ps.playerState != AudioService.PlaybackState.Paused)) {
                            audioService.setPlaylist(playlist);
                            // Player type 2 is the value this screen uses in every play intent and
                            // checks in the STATE_CHANGED broadcast and in the branch without a
                            // playlist below.
                            audioService.playerType = 2;
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The goto-current-track item depends on the bound service and the playlist,
                    // so the options menu is rebuilt now that both may have changed.
                    supportInvalidateOptionsMenu();

                    // When the shown track is the playlist's current one and the service is paused
                    // on that same item, the blink controller is started, matching how loadTrack
                    // and the state receiver show the paused state.
                    if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
                        AudioItem ai = playlist.getCurrentItem();
                        if ((ai != null) && ai.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                } else {
                    // No playlist yet: adopt the service's playlist only when it was made with
                    // player type 2 and its owner class name equals this activity's class name, or
                    // the class name contains its stored fragment. In that case the playlist's
                    // current track is loaded at once.
                    Playlist ps = audioService.getPlaylist();

                    if ((ps != null) && (ps.size() > 0)) {
                        if (audioService.getPlayerType() == 2) {
                            String activity = getClass().getName();

                            if (activity.equals(ps.ownerClassName) || activity.contains(ps.classNameFragment)) {
                                playlist = ps;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
            audioService = null;
        }
    };
    /**
     * Connects the cache service, selects the shared cache file and preloads this podcast's own
     * file, then updates status, saved position and menu items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Same file pair as in onStart when already bound; AudioCacheServiceReceiver
                // reacts to LOADED only for these two names.
                audioCacheService.selectFile("audio_cache.dat");

                audioCacheService.preload("Podcast30461_cache.dat");

                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        updateCacheStatus(ai.uri);

                        // The stored position is restored only when the audio service is not
                        // already on this exact track, so a live position set by refreshSeekBar is
                        // not overwritten by an older saved value.
                        boolean playbackStarted = false;
                        if (audioService != null) {
                            playbackStarted = (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
                        }
                        if (!playbackStarted) {
                            restoreProgress(ai.uri);
                        }
                    }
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
    /**
     * Polls the service once a second while it is playing. It reschedules itself only while
     * isPlaying is true, so a pause ends the chain after one last update and refreshSeekBar has to
     * post it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null) && ((audioService.isPlaying() || audioService.isPaused()))) {
                boolean podcastPlaying = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean trackPlaying = podcastPlaying && (audioService.currentTrackIndex == trackIndex);

                // Only the track on screen moves the bar; another track of the playlist playing in
                // the service leaves this bar untouched, though polling continues.
                if (trackPlaying) {
                    int pos = audioService.getPosition();

                    // Zero and negative positions both show as the start of the track.
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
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

    /**
     * Lazy lookup; the cached view lives until onStop clears it or refreshSeekBar looks it up
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's state for the file unless that state is NONE or the service is
     * not bound; then def is used. Example: a DOWNLOADED file yields DOWNLOADED, an unknown file
     * or an unbound service yields def, such as PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState def) {
        CacheItem.CacheState st = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            st = audioCacheService.getStatus(file);
        }
        return (st != CacheItem.CacheState.NONE) ? st : def;
    }

    /**
     * Applies one tint to the play and pause icons and the five header and time texts. A content
     * colour of 0xFFFFFFFF is taken as a request to use the primary colour of the toolbar_theme
     * attribute; if that attribute resolves to 0, the previous tintColor is kept.
     */
    private void applyToolbarTint(int contentColor) {
        int c = contentColor;

        if (c == 0xFFFFFFFF) {
            int rid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (rid != 0) {
                c = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, rid));
                tintColor = c;
            }
        } else {
            tintColor = c;
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN keeps the icon's shape from its alpha and replaces its colours with the tint.
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
    }

    /**
     * Starts the service so it keeps running apart from this binding, then binds only when not
     * already bound; an existing binding gets no new onServiceConnected callback, so the seek bar
     * is refreshed directly instead.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }

    /**
     * Adds the item only when no item with that id is present, so asking twice for the same id
     * still yields one entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleRid) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleRid);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Plays the shown track. Before branching it gives the service this playlist with autoplay on.
     * Local or asset items play at once; downloadable items that are not stream-only need the
     * cache service and then play from the cache if cached, stream when the mode is STREAM, or
     * else start a download. A remote item that is stream-only matches no branch and nothing is
     * sent.
     */
    private void playItem(PlayerType mode) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
                if (ai.isLocal() || ai.isAsset()) {
                    Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);

                    // Each play intent takes the seek bar position and stores it as the track's
                    // progress too; example: with the bar at 42000 the service is told to seek to
                    // 42000 and the cache records 42000.
                    int position = getSeekPosition();
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", position);

                    audioCacheService.setProgress(ai.uri, position);

                    setStatusState(CacheItem.CacheState.PLAYING);

                    startAndBind(intent);
                } else if (!ai.isStreamOnly() && ai.isDownloadable()) {
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (audioCacheService.isCached(ai.uri)) {
                        Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);

                        int position = getSeekPosition();
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", position);

                        audioCacheService.setProgress(ai.uri, position);

                        // Shows STREAMING only when the service's current item is this file and it
                        // is streaming; otherwise PLAYING, since the file is in the cache.
                        setStatusState(audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                        startAndBind(intent);
                    } else if (mode == PlayerType.STREAM) {
                        Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);

                        int position = getSeekPosition();
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", position);

                        audioCacheService.setProgress(ai.uri, position);

                        // The reverse test: PLAYING only when the service is already on this file
                        // and playing a local file; otherwise the item streams, so STREAMING.
                        setStatusState(audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

                        startAndBind(intent);
                    } else if (canDownload(ai.uri)) {
                        String uri = ai.uri;
                        if ((uri != null) && (uri.length() > 0)) {
                            // When downloads are not allowed the toast reports external storage as
                            // unavailable; the stored position is saved before the download so
                            // playback can resume there.
                            if (NetworkUtils.isDownloadAllowed()) {
                                audioCacheService.setProgress(ai.uri, getSeekPosition());
                                // Passes true where the download-only actions pass false; a false
                                // return is reported with a toast.
                                boolean started = audioCacheService.downloadAudio(uri, true);
                                if (!started) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and the surrounding buttons container forwards its
     * click to the listener of the visible button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False while the cache service is unbound. Otherwise a download is refused only while the
     * file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; NONE, ERROR, CANCELLED and any other
     * state allow a new one.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState st = audioCacheService.getStatus(uri);
        return (st != CacheItem.CacheState.QUEUED) && (st != CacheItem.CacheState.DOWNLOADING) && (st != CacheItem.CacheState.DOWNLOADED) && (st != CacheItem.CacheState.PLAYING);
    }

    /**
     * Shows the track at the given index: header texts first, then cache status, download bar,
     * saved position and duration, then menu items, and finally the live playback state if the
     * audio service is bound. An index without an item changes nothing.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem ai = playlist.getItem(trackIndex);

            if (ai != null) {
                this.trackIndex = trackIndex;

                String title = ai.title;
                String description = ai.description;
                String date = "";
                String res;

                // A parsable date shows as a short relative span at minute precision, such as a
                // few days ago; a date the parser rejects is shown as the raw string.
                if ((ai.year != null) && (ai.year.length() > 0)) {
                    java.util.Date dt = DateParser.parse(ai.year);
                    java.util.Date now = new Date();

                    if (dt != null) {
                        res = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        res = ai.year;
                    }
                    date = res;
                }

                TextView tv = (TextView) findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(title);
                }
                tv = (TextView) findViewById(R.id.track_text);
                // The position text is 1-based: trackIndex 0 in a playlist of 12 passes 1 and 12
                // to the x_of_y string.
                if ((this.trackIndex != -1) && (playlist != null)) {
                    String desc = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

                    if (tv != null) {
                        tv.setText(desc);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                tv = (TextView) findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0)) {
                    if (tv != null) {
                        tv.setText(date);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = (TextView) findViewById(R.id.description_text);
                if (tv != null) {
                    // Only a null description gets the fallback text; an empty string is shown as
                    // it is.
                    tv.setText((description == null) ? getString(R.string.no_description) : description);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                tv = (TextView) findViewById(R.id.artist_text);

                String author = "";

                if (author.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(author);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // The download bar is hidden unless the cache reports this track as DOWNLOADING,
                // so a bar left over from another track does not stay on screen.
                updateCacheStatus(ai.uri);
                CacheItem.CacheState state = (audioCacheService != null) ? audioCacheService.getStatus(ai.uri) : CacheItem.CacheState.NONE;
                if (state != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreProgress(ai.uri);

                // A duration of zero or less leaves the total time and the bar maximum as they
                // were; example: 95 seconds sets the maximum to 95000.
                if (ai.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(ai.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(ai.duration * 1000); // sec to msec
                    }
                }

                updateGotoItem();
                updateCacheMenuItems();

                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());

                    // Mirrors the STATE_CHANGED handling in AudioServiceReceiver, but reads the
                    // state from the service instead of from a broadcast.
                    AudioService.PlaybackState stateA = audioService.getState();

                    // Paused is the only state that blinks the time; Playing, Stopped and
                    // Preparing show it steadily.
                    if (stateA == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        startBlink();
                        setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (stateA == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (stateA == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (stateA == AudioService.PlaybackState.Preparing) {
                        // The buffering message appears only for downloadable items that are not
                        // yet cached, or when the cache cannot be asked.
                        startBlink();
                        if (playlist != null) {
                            ai = playlist.getItem(this.trackIndex);
                            if ((ai != null) && ai.isDownloadable() && ((audioCacheService == null) || !audioCacheService.isCached(ai.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                title = getActivityTitleForAnalytics();

                AppNames.getName(this, podcastId);
            }
        }
    }

    /**
     * True when the audio service holds this screen's playlist, whatever track it is on.
     */
    private boolean hasActiveTrack() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A download counts as queued while it waits or is running; an unbound cache gives false.
     */
    private boolean isQueued(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState st = audioCacheService.getStatus(uri);
        return (st == CacheItem.CacheState.QUEUED) || (st == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Like hasActiveTrack, but also requires the service to be on the shown track.
     */
    private boolean isCurrentTrack() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Compares with the uri of the track on screen, not with the service's item; null and empty
     * uris never match, which also keeps the empty result of getCurrentFile from matching.
     */
    private boolean isPlayingFile(String uri) {
        return (uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile());
    }

    /**
     * Acts only on the track the service is playing, marks it PAUSED in the cache before the pause
     * intent, and goes through startService so it also works while the binding is pending.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void setStatusMessage(String msg) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int pos = 0;

        if (getSeekBar() != null) {
            pos = seekBar.getProgress();
        }

        return pos;
    }

    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            setStatusState(audioCacheService.getStatus(uri));
        }
    }

    /**
     * Returns the empty string when there is no playlist or the index yields no item; callers
     * compare against it, and isPlayingFile rejects it.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
                return ai.uri;
            }
        }
        return "";
    }

    /**
     * Only a positive stored position is applied; 0 leaves the bar and the time text as they were.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int pos = audioCacheService.getProgress(uri);
            if (pos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                }
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * Visible when the service is bound, a track is shown, the service holds this playlist and the
     * playlist's current index differs from the shown one; the menu is rebuilt only on a change.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean vis0 = gotoTrackItem.isVisible();
            boolean vis = (audioService != null) && (trackIndex != -1) && hasActiveTrack() && ((playlist == null) || (playlist.getCurrentIndex() != trackIndex));

            if (vis0 != vis) {
                gotoTrackItem.setVisible(vis);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    /**
     * With no cache service or no playlist all three cache items are hidden. Otherwise download
     * shows when the item is downloadable, not cached and canDownload agrees; cancel when
     * downloadable, not cached and DOWNLOADING; delete when downloadable and cached. The menu is
     * rebuilt only if a visibility changed.
     */
    private void updateCacheMenuItems() {
        if ((audioCacheService == null) || (playlist == null)) {
            boolean r = false;
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                r = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                r = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                r = true;
            }
            if (r) {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        boolean r = false;
        String uri = getCurrentFile();
        AudioItem ai = playlist.getItem(trackIndex);

        boolean allowed = (ai != null) && ai.isDownloadable() && !audioCacheService.isCached(uri);

        if (downloadItem != null) {
            boolean vis0 = downloadItem.isVisible();
            boolean vis = allowed && canDownload(uri);

            if (vis0 != vis) {
                downloadItem.setVisible(vis);
                r = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean vis0 = cancelDownloadItem.isVisible();
            // This direct update shows cancel only while DOWNLOADING, whereas onPrepareOptionsMenu
            // also shows it for QUEUED through isQueued.
            boolean vis = allowed && (audioCacheService != null) && (audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);

            if (vis0 != vis) {
                cancelDownloadItem.setVisible(vis);
                r = true;
            }
        }
        if (deleteItem != null) {
            boolean vis0 = deleteItem.isVisible();
            boolean vis = (ai != null) && ai.isDownloadable() && audioCacheService.isCached(getCurrentFile());

            if (vis0 != vis) {
                deleteItem.setVisible(vis);
                r = true;
            }
        }
        if (r) {
            supportInvalidateOptionsMenu();
        }
    }

    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again, then uses the live service position and duration when the
     * service is prepared on this track, or the stored cache position otherwise. It also installs
     * the drag listener and sets the buttons, and restarts the once-a-second polling while
     * playing.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean podcastPlaying = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean trackPlaying = podcastPlaying && (audioService.currentTrackIndex == trackIndex);

            if (audioService.isPrepared() && trackPlaying) {
                // Service durations and positions are used directly as bar values, the same unit
                // that loadTrack produces by multiplying seconds by 1000.
                seekBar.setMax(audioService.getDuration());

                int pos = audioService.getPosition();

                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int dur = audioService.getDuration();
                String totalStr = (dur > 0) ? TimeFormatter.formatTime(dur) : "0:00";
                setTotalTime(totalStr);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem ai = (playlist != null) ? playlist.getItem(trackIndex) : null;

                if ((audioCacheService != null) && (ai != null)) {
                    int pos = audioCacheService.getProgress(ai.uri);

                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without the cache service or a track only the bar is reset; the time text
                    // keeps its previous value.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. The service seeks only when it is on this track, but
                    // the label and stored progress update in every case, so a position chosen
                    // while stopped is where the next play starts through getSeekPosition.
                    if (fromUser && (audioService != null)) {
                        boolean podcastPlaying = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean trackPlaying = podcastPlaying && (audioService.currentTrackIndex == trackIndex);

                        if (trackPlaying) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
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

            // The pause button shows only when the service is playing this very track.
            updatePlayPauseButtons(audioService.isPlaying() && trackPlaying);
        }
    }

    /**
     * Starts the blink controller so the elapsed time flashes; the paused paths call it.
     */
    private void stopBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops the blink controller and forces the elapsed time visible, since the last tick may have
     * hidden it. When the time view has not been found yet, nothing happens and the controller
     * keeps running.
     */
    private void startBlink() {
        if ((blinkController != null) && (timeCurrentText != null)) {
            blinkController.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30461_activity_title);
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
        // Delegates to the static checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes before the default back handling runs.
        finish();

        super.onBackPressed();
    }

    /**
     * Handles ids 11 to 19 added by onCreateContextMenu: download and play, download, cancel
     * download, stream, play, pause, stop, rewind and delete. Each returns true; other ids go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        boolean ret = false;

        switch (item.getItemId()) {
            case 11: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);

                    if (ai != null) {
                        // A fresh id from IdGenerator and the track details build the pending play
                        // intent that the cache starts after the download; without a bound cache
                        // the same request goes out as a DOWNLOAD intent with AUTOPLAY true.
                        int uid = IdGenerator.next();
                        PendingIntent pi = Podcast30461.createPlayIntent(this, playlist, trackIndex, ai.title, uid);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, pi);
                        } else {
                            intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                            intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", pi);

                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }
            }
            ret = true;
            break;

            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.downloadAudio(getCurrentFile(), false);
                } else {
                    // Unbound fallback for a plain download: the cache service is started with the
                    // uri and AUTOPLAY false.
                    intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);

                    startService(intent);
                }
            }
            ret = true;
            break;

            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
            }
            ret = true;
            break;

            case 14: {
                // Always streams, whatever play mode the preferences choose; id 15 below uses
                // playMode.
                PlayerType mode = PlayerType.STREAM;
                playItem(mode);

                getActivityTitleForAnalytics();
            }
            ret = true;
            break;

            case 15: {
                PlayerType mode = playMode;
                playItem(mode);

                getActivityTitleForAnalytics();
            }
            ret = true;
            break;

            case 16: {
                if (isCurrentTrack()) {
                    pausePlayback();
                }
            }
            ret = true;
            break;

            case 17:
                if (hasActiveTrack()) {
                    intent = new Intent("frog.makcrit.mak.plekenture.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                ret = true;
                break;

            // Rewind seeks the service to 0 and clears the stored progress of the playlist's
            // current item, but resets the bar only when that item is the track on screen.
            case 18:
                if (hasActiveTrack()) {
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null) {
                            audioCacheService.setProgress(ai.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                ret = true;
                break;

            // Deletes through the bound cache, or sends a DELETE intent carrying the uri when
            // unbound.
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentFile());
                } else {
                    intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFile());

                    startService(intent);
                }
            }
            ret = true;
            break;

            default:
                ret = super.onContextItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Builds the controls, wires play, pause and their container for clicks and long-press menus,
     * resolves the podcast id, restores the saved track, loads an ad and applies the theme tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30461_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id given in the episode_controls layout
            // instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            
            View actionView = stub.inflate();
            if (actionView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons and their container means a long press on any of them opens
            // the audio context menu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            podcastId = AppNames.getId(this, "frog.makcrit.mak.plekenture.Podcast30461");
        }

        if (savedInstanceState != null) {
            // getInt gives 0 when the key is missing; the track is loaded here only if a playlist
            // is already set.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast30461_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The sentinel colour makes the tint come from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarTint(0xFFFFFFFF);
    }

    /**
     * Builds the audio menu. Without a bound cache or a playlist only the header is set.
     * Downloadable, uncached items get download, cancel, stream, pause and stop entries as their
     * states allow; cached or non-downloadable items get play, pause and stop. Rewind and delete
     * are added last for both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem ai = playlist.getItem(trackIndex);

            if ((ai != null) && ai.isDownloadable() && !audioCacheService.isCached(getCurrentFile())) {
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueued(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentFile();
                if (audioCacheService != null) {
                    CacheItem.CacheState st = audioCacheService.getStatus(uri);
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    if ((st != CacheItem.CacheState.STREAMING) && (st != CacheItem.CacheState.DOWNLOADING) && (st != CacheItem.CacheState.DOWNLOADED) && (st != CacheItem.CacheState.PLAYING) && (st != CacheItem.CacheState.PAUSED)) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                }
                if (isCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    // isCurrentTrack is false whenever audioService is null, so in this branch the
                    // play entry is always added.
                    if (!isCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears only when the bar has moved past the start.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Captures the goto and cache items for later visibility updates, and either pins share to the
     * toolbar with its icon or removes it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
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

    /**
     * Stores the new intent so later getIntent calls see it, takes the manager's current playlist
     * when there is one, and loads the requested track only when the intent names one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist ps = Podcast30461_PlaylistManager.getCurrentPlaylist();
            if (ps != null) {
                playlist = ps;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Handles the options menu: goto, delete, rewind, stop, cancel and download return at once;
     * share and preferences fall through to startActivity with the intent they built.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // The local trackIndex hides the field; it holds the playlist's current index. No
                // playlist gives the error_no_playlist toast and an index of -1 gives
                // no_current_track.
                int trackIndex = -1;
                int res = R.string.error_no_playlist;

                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                    res = R.string.no_current_track;

                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                        return true;
                    }
                }
                Toast.makeText(this, res, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentFile());
                } else {
                    intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFile());

                    startService(intent);
                }
                return true;
            }

            case R.id.rewind: {
                if (hasActiveTrack()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null) {
                            audioCacheService.setProgress(ai.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }

            case R.id.stop:
                if (hasActiveTrack()) {
                    intent = new Intent("frog.makcrit.mak.plekenture.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.share: {
                // The window title is used only when there is no playlist; with a playlist but no
                // item the text becomes empty.
                String title = getTitle().toString();

                if (playlist != null) {
                    String text = "";
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        String n = ai.title;
                        String a = ai.artist;
                        String s = ai.album;
                        String pd = ai.year;

                        boolean author = (a != null) && (a.length() > 0);
                        boolean subtitle = (s != null) && (s.length() > 0);
                        boolean date = (pd != null) && (pd.length() > 0);

                        // The text takes the form title (artist, album, date) uri, skipping absent
                        // parts. A present date that fails to parse adds nothing, so a title with
                        // only such a date becomes title () followed by the uri.
                        if (author || subtitle || date) {
                            n += " (";
                            if (author) {
                                n += a;
                                if (subtitle) {
                                    n += ", " + s;
                                }
                                if (date) {
                                    Date dt = DateParser.parse(pd);
                                    if (dt != null) {
                                        n += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (subtitle) {
                                n += s;
                                if (date) {
                                    Date dt = DateParser.parse(pd);
                                    if (dt != null) {
                                        n += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (date) {
                                Date dt = DateParser.parse(pd);
                                if (dt != null) {
                                    n += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            n += ")";
                        }
                        n += " ";
                        n += ai.uri;
                        text = n;
                    }
                    title = text;
                }
                // Plain-text send intent; startActivity after the switch launches it.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
            }
            break;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.downloadAudio(getCurrentFile(), false);
                } else {
                    intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;
            }

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Recomputes every visibility before display: goto shows when the service holds this playlist
     * and its current index is set and differs from the shown track; the cache items need
     * downloads enabled, a bound cache and a playlist, and are hidden otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean f = playlist.isSamePlaylist(audioService.getPlaylist());

                int index = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(f && (index != -1) && (index != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentFile();
            AudioItem ai = playlist.getItem(trackIndex);

            boolean allowed = (ai != null) && ai.isDownloadable() && !audioCacheService.isCached(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(allowed && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                // Unlike updateCacheMenuItems, cancel here also shows for QUEUED files.
                cancelDownloadItem.setVisible(allowed && isQueued(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((ai != null) && ai.isDownloadable() && audioCacheService.isCached(getCurrentFile()));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Read back in onCreate as the "Track" key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Picks up the playlist and track, refreshes the play mode, binds both services, registers the
     * receivers for player, downloader and cache broadcasts, and refreshes the seek bar. The track
     * comes from the saved index when set, else from the TRACK_INDEX intent extra.
     */
    @Override
    protected void onStart() {
        Intent intent;

        super.onStart();

        if (playlist == null) {
            playlist = Podcast30461_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index = -1;
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            } else {
                intent = getIntent();

                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBinding) {
            audioBinding = true;

            // The audio service is only bound here, not started; play actions start it later
            // through startAndBind.
            intent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;

            // The cache service is started and bound; BIND_IMPORTANT asks the system to treat it
            // as important as this visible activity.
            intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && (audioCacheService != null)) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast30461_cache.dat");
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");

            // The category must match the broadcasts' category for these filters to accept them.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("frog.makcrit.mak.plekenture.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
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
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Runs last so the bar shows stored or live values for the track just loaded.
        refreshSeekBar();
    }

    /**
     * Releases everything taken in onStart; the null checks and flags make a second stop harmless.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Runs while audioCacheService still holds the bound instance; it is cleared only below.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioBound) {
            unbindService(audioConnection);

            audioBound = false;
            audioBinding = false;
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

        // Forcing these lookups again after the next start keeps stale view references out.
        statusText = null;
        seekBar = null;
    }

    /**
     * Applies the swatch colour to the controls and header backgrounds unless it is the 0xFFFFFFFF
     * sentinel, then tints with the content colour.
     */
    @Override
    protected void onToolbarSwatchReady(int normal, int content) {
        if (normal != 0xFFFFFFFF) {
            toolbarColor = normal;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
            ll = (LinearLayout) findViewById(R.id.episode_header);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTint(content);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            pausePlayback();
        }
    }

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            playItem(playMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Turns player broadcasts into UI updates for the shown track: playback state, position, track
     * changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
                int playerType = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);

                AudioItem currentItem = intent.getParcelableExtra("frog.makcrit.mak.plekenture.extra.CURRENT_ITEM");

                // The broadcast concerns this screen only when it comes from player type 2 and the
                // playlist's current index is the shown track with the same item; anything else
                // resets the controls to not playing.
                boolean trackPlaying = (playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem());

                if (trackPlaying) {
                    // The STATE extra must be one of the PlaybackState names for valueOf to accept
                    // it.
                    AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);

                    updatePlayPauseButtons(s == AudioService.PlaybackState.Playing);

                    if (s == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        startBlink();
                        setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (s == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (s == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (s == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(trackIndex);
                            if ((ai != null) && ai.isDownloadable() && ((audioCacheService == null) || !audioCacheService.isCached(ai.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                        // Preparing returns early, so the goto item is refreshed only for Playing.
                        return;
                    }

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");

                // Position updates for any other file are ignored; a matching one moves the bar
                // and is stored as the file's progress.
                if (isPlayingFile(file)) {
                    int position = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now-playing text is not shown on this screen
            } else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when it holds this playlist and the
                // index changed.
                if ((index != trackIndex) && hasActiveTrack()) {
                    loadTrack(index);
                }
            } else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Turns download progress, cancel and error broadcasts for the shown file into status text,
     * the download bar and menu updates.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    long downloaded = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.TOTAL_BYTES", 0L);

                    // With a known total the text shows both sizes and the bar hides once the
                    // downloaded amount reaches the total; with an unknown total only the
                    // downloaded size is shown and the bar is not touched.
                    if (total > 0L) {
                        setStatusMessage(TimeFormatter.formatProgress(context, downloaded, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int idownloaded = TimeFormatter.scaleBytes(downloaded);
                        int itotal = TimeFormatter.scaleBytes(total);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(itotal);
                            downloadProgress.setProgress(idownloaded);
                            downloadProgress.setVisibility((idownloaded < itotal) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateCacheMenuItems();
                }
            } else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    String msg = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");

                    // A non-empty message from the broadcast is shown; otherwise the generic ERROR
                    // label.
                    if ((msg != null) && (msg.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, msg));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts for the shown file, or to a load of either cache file, by
     * updating status, download bar, stored progress and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");

                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast30461_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentFile())) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED".equals(action) || "frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        setStatusState(CacheItem.CacheState.DOWNLOADED);

                        // Records DOWNLOADED together with the live position when the service is
                        // on this track, so playback from the cache can resume there.
                        if ((audioCacheService != null) && (playlist != null)) {
                            // -1 marks "not this track"; in that case only the status is stored
                            // and the saved position is left alone.
                            int pos = isCurrentTrack() ? audioService.getPosition() : -1;

                            if (pos != -1) {
                                audioCacheService.setProgressStatus(uri, pos, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows a deleted notice now, then after 3 * 1500 = 4500 ms replaces it with the
                // current play, pause or cache state and refreshes the menu.
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentFile())) {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                    updateCacheMenuItems();
                                }
                            }, 3 * 1500L);
                        }
                        Toast.makeText(Podcast30461_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentFile())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);

                        updateCacheMenuItems();
                    }
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentFile())) {
                        String msg = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");

                        if ((msg != null) && (msg.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, msg));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }

                        updateCacheMenuItems();
                    }
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other cache broadcasts, the file arrives in FILE rather than
                // FROM_URI, and the STATUS name must match a CacheState constant.
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");

                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentFile())) {
                        String statusStr = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATUS");

                        if (statusStr != null) {
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);

                            setStatusState(status);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }
}
