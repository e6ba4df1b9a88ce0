/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A load intent reads
 * a playlist file and checks its age. An expand intent builds a larger playlist from four
 * string-array resources and can then save it. A save intent writes the current playlist to a
 * file. Results go out as local broadcasts carrying the filename, playlist id or status name, and
 * each status is also written to private shared preferences so the static helpers can read it from
 * any context. Cancel intents are acted on in onStartCommand on the main thread, so they can flag
 * a loader or expander that the worker is still running.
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

public class Podcast30471_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate; every result and error broadcast goes through it, so receivers must
	 * register with the same local broadcast manager.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * them on the main thread; each load or save makes a new loader, so a cancel reaches only the
	 * latest one.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set true by a cancel intent; the load and expand branches check it and report a cancellation
	 * instead of a result.
	 */
	private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance and by getCurrentPlaylist callers; it is replaced
     * only after a successful load or expand, and it is the input for expand and save.
     */
    private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status; broadcastError sends its name and onDestroy checks it for
	 * SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast30471_PlaylistManager() {
		super("Podcast30471_PlaylistManager");
	}
	   
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the file is accepted however old;
	 * without this extra, onHandleIntent uses one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(Podcast30471_PlaylistManager.ACTION_LOAD, null, context, Podcast30471_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	
		return intent;
	}

	/**
	 * Returns the playlist only if the loader was neither cancelled nor failed and the age passes;
	 * otherwise returns null. Example: maxAge 86,400,000 with a timestamp 25 hours old gives an
	 * age of 90,000,000, so the status is STALE. A timestamp in the future gives a negative age
	 * and is also STALE. If the loader was cancelled or failed, the status set by the caller is
	 * kept.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
	        playlistStore = new Playlist.PlaylistLoader();
	        Playlist result = null;
	        if (playlistStore != null) {
	    		try {
	    			long now = System.currentTimeMillis();
	    			playlistStore.load(this, filename);
	    			if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
	    				long age = now - playlistStore.timestamp;
		    			if (maxAge > 0L && (age < 0L || age > maxAge)) {
		    				setStatus(PlaylistStatus.STALE);
		    			} else {
		    	            result = playlistStore.getPlaylist(this);
		    				setStatus(PlaylistStatus.FRESH);
		    				// AudioService hears of the playlist here, before onHandleIntent sends
		    				// PLAYLIST_LOADED.
		    				AudioService.onPlaylistLoaded(result);
		    			}
	    			}
	    		} catch (FileNotFoundException e) {
	    			// FileNotFoundException is a subclass of IOException, so it must be caught
	    			// first to report NOT_FOUND rather than ERROR_LOADING.
	    			setStatus(PlaylistStatus.NOT_FOUND);
	    		} catch (IOException e) {
					e.printStackTrace();
	    			setStatus(PlaylistStatus.ERROR_LOADING);
				}
	        }
	        return result;
	}
	
	/**
	 * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is wrapped in a new loader, written, and PLAYLIST_SAVED is
	 * sent with the filename. SAVING is set here because the expand path calls this without
	 * setting it first.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore lets a cancel intent reach this save, but onDestroy leaves
			// it alone while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
		            Intent playlistSaved = new Intent();
		            playlistSaved.setAction(PLAYLIST_SAVED);
		            playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		            playlistSaved.putExtra(EXTRA_FILENAME, filename);
			        broadcaster.sendBroadcast(playlistSaved);
				} catch (IOException e) {
					e.printStackTrace();
	    			setStatus(PlaylistStatus.ERROR_SAVING);
			        broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus from another component sees the new value once
	 * this returns. The preferences file is named by action_prefix.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(action_prefix, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. The stored text comes from status.name() in
	 * setStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(action_prefix, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	/**
	 * Always carries the current status name so receivers can tell the cause; the filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent playlistError = new Intent();
        playlistError.setAction(ERROR);
        playlistError.addCategory(Intent.CATEGORY_DEFAULT);
        playlistError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	playlistError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }    			        
	    broadcaster.sendBroadcast(playlistError);
	}
	
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, because an expand can end in a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent, so the broadcaster is ready
        // for every intent.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is not cancelled, so the write can finish. Otherwise a
		// busy loader and a pending or running expander are cancelled before super stops the
		// worker.
		if (status != PlaylistStatus.SAVING) {
        	if (playlistStore != null) {
        		if (playlistStore.isSaving() || playlistStore.isLoading()) {
        			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        	}
        }
    	if (playlistExpander != null) {
    		if (playlistExpander.isPending() || playlistExpander.isRunning()) {
    			playlistExpander.cancel();
    		}
    	}
		super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
    	            playlist = loadPlaylist(filename, maxAge);
                    // A cancel seen by any of the three (the service flag, the loader, or an
                    // expander left from an earlier expand) turns the result into
                    // CANCELLED_LOADING.
                    if (!cancelled && !(playlistStore != null && playlistStore.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
        				if (playlist != null) {
    	            		if (playlist != null) {
    		    	            Intent playlistLoaded = new Intent();
    		    	            playlistLoaded.setAction(PLAYLIST_LOADED);
    		    	            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
    		    	            // The current playlist is replaced only on success, so a failed
    		    	            // load keeps the earlier one.
    		    	            currentPlaylist = playlist;
    		    	            playlistLoaded.putExtra(EXTRA_FILENAME, filename);
    		    	            playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		    	            broadcaster.sendBroadcast(playlistLoaded);
    	            		}
    			            return;
    	            	}
    	            	if (playlist == null) {
    		                Intent playlistNotLoaded = new Intent();
			                playlistNotLoaded.setAction(PLAYLIST_NOT_LOADED);
			                playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			                // The status here is NOT_FOUND, STALE or ERROR_LOADING, or still
			                // LOADING if the loader failed or was cancelled without throwing.
			                playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
			                playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
				            broadcaster.sendBroadcast(playlistNotLoaded);
    	            	}
        			} else {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
				        broadcastError(filename, null);
        			}
                } else {
	    			// A null or empty filename.
	    			setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
               setStatus(PlaylistStatus.EXPANDING);
               Playlist playlist = null;
               // Expansion starts from the current playlist; with none, ERROR_EXPANDING is sent
               // with no id.
               Playlist expandedPlaylist = currentPlaylist;
               String playlistId = null;
               if (expandedPlaylist != null) {
            	   playlistId = expandedPlaylist.id;
                   // The caller must supply all four string-array resource ids; a missing extra
                   // becomes 0.
                   int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                   int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                   int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                   int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                   String filename = intent.getStringExtra(EXTRA_FILENAME);
                   // A null filename passes this test, and savePlaylist then rejects it with
                   // ERROR_SAVING.
                   boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                		   && !"".equals(filename);
                   if (cancelled) {
       				   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      				   broadcastError(null, expandedPlaylist.id);
                   } else {
                	   if (expandedPlaylist != null) {
                		   Resources res = getResources();
                    	   if (res != null) {
                        	   // The expander takes the id, the name and the metadata of the
                        	   // current playlist, adds the four arrays, and build yields the new
                        	   // playlist.
                        	   playlistExpander = new Playlist.PlaylistExpander(expandedPlaylist.id, expandedPlaylist.name);
                        	   if (playlistExpander != null) {
                        		   String[] files = res.getStringArray(filesResId);
                        		   String[] titles = res.getStringArray(titlesResId);
                        		   String[] descriptions = res.getStringArray(descriptionsResId);
                        		   String[] trackTypes = res.getStringArray(trackTypesResId);
                            	   playlistExpander.author = expandedPlaylist.author;
                            	   playlistExpander.link = expandedPlaylist.link;
                            	   playlistExpander.description = expandedPlaylist.description;
                            	   playlistExpander.ownerClassName = expandedPlaylist.ownerClassName;
                            	   playlistExpander.imageUrl = expandedPlaylist.imageUrl;
                                   playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();	   
                               }     			                    		  
		   	                }
                	   }
                   }    
                   // A cancelled expander takes precedence over a built playlist.
                   if (playlistExpander != null && playlistExpander.isCancelled()) {
       				   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      				   broadcastError(null, playlistId);
                   } else if (playlist != null) {
   	    			   setStatus(PlaylistStatus.EXPANDED);
   			           AudioService.onPlaylistExpanded(expandedPlaylist);
                	   if (playlist != null) {
    		    	       Intent playlistExpanded = new Intent();
    		    	       playlistExpanded.setAction(PLAYLIST_EXPANDED);
    		    	       playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
    		    	       // Replacing the current playlist means a later save intent writes the
    		    	       // expanded version.
    		    	       currentPlaylist = playlist;
    		    	       playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		    	       broadcaster.sendBroadcast(playlistExpanded);
                	   }
                	   // The save runs within this intent, so the status goes from EXPANDED to
                	   // SAVING and then to SAVED or ERROR_SAVING.
                	   if (saveAfterExpanding) {
	                		   savePlaylist(playlist, filename);
		       	       }
                   } else {
	    			   setStatus(PlaylistStatus.ERROR_EXPANDING);
			           broadcastError(null, playlistId);
                   }
           	   } else {
    		       setStatus(PlaylistStatus.ERROR_EXPANDING);
			       broadcastError(null, null);
               }
            } else if (ACTION_SAVE.equals(action)) {
               setStatus(PlaylistStatus.SAVING);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // With no current playlist, savePlaylist reports ERROR_SAVING.
               savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistStore != null) {
            		// Marks the loader's state CANCELLED directly, the same way onDestroy does.
            		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
                stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}	

	private static final String action_prefix = "frog.makcrit.mak.plekenture.Podcast30471.PlaylistManager";

	/**
	 * Adds the trailing dot that the action and broadcast names use after this prefix.
	 */
	public static String getActionPrefix() {
		return action_prefix + ".";
	}

	private static final String action_type_broadcast = ".broadcast.";
	private static final String action_type_action = ".action.";

	/**
	 * Broadcasts are named "<prefix>.broadcast.<NAME>" and actions "<prefix>.action.<NAME>".
	 */
	private static final String action_broadcast_prefix = action_prefix + action_type_broadcast;

	private static final String ACTION_LOAD = action_prefix + action_type_action + "LOAD";
	private static final String ACTION_EXPAND = action_prefix + action_type_action + "EXPAND";
	private static final String ACTION_SAVE = action_prefix + action_type_action + "SAVE";
	private static final String ACTION_CANCEL = action_prefix + action_type_action + "CANCEL";
	
	private static final String ERROR = action_broadcast_prefix + "ERROR";
	private static final String PLAYLIST_LOADED = action_broadcast_prefix + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = action_broadcast_prefix + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = action_broadcast_prefix + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = action_broadcast_prefix + "PLAYLIST_SAVED";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Extra keys use a different prefix from the actions, for example
	 * "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME"; senders and receivers must
	 * match these exact keys.
	 */
	private static final String extra_prefix = "frog.makcrit.mak.plekenture.PlaylistManager";

	private static final String EXTRA_FILENAME = extra_prefix + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = extra_prefix + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = extra_prefix + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = extra_prefix + ".extra.STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = extra_prefix + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = extra_prefix + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extra_prefix + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extra_prefix + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extra_prefix + ".extra.TRACK_TYPES_RES_ID";
}
