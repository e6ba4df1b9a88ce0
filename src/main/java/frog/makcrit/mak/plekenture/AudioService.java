package frog.makcrit.mak.plekenture;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it, started (PLAY, PAUSE, STOP, NEXT, PREVIOUS)
 * and bound (START) by the screens. It reports each change by local broadcast and shows a
 * notification while playing that opens the screen owning the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	static final String ACTION_PLAY = "frog.makcrit.mak.plekenture.audio.action.PLAY";
	static final String ACTION_PAUSE = "frog.makcrit.mak.plekenture.audio.action.PAUSE";
	static final String ACTION_STOP = "frog.makcrit.mak.plekenture.audio.action.STOP";
	static final String ACTION_NEXT = "frog.makcrit.mak.plekenture.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "frog.makcrit.mak.plekenture.audio.action.PREVIOUS";
	private static final String EXTRA = "frog.makcrit.mak.plekenture.extra.";
	private static final String BROADCAST = "frog.makcrit.mak.plekenture.broadcast.";
	private static final String CHANNEL_ID = "audio_playback";

	/** The running service, for the playlist managers' static hooks. */
	private static AudioService running;

	/** The kind of screen that gave the playlist (sent back in STATE_CHANGED). */
	public int playerType;
	/**
	 * This is mirrored into the playlist's playerState by setState.
	 */
	public PlaybackState state = PlaybackState.Stopped;
	/** The index of the current track in the playlist, -1 when none. */
	public int currentTrackIndex = -1;

	private Playlist playlist;
	private AudioItem currentItem;
	/** The current track plays from its file in the screens' shared audio cache. */
	private boolean playingCachedFile;
	private MediaPlayer player;
	private boolean autoPlay;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private int seekOnPrepared = -1;
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private int pendingSeekTo;
	/** The playlist was expanded by its manager since it was given: a PLAY by its id reloads it. */
	private boolean playlistOutdated;
	private LocalBroadcastManager broadcastManager;

	/** A playlist manager has loaded p: a PLAY waiting for it plays now. */
	static void onPlaylistLoaded(Playlist p) {
		AudioService service = running;
		// Only the playlist awaited by the last deferred PLAY is taken; any other loaded playlist
		// is ignored.
		if (service != null && p != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(p.id)) {
			service.pendingPlaylistId = null;
			service.setPlaylist(p);
			// The index and seek stored when the PLAY was deferred are used.
			service.play(service.pendingTrackIndex, service.pendingSeekTo);
		}
	}

	/** A playlist manager has expanded old (passed as it was before): the service's copy is outdated. */
	static void onPlaylistExpanded(Playlist old) {
		AudioService service = running;
		// This only flags the held playlist; it is reloaded on the next PLAY that brings a load
		// intent.
		if (service != null && old != null && old.isSamePlaylist(service.playlist)) {
			service.playlistOutdated = true;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The static hooks reach the service through this. It is cleared only by the same
		// instance, so an older instance's onDestroy does not clear a newer one.
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// A PLAY without PLAYER_TYPE keeps the previous type.
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			// A reload needs both an id and a load intent. Without either, the held playlist plays
			// even if it is outdated.
			if (playlistId != null && loadIntent != null && (playlistOutdated || playlist == null || !playlistId.equals(playlist.id))) {
				// The playlist is not the one held: its manager reloads it and onPlaylistLoaded plays.
				pendingPlaylistId = playlistId;
				// A second PLAY before the load finishes replaces what is pending.
				pendingTrackIndex = index;
				pendingSeekTo = seekTo;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
					sendError(getString(R.string.error_no_playlist));
				}
			} else {
				play(index, seekTo);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				// When next leaves no valid index, playing stops.
				playCurrentOrStop();
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				playCurrentOrStop();
			}
		}
		// The service is not restarted with its last command after being killed.
		return START_NOT_STICKY;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		if (playlist != this.playlist) {
			// Passing the same playlist again keeps the outdated flag and its player state.
			playlistOutdated = false;
			// The playlist let go no longer plays: its screen's rows show no playing mark.
			if (this.playlist != null) {
				this.playlist.playerState = PlaybackState.Stopped;
			}
		}
		this.playlist = playlist;
		// The screens keep the repeat mode in the playlist they hand over.
		if (playlist != null) {
			// The repeat mode comes from the playlist, and setRepeatMode writes it back, so the
			// two stay in step.
			repeatMode = playlist.repeatMode;
		}
	}

	public int getPlayerType() {
		return playerType;
	}

	/** Whether the next track starts by itself when one ends with repeat off. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether the service has a track (preparing, playing or paused). */
	public boolean isPrepared() {
		return state != PlaybackState.Stopped && currentItem != null;
	}

	/** The current track's title, or the no-track text. */
	public String getNowPlayingText() {
		if (!isPrepared()) {
			return getString(R.string.no_track);
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/** The position in the current track in ms; -1 when not known. */
	public int getPosition() {
		// The player is only asked once prepared; asking it while preparing would be an error in
		// its state machine.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
	}

	/** The length of the current track in ms; -1 for a live stream or when not known. */
	public int getDuration() {
		if (player == null || currentItem == null || currentItem.trackType.isLiveStream()
				|| (state != PlaybackState.Playing && state != PlaybackState.Paused)) {
			return -1;
		}
		return player.getDuration();
	}

	public void seekTo(int position) {
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
			player.seekTo(position);
		} else if (state == PlaybackState.Preparing) {
			// A seek made while preparing is stored and applied in onPrepared.
			seekOnPrepared = position;
		}
	}

	/** The current track; an empty item when there is none. */
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	/** Whether the current track is played from the network. */
	public boolean isStreaming() {
		// The "http" prefix covers https too.
		return isPrepared() && !playingCachedFile && currentItem.uri != null && currentItem.uri.startsWith("http");
	}

	/** Whether the current track is played from a file on the device. */
	public boolean isPlayingLocalFile() {
		return isPrepared() && (currentItem.isLocal() || playingCachedFile);
	}

	public Playlist.RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Plays track index of the playlist (its current track when index is not valid), from seekTo ms
	 * when that is not negative. The paused current track resumes.
	 */
	private void play(int index, int seekTo) {
		if (playlist == null || playlist.size() == 0) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// Example: index -1 with current index 3 plays track 3; with no valid current index,
			// track 0 plays.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		// Only a paused player on the same track (same type and URI) resumes. The seek comes
		// before start. Any other case prepares the track anew.
		if (state == PlaybackState.Paused && player != null && AudioItem.areSame(currentItem, playlist.getItem(index))) {
			playlist.setCurrentIndex(index);
			currentTrackIndex = index;
			if (seekTo >= 0) {
				player.seekTo(seekTo);
			}
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		startTrack(seekTo);
	}

	private void playCurrentOrStop() {
		if (playlist.isValidIndex(playlist.getCurrentIndex())) {
			startTrack(-1);
		} else {
			stop();
		}
	}

	/** Prepares the playlist's current track; it starts when prepared. */
	private void startTrack(int seekTo) {
		// Releasing first and replacing the player makes late callbacks from the old one fail the
		// mp != player checks.
		releasePlayer();
		currentTrackIndex = playlist.getCurrentIndex();
		currentItem = playlist.getCurrentItem();
		seekOnPrepared = seekTo;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		Intent trackChanged = broadcast("TRACK_CHANGED");
		trackChanged.putExtra(EXTRA + "TRACK_INDEX", currentTrackIndex);
		broadcastManager.sendBroadcast(trackChanged);
		Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA + "NOW_PLAYING_TEXT", currentItem.title);
		broadcastManager.sendBroadcast(text);
		playingCachedFile = false;
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// Example: folder "music" and URI "a.mp3" open the asset "music/a.mp3".
				String name = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor fd = getAssets().openFd(name);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor can be closed once setDataSource has returned.
				fd.close();
			} else {
				// A remote track downloaded to the screens' shared cache plays from its file.
				AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
				// Only a cache already registered is checked; none is loaded here. Without one,
				// the URI plays directly.
				playingCachedFile = cache != null && cache.isCached(currentItem.uri);
				player.setDataSource(playingCachedFile ? cache.getPath(currentItem.uri) : currentItem.uri);
			}
			// Preparing is set and broadcast before prepareAsync, so onPrepared's Playing always
			// comes after it.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			sendError(getString(R.string.error_playing_track, currentItem.title));
		}
	}

	private void pause() {
		// A pause while preparing is ignored, and the track still starts once prepared.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		if (state != PlaybackState.Stopped) {
			releasePlayer();
			setState(PlaybackState.Stopped);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		// 0 needs no seek and -1 means none, so only positive positions seek.
		if (seekOnPrepared > 0) {
			mp.seekTo(seekOnPrepared);
		}
		seekOnPrepared = -1;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** A track came to its end: the playlist moves on by its repeat mode, or playing stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player || playlist == null) {
			return;
		}
		// With autoPlay off and repeat OFF, playing stops after every track even when more follow.
		if (!autoPlay && repeatMode == Playlist.RepeatMode.OFF) {
			stop();
			return;
		}
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		playCurrentOrStop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			sendError(getString(R.string.error_playing_track, currentItem.title));
		}
		// Returning true marks the error handled, so onCompletion is not also called for it.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (mp == player) {
			Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition());
			intent.putExtra(EXTRA + "FILE", currentItem.uri);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist carries the state so the owning screen's rows can show which track
			// plays.
			playlist.playerState = newState;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		// getCurrentItem never returns null, so the extra is always present.
		intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
		broadcastManager.sendBroadcast(intent);
		updateNotification();
	}

	/** While a track plays the service is in the foreground with a notification that opens the owning screen. */
	private void updateNotification() {
		if (state == PlaybackState.Stopped) {
			// Stopped removes the notification. Paused and preparing leave the foreground but keep
			// any notification shown.
			stopForeground(true);
			return;
		}
		if (state != PlaybackState.Playing) {
			stopForeground(false);
			return;
		}
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist from API 26; creating one that already exists again is
		// allowed.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentText(getString(R.string.app_name))
				.setOngoing(true);
		if (playlist != null && playlist.ownerClassName != null) {
			Intent open = new Intent().setClassName(this, playlist.ownerClassName);
			open.putExtra("fromNotification", true);
			// These extras use bare names, not the EXTRA prefix.
			open.putExtra("TRACK_INDEX", currentTrackIndex);
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras each time.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// The same id each time, so every update replaces the one notification.
		startForeground(R.id.audio_playback_notification, builder.build());
	}

	private void sendError(String message) {
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
