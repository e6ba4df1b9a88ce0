package frog.makcrit.mak.plekenture;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import frog.makcrit.mak.plekenture.Playlist.PlaylistExpander;
import frog.makcrit.mak.plekenture.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves one shared playlist on a worker thread, keeping its
 * status both in a field and in shared preferences so other components can query it through
 * readStatus without binding.
 */
public class Podcast30468_PlaylistManager extends IntentService {

	/**
	 * Static so the loaded or expanded playlist outlives each service instance; the save action
	 * reads it from here instead of from an intent extra.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these on the worker thread.
	 */
	private volatile PlaylistStatus status;
	
	private volatile boolean cancelled;
	
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	

	public Podcast30468_PlaylistManager() {
		super("Podcast30468_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A write in progress is not cancelled on destroy, so a save is not cut off partway
		// through the file.
		if (status != PlaylistStatus.SAVING ) {
			if (loader != null && ( loader.isLoading() || loader.isSaving() ) ) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
	
	
	
	// Constants for specifying the action the manager should take.
	// Load or expand the playlist.
	private static final String ACTION_LOAD =  getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	// Action constants for broadcasting that the playlist loading or
	// expanding has completed. Clients should listen for these actions.
	// The client can use a BroadcastReceiver for this--including either
	// the activy or the Service that is driving the playlist management via
	// this PlaylistManager.
	static final String BROADCST_PLAYLIST_LOADED= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCST_PLAYLIST_EXPANDED= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCST_PLAYLIST_SAVED= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCST_PLAYLIST_NOT_LOADED= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "frog.makcrit.mak.plekenture.PlaylistManager.extra.";
	
	// Extras for loading a playlist.
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	// Extras for expanding a playlist.
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Extras for loading and expanding a playlist.
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	// Extras for expanding a playlist.
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
		
	// Broadcast extra: playlist ID.
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// Broadcast extra: status.
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	// Preferences key of the stored status.
	private static final String PREFS_STATUS = "STATUS";
	
	
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent playlistLoadIntent = new Intent(ACTION_LOAD, null, context, Podcast30468_PlaylistManager.class);
		playlistLoadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
		// file whatever its age.
		playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return playlistLoadIntent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {

		Playlist previousPlaylist = null;
		
		loader = new PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {

			// The time is taken before reading so a slow read does not add to the computed age.
			long now = System.currentTimeMillis();
			loader.load(this, playlistFilename);
			if ( loader.isCancelled() || loader.hasFailed() ) {
				return null;
			}

			// A negative age (timestamp in the future) is also treated as stale when a max age is
			// set; for example, max 86400000 with an age of 90000000 gives STALE.
			long playlistAgeMillisecs = now - loader.timestamp;
			if (maxAgeMillisecs > 0 && 
					// in case of weird system clock going ahead 
					(playlistAgeMillisecs < 0 || 
					// or calendar time changes since loading the playlist
					playlistAgeMillisecs > maxAgeMillisecs) ) {
				
				// If it is too stale
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// Stays null on file-not-found or IO error, which the caller reports as
			// PLAYLIST_NOT_LOADED with the status set here.
			previousPlaylist = loader.getPlaylist(this);

			// Update status even if it was probably already FRESH.
			setStatus(PlaylistStatus.FRESH);

			// Set the just-retrieved playlist as the current playlist for playlist playback.
			AudioService.onPlaylistLoaded(previousPlaylist);

		} catch (FileNotFoundException fnfe) {
			// If there is no playlist file, save that status information.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return previousPlaylist;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {
		
		// Null or empty inputs end as ERROR_SAVING without touching the file.
		if (playlist == null || 
				playlistFilename == null || "".equals(playlistFilename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);

			// Notify clients (an activity or a Service) that the playlist was saved. 
			Intent intent = new Intent();
			intent.setAction(BROADCST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
			broadcastManager.sendBroadcast(intent);

		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}


	/**
	 * Commits synchronously so a status written on the worker thread is already visible to
	 * readStatus callers when this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences ps = this.getSharedPreferences(getActionPrefix(), MODE_PRIVATE);
		if (ps != null) {
			SharedPreferences.Editor psEditor = ps.edit();
			if (psEditor != null) {
				psEditor.putString(PREFS_STATUS, newStatus.name());
				psEditor.commit();
			}
		}
	}
	
	static final PlaylistStatus readStatus(ContextWrapper callingContext) {

		// Get the PlaylistStatus of the current or most recent PlaylistService activity.
		// Use this to check for playlist saving & loading in progress,
		// or for error feedback.
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences ps = callingContext.getSharedPreferences(getActionPrefix(), MODE_PRIVATE);
		if (ps != null && ps.contains(PREFS_STATUS)) {
			// valueOf throws if the stored name does not match a current PlaylistStatus constant.
			savedStatus = PlaylistStatus.valueOf(ps.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}
	
	static final boolean isLoading(ContextWrapper callingContext) {
		boolean isLoading = false;
		
		// Check if there is any loading or expanding in progress
		// that would cause a loading mutex.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(callingContext);
		// EXPANDING counts as both loading and saving, because an expansion can be followed by a
		// save.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			isLoading = true;
		}
		return isLoading;
	}
	
	static final boolean isSaving(ContextWrapper callingContext) {
		boolean isSaving = false;
		
		// Check if there is any saving or expanding in progress
		// that would cause a saving mutex.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(callingContext);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			isSaving = true;
		}
		return isSaving;
	}
	
	static final boolean isExpanding(ContextWrapper callingContext) {
		boolean isExpanding = false;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(callingContext);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}
	
	private final void broadcastError(String failedPlaylist, String failedPlaylistTitle) {
		Intent intent = new Intent();
		intent.setAction(BROADCST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set just before, so callers must call setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (failedPlaylist != null) {
            intent.putExtra(EXTRA_FILENAME, failedPlaylist);
		}
		if (failedPlaylistTitle != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, failedPlaylistTitle);
		}
		broadcastManager.sendBroadcast(intent);
	}

	
	public static String getActionPrefix() {
		return "frog.makcrit.mak.plekenture.Podcast30468.PlaylistManager.";
	}
	
	
	
	/*********************************************
	 * From IntentService
	 ********************************************/
	
	// A cancel intent sets the cancelled flag and stops the work in progress.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Handled here, not in onHandleIntent, because IntentService queues intents one at a time
		// and the cancel would otherwise wait until the running load or expand ended.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		// The cancel intent is still queued; onHandleIntent ignores it because it matches no
		// action.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Max age in milliseconds. Default to one day if not specified.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load the playlist.
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Check if the loading process was canceled.
			if (cancelled ||
					(loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled()) ) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist == null) {
				
				Intent errorIntent = new Intent();
				errorIntent.setAction(BROADCST_PLAYLIST_NOT_LOADED);
				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				errorIntent.putExtra(EXTRA_STATUS, status.name());
	            errorIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(errorIntent);
				return;
			}
			
			// Notify clients (an activity or a Service) that the playlist was loaded
			// and tracks can be played.
			if (playlist != null) {
				Intent loadIntent = new Intent();
				loadIntent.setAction(BROADCST_PLAYLIST_LOADED);
				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				loadIntent.putExtra(EXTRA_FILENAME, filename);
				loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(loadIntent);
			}
	
			
		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			final Playlist referencePlaylist = Podcast30468_PlaylistManager.currentPlaylist;
			
			if (referencePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = referencePlaylist.id;
			
			// Get resource IDs for the resources with data for the tracks in the playlist.
			int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			boolean tempSaveAfterExpansion = false;
			// A missing filename gives null here, which passes this test; savePlaylist then
			// rejects it with ERROR_SAVING.
			if ("".equals(playlistFilename) == false) {
				tempSaveAfterExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			final boolean saveAfterExpansion = tempSaveAfterExpansion;
			
			Playlist expandedList = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, referencePlaylist.id);
			} else if (referencePlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					
					expander = new PlaylistExpander(referencePlaylist.id, referencePlaylist.name);
					if (expander != null) {

						// Extras that were not supplied default to resource id 0, which
						// getStringArray rejects with Resources.NotFoundException.
						String[] fileNames = 
							res.getStringArray(fileResId);
						
						String[] trackTitles = 
							res.getStringArray(titlesResId);
						String[] trackDescriptions = 
							res.getStringArray(descriptionsResId);
						String[] trackTypeValuesList = 
							res.getStringArray(trackTypesResId);

						// Map the current playlist's aggregate lists of track data
						// to the PlaylistExpander which will expand the playlist
						// based on this data.
						expander.description = referencePlaylist.description;
						expander.ownerClassName = referencePlaylist.ownerClassName;
						expander.author = referencePlaylist.author;
						expander.link = referencePlaylist.link;
						expander.imageUrl = referencePlaylist.imageUrl;
						expandedList = expander.expand( fileNames, trackTitles,
								trackDescriptions, trackTypeValuesList )
							.build();
					}
				}
			}
			
			
			// Check if the expanding process was canceled.
			if (expander != null && expander.isCancelled() ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// Notify clients (an activity or a Service) that the playlist was expanded
			// and tracks can be played.
			if (expandedList != null) {
				
				// Hand the reference playlist to the AudioService.
				setStatus(PlaylistStatus.EXPANDED);
				// The service gets the reference playlist, while currentPlaylist below becomes the
				// expanded one.
				AudioService.onPlaylistExpanded(referencePlaylist);
				
				// Notify clients (an activity or a Service) that the playlist was expanded
				// and tracks can be played.
				if (expandedList != null) {
					Intent playLstIntent = new Intent();
					playLstIntent.setAction(BROADCST_PLAYLIST_EXPANDED);
					playLstIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set the expanded list as the current list.
					currentPlaylist = expandedList;
					playLstIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
					broadcastManager.sendBroadcast(playLstIntent);
				}

				if (saveAfterExpansion) {
					savePlaylist(expandedList, playlistFilename);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			
			// The playlist is not sent as an extra; the service saves
			// its own current playlist.
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(Podcast30468_PlaylistManager.currentPlaylist, playlistFilename);
		}
		

	}


}
