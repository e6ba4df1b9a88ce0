/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the resulting playlist in a static field that other code reads through
 * getCurrentPlaylist. Each request moves a PlaylistStatus through setStatus, which stores it both
 * in a field and in private shared preferences, so readStatus, isLoading, isExpanding and isSaving
 * can answer without a callback. Outcomes go out as local broadcasts: loaded, not loaded,
 * expanded, saved or error. An EXPAND needs a playlist left by an earlier LOAD, EXPAND or
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread and reaches running
 * work through a volatile flag and the loader and expander objects.
 */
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
 * An IntentService subclass for loading and storing playlists asynchronously.
 * <p/>
 * The object of this service is to do the expensive work of constructing or writing out 
 * playlist data away from the UI thread. In addition, the manager broadcasts notifications 
 * of status, as well as persisting the current status to the shared preferences so potential 
 * UI updaters can query this status instead of using a callback or a messenger.
 */
public class Podcast30473_PlaylistManager extends IntentService {
    
    /**
     * Shared by every instance and by the static accessors; a successful LOAD or EXPAND replaces
     * it, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Last status set by setStatus; volatile because onDestroy reads it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Loader or saver for the request in progress; onStartCommand and onDestroy mark it CANCELLED
     * from the main thread, so it is volatile. loadPlaylist and savePlaylist each replace it with
     * a new object.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Set for each EXPAND, then read after expand returns to tell a cancelled run from a finished
     * one.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent; nothing in this class clears it, so every later LOAD or EXPAND
     * handled by this service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;

    public Podcast30473_PlaylistManager() {
        super("Podcast30473_PlaylistManager");
    }
    
    /**
     * Builds a LOAD request for the given file with a maximum age of 0, which loadPlaylist treats
     * as no age limit, so a stored playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent i = new Intent("frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.action.LOAD", 
                null,
                context,
                Podcast30473_PlaylistManager.class);
        i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME",
                filename);
        i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained once here so every broadcast this instance sends goes through the same
        // app-local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
        
    
    /**
     * Common prefix of the action names used below, for callers that build or match those strings.
     */
    public static String getActionPrefix() {
        return "frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, ahead of the queued work, so a
        // CANCEL can stop the load, save or expansion the worker is in the middle of.
        if ((intent != null) && "frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // Every intent, CANCEL included, is still handed to the base class, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // Cancel but don't cancel if we think a save is in process, even 
        // if we're supposedly being killed.
        if ((status != PlaylistStatus.SAVING) && 
                (playlistStore != null) && 
                (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        // Cancel an expansion that is still running or has failed.
        if ((playlistExpander != null) && 
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {        	
            final String action = intent.getAction();
            
            if ("frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so readers of the stored status see LOADING while the file is read;
                // loadPlaylist overwrites it with FRESH, STALE, NOT_FOUND or ERROR_LOADING, and
                // leaves LOADING if the loader reports cancelled or failed.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
                // Without this extra the age limit is 86400000 ms, that is 24 hours;
                // createLoadIntent always supplies 0 instead.
                final long maxAgeMillis = intent.getLongExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                
                // A null or empty filename never reaches the loader and ends as ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // A cancel can arrive through the flag, the loader state or the expander while
                    // loading runs, so all three are checked before any loaded or not-loaded
                    // result goes out.
                    if (!cancelled &&
                            ((playlistStore == null) || !playlistStore.isCancelled()) &&
                            ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction("frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
        
                                // Set only once the result is non-null and not cancelled, so a
                                // failed load keeps the previous playlist.
                                currentPlaylist = playlist;
                                
                                i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction("frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The receiver learns why from the status, for example STALE when the
                            // file is older than the age limit or NOT_FOUND when it is missing.
                            i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
                            
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Cancelled loads report through the general error broadcast rather than
                        // PLAYLIST_NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                final Playlist playlist;
                Playlist expandedPlaylist = null;
                
                // With no current playlist the request ends below as ERROR_EXPANDING with neither
                // filename nor id.
                playlist = currentPlaylist;
                if (playlist != null) {
                	final String playlistId = playlist.id;
                    final Resources res;
            
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    final String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
                    
                    // Saving needs the flag and a non-empty filename; a null filename passes this
                    // test, and savePlaylist then turns it into ERROR_SAVING and an error
                    // broadcast.
                    final boolean savePlaylist =
                    		!"".equals(filename) &&
                    		intent.getBooleanExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
   
                    // A CANCEL that came before this request ends it here without building an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        res = getResources();
                        if (res != null) {
                            // The new expander is stored in the field before expand runs so
                            // onStartCommand or onDestroy can cancel it mid-expansion.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                final String files[] = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypesStr = res.getStringArray(trackTypesResId);
                                
                                // Copy metadata from the original playlist to the expander
                                // 
                                playlistExpander.description = playlist.description; 
                                playlistExpander.ownerClassName = playlist.ownerClassName;
                                playlistExpander.link = playlist.link;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                
                                // The four string arrays named by the intent's resource ids are
                                // handed to expand, and build gives the new playlist that will
                                // replace the current one.
                                expandedPlaylist = playlistExpander.expand(files, 
                                				titles, 
                                				descriptions,
                                				trackTypesStr).build();
                            } 
                        } 
                    } 
                    
                    // True only when an expander exists and reports cancelled, so a cancel during
                    // expand wins over any result it returned.
                    if (!((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(playlist);

                            if (expandedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction("frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
            
                                // The expanded playlist becomes current before the broadcast, so a
                                // receiver calling getCurrentPlaylist sees it.
                                currentPlaylist = expandedPlaylist;
                                
                                i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                
                                broadcastManager.sendBroadcast(i);
                            }
                            
                            // Saving runs after the expanded broadcast, so receivers hear
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                            if (savePlaylist) {
                            	savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
     
            } else if ("frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.action.SAVE".equals(action)) {
                // A null current playlist or a missing or empty filename ends as ERROR_SAVING
                // inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.action.CANCEL".equals(action)) {
                // Already handled in onStartCommand(), this is just a convenient alias. 
            } 
        }
    }
    
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        
        // Replacing the field lets a CANCEL from onStartCommand reach this particular load.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                final long timeNow = System.currentTimeMillis();
                
                playlistStore.load(this, fileName);
                if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
                    // timeNow is taken before load, so the time spent reading does not count
                    // toward the age.
                    final long playlistAge = timeNow - playlistStore.timestamp;
                    
                    // With maxAgeMillis 0 any age is accepted. With 86400000, a playlist stamped
                    // 90000000 ms ago is stale, and so is one stamped in the future because its
                    // age is negative; a stale file yields a null playlist.
                    if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Let the AudioService know about the loaded playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch
                // has to come before the IOException one, since FileNotFoundException extends it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    private void savePlaylist(final Playlist playlist,
                    final String fileName) {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // The saver is kept in playlistStore so onDestroy can see isSaving, and status is
            // already SAVING, which keeps onDestroy from cancelling the write.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, fileName);
                    // SAVED and the saved broadcast follow only when save returns without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction("frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(i);
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    /**
     * Every error broadcast carries the current status name, so setStatus has to run before this
     * call; filename and id are added only when non-null.
     */
    private void broadcastError(String fileName, String id) {
        Intent i = new Intent();
        i.setAction("frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", fileName);
        }

        if (id != null) {
        	i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Keeps the status in the field for this service and in private preferences for readers
     * outside it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        
        SharedPreferences prefs = getSharedPreferences("frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", newStatus.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before the request's next step runs.
                e.commit();
            }
        }
    }
    
    /**
     * Method to access the current playlist. 
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Lets other code replace the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Reads the last status stored by setStatus, or UNKNOWN when none has been stored; the stored
     * value outlives the service, so it shows the last status set, not proof that work is running.
     * valueOf throws if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus responseStatus = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = c.getSharedPreferences("frog.makcrit.mak.plekenture.Podcast30473.PlaylistManager",
                        Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            responseStatus = PlaylistStatus.valueOf(
                            prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return responseStatus;
    }
    
    /**
     * Query the persisted status for expanding a playlist. 
     * 
     * @param c a functioning context to use for retrieving preferences
     * @return true if currently expanding a playlist, false otherwise
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Query the persisted status for loading a playlist. 
     * 
     * @param c a functioning context to use for retrieving preferences
     * @return true if currently loading or expanding a playlist, false otherwise
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    
    /**
     * Query the persisted status for saving a playlist. 
     * 
     * @param c a functioning context to use for retrieving preferences
     * @return true if currently saving or expanding a playlist, false otherwise
     */
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}
