package frog.makcrit.mak.plekenture;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio47133_PlaylistManager extends IntentService {
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Every action and broadcast name is built on this prefix, so changing it renames them all and
	 * breaks receivers matching on the old strings.
	 */
	private static final String ACTION_PREFIX = "frog.makcrit.mak.plekenture.Audio47133.PlaylistManager."; 

	// =====> Actions.
	
    private static final String ACTION_LOAD =   // Takes the name of the file to load.
    		ACTION_PREFIX + "action.LOAD";  
    private static final String ACTION_SAVE =   // Takes the name of the file to save to.
    		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = // Cancels the running load or expand operation.
    		ACTION_PREFIX + "action.CANCEL"; 
    private static final String ACTION_EXPAND = // Expands the current playlist.
    		ACTION_PREFIX + "action.EXPAND";
    
	// =====> Broadcasts.
    
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    
    public static final String BROADCAST_PLAYLIST_LOADED = 
    		BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
    		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
    		BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
    		BROADCAST_PREFIX + "ERROR";
    
	// =====> Extra values.
    
    private static final String EXTRA_FILENAME = 
    		"frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME";	
    private static final String EXTRA_MAX_AGE_MILLISECS = 
    		"frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS";	
    
    public static final String EXTRA_FILES_RES_ID = 
    		"frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID";	
    public static final String EXTRA_TITLES_RES_ID = 
    		"frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID";	
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
    public static final String EXTRA_PLAYLIST_ID = 
    		"frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = 
    		"frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS";	
	
	// =====> Preferences. 
	
	public static final String PREF_FILE =      
			"frog.makcrit.mak.plekenture.Audio47133.PlaylistManager";
	public static final String PREF_STATUS =    // SharedPreferences key / setting for status.
			 "STATUS";
	 	
	// =====> Members.
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static so that callers can read it without binding to the service; it outlives any single
	 * service instance.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile fields are written from the worker thread and read from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

    /**
     * Default constructor.
     */
    public Audio47133_PlaylistManager() {
        super("Audio47133_PlaylistManager");
    }

	/**
	 * Creates an intent to load a playlist from a file.
	 * 
	 * @param context the context to get the base context and the class name for the intent.
	 * @param  filename the name of the file to load the playlist from.
	 * @return the intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
								   Audio47133_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off; the 24-hour default in onHandleIntent
		// applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * @param context the context to get the status from.
	 * @return a playlist manager's current activity status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {		
		SharedPreferences settings = 
				context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

	    PlaylistStatus result = PlaylistStatus.UNKNOWN;
	
	    if (settings != null) {    
			if (settings.contains(PREF_STATUS))
				result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
	    
	    return result;
	}
	
	/**
	 * @param context the context to get the status from.
	 * @return whether the playlist manager is saving a playlist.
	 */
	static boolean isSaving(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);

	    // EXPANDING counts as saving here because an expand may finish with a save.
	    return (status == PlaylistStatus.SAVING) || 
	    		(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @param context the context to get the status from.
	 * @return whether the playlist manager is loading a playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);

	    // EXPANDING also counts as loading, so an expand in progress reports true from both
	    // isSaving and isLoading.
	    return (status == PlaylistStatus.LOADING) || 
	    		(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @param context the context to get the status from.
	 * @return whether the playlist manager is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);

	    return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return the current playlist being managed.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save a playlist to a file.
	 * 
	 * @param playlist the playlist to save.
	 * @param filename the name of the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	    // An empty or missing filename or playlist fails at once with ERROR_SAVING; in the error
	    // broadcast the filename extra is left out when it is null.
	    if ((playlist == null) || (filename == null) || "".equals(filename)) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);	
	        broadcastError(filename, null);
	        return;
	    }
	    
		setStatus(PlaylistStatus.SAVING);
		
		// The loader field is replaced here, so a cancel arriving during the save targets this
		// save loader and not any earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null)
			return;

		try {
			loader.save(Audio47133_PlaylistManager.this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio47133_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Audio47133_PlaylistManager.EXTRA_FILENAME, filename);
			
			broadcaster.sendBroadcast(broadcastIntent);			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);	
		    broadcastError(filename, null);
		}
	}
	
	/**
	 * Load a playlist from a file.
	 * 
	 * @param n a name of the playlist file.
	 * @param t the maximum age of the playlist file in milliseconds.
	 * @return the playlist.
	 */
	private Playlist loadPlaylist(String n, long t) {
		Playlist p = null;
		
		// The loader is stored in the field before loading starts, so onStartCommand can mark it
		// cancelled while load runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null)
			return p;

		try {
			// The time is taken before the load, so the age is measured against when loading
			// started, not against how long the load took.
			long ts = System.currentTimeMillis();
			
			loader.load(Audio47133_PlaylistManager.this, n);
			
			// ===> Stop now if the load operation did not complete.
			
			if (loader.isCancelled() || loader.hasFailed())
				return p;
			
			// ===> Check timestamp.
			
			long a = ts - loader.timestamp;
			
			// With t > 0, a file stamped in the future (a < 0) also counts as stale. Example: t =
			// 86400000 and a = 90000000 gives STALE and a null result.
			if ((t > 0) && ((a < 0) || (a > t))) {
				setStatus(PlaylistStatus.STALE);		

				return null;
			}
			
			// ===> Return playlist.
			
			p = loader.getPlaylist(Audio47133_PlaylistManager.this);
			setStatus(PlaylistStatus.FRESH);
			
			// The status is set to FRESH before AudioService is notified, so readers see FRESH as
			// soon as the playlist is handed on.
			AudioService.onPlaylistLoaded(p);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);		
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);	
		}
		
		return p;
	}
	
    /**
     * Sets the status.
     * 
     * @param s the status.
     */
    private void setStatus(PlaylistStatus s) {		
    	// The status is kept both in memory and in preferences; the static readers look only at
    	// the preference copy.
    	status = s;

    	SharedPreferences settings = 
    			getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
	    
	    if (settings != null) {
		    SharedPreferences.Editor editor = settings.edit();
		    
		    if (editor != null) {
		    	editor.putString(PREF_STATUS, s.name());
		    	// commit writes synchronously, so a readStatus call made right after this sees the
		    	// new value.
		    	editor.commit();
		    }
	    }
	}
    
    /**
     * Broadcasts an error.
     * 
     * @param name  the name of the loading operation finished.
     * @param id the id of the playlist manipulated.
     */
	private void broadcastError(String name, String id) {
        Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status extra holds the status as of the call, so setStatus has to run before
    	// broadcastError.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());

    	if (name != null)
    		broadcastIntent.putExtra(EXTRA_FILENAME, name);

    	if (id != null)
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
    	
    	broadcaster.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {	
		// A save in progress is left to finish; only loads, and any expansion, are cancelled when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING)
			if ((loader != null) && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);					
                
        		final String n = intent.getStringExtra(EXTRA_FILENAME);
        		// The 24-hour default applies only when the extra is missing; createLoadIntent
        		// always sets 0.
        		final long t = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
      			
            	if ((n == null) || "".equals(n)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);	
            	    broadcastError(n, null);
            	    
            	    return;
            	}
            	
                Playlist p = loadPlaylist(n, t);
                
                // ===> Stop now if the load operation was cancelled.
                
    			if (cancelled || 
    				((loader != null) && loader.isCancelled()) || 
    				((expander != null) && expander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);		
    				broadcastError(n, null);
    				
    				return;
    			}
    			
                if (p == null) {
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// The status extra tells listeners why nothing was loaded: STALE, NOT_FOUND or
            		// ERROR_LOADING.
            		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            		broadcastIntent.putExtra(EXTRA_FILENAME, n);
            		
            		broadcaster.sendBroadcast(broadcastIntent);
            		
            		return;
                }
                
				if (p != null) {
		        	Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		
	        		// The current playlist is replaced only after a successful load that was not
	        		// cancelled.
	        		currentPlaylist = p;
	        		
	    			broadcastIntent.putExtra(EXTRA_FILENAME, n);
	    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
	    			
	    			broadcaster.sendBroadcast(broadcastIntent);
				}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);					
            	
            	Playlist oldP = currentPlaylist;
            	
            	if (oldP == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);		
            		broadcastError(null, null);
            		
            		return;
            	}
            	
            	String oldId = oldP.id;
           	
            	// ===> Get the list of files and related resources from the resources specified in the intent.
        		
        		final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		final String n = intent.getStringExtra(EXTRA_FILENAME);
        		// Saving after an expand is turned off when the filename is empty; a null filename
        		// still lets it through, and savePlaylist then reports the error.
        		final boolean s = "".equals(n) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      			
        		Playlist newP = null;
        		
        		if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);		
            		broadcastError(null, oldId);
            		
            		newP = null;
            	} else if (oldP != null) {
            		Resources rs = getResources();
	        		
	        		if (rs != null) {
		    	        expander = new Playlist.PlaylistExpander(oldP.id, oldP.name);
		    	       
		    	        if (expander != null) {
		        			// A resource id of 0 from a missing extra makes getStringArray throw
		        			// Resources.NotFoundException.
		        			String[] newFiles = rs.getStringArray(filesId);
		        			String[] newTitles = rs.getStringArray(titlesId);
		        			String[] newDescriptions = rs.getStringArray(descriptionsId);	
		        			String[] newTrackTypes = rs.getStringArray(trackTypesId);	
		        			
		        			// ===> Preserve old entries.
		        			
		        			expander.link = oldP.link;
			   	        	expander.description = oldP.description;
			   	        	expander.author = oldP.author;
			   	        	expander.imageUrl = oldP.imageUrl;
			   	        	
		        			newP = expander.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
		    	        }
	        		}
            	} else {
	        		newP = null;
            	}
            	
            	// ===> Stop now if the expand operation was cancelled.
    			
            	if ((expander != null) && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);		
    				broadcastError(null, oldId);
    				
    				return;
    			}
            	
        		if (newP != null) {
   					setStatus(PlaylistStatus.EXPANDED);	
   					
   					// AudioService is given the old playlist here, before currentPlaylist is
   					// switched over to newP.
   					AudioService.onPlaylistExpanded(oldP);
   					
   					if (newP != null) {
   			        	Intent broadcastIntent = new Intent();
   		    			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
   		        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   		        		
   		        		currentPlaylist = newP;
   		        		
   		    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newP.id);
   		    			
   		    			broadcaster.sendBroadcast(broadcastIntent);
   					}
   					
   					// The save runs inside the expand request, so SAVING or SAVED replaces the
   					// EXPANDED status.
   					if (s)
   						savePlaylist(newP, n);
        		} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);		
    			    broadcastError(null, oldId);
        		}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);					      		
      			
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {			
        	// The flag stays set for the rest of this service instance, and stopSelf ends it after
        	// the queued work.
        	cancelled = true;
        	
        	if (loader != null)
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	
        	if (expander != null)
        		expander.cancel();		
			
        	stopSelf();
		}
		
		// The cancel intent is still passed to super and queued; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
