/*
 * Drives the audio playlist screen. It gets a playlist from Audio48540_PlaylistManager, binds to
 * AudioService to play it, and mirrors playback into a toolbar of play, pause, seek, time, shuffle
 * and repeat controls above a RecyclerView of tracks. Commands go out as intents started on the
 * services. Results come back through three local broadcast receivers that onStart registers and
 * onStop removes. The shared fields playlist and audioService are the pivot: isPlayingPlaylist
 * compares them, and most UI updates act only when the service holds this activity's playlist.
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

import frog.makcrit.mak.plekenture.AudioService.PlaybackState;
import frog.makcrit.mak.plekenture.Playlist.AdvanceReason;
import frog.makcrit.mak.plekenture.Playlist.PlaylistExpander;
import frog.makcrit.mak.plekenture.Playlist.PlaylistSource;
import frog.makcrit.mak.plekenture.Playlist.RepeatMode;
import frog.makcrit.mak.plekenture.Playlist.ShuffleMode;

/**   
 * Main activity for Audio48540.
 */
public class Audio48540 extends AndromoActivity  
						implements View.OnClickListener, 
									PlaylistAdapter.ItemClickListener,
									PlaylistAdapter.ContextMenuListener
{
	private static boolean sharedFlag = true;
	/**
	 * Static, so every instance shares it; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/**
	 * Starts at -1 and is filled once in onCreate from AppNames.getId; both share paths pass it to
	 * AppNames.getName for their fallback message.
	 */
	int appNameId = -1;			// app name resource used when sharing
	private int toolbarColor;	// background color of the toolbar

	// Permissions
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, holds a set-as-sound request across the permission dialogs
	 * and the write settings screen: the request code (1, 2 or 3) and the track position. -1 in
	 * either means nothing is pending, and every path that finishes or abandons a request resets
	 * both.
	 */
	private int pendingTrackIndex = -1;

	// Player settings
	private PlayerType playerType = PlayerType.STREAM;

	// Variables for showing Metadata/track info:
	volatile String lastPageHtml;		// last metadata page loaded
	/**
	 * The trackInfo strings are written by fillTrackInfo and copied into the dialog by
	 * onPrepareDialog. onSaveInstanceState saves them and onCreate restores them, so the dialog
	 * can be rebuilt after recreation. lastPageHtml above holds a URL, which the stream error
	 * callback records and isNewPage compares against.
	 */
	String trackInfoTitle;			// title string of current track
	String trackInfoArtist;			// author, artist, performer of track
	String trackInfoAlbum;			// album
	String trackInfoYear;			// year or time string
	String trackInfoShoutcast;		// shoutcast text
	String trackInfoDescription;		// description of track

	/**
	 * Mirrors whatever setTrackTitle last wrote. Several checks compare it with the no_track
	 * string to tell a placeholder title from a real one, and it survives recreation under the key
	 * StatusText.
	 */
	private String statusText;		// text currently shown as the track title

	/**
	 * Set by the track-info context action just before showDialog(DIALOG_PROGRESS);
	 * onPrepareDialog reads it to start the fetch and showTrackInfo clears it. A non-null value in
	 * saved state means a fetch was running, and onCreate then loads the playlist with a maximum
	 * age of 0.
	 */
	AudioItem pendingItem;			// item we're currently getting info for
	boolean showingTrackInfo;		// is the dialog showing track info currently?
	/**
	 * Kept so the progress dialog's cancel listener and onDestroy can cancel the running fetch;
	 * showTrackInfo clears it once results arrive.
	 */
	TrackInfoTask currentTask;		// current task running
	/**
	 * Read from the scroll view in onSaveInstanceState and reapplied by a posted scrollTo in
	 * onPrepareDialog; showTrackInfo resets it to 0 so a freshly fetched dialog starts at the top.
	 */
	int trackInfoScrollY;			// scrolled position of track info dialog
	/**
	 * Inflated again each time onCreateDialog builds DIALOG_TRACK_INFO; onPrepareDialog and
	 * onSaveInstanceState look up its child views.
	 */
	private View trackInfoView;	// current track info view

	// Current playlist
	private Playlist playlist;			// list of items (tracks) to play

	// Toolbar
	private ImageButton playButton;
	/**
	 * playButton and pauseButton are found lazily. updatePlayPauseButtons keeps exactly one of
	 * them visible.
	 */
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * refreshPlaybackUi looks seekBar up again on every call. onStop nulls seekBar and titleView,
	 * and the helpers that use them find them again when they are null.
	 */
	private SeekBar seekBar;
	private TextView titleView;
	/**
	 * Initial tints only; applyToolbarColors replaces both from the toolbar theme or the palette
	 * swatch, and the indicator updaters read them afterwards.
	 */
	private int controlColor = -536870913;		// color used for buttons in toolbar
	private int indicatorColor = -536870913;	// color used for indicators in toolbar
	
	// AudioServiceReceiver - the broadcast receiver for listening to 
	//    notifications from the AudioService:
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		/**
		 * Handles playback broadcasts from AudioService. Every action is ignored unless the
		 * service is playing this activity's playlist, so playback started from another list never
		 * changes this toolbar.
		 */
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();

			// If not playing the playlist, ignore
			if (!isPlayingPlaylist())
				return;

			// A state change updates the buttons, the pause blink and the title; after the switch
			// the whole list is rebound, not only the affected row.
			if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) 
			{
				String stateName = 
					intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
				
				intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
				
				// valueOf throws for a missing or unknown name, so the service must always send
				// one of the PlaybackState names in this extra.
				PlaybackState newState = PlaybackState.valueOf(stateName);

				switch (newState)
				{
				// A full refresh sets the duration and position, and it restarts the one-second
				// progressUpdater; any pause blink ends.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
					
				// Paused shows the play button and blinks the frozen current time until playback
				// resumes or stops.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				// Stopped rewinds the shown position to 0:00 and blanks the title. A title that
				// already reads no_track is left in place rather than cleared.
				case Stopped:
					resetPosition();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && 
							!statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
					
				// While preparing, the pause button already shows and the position resets to 0:00
				// before any duration is known; the title comes straight from the service.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
					
				default:
					break;
				}
										
				// recyclerView is set in onCreate, and the receiver is only registered from
				// onStart, so it is present here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} 
			else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".
					equals(action))
			{
				if (seekBar != null)
				{
					// The value goes into both setProgress and TimeFormatter, so it must use the
					// same units as the duration passed to setMax; a missing extra shows 0.
					int position = intent.getIntExtra(
							"frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}				
			}
			else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".
					equals(action))
			{
				String text = intent.getStringExtra(
						"frog.makcrit.mak.plekenture.extra.NOW_PLAYING_TEXT");
				
				// An empty or missing text falls back to no_track. A real text that arrives while
				// the service is stopped blanks the title instead, but only when a real title is
				// already shown; if the title reads no_track or is unset, the new text is shown.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					// If we're stopped and already show a track name, 
					//    clear the title instead.
					if (audioService != null && 
						audioService.getState() == PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
						text = "";
				}
					 
				setTrackTitle(text);
			}
			else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing needs to be done in response to this action.
			}
			else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra(
						"frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");

				// A null message leaves the current title untouched.
				if (text != null)
					setTrackTitle(text);
			}
		}
	}
	private AudioServiceReceiver audioReceiver;
	
	// SetRingtoneReceiver - receive a broadcast from the set ringtone service
	//    indicating success or failure.
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Both result actions are matched, but neither changes the UI.
		 */
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();

			if ("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action)) 
			{
				// Nothing to do on success
			}
			else if ("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action)) 
			{
				// Nothing to do on error
			}
		}
		
	}
	private SetRingtoneReceiver ringtoneReceiver;
	
	// PlaylistManagerReceiver - receive notifications on the status of 
	//    playlist loading.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{				
		/**
		 * Receives the replies to the LOAD, EXPAND and SAVE requests. The playlist itself is not
		 * in the intent; it is read from the manager's static current playlist, which savePlaylist
		 * and expandPlaylist also write.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced. The service should follow the new
				// list when it has no playlist yet or is on the old version of this one;
				// evaluating after the swap would compare against the new object.
				boolean serviceIsPlaying = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));

				// Preserve any user settings that may have been 
				//    changed after the last save
				RepeatMode repeatMode = getRepeatMode();
				// Shuffle and repeat come from preferences, not from the loaded file. A change
				// made after the file was last saved therefore wins over the stored values.
				ShuffleMode shuffleMode = getShuffleMode();
				
				// Use the current playlist, if available
				Playlist newPlaylist = 
					Audio48540_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) 
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before the view is rebuilt. applyPlaylist carries the service's current
					// track and player state over into the new object.
					applyPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Save the playlist to file
					savePlaylist();
					
					// The service gets the new object only under the condition taken before the
					// swap; player type 0 matches the value every other path in this class sets.
					if (serviceIsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					
					refreshPlaybackUi();

					// refreshPlaybackUi does not start blinking, so a paused service on this
					// playlist has its time blink resumed here.
					if (audioService != null && isPlayingPlaylist() && 
							audioService.getState() == PlaybackState.Paused)
					{
						startBlinking();
					} 
				}
			}
			else if ("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
					equals(action))
			{
				// No usable saved file was found. The list is built from resources instead, and
				// its result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED, except that nothing is saved here, because
				// expandPlaylist already asks for saving through SAVE_AFTER_EXPANDING, and the
				// pause blink is not restarted.
				boolean serviceIsPlaying = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));

				// Preserve any user settings that may have been 
				//    changed after the last save
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				// Use the current playlist, if available
				Playlist newPlaylist = 
						Audio48540_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) 
				{
					playlist = newPlaylist;						
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (serviceIsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Runs even when no playlist came back, so the refresh progress started by
				// expandPlaylist always ends on this broadcast.
				hideRefreshProgress();

			} 
			else if ("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra(
						"frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");
				
				if (status != null)
				{
					// valueOf throws for an unknown status name. Only ERROR_EXPANDING changes
					// anything here: it stops the refresh progress, as a successful expansion
					// would.
					PlaylistStatus pls = 
							PlaylistStatus.valueOf(status);
					switch (pls)
					{
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
						
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
						
					default:
						break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// AudioService - the underlying AudioService that plays the playlist
	private AudioService audioService;
	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds or the service
	 * disconnects. serviceBinding marks a bind request in flight so that onStart does not bind a
	 * second time.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	// Controls whether the ringtone, notification, alarm and share items
	//    are shown
	private boolean ringtoneEnabled = true;
	/**
	 * Together with ringtoneEnabled, these gate both which context menu entries
	 * onCreateContextMenu adds and whether onContextItemSelected acts on them. shareMenuEnabled
	 * controls the share item in the options menu.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Listeners for the cache service
	private CacheSource cacheListener;
	/**
	 * onStop cancels any running sync and clears this reference.
	 */
	private CacheSyncTask cacheTask;
	
	// Are we waiting for the RecyclerView to be initialized, then start
	//    the first track?
	private boolean autoPlayPending;
	/**
	 * autoPlayPending asks for track 0 and autoPlayTrack (if 0 or more) for a specific track, once
	 * both the playlist and the bound service exist. Whichever of refreshPlaylistView or
	 * onServiceConnected first sees both consumes the request. Both flags clear even when playback
	 * did not start.
	 */
	private int autoPlayTrack = -1;	// track to start

	// Track list
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	
	// audioCacheService - the cache service currently being used
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	
	// retainingInstance - used to detect if we're being recreated due
	//    to a configuration change.
	private boolean retainingInstance;
	
	// toast - reused for all short messages.
	private Toast toast = null;

	// blinkTimer - blinks the current time while playback is paused
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time view between visible and hidden. stopBlinking forces the
	 * view back to visible, so stopping never leaves the time hidden.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : 
					View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Menu items in the main menu:
	private MenuItem refreshMenuItem;
	// refresh:
	private boolean progressPending;		// show progress once the menu item exists
	/**
	 * These three are saved in the instance state so the refresh item and its progress survive
	 * recreation. progressPending covers the gap before onCreateOptionsMenu has set
	 * refreshMenuItem.
	 */
	private boolean refreshNeeded;		// does the refresh item need to be shown
	private boolean playlistExpandable;	// can the playlist be expanded
	
	// handler - used to run tasks on the UI thread.
	private final Handler handler = new Handler();

	/**
	 * All three receivers register and unregister through this local manager, so only broadcasts
	 * sent inside the app process reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio48540_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The trailing brackets are the old array-return syntax; the method returns String[].
	 */
	@Override
	public String getParentClassNamesArray()[]{
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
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
	 * Shuffle and repeat modes live in this named private file. getPreferences, used by
	 * savePlaybackState and refreshPlaylistView, is a separate per-activity file holding the
	 * scroll row and player state.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("frog.makcrit.mak.plekenture.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Records the first fully visible row so refreshPlaylistView can scroll back to it. Called
	 * from onPause and before a refresh. Nothing is saved before the layout manager exists, and
	 * commit writes synchronously.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as on an empty list; row 0 is stored instead.
			if (index == -1)
				index = 0;

			// Save state
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) 		
			{
				SharedPreferences.Editor editor = 
					preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", 
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}

		}
	
	}
	
	// getShuffleMode() - returns the selected shuffle mode.  
	//         Note that this may sometimes only reflect if the user has
	//         used the shuffle mode; the playlist itself is not required
	//         to use the selected shuffle mode.
	private ShuffleMode getShuffleMode()
	{
		// A missing key defaults to SEQUENTIAL, and an unknown stored name makes valueOf throw.
		// The playlist, service and SEQUENTIAL fallbacks below run only when the result is still
		// null.
		ShuffleMode result = null;		
			
		// Retrieve saved state
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) 
			result = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
				ShuffleMode.SEQUENTIAL.name()));
		
		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = ShuffleMode.SEQUENTIAL;
		}
		
		return result;
	}

	// setShuffleMode() - set the current shuffle mode.
	private void setShuffleMode(ShuffleMode mode, String message)
	{
		// Applies the mode to the activity's playlist and to the service's, shuffling each when it
		// is switched on. The service's list is shuffled only when it doesn't already have this
		// playlist's order, so a list that both sides share is not shuffled a second time. The
		// indicator, the saved preference and the optional toast follow.
		Playlist current = null;		
		
		if (playlist != null)
		{
			playlist.shuffleMode = mode; 
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null)
			current = audioService.getPlaylist();
		
		if (current != null)
		{
			current.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !current.hasSameOrder(playlist))
					current.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) 
		{
			SharedPreferences.Editor editor = 
				preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}		
		
		if (message != null && message.length() > 0)
			showToast(message);		
	}

	// getRepeatMode() - returns the selected repeat mode.  
	//    Note that this may sometimes only reflect if the user has
	//    used the repeat mode; the playlist itself is not required to
	//    use the selected repeat mode.
	private RepeatMode getRepeatMode()
	{
		// Same pattern as getShuffleMode: a missing key gives OFF, and an unknown stored name
		// throws.
		RepeatMode result = null;		

		// Retrieve saved state
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) 
			result = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", 
				RepeatMode.OFF.name()));		
		
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = RepeatMode.OFF;
		}
		
		return result;
	}

	// setRepeatMode() - Set the current repeat mode.
	private void setRepeatMode(RepeatMode mode, String message)
	{
		// Repeat needs no reordering: the service gets the mode through its setter and the local
		// playlist through its field, before the indicator, preference and toast are updated.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.repeatMode = mode;
		
		updateRepeatIndicator(mode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) 
		{
			SharedPreferences.Editor editor = 
				preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}		
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	// showToast() - show a toast message
	private void showToast(String message)
	{
		// One Toast is created lazily and reused, so a new message replaces the one on screen
		// instead of queuing behind it.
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
	
	// showConfirmDialog() - show a confirmation dialog with the specified
	//    text
	private void showConfirmDialog(String text, 
			DialogInterface.OnClickListener clickListener,
				DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share clickListener, which tells them apart by its which argument;
		// cancelListener covers the back button and taps outside the dialog.
		new AlertDialog.Builder(this)
		.setMessage(text)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * A swatchColor of -1 means no swatch. The control color then comes from the toolbar theme's
	 * primary color, or stays unchanged when the attribute resolves to 0. The indicator color is
	 * the theme's secondary color for that control color, or equals it without a theme. Both are
	 * applied to each toolbar view that exists.
	 */
	private void applyToolbarColors(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, 
					R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				controlColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		}
		else
			controlColor = swatchColor;
	
		indicatorColor = controlColor;
		
		int toolbarTheme = ThemeUtils.resolveResourceId(this, 
				R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			Context themed = ThemeUtils.createThemedContext(this, 
					toolbarTheme);
			indicatorColor = ThemeUtils.getSecondaryColor(themed, controlColor);
		}

		// Play button
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause button
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		// Track title
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}
		
		// Time current
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}

		//Prev
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		// Next
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		// Indicator shuffle
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		// Indicator repeat
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		// Time total
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}
	}
	
	// updateRepeatIndicator() - update the visuals of the repeat
	//       indicator to reflect the specified Repeat Mode.
	private void updateRepeatIndicator(RepeatMode mode)
	{
		// OFF uses the dimmer indicator color. ONE_TRACK swaps in the repeat-one icon, and both
		// active modes end tinted with controlColor.
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (iv != null)
		{
			switch (mode)
			{
			case OFF:
				iv.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(
						ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK:
				iv.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				iv.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}

		}
	}

	// updatePlayPauseButtons() - specify if the play and pause buttons
	//       in the toolbar should be showing or not.
	private void updatePlayPauseButtons(boolean forcePause)
	{
		// The pause button shows only when forcePause is true and the service is also on this
		// playlist; otherwise play shows. The argument alone cannot show pause for another list's
		// playback.
		boolean playing = forcePause && this.isPlayingPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private void updateShuffleIndicator(ShuffleMode mode)
	{
		// SHUFFLE only recolors the current icon with controlColor. SEQUENTIAL and any other mode
		// reset the icon and use indicatorColor.
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (ib != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				ib.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case SHUFFLE:
				ib.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				ib.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;				
			}

		}
	}
	
	// savePlaylist() - save the current playlist
	private void savePlaylist()
	{
		// The playlist goes to the manager through its static setter before the SAVE intent
		// starts; the intent itself carries only the file name.
		Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.action.SAVE", 
				null,
				this,
				Audio48540_PlaylistManager.class);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", 
                    "Audio48540_playlist.json");
	
		Audio48540_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// expandPlaylist() - expand the playlist and save it afterwards.  Used
	//       whenever we don't have a playlist and need one.
	private void expandPlaylist()
	{
		// The expander is built without addTracks: it seeds the manager's current playlist with
		// folder, source, modes and owner class. The resource array ids in the intent tell the
		// manager where the files, titles, descriptions and types are. Progress shows until
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		Intent intent = new Intent(
				"frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.action.EXPAND", 
				null, 
				getApplicationContext(), 
				Audio48540_PlaylistManager.class);
		
		PlaylistExpander expander =
			new PlaylistExpander(this);
									
		expander.folder = "Audio48540/playlist_388441_341420_48540";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio48540_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio48540_track_files);

		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio48540_track_titles);

		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio48540_track_descriptions);

		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio48540_track_types);

		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", 
				"Audio48540_playlist.json");
		
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
		// Show progress while expanding
		this.showRefreshProgress();
	}

	// loadPlaylist() - load the playlist asynchronously, passing the
	//    maximum age (in milliseconds) of the saved playlist.
	private void loadPlaylist(long maxAgeMillis)
	{
		// The reply arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which the
		// receiver answers by expanding.
		Intent intent = new Intent(
				"frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.action.LOAD", 
				null, 
				this, 
				Audio48540_PlaylistManager.class);
		
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", 
				"Audio48540_playlist.json");
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillis);
		
		startService(intent);
	}

	// refreshPlaylistView() - refresh the playlist view.
	private void refreshPlaylistView()
	{
		// The adapter is created once and afterwards only given the new playlist, so the
		// RecyclerView keeps its adapter across reloads. The saved scroll row is restored
		// afterwards.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio48540));
		else
		{
			PlaylistAdapter adapter = 
				(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore index
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// Auto-play the requested track (or the first one) once the
		//    service is bound.
		if (playlist != null && audioService != null)
		{
			// An explicit autoPlayTrack takes precedence over autoPlayPending. Playback starts
			// only when the service is stopped, or paused on another playlist. Example: service
			// paused on this same playlist with autoPlayTrack 3 gives no playback, yet both flags
			// still clear.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist))
					// Start fresh from the beginning 
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = this.playlist.isSamePlaylist(
						audioService.getPlaylist());
				
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist))
					// Start fresh from the beginning 
					playTrack(0);
				autoPlayPending = false;
			}
		}
					
	}
	
	// refreshPlaybackUi() - refresh the playback settings, this
	//       is a global refresh.
	private void refreshPlaybackUi()
	{
		// Looked up on every call because onStop clears the field. Without a seek bar nothing is
		// refreshed, not even the title.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService != null && isPlayingPlaylist())
		{
			seekBar.setEnabled(true);

			// Duration and position are read only once the service is prepared; before that the
			// bar just sits at 0.
			if (audioService.isPrepared())
			{
				seekBar.setMax(audioService.getDuration());
				
				// The title is overwritten only when it is missing or reads no_track, so a title
				// set by an earlier broadcast is kept.
				if (titleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				
				int position = audioService.getPosition();
				String timeString = "";
				// -1 means no position is available; it is shown as 0:00, and the same rule
				// applies to the duration below.
				if (position != -1)
				{
					seekBar.setProgress(position);
					timeString = TimeFormatter.formatTime(position);
				}
				else
				{
					seekBar.setProgress(0);
					timeString = "0:00";
				}
				
				setCurrentTime(timeString);
				position = audioService.getDuration();
				if (position != -1)
					timeString = TimeFormatter.formatTime(position);
				else
					timeString = "0:00";

				setTotalTime(timeString);
				
				// Starts the once-a-second progressUpdater chain, which keeps going only while the
				// service plays.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
				seekBar.setProgress(0);
			
			// A new listener is installed on each refresh. Only drags by the user seek, and only
			// while the service still plays this playlist; the time label follows the drag either
			// way.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
		    {
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}

				public void onProgressChanged(SeekBar seekBar, 
						int progress, boolean fromUser) {
					if (fromUser)
					{
						if (audioService != null)
						{
							if (Audio48540.this.isPlayingPlaylist())
								audioService.seekTo(progress);
							
							Audio48540.this.setCurrentTime(
									TimeFormatter.formatTime(progress));						
						}
					}
				}});
	    
		    // The pause button shows only while the service is actually playing.
		    updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			
			// Update the adapter
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Keeps the bar and current time in step once a second. It stops rescheduling as soon as the
	 * service stops playing or the seek bar has been cleared.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run() 
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.
								formatTime(position));
					}
					else
					{
						// A -1 position goes straight to setProgress, which a SeekBar clamps to
						// its minimum.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.
							postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * True only when both the playlist and the service exist and isSamePlaylist agrees. It gates
	 * most broadcast handling, the seek bar, and prev and next.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null ?
				playlist.isSamePlaylist(audioService.getPlaylist()) : false;
	}
	
	private void stopBlinking()
	{
		// Skipped while the current-time view has not been looked up yet; setCurrentTime loads it
		// lazily.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	// resetPosition() - move the seek bar and current time back to 0
	private void resetPosition()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView =
					(TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
			totalTimeView =
					(TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	
	}

	private void setTrackTitle(String text)
	{
		// statusText is updated even if the view cannot be found, so comparisons and saved state
		// follow the intended title.
		statusText = text;
		
		if (titleView == null)
			titleView =
					(TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	// playTrack() - play the selected track
	private void playTrack(int index)
	{
		// Marks the index as current, looks the item up through the adapter, then hands the
		// playlist to the service and starts a play intent carrying the index. With no item at
		// that index, or before the service is bound, only the index changes. The title view is
		// dropped so the next setTrackTitle finds it again.
		PlaylistAdapter adapter = null;
		AudioItem item = null;
		Intent intent = null;

		if (playlist != null) 
			playlist.setCurrentIndex(index);

		// Requires recyclerView from onCreate; the adapter exists once refreshPlaylistView has
		// run.
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			item = (AudioItem) adapter.getItem(index);

		// Make sure we have a track to play
		if (item == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 0;
		audioService.setAutoPlay(false);

		intent = new Intent(audioService.getPlayAction(), 
				null, this, audioService.getClass());
		intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", index);
		startService(intent);

		// Look up the title view again
		titleView = null;

		// Bind to the service
		if (!serviceBound)
		{
			// The play intent doubles as the bind intent. When the bind completes,
			// onServiceConnected refreshes the toolbar; when already bound, the refresh happens
			// here.
			serviceBinding = true;
			bindService(intent, serviceConnection, 
					Context.BIND_AUTO_CREATE);
		}
		else
			refreshPlaybackUi();
	}

	// setAsSound() - sound types: 1 = ringtone, 2 = notification, 4 = alarm
	private void setAsSound(int index, int soundType)
	{
		// Sound types are 1, 2 and 4; requestStoragePermission maps request code 3 to type 4. Only
		// mounted external storage proceeds. Live streams are refused, and a ringtone is refused
		// when hasTelephony reports no phone. Otherwise SetRingtoneService gets the item, the
		// playlist folder and the type.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			// We can read and write the media
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);

				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)), 
										Toast.LENGTH_LONG).show();
					}
					else if (!this.hasTelephony() && 
							soundType == 1)
					{
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();						
					}
					else
					{
						Intent intent = new Intent(this, 
								SetRingtoneService.class);
							
						intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", 
								item);
						intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", 
								soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} 
		else
		{
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), 
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than 1, 2 or 4 throws IllegalArgumentException, so callers must pass a mapped
	 * sound type, not a request code.
	 */
	private String getSoundTypeName(int soundType)
	{
		int nameId = 0;
		
		switch (soundType)
		{
		case 1:
			nameId = R.string.ringtone;
			break;
			
		case 4:
			nameId = R.string.alarm_sound;
			break;
			
		case 2:
			nameId = R.string.notification_sound;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return getString(nameId);
	}


	// canWriteSettings() - returns true if we can write to settings
	//    for this process.  If not (returns false),
	//    requestWriteSettingsPermission should be called to request it.
	private boolean canWriteSettings() 
	{
		// Settings.System.canWrite exists only from API level 23 (M); earlier versions report
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			return Settings.System.canWrite(this);
		} 
		else 
		{
			return true;
		}
	}


	// requestWriteSettingsPermission() - request WRITE_SETTINGS 
	//       permission after informing the user.
	private void requestWriteSettingsPermission(int requestCode, int index) 
	{
		// Stores the pending pair so onActivityResult can resume it. OK opens the system screen
		// for this package with request code 50, which onActivityResult matches. Cancel, back or
		// any other button clears the pair.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = 
							new Intent(android.provider.Settings. 
									ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(
								Uri.parse("package:frog.makcrit.mak.plekenture"));
						startActivityForResult(intent, 50);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}					
		}, 
		new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private ServiceConnection serviceConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) 
		{
			// The binder carries a reference to the service object. The toolbar is refreshed,
			// blinking starts if the service is paused on this playlist, and then the two
			// playlists are reconciled.
			audioService = (AudioService) 
					((ServiceBinder) serviceBinder).
						serviceRef.get();
			serviceBound = true;

			// Update UI to reflect current state
			refreshPlaybackUi();
			
			if (audioService != null && isPlayingPlaylist())
			{
				// Blink the current time while paused
				if (audioService.getState() == PlaybackState.Paused)
				{
					startBlinking();
				} 
			}

			// Sync playlist
			if (playlist != null && audioService != null)
			{
				Playlist def = audioService.getPlaylist();
				// An absent or empty service playlist takes ours. A service already on the same
				// playlist is adopted instead: the local field and the adapter switch to the
				// service's object, so both point at the instance being played. A different
				// playlist is left alone.
				if (def == null || def.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSamePlaylist(def))
					{
						playlist = def;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) 
									recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(def);
					}
				}
				
				// As in refreshPlaylistView, auto-play starts only when the service is stopped,
				// or paused on a different playlist.
				boolean samePlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				boolean canStart = audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist);
				if (autoPlayTrack >= 0)
				{
					if (canStart)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canStart)
						playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		public void onServiceDisconnected(ComponentName className) 
		{
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) 
		{
			// The service is taken from the binder the same way as AudioService; the two file
			// names are fixed and passed unchanged. A disconnect also drops cacheListener.
			audioCacheService = (AudioCacheService) 
					((ServiceBinder) serviceBinder).
						serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Audio48540_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			cacheBound = false;
			cacheListener = null;
		}
	};
	
	// Permission handling.  Request codes: 1 = ringtone, 
	//    2 = notification sound, 3 = alarm sound
	private void requestStoragePermission(int requestCode, int index) 
	{
		// Stores the pending pair, then branches. Already granted: act at once, mapping request
		// code 3 to sound type 4, and clear the pair. Rationale needed: ask through the confirm
		// dialog first. Otherwise: request directly. The answer comes back in
		// onRequestPermissionsResult under the same request code.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
						PackageManager.PERMISSION_GRANTED) 
		{

		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
		    {
				showConfirmDialog(getString(
						R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// The callback method gets the
								// result of the request.
					            ActivityCompat.requestPermissions(
					            		Audio48540.this,
					                    new String[]{Manifest.permission.
					                    	WRITE_EXTERNAL_STORAGE},
					                    pendingRequestCode);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}					
				}, 
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
		    else
		    {
		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.
		                	WRITE_EXTERNAL_STORAGE},
		                requestCode);
		    }
		}
		else
		{
			switch (requestCode)
			{
			case 1:
				// Set as ringtone
				setAsSound(index, 1);
				break;

			case 2:
				// Set as notification sound
				setAsSound(index, 2);
				break;

			case 3:
				// Set as alarm sound
				setAsSound(index, 4);
				break;

			default:
				break;
			}
			
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Context entries encode the track position as the item id and the action as the group id,
	 * matching onCreateContextMenu. An id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		int index = item.getItemId();

		if (index != -1)
		{
			int group = item.getGroupId();

			// Group 6 is handled before the switch. It stores the item and opens the progress
			// dialog, whose onPrepareDialog starts the metadata fetch.
			if (group == 6)
			{
				// Track info
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null)
					{
						item1.trackType.isLiveStream();
						pendingItem = item1;
						showDialog(DIALOG_PROGRESS);
					}
				}
				return true;
			}

			switch (group)
			{
			case 1:		// Set as ringtone
				if (ringtoneEnabled)
				{
					// WRITE_SETTINGS is checked first. Without it, requestWriteSettingsPermission
					// opens the settings screen, and onActivityResult then continues with
					// requestStoragePermission.
					if (canWriteSettings())
						requestStoragePermission(1, index);
					else
						requestWriteSettingsPermission(1, index);
					return true;
				}
				break;
				
			case 2:		// Set as notification sound
				if (this.notificationEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(2, index);
					else
						requestWriteSettingsPermission(2, index);
					return true;
				}
				break;
				
			case 3:		// Set as alarm sound
				if (this.alarmEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(3, index);
					else
						requestWriteSettingsPermission(3, index);
					return true;
				}
				break;
				
			case 4:		// Share
				if (this.shareEnabled)
				{
					int stringId=0;
					Intent shareIntent = null;
					AudioItem item1 = null;
					
					if (playlist != null)
					{
						item1 = playlist.getItem(index);
						if (item1 != null)
						{
							// An empty description falls back to a listening_to message with the
							// app name.
							String title = describeItem(item1);
							if (title.length() == 0)
								title = getString(
									R.string.listening_to, 
									AppNames.getName(this, appNameId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, 
					                title);
						}
						else
							stringId = R.string.error_could_not_get_selected_item;
					}
					else
						stringId = R.string.error_no_playlist;
					
					if (stringId != 0)
					{
						Toast.makeText(this, stringId, 
								Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			case 11:	// Download and play
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(index);
					
					if (item2 != null && item2.isDownloadable() && !item2.trackType.isLiveStream())
					{
						// Download and play. A play intent for this index is built with the
						// playlist id, the manager's action prefix, the title and a PendingIntent
						// that reloads the saved playlist file. It is wrapped in a PendingIntent
						// and given to the cache service with the uri. Each PendingIntent gets its
						// own IdGenerator request code, so one with an equal intent is not reused.
						int requestCode = IdGenerator.next();
						Playlist current = playlist;
						String title = item2.title;

						Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", 
								null, this, AudioService.class);
						intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", index);
						intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);

						// Save the playlist ID and required intents
						if (current != null)
							intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", 
									current.id);
						intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX",
								Audio48540_PlaylistManager.getActionPrefix());

						// Save the title
						if (title != null && !title.isEmpty())
							intent.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", title);

						Intent loadIntent = Audio48540_PlaylistManager.createLoadIntent(this,
								"Audio48540_playlist.json");
						intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(
								this, requestCode, intent, 0);
						if (pendingIntent != null)
						{
							// Goes through the bound cache service when available; otherwise a
							// DOWNLOAD intent with AUTOPLAY set starts it.
							if (audioCacheService != null)
								audioCacheService.startDownload(item2.uri, false, true, pendingIntent);
							else
							{
								Intent cache = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
								cache.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", item2.uri);
								cache.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
								cache.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", 
										pendingIntent);
								startService(cache);
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						// getService returned null, so only an error toast shows, and the item
						// still counts as handled.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			case 12:	// Download
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(index);
					
					if (item2 != null && item2.isDownloadable() && !item2.trackType.isLiveStream())
					{
						// Plain download: the same two routes as above, with autoplay off.
						if (audioCacheService != null)
						{
							audioCacheService.downloadAudio(item2.uri, false);
							return true;
						}

						Intent cache = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", 
							null, getApplicationContext(), AudioCacheService.class);
						cache.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", item2.uri);
						cache.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
						startService(cache);
						return true;
					}
				}
				break;

			case 13:	// Cancel download
				// Cancelling needs the bound cache service; without it the selection falls through
				// to the shared return true after the switch.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item2 = playlist.getItem(index);
					
					if (item2 != null)
					{
						audioCacheService.cancelDownload(item2.uri);
						return true;
					}
				}
				break;
			
			case 14:	// Play
			// Groups 14 and 15 both play the track.
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:	// Pause
				// Pause and stop act only on the current track of this playlist while the service
				// plays it. Otherwise the selection falls through to return true with nothing
				// done.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && 
						playlist.isCurrentIndex(index))
				{
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), 
							null, this, audioService.getClass());
					this.startService(intent);
					return true;
				}
				break;

			case 17:	// Stop
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && 
						playlist.isCurrentIndex(index))
				{
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), 
							null, this, audioService.getClass());
					this.startService(intent);
					return true;
				}
				break;
							
			case 18:	// Reset the saved position
				if (audioService != null && playlist != null)
				{
					// On the service's current track the service seeks to 0 and the cache progress
					// is cleared too. On any other track only the cache progress is cleared, which
					// needs the bound cache service. The list is then redrawn to show the reset.
					boolean reset = false;
					
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(index))
					{
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(index), 0);
						reset = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(index), 0);
						reset = true;
					}

					if (reset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 19:	// Delete download
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(index);
					
					if (item2 != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(item2.uri);
							return true;
						}

						Intent cache = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", 
							null, getApplicationContext(), AudioCacheService.class);
						cache.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", item2.uri);
						startService(cache);
						return true;
					}
				}
				break;
			
			// Unknown groups go to the superclass. Every listed group ends at return true, whether
			// or not it acted.
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}
			
	/**
	 * Builds the toolbar from a ViewStub, wires the buttons to onClick and sets up the list. It
	 * then restores saved state and gets a playlist by one of three routes: load or expand through
	 * the manager when the track resources are expandable; build directly from resource arrays
	 * when they are not; or wait when the manager is already loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio48540_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(
					R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(
					R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(
				R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(
				R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		
		// Set up the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);		
		// recyclerView is used without a check, so the audio_main layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppNames.getId(this);
		
		// Now restore if we've been saved:
		boolean gettingTrackInfo = false;
		
		// The bundle covers the track info dialog, the title and the refresh menu state. The
		// playlist is not in it and is loaded again below.
		if (savedInstanceState != null)
		{
			// Note if we were showing track info
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastPageHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.
					getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.
					getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.
					getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.
					getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.
					getBoolean("PlaylistIsExpandable");
		}
		
		// Check if we got any additional parameters in the intent
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// AutoPlayTrack is read only on a fresh start, so recreation does not replay it. A
			// launch from a notification also suppresses the generic auto-play of track 0.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", 
					false);
		}
		
		autoPlayPending = (savedInstanceState == null && 
							!fromNotification);

		// When the manager is already busy, its broadcast will deliver the playlist instead.
		if (!Audio48540_PlaylistManager.isLoading(this))
		{				
			// Check if we can expand the playlist in the first place
			playlistExpandable = 
				Playlist.isExpandable(this, R.array.Audio48540_track_types, 
						R.array.Audio48540_track_files);
			if (playlistExpandable)
			{
				// Show refresh button
				refreshNeeded = true;
				
				// Load the data model from a JSON file or expand anew
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 
						86400000L : 0L);
			}
			else
			{
				// Create the playlist
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.folder = "Audio48540/playlist_388441_341420_48540";
				// addTracks returns the expander, so the result is reassigned before the remaining
				// settings are made.
				expander = expander.addTracks(this, 
					R.array.Audio48540_track_files, 
					R.array.Audio48540_track_titles,
					R.array.Audio48540_track_descriptions, 
					R.array.Audio48540_track_types); 
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				
				// Refresh
				refreshPlaylistView();
			}
		}
		else
		{
			// The playlist is loading
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes these two; after recreation the restored values
				// stand.
				refreshNeeded = playlistExpandable = 
					Playlist.isExpandable(this, R.array.Audio48540_track_types, 
						R.array.Audio48540_track_files);
			}

			if (Audio48540_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadAd(this, (LinearLayout)
				findViewById(R.id.contentAdLayout));
		
		// Note current rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		   
		// -1 asks for theme colors; onToolbarSwatchReady reapplies them with swatch colors.
		applyToolbarColors(-1);
	}

	/**
	 * DIALOG_TRACK_INFO inflates a fresh trackInfoView, and OK or cancel clear showingTrackInfo.
	 * DIALOG_PROGRESS cancels the running task on back and removes itself, so the next showDialog
	 * builds and prepares it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder;

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Inflate a view
			trackInfoView = LayoutInflater.from(this).
		            inflate(R.layout.audio_track_info, null);
	    
			// Show the dialog
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}		
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(
							DialogInterface dialog)
					{
						showingTrackInfo = false;
					}			
			});
			return builder.create();

		case DIALOG_PROGRESS:
			ProgressDialog pdialog = new ProgressDialog(this);
			pdialog.setMessage(
					getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					// Acts only while a task exists. Clearing pendingItem keeps a later save from
					// restoring a fetch that was cancelled.
					if (Audio48540.this.currentTask != null)
					{
						// Cancel the task and clean up
						Audio48540.this.currentTask.cancel(true);
						Audio48540.this.currentTask = null;
						pendingItem = null;
						Audio48540.this.removeDialog(DIALOG_PROGRESS);
					}
				}
				
			});
			return pdialog;
			
		default:
			return super.onCreateDialog(id);
		}
	}

	
	/**
	 * Share stays, shown as an action with its icon, only when shareMenuEnabled; otherwise it is
	 * removed from the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}				
		    }
		}
		else
		{
			// Remove share item
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is captured for showRefreshProgress and hideRefreshProgress. A progress
		// request made before the menu existed is replayed here through progressPending.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				this.showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		
        super.onDelayedAdLoad();
        
        AdHelper.loadAd(this, (LinearLayout)
        		findViewById(R.id.contentAdLayout));
	}
		
	/**
	 * Cancels any metadata task and drops the pending item and the service reference; unbinding
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (this.currentTask != null)
		{
			// Cancel the task and clean up
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
				
		// Make sure the service is released.
		audioService = null;
	
		super.onDestroy();
	}

	/**
	 * handled starts true. Cases that set it false, and the default, pass the item on to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		boolean handled = true;
		
		switch (item.getItemId()) 
		{
        // The shuffle items change the mode yet set handled to false, so the superclass still sees
        // them.
        case R.id.shuffle_mode_on:
        	handled = false;
        	this.setShuffleMode(ShuffleMode.SHUFFLE, null);
        	break;
        	
        case R.id.shuffle_mode_off:
        	handled = false;
        	this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        	break;
        	
        case R.id.repeat_mode_single:
        	// The repeat choices need a playlist; without one the item goes to the superclass.
        	if (playlist != null)
        		this.setRepeatMode(RepeatMode.ONE_TRACK, null);
			else
				handled = false;
        	break;
        	
        case R.id.repeat_mode_all:
        	if (playlist != null)
        		this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
        	break;
        	
        case R.id.repeat_mode_off:
        	if (playlist != null)
        		this.setRepeatMode(RepeatMode.OFF, null);
			else
				handled = false;
        	break;
        	
        case R.id.goto_current_track:
        	Toast.makeText(this, 
        			R.string.no_current_track, Toast.LENGTH_LONG).show();
        	break;
        	
        // Refresh saves the scroll row first so the rebuilt list can return to it, then expands
        // again from resources.
        case R.id.refresh:
        {
			// Save UI state of the list for returning:
        	savePlaybackState();
			
        	// Now expand the playlist, saving after the fact
        	expandPlaylist();
            
            getEventName();
            getActivityTitleForAnalytics();
        	break;
        }
        
        case R.id.share:
        	{
	        	// Share our name and current station:
	        	String shareMessage = "";
	      	    
	        	// With a prepared service, the message is listening_to with the now-playing text,
	        	// followed by the item's uri when shareable. Otherwise the playlist's current item
	        	// is described. An empty result falls back to the app name.
	        	if (audioService != null && audioService.isPrepared())
	        	{
					String trackName = audioService.getNowPlayingText();					
		        	if (trackName != null && trackName.length() > 0 &&
		        			!trackName.equals(getString(R.string.no_track)))
		        	{
			        	shareMessage = getString(R.string.listening_to, 
								trackName);
		        	}

		        	AudioItem audioItem = audioService.getCurrentItem();
		        	if (audioItem != null)
		        	{
		        		if (audioItem.hasShareableUri())
		        		{
		        			if (shareMessage.length() > 0)
		        				shareMessage += " ";
		        			
		        			shareMessage += audioItem.uri;
		        		}
		        	}
				}
				else 
				{
				    if (playlist != null && 
				    		playlist.getCurrentIndex() != -1)
				    {					        
						shareMessage = this.describeItem(
								playlist.getCurrentItem());
				    }
				}
				
				if (shareMessage.length() == 0)
					shareMessage = getString(R.string.listening_to, 
							AppNames.getName(this, appNameId));				
				
	        	Intent sendIntent = new Intent(Intent.ACTION_SEND);
	      	  	sendIntent.setType("text/plain");
	      	    sendIntent.putExtra(Intent.EXTRA_TEXT, 
	      	        shareMessage);
	      	    
	      	    startActivity(sendIntent);
        	}
        	break;
        	
        case R.id.stop:
        	if (audioService != null)
        	{
        		Intent intent = new Intent(audioService.getStopAction(), 
        				null, this, audioService.getClass());
        		this.startService(intent);
        	}
        	break;
        	
        default:
            handled = false;
            break;
        }
        	
		if (!handled)
	        if (super.onOptionsItemSelected(item))
	        {
	            handled = true;
	        }
			
		return (handled);
	}

	/**
	 * Code 50 is the write settings screen opened by requestWriteSettingsPermission. If writing is
	 * now allowed, the saved pair continues to the storage step; if not, it is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write settings screen
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the scroll row and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();        
        
		// Save our UI state
		this.savePlaybackState();

		retainingInstance = false;
	}
	
	/**
	 * DIALOG_PROGRESS starts the fetch for pendingItem on each prepare, by one of three routes.
	 * Live streams use MetadataFetchTask unless their uri equals lastPageHtml. Assets open a file
	 * descriptor for AssetInfoTask. Anything else goes to MetadataTask. Each route ends in
	 * showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
		case DIALOG_PROGRESS:
		{
			// Start getting the info for the pending item
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.trackType.isLiveStream())
				{
					// A uri equal to lastPageHtml skips the network fetch and shows empty stream
					// info at once.
					if (isNewPage(item.uri))
					{
						pendingItem = item;
						MetadataFetchTask task = new MetadataFetchTask(
								new MetadataFetchTask.DownloadCallback()
						{
							public void onStreamInfo(StreamInfo info)
							{
								showTrackInfo(item, info, null);
							}

							public void onError(String url, int code)
							{
								// Only codes -3 and -1 record the URL as the last bad one.
								if (code == -3 || code == -1)
									lastPageHtml = url;
							}
						});
						currentTask = task;
						task.execute(new String[] { item.uri });
						return;
					}

					showTrackInfo(item, StreamInfo.empty(), null);
					return;
				}

				pendingItem = item;
				InfoCallback listener = new InfoCallback()
				{
					public void onTrackInfo(TrackInfo info)
					{
						showTrackInfo(item, StreamInfo.empty(), info);
					}
				};

				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					currentTask = task;
					try
					{
						String fileName = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" give the asset path
						// "music/a.mp3"; a null or empty folder uses the uri alone.
						String path = folder != null && !"".equals(folder) ?
								folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// On failure the task and item are cleared and the dialog is removed by a
						// runnable posted to the handler, not removed inside onPrepareDialog
						// itself.
						currentTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								public void run()
								{
									removeDialog(DIALOG_PROGRESS);
								}
							});
						}
						return;
					}
				}

				MetadataTask task = new MetadataTask(listener);
				currentTask = task;
				task.execute(new String[] { item.uri });
				return;
			}

			// With no pending item, as after a cancel, the progress dialog is closed right away.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
			break;
		}
			
		case DIALOG_TRACK_INFO:
			// The title always shows, with a placeholder when empty. Artist, album, year,
			// shoutcast and description each show their heading, rule and text only for a
			// non-empty value; otherwise all three are hidden.
			if (showingTrackInfo && trackInfoView != null)
			{		
				// Set the title
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
							trackInfoTitle : getString(R.string.track_has_no_title));

				// Set the author
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View rule = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (rule != null) rule.setVisibility(View.VISIBLE);
					if (textView != null) 
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (rule != null) rule.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Set the album
				heading = trackInfoView.findViewById(R.id.album_heading);
				rule = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (rule != null) rule.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (rule != null) rule.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Set the year
				heading = trackInfoView.findViewById(R.id.year_heading);
				rule = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (rule != null) rule.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (rule != null) rule.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Set the shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				rule = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (rule != null) rule.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (rule != null) rule.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Set the description
				heading = trackInfoView.findViewById(R.id.description_heading);
				rule = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (rule != null) rule.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = 
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the view is laid out. The saved
							// position is only restored when a description is present.
							scrollView.post(new Runnable()
							{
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
					if (heading != null) heading.setVisibility(View.GONE);
					if (rule != null) rule.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
			break;

		default:
			// Ignore
			break;
		}
	}
	
	/**
	 * Checks the submenu items that match the stored modes before the menu shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode); 
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subItem = null;
				// Any mode other than SEQUENTIAL checks the "on" item.
				boolean shuffleOn = getShuffleMode() != 
						ShuffleMode.SEQUENTIAL;
				subItem = subMenu.findItem(
						shuffleOn ? 
							R.id.shuffle_mode_on : 
							R.id.shuffle_mode_off);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode); 
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subItem = null;
				RepeatMode repeat = getRepeatMode();
				// OFF and any unlisted mode leave repeat_mode_off checked.
				int id = R.id.repeat_mode_off;
				
				switch (repeat)
				{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
					
				case OFF:
					// fall through
				default:
					break;
				}

				subItem = subMenu.findItem(id);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Maps request codes back to sound types (3 becomes 4) and acts only when the first result is
	 * granted. The pending pair is cleared for every code, including those handed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, 
			String permissions[], int[] grantResults) 
	{
	    switch (requestCode) 
	    {
        case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && 
			   grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				// Set as notification sound
		        setAsSound(pendingTrackIndex, 2);		        
			}
			break;

		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && 
			   grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				// Set as ringtone
		        setAsSound(pendingTrackIndex, 1);
			}
			break;

		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && 
			   grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				// Set as alarm sound
		        setAsSound(pendingTrackIndex, 4);
			}
			break;

	    default:
		    // Now call ancestor
		    super.onRequestPermissionsResult(requestCode, permissions, 
		    		grantResults);
		    break;
	    }
	    
	    pendingRequestCode = -1;
	    pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, continues from the manager's last recorded status. EXPANDED
	 * expands again and SAVED reloads with the 24-hour age; any other status does nothing.
	 */
	@Override
	protected void onRestart() 
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.onActivityRestart();

			// Any pending request?
			PlaylistStatus status = Audio48540_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// If not expanded, just reload
				loadPlaylist(86400000L);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is refreshed from the view only
	 * while the dialog shows; otherwise the last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		
		outState.putString("LastBad7Html", lastPageHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// Note the state of the metadata dialog
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		// Other metadata stuff
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds to AudioService with a START intent and registers the three receivers, each only if
	 * not already registered, then refreshes the toolbar. onStop undoes each of these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Get the user's default play mode
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to services, if needed:
		if (!serviceBound && !serviceBinding)
		{
			Intent intent = null;
			
			// Set before bindService so a second onStart cannot bind again before
			// onServiceConnected runs.
			serviceBinding = true;
			
		    intent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", 
		    		null, 
	                this, 
	                AudioService.class);
		    intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
		    bindService(intent, serviceConnection, 
		    		Context.BIND_AUTO_CREATE);
		}
		
		// Add our receivers:
		if (audioReceiver == null)
		{
		    IntentFilter filter = new IntentFilter(
		    		"frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
		    filter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
		    filter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
		    filter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    audioReceiver = new AudioServiceReceiver();
		    if (audioReceiver != null)
		    	broadcastManager.registerReceiver(audioReceiver, 
		    			filter);
		}
		
		if (ringtoneReceiver == null)
		{
		    IntentFilter filter = new IntentFilter(
		    		"frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null)
		    	broadcastManager.registerReceiver(ringtoneReceiver, 
		    			filter);
		}
		
		if (playlistReceiver == null)
		{
		    IntentFilter filter = new IntentFilter(
		    		"frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null)
		    	broadcastManager.registerReceiver(playlistReceiver, 
		    			filter);
		}

		// Update state
		refreshPlaybackUi();

	}
	
	/**
	 * Saves an expandable playlist unless a save is already running, then cancels the cache sync.
	 * It unbinds and unregisters what onStart set up, drops the cached views and hides the refresh
	 * progress.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable &&
			!Audio48540_PlaylistManager.isSaving(this))
		{
			// Save the playlist if needed
			savePlaylist();			
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from services:   
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(
					audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(
					ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(
					playlistReceiver);
			playlistReceiver = null;
		}
		
		// Clean up
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * -1 means no swatch color: the background keeps its themed color, but the controls are still
	 * recolored from primaryTextColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor,
			int primaryTextColor) 
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);				
			}
		}
		
		applyToolbarColors(primaryTextColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Routes each toolbar button to a service intent or a local change.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			Intent intent;
			int id = view.getId();
			
			if (id == R.id.play)
			{
				// Play hands the playlist to the service and plays its current index, or index 0
				// without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					
					intent = new Intent(audioService.getPlayAction(), 
							null, this, audioService.getClass());
					intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", 
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), 
							null, 
							this, 
							audioService.getClass());
					startService(intent);				
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), 
							null, 
							this, 
							audioService.getClass());
					startService(intent);				
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this playlist, prev and next go to the service.
				// Otherwise they only move the local selection and redraw the list.
				if (isPlayingPlaylist())
				{
					intent = new Intent(audioService.getPreviousAction(), 
							null, 
							this, 
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Select a new track
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();				
				}				
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), 
							null, 
							this, 
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Select a new track
					playlist.next(
							AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();				
				}				
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL, each with a toast.
				ShuffleMode mode = getShuffleMode();
				switch (mode)
				{
				case SEQUENTIAL:
					mode = ShuffleMode.SHUFFLE;
					this.setShuffleMode(mode, 
							getString(R.string.audio_shuffle_is_on));
					break;
					
				default:
					mode = ShuffleMode.SEQUENTIAL;
					this.setShuffleMode(mode, 
							getString(R.string.audio_shuffle_is_off));
					break;
				}				
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				RepeatMode repeat = getRepeatMode();
				
				switch (repeat)
				{
				case OFF:
					repeat = RepeatMode.ONE_TRACK;						
					this.setRepeatMode(repeat, 
							getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					repeat = RepeatMode.ALL_TRACKS;						
					this.setRepeatMode(repeat, 
							getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					repeat = RepeatMode.OFF;						
					this.setRepeatMode(repeat, 
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}				
			}
		}
	}


	// describeItem() - create the information that we
	//    use for the share text.
	private String describeItem(AudioItem audioItem)
	{
		// Builds "title (artist, album, year)" from the non-empty parts, appends the uri when
		// shareable, and wraps the result in listening_to. Example: title "Song", artist empty,
		// album "Best", year empty gives "Song (Best)". Without a title the uri alone is used;
		// with neither, an empty text is formatted.
		String text = "";
		
		if (audioItem != null)
		{
			String trackName = audioItem.title;
			if (trackName != null && trackName.length() > 0)
			{
				String trackAuthor = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.year;
				
				boolean authorLongEnough = trackAuthor != null && trackAuthor.length() > 0;
				boolean albumLongEnough = trackAlbum != null && trackAlbum.length() > 0;
				boolean yearLongEnough = trackYear != null && trackYear.length() > 0;
				
				if (authorLongEnough || albumLongEnough || yearLongEnough)
				{
					String title = trackName + " (";
					if (authorLongEnough)
					{
						title += trackAuthor;
						if (albumLongEnough)
							title += (", " + trackAlbum);
						if (yearLongEnough)
							title += (", " + trackYear);
					}
					else if (albumLongEnough)
					{
						title += trackAlbum;
						if (yearLongEnough)
							title += (", " + trackYear);
					}
					else if (yearLongEnough)
						title += trackYear;
					
					title += ")";
					trackName = title;
				}
				
				if (audioItem.hasShareableUri())
				{
					if (trackName.length() > 0)
						trackName += " ";
					trackName += audioItem.uri;
				}
				
				text = trackName;
			}
			else
			{
				String url = audioItem.uri;				
				if (url != null && url.length() > 0)
					text = audioItem.uri;
			}			
		}
		
		return getString(R.string.listening_to, text);
	}

	/**
	 * Negative positions are ignored; any other position plays through playTrack.
	 */
	@Override
	public void onItemClick(int position) 
	{
		if (position < 0) 
		{
		    return;
		}
		
    	playTrack(position);

    	getEventName();
    	getActivityTitleForAnalytics();
	}

	private static String getEventName() 
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + 
			"_event";
	}

	private void hideRefreshProgress()
	{
		// Collapses the refresh action view when the menu exists, and clears progressPending so
		// onCreateOptionsMenu won't restart the progress.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		
		progressPending = false;
	}

	// showRefreshProgress() - show progress on the refresh item, or
	//    remember to do so once the menu is created.
	private void showRefreshProgress()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
			pending = true;
		// Ends true only when the menu item does not exist yet.
		progressPending = pending;
	}

	/**
	 * Item ids carry the position and group ids the action, matching onContextItemSelected. An
	 * invalid position gets no entries. The ringtone entry also needs hasTelephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) 
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem audioItem = playlist.getItem(position);				
				if (audioItem != null) 
				{ 
				    menu.setHeaderTitle(audioItem.title);
				    menu.add(6, 
				    		position, 0, 
				    		R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				// Add set as ringtone (and permission)
				if (ringtoneEnabled && this.hasTelephony())
				{
					menu.add(1, 
							position, 0, 
							R.string.audio_context_menu_ringtone);
				}

				// Add set as notification sound (and permission)
				if (notificationEnabled)
				{
					menu.add(2, 
							position, 0, 
							R.string.audio_context_menu_notification_sound);
				}

				// Add set as alarm sound (and permission)
				if (alarmEnabled)
				{
					menu.add(3, 
							position, 0, 
							R.string.audio_context_menu_alarm_sound);
				}

				// Add share item:
				if (shareEnabled)
				{
					menu.add(4, 
						position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Managed dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	
	// Display rotation when the activity was created
	private int displayRotation = -1;

	// showTrackInfo() - close the progress dialog and show the track info
	private void showTrackInfo(final AudioItem item, final StreamInfo info, final TrackInfo tags)
	{
		// Clears the task and pending item at once, then posts the dialog switch to handler, which
		// was created with the activity and runs on its looper.
		currentTask = null;
		pendingItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
   		    {
   		    	public void run()
   		    	{
   		    		removeDialog(DIALOG_PROGRESS);
   		    		fillTrackInfo(item, info, tags);
   		    		
   		    		// Now show it
   		    		trackInfoScrollY = 0;
   		    		showingTrackInfo = true;
   		    		showDialog(DIALOG_TRACK_INFO);
   		    		isNewPage(item.uri);
   		    	}
   		    });
		}
	}

	// fillTrackInfo() - fill in the track info fields from the item and
	//    its stream metadata or file tags.
	private void fillTrackInfo(AudioItem item, StreamInfo info, TrackInfo tags)
	{
		String trackInfo;
		
		// Any stream info other than the shared empty instance adds the song title below the item
		// title, separated by a blank line. It also builds the shoutcast text: online or offline
		// status, current and unique listeners, peak, max and bitrate, one per line. Otherwise
		// only the item title is used and the shoutcast text is empty, which hides that section.
		if (info != null && info != StreamInfo.empty())
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
					item.title + separator + separator + info.getSongTitle() :
					item.title;

			// Turn shoutcast info into legible text
			trackInfo = getString(info.status != 0 ? 
	   		    		   R.string.metadata_status_online :
	   		    		   R.string.metadata_status_offline) + 
	    		    		separator + 
	    		    		getString(R.string.metadata_current_listeners, 
	    		    		   info.currentListeners, info.uniqueListeners) + 
	    		    		separator + 
	    		    		getString(R.string.metadata_peak_listeners, 
	    		    		   info.peakListeners) + 
	    		    		separator + 
	    		    		getString(R.string.metadata_max_listeners, 
		    		    		   info.maxListeners) + 
	    		    		separator + 
	    		    		getString(R.string.metadata_bitrate, 
		    		    		   info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfo = "";
		}
		
		trackInfoShoutcast = trackInfo;
		// Artist, album and year come from the file's tags; without them they are emptied, so
		// those sections stay hidden in the dialog.
		trackInfoArtist = (tags != null) ? tags.artist : "";
		trackInfoAlbum = (tags != null) ? tags.album : "";
		trackInfoYear = (tags != null) ? tags.year : "";
		trackInfoDescription = item.description;
	}

	// applyPlaylist() - hand a newly loaded playlist to the service, keeping
	//    the track the service is currently on.
	private void applyPlaylist(Playlist newPlaylist)
	{
		// Without a service, or with no new playlist, nothing happens. A service with no playlist
		// simply gets the new one. If the service's list differs from the activity's current one,
		// it must be the same playlist as the new one, or the method returns untouched; the
		// service's track is then found in the new list. The new list takes the service's player
		// state before being set.
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.prepare();
				if (!current.isEqualTo(playlist))
				{
					if (!current.isSamePlaylist(newPlaylist))
						return;

					int index = current.getCurrentIndex();
					// The service's stored index is trusted only if it points at the item the
					// service is actually on; otherwise the item is searched for, first as an
					// item, then by uri. Example: index 4 with the current item at 2 in the new
					// list gives index 2.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), 
							audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}

					// An index of -1 or out of range leaves the new list's own current index.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	// isCachedFileAvailable() - true if the cached file exists
	private boolean isCachedFileAvailable(String path)
	{
		// Resolves the name through the cache service and checks that the file exists. It is false
		// without the service or for a null or empty name.
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getCachePath(path)).exists();
	}

	private boolean isNewPage(String page)
	{
		// True for any non-null page that differs from lastPageHtml; null counts as not new.
		return page != null && !page.equals(lastPageHtml);
	}
	
	private boolean hasTelephony()
	{
		// Defaults to true when no TelephonyManager is available. Only PHONE_TYPE_NONE, a device
		// without a phone radio, reports false.
		boolean result = true;
		
		TelephonyManager tm = 
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		}
		
		return result;
	}

	// CacheSyncTask - bring the cache state of each track in line with
	//    storage and the current playback.
	final class CacheSyncTask extends AsyncTask
	{
		Audio48540 activity;

		/**
		 * Walks the tracks the cache knows. A kept entry whose file is gone or unreadable loses
		 * its keep flag. A downloaded entry becomes kept if its file exists, and is reset to NONE
		 * if not. With a service, queued entries start downloading when allowed, stale PLAYING or
		 * STREAMING marks become STOPPED, and the current track is marked. Returns whether
		 * anything changed; the loop stops once cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean storageReadable = NetworkUtils.canUseCache();
				boolean networkAvailable = NetworkUtils.isDownloadAllowed();
				
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					AudioItem current = samePlaylist ? 
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);
							
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cached = activity.audioCacheService.getCacheItem(uri);
								if (cached.keep)
								{
									if (!(storageReadable && activity.isCachedFileAvailable(cached.fileName)))
									{
										activity.audioCacheService.setKeepFlag(uri, false);
										changed = true;
									}
								}
								else if (cached.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReadable && activity.isCachedFileAvailable(cached.fileName))
										activity.audioCacheService.setKeepFlag(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								
								CacheItem.CacheState status = cached.state;
								if (networkAvailable && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.trackType.isLiveStream())
										activity.audioCacheService.downloadAudio(item.uri, false);
								}
								else if ((status == CacheItem.CacheState.PLAYING || 
										status == CacheItem.CacheState.STREAMING) && 
										(!samePlaylist || !isCurrent))
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The current track gets STREAMING, PLAYING or PAUSED from the live
							// service; a track that is neither playing nor paused is skipped by
							// continue.
							if (samePlaylist && isCurrent)
							{
								CacheItem.CacheState status;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										status = CacheItem.CacheState.STREAMING;
									else
										status = CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;
									status = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, status);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					changed = false;
					
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cached = activity.audioCacheService.getCacheItem(uri);
								if (cached.keep)
								{
									if (storageReadable && activity.isCachedFileAvailable(cached.fileName))
										continue;
									activity.audioCacheService.setKeepFlag(uri, false);
								}
								else
								{
									if (cached.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageReadable && activity.isCachedFileAvailable(cached.fileName))
										activity.audioCacheService.setKeepFlag(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the list only for a sync that finished uncancelled with changes, and only while
		 * the list still exists.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
 }
