/*
 * A background IntentService that runs load, expand and save requests one at a time on its worker
 * thread and reports each outcome by local broadcast. A load reads a playlist file and rejects it
 * as stale when its loader timestamp is older than the allowed age. A successful load is published
 * in the static currentPlaylist. An expand takes that current playlist, rebuilds it from four
 * string-array resources and can then save the result, and a save writes the current playlist to a
 * file. Each operation records its progress as a PlaylistStatus both in a field and in private
 * shared preferences, which the static isLoading, isSaving and isExpanding helpers read. Cancel
 * requests are handled in onStartCommand on the main thread so they reach work already running, by
 * flagging the service and cancelling the live loader and expander.
 */
package frog.makcrit.mak.plekenture;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service for loading, saving, and expanding playlists.
 */
public class Audio48487_PlaylistManager extends IntentService {
	
	// Action strings
	public static String getActionPrefix() { return "frog.makcrit.mak.plekenture.Audio48487.PlaylistManager."; }
	/**
	 * Actions are matched with equals in onStartCommand and onHandleIntent, so an intent's action
	 * must be the full prefixed string.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Shared Preferences
	private static final String PREFS_NAME = "frog.makcrit.mak.plekenture.Audio48487.PlaylistManager";
	/**
	 * Holds the name of the latest PlaylistStatus. readStatus() passes it to valueOf, so renaming
	 * an enum constant leaves an old stored value that no longer parses.
	 */
	private static final String STATUS_PREF = "STATUS";

	// Extras passed in by Intent
	private static final String EXTRA_FILENAME = "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Extras put into broadcast Intents
	private static final String EXTRA_STATUS = "frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Obtained in onCreate, and every outcome and error is sent through it, so only receivers in
	 * this app's process hear them.
	 */
	private LocalBroadcastManager broadcastManager; 	// LocalBroadcast manager

	// Currently active playlist
	private static Playlist currentPlaylist;
	
	/**
	 * Builds a load request that accepts a playlist of any age; an intent without the age extra
	 * gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {  
		Intent i = new Intent(ACTION_LOAD, null, context, Audio48487_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	// The status is also stored in shared prefs so the static helpers can read it
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by a cancel request and read on the worker thread, hence
	 * volatile. It is never cleared, so once set, every later load this instance handles is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save, so cancel handling and onDestroy act on the loader of the
	 * latest operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
    public Audio48487_PlaylistManager() {
        super("Audio48487_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
       super.onCreate();
 		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand can be called with a null intent, so it is checked before reading the
    	// action.
    	if (null!=intent) {
    		String action = intent.getAction();
    		// Cancels are handled here because onHandleIntent takes intents one at a time on the
    		// worker thread, where a cancel would only run after the work it should stop.
    		if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
    	    	if (null!=loader) {
    	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	    	}
    	    	if (null!=expander) {
    	    		expander.cancel();
    	    	}
    			stopSelf();
        	}
    	}

    	// The cancel intent is still passed on and reaches onHandleIntent, where it does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
	public void onDestroy() {
    	
    	// Cancel loader
    	if (status!=PlaylistStatus.SAVING && null!=loader && 
    			(loader.isLoading() || loader.isSaving())) {
    		// A busy loader is cancelled only when status is not SAVING, so a save in progress is
    		// left to finish when the service is destroyed.
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	// Terminate expander, if any
    	if (null!=expander && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		if (null!=intent) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			// Set before reading extras so that readStatus reports LOADING for the whole load.
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Default maximum age is one day
    			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        		if (null!=filename && !"".equals(filename)) {
        			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked only after loadPlaylist returns. The result is
					// dropped if the service, the loader or the expander was flagged as cancelled.
					if (!cancelled && (null==loader || !loader.isCancelled())
							&& (null==expander || !expander.isCancelled())) {
	        			if (null!=playlist) {
	        				if (null!=playlist) {
		        				Intent broadcastIntent = new Intent();
		        				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    				// Only a successful, uncancelled load replaces the shared current
			    				// playlist that later expand and save requests use.
			    				currentPlaylist = playlist;
		        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        				broadcastManager.sendBroadcast(broadcastIntent);
	        				}
	        			} else {
	        				Intent broadcastIntent = new Intent();
	        				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				// Tells receivers why nothing loaded: STALE, NOT_FOUND or
	        				// ERROR_LOADING, or still LOADING when the loader reported failure
	        				// without an exception.
	        				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        				broadcastManager.sendBroadcast(broadcastIntent);
	        			}
					} else {
						// setStatus must run before broadcastError, which copies the current
						// status into its broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			Playlist playlist = null;
    			String playlistId = null;				// used only for error broadcasts
    			Playlist expanded = null;
    			// Read once into a local, so a setCurrentPlaylist call during expansion does not
    			// change the source being expanded.
    			final Playlist imported = currentPlaylist;
				if (null!=imported) {
    				playlistId = imported.id;
    			} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
    			}
    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saving afterwards needs the flag and a filename other than the empty string;
    			// savePlaylist turns a null name into ERROR_SAVING.
    			boolean saveAfterExpanding = !"".equals(filename)
    					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError((String)null, playlistId);
    			} else if (null!=imported) {
    				Resources resources = this.getResources();
    				if (null!=resources) {
						// Stored in the field before expanding, so a cancel arriving on the main
						// thread can stop it mid-run.
						expander = new Playlist.PlaylistExpander(imported.id, imported.name);
						if (null!=expander) {
			        		String[] files = resources.getStringArray(filesResId);
	    					String[] titles = resources.getStringArray(titlesResId);
	    					String[] descriptions = resources.getStringArray(descriptionResId);
			    			String[] trackTypes = resources.getStringArray(trackTypeResId);
			    			Playlist.PlaylistExpander currentExpander = expander;
			    			// Link, description, author and image URL are carried over from the
			    			// imported playlist; the id and name go through the constructor.
			    			currentExpander.link = imported.link;
							currentExpander.description = imported.description;
							currentExpander.author = imported.author;
							currentExpander.imageUrl = imported.imageUrl;
							expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
			    		}
    				}
				}
    			// Cancellation during expand takes precedence over any result, so a partly built
    			// playlist is not published.
    			if (null!=expander && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
 					broadcastError(null, playlistId);
    			} else if (null!=expanded) {
    				setStatus(PlaylistStatus.EXPANDED);
    				// Notify AudioService that a playlist has finished expanding
    				AudioService.onPlaylistExpanded(imported);
    				playlist = expanded;
    				if (null!=playlist) {
    					Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// Becomes current before the broadcast, so receivers calling
    					// getCurrentPlaylist see the expanded playlist.
    					currentPlaylist = playlist;
    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    					broadcastManager.sendBroadcast(broadcastIntent);
    				}
    				if (saveAfterExpanding) {
    					// Runs after the EXPANDED broadcast and moves status through SAVING to
    					// SAVED or ERROR_SAVING, each with its own broadcast.
    					savePlaylist(playlist, filename);
    				}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
 					broadcastError((String)null, playlistId);
    				return;
    			}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at this moment; with none, this ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel intents performed in onStartCommand
			}
		}
	}
    
    /**
     * Returns null on failure, cancellation, a missing file, an I/O error or a stale file. Each of
     * these cases sets a matching status, except loader failure and cancellation, which leave
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Assigned to the field before load() so cancel requests and onDestroy can reach it while
		// it runs.
		loader = new Playlist.PlaylistLoader();
		if (null!=loader) {
			try {
				// The time is read before loading. For a file written during load(), now minus
				// timestamp is negative, and the check below treats that as stale.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// Age relative to the time recorded by the loader
				final long age = (now - loader.timestamp);
				// With the one-day limit of 86400000, a timestamp 90000000 ms before now gives age
				// 90000000, which exceeds the limit and marks the file STALE. A limit of 0 or less
				// skips the check.
				if (0<maxAgeMilliSecs && (age<0L || age>maxAgeMilliSecs)) {
					// Don't load stale playlists
					setStatus(PlaylistStatus.STALE);
					playlist = null;
					return playlist;
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Notify AudioService that a playlist is loaded
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				// The FileNotFoundException catch comes before the IOException one because it is a
				// subclass; this way a missing file is reported as NOT_FOUND rather than
				// ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

    private void savePlaylist(Playlist playlist, String filename) {
		// Rejected before any loader is created, with ERROR_SAVING broadcast.
		if (null==playlist || null==filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the field so onDestroy sees this loader; because status is SAVING, onDestroy
		// leaves it running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null!=loader) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
    
    /**
     * Persists the name with a synchronous commit, so a readStatus call made right after sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	android.content.SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, 
    			Context.MODE_PRIVATE);
		if (null!=sharedPrefs) {
			android.content.SharedPreferences.Editor editor = sharedPrefs.edit();
			if (null!=editor) {
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	// Send a LocalBroadcast with the status of the operation, the name of the
    // 	playlist file, if any, and the ID of the playlist, if any.
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null!=filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null!=playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
    	broadcastManager.sendBroadcast(broadcastIntent);
    }

	/**
	 * Returns UNKNOWN until a status has been stored; after that, the last status written, even
	 * after the service has stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (null!=sharedPrefs && sharedPrefs.contains(STATUS_PREF)) {
			String statusString = sharedPrefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	// Returns cached value of latest playlist.
	static Playlist getCurrentPlaylist() {
		// Shared process-wide: the service replaces it after a successful load or expand, and
		// setCurrentPlaylist can replace it from outside.
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// True while expanding as well as while loading.
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as saving here, whether or not the expand will save afterwards.
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status==PlaylistStatus.EXPANDING);
    }

}
