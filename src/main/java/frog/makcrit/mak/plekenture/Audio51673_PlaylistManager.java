/*
 * Runs playlist loading, expanding and saving on one worker thread, and reports each outcome as a
 * local broadcast. onHandleIntent dispatches on the intent action and records progress through
 * setStatus, which also persists the status to shared preferences so the static isLoading,
 * isSaving and isExpanding checks can read it from any context. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which later expand and save requests use as their input, so
 * a load or setCurrentPlaylist must come first. Cancel requests arrive through onStartCommand on
 * the main thread, and the worker sees them through the volatile flag, the loader and the
 * expander.
 */
package frog.makcrit.mak.plekenture;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio51673_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives the service stopping between requests; set after a successful load or
	 * expand and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Last value passed to setStatus; volatile because onDestroy reads it on the main thread while
	 * the worker thread writes it.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only in onStartCommand; the load and expand branches check it after their work.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load and save; onStartCommand and onDestroy mark it cancelled from the main
	 * thread while the worker may still be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Created by the expand branch; onStartCommand and onDestroy cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Every action and broadcast name below is this prefix plus a suffix, so receivers must match
	 * the full string.
	 */
	public static String getActionPrefix() {
		return "frog.makcrit.mak.plekenture.Audio51673.PlaylistManager.";
	}
	
	// actions handled by this service
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/**
	 * Public so that callers can send it; onStartCommand acts on it and onHandleIntent ignores it.
	 */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// local broadcasts sent with the results
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Extras use a different prefix from the actions, without the Audio51673 segment.
	 */
	static final String extraPrefix = "frog.makcrit.mak.plekenture.PlaylistManager.extra."; 
	
	// parameters for ACTION_LOAD intent
	
	private static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
	
	/**
	 * Zero or negative turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
	
	/**
	 * Carries a PlaylistStatus name in error and not-loaded broadcasts.
	 */
	static final String EXTRA_STATUS = extraPrefix + "STATUS";
	
	// returned as extra by the loaded and expanded broadcasts and by errors
	public static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
	
	/**
	 * Resource ids of string arrays read by the expand branch; each defaults to 0 when the extra
	 * is absent.
	 */
	public static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";

	private static final String SHARED_PREFERENCES_NAME = "frog.makcrit.mak.plekenture.Audio51673.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	/**
	 * Expand saves its result only when this is true and the filename extra is not empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
	
	
    public Audio51673_PlaylistManager() {
        super("Audio51673_PlaylistManager");
    }

    /**
     * A max age of 0 skips the staleness check, so the saved playlist loads however old it is;
     * without this extra the handler applies its default age.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio51673_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    // loads the playlist
    // if maxAgeMillis is positive, then loads only if old playlist has age <= maxAgeMillis
    // cancel check included
    @SuppressWarnings("nls")
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			
		    try {
				// Taken before loading, so the age measures how old the saved timestamp was when
				// loading began.
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) { // cancelled or error
					return (playlist);
				}
				// Example: with maxAgeMillis 1000 and a timestamp 1500 ms before loadTime, the age
				// is 1500, so the status is STALE and null is returned; a timestamp after loadTime
				// gives a negative age, which is also treated as stale.
				long oldPlaylistAgeMillis = loadTime - loader.timestamp;
				if (maxAgeMillis > 0 && (oldPlaylistAgeMillis < 0 || oldPlaylistAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return (playlist);
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);	
				
			} catch (FileNotFoundException e) {
				// A missing file gets NOT_FOUND, kept apart from other I/O failures so the status
				// extra can tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null on cancel, loader failure, staleness or exception; the caller tells these apart
		// through status and the loader.
		return (playlist);
	}
    
	// get status used during the last load or expand attempt
	// returns PlaylistStatus.UNKNOWN if status never set
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
			String status = prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			playlistStatus = PlaylistStatus.valueOf(status);
		}
		return (playlistStatus);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@SuppressWarnings("nls")
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
		    	loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				// Returns early, so the error path below runs only for bad input or an
				// IOException.
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// set status variable and save in shared preferences
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (null != editor) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				// commit writes synchronously, so the static readers see the new status before the
				// next step runs.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(@SuppressWarnings("hiding") String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the error status with setStatus before calling
		// this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	// is the playlist service currently loading or expanding?
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// is the playlist service currently saving or expanding?
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
        // Must be set before any intent is handled, since every result goes out through this
        // manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a loading or saving loader is marked
		// cancelled so the worker stops.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancelled
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	// Called on the worker thread, one intent at a time.
	@SuppressWarnings({ "nls", "boxing" })
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) { // load a playlist
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// maximum age of the saved playlist, one day by default
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L); 

				Playlist playlist = null; 
				if (filename != null && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAgeMillis);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Checked after loadPlaylist, so a cancel that arrived during loading is reported
				// even if a playlist was read.
				if (cancelled 
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())
						) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Null here means not found, stale, failed or an I/O error; the not-loaded
				// broadcast carries the status left by loadPlaylist.
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					if (playlist != null) {
						// Stored before broadcasting, so receivers that call getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} 
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) { // expand a playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Expand starts from the playlist left by a previous load or setCurrentPlaylist;
				// with none, it fails at once.
				Playlist playlist_from = currentPlaylist;
				String playlist_from_id = null;
				if (playlist_from != null) 
					playlist_from_id = playlist_from.id;
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist_to = null;
				
				int data_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so if the save extra is true, savePlaylist
				// then reports ERROR_SAVING.
				boolean save = !"".equals(filename);
				save = save && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_from.id);
				} else if (playlist_from != null) {
					
					Resources resources = getResources();
					
					if (resources != null) {
						
						// The expander takes the source playlist's id and name and copies its
						// metadata below, so the expanded playlist keeps them.
						expander = new Playlist.PlaylistExpander(playlist_from.id, playlist_from.name);
						
						if (expander != null) {
							
							String[] data = resources.getStringArray(data_res_id); 
							
							String[] titles = resources.getStringArray(titles_res_id);
							
							String[] descriptions = resources.getStringArray(descriptions_res_id);
							
							String[] track_types = resources.getStringArray(track_types_res_id);
							
							expander.author = playlist_from.author; // playlist author
							expander.description = playlist_from.description; // playlist description
							expander.link = playlist_from.link; // playlist link
							expander.imageUrl = playlist_from.imageUrl; // artwork url
							
							// Runs on the worker thread; onStartCommand may cancel the expander
							// from the main thread meanwhile, which the check below catches.
							playlist_to = expander.expand(data, titles, descriptions, track_types).build();
							
						}
					}
				}
				
				// Checked before the result, so a cancelled expansion is reported as cancelled
				// even if it built a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_from_id);
					return;
				}
				 
				if (playlist_to != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the source playlist, before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist_from);
					
					if (playlist_to != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist_to;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_to.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving follows the broadcast, so receivers see the expanded broadcast first
					// and a saved or error broadcast after it.
					if (save) {
						savePlaylist(playlist_to, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_from_id);
				}
			} else if (ACTION_SAVE.equals(action)) { 
				// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the last load or expand left in currentPlaylist.
				Playlist playlist = currentPlaylist ;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
    // Cancel requests are handled here, before they reach the work queue.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	if (intent != null) {
	        final String action = intent.getAction();
	
	        // Runs on the main thread before the intent is queued, so it can interrupt a load or
	        // expand already running on the worker.
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancelled
				if (expander != null)
					expander.cancel(); // cancelled
				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again.
				stopSelf();
	        }
    	}
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId); 
    }
	
		
}
