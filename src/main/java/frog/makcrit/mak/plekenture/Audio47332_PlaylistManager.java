/*
 * Runs playlist loading, expansion and saving as queued jobs on the IntentService worker thread.
 * Each outcome is reported twice: as a PlaylistStatus stored in shared preferences and as a local
 * broadcast. A load reads a file through Playlist.PlaylistLoader, checks its age, and on success
 * stores the result in the static currentPlaylist. Expand builds a new playlist from four
 * string-array resources on top of that current playlist, and save writes the current playlist to
 * a file. A cancel intent is acted on at once in onStartCommand on the main thread, flagging the
 * loader and expander the worker thread is using, which is why those fields are volatile.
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

public class Audio47332_PlaylistManager extends IntentService
{
    private static final String EXTRA_FILENAME          = "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID       = "frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS            = "frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID      = "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID      = "frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, used when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    private static final String EXTRA_MAX_AGE_MILLISECS  = "frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "frog.makcrit.mak.plekenture.Audio47332.PlaylistManager";
    private static final String ACTION_PREFIX = "frog.makcrit.mak.plekenture.Audio47332.PlaylistManager.";
    private static final String ACTION_LOAD = "frog.makcrit.mak.plekenture.Audio47332.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "frog.makcrit.mak.plekenture.Audio47332.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "frog.makcrit.mak.plekenture.Audio47332.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "frog.makcrit.mak.plekenture.Audio47332.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_LOADED = "frog.makcrit.mak.plekenture.Audio47332.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "frog.makcrit.mak.plekenture.Audio47332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "frog.makcrit.mak.plekenture.Audio47332.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "frog.makcrit.mak.plekenture.Audio47332.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "frog.makcrit.mak.plekenture.Audio47332.PlaylistManager.broadcast.ERROR";

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; the stored copy is what the static query methods see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent in onStartCommand and read by onHandleIntent: after the work for a
     * load, before the work for an expand.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load or save, so onStartCommand and onDestroy can mark the running
     * operation CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
     * > 0, so a load started through this helper accepts a file of any age.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio47332_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

        return intent;
    }

    ///// Methods ///////////////////////////////////////////////////////////////////////////////

    private Playlist loadPlaylist( final String expandedFilename, final long maxAge )
    {

        // Stays null for a cancelled or failed load, a stale file, a missing file or an I/O error;
        // onHandleIntent treats null as not loaded.
        Playlist output = null;
        playlistStore = new Playlist.PlaylistLoader();
        if( playlistStore != null )
        {
            PlaylistStatus newStatus;
            try
            {
                // Read before load(), so the time spent reading the file is not counted in the
                // age.
                long currentTime = System.currentTimeMillis();
                playlistStore.load( this, expandedFilename );

                // No status is set in these states, so the status stays at the LOADING that
                // onHandleIntent set, and null is returned.
                if( playlistStore.isCancelled() || playlistStore.hasFailed() )
                {
                    // Nothing to load in this state.
                }
                else
                {
                    long ioTime = playlistStore.timestamp;
                    // Example: currentTime 100,000, timestamp 40,000, maxAge 50,000 gives 60,000 >
                    // 50,000, so the result is STALE and null is returned; a negative difference
                    // (timestamp later than now) also counts as stale.
                    long timeDifference = currentTime - ioTime;
                    //noinspection ConstantConditions
                    if( maxAge > 0 && ( timeDifference < 0 || timeDifference > maxAge ) )
                    {
                        newStatus = PlaylistStatus.STALE;
                        setStatus( newStatus );
                    }
                    else
                    {
                        // File is fresh enough, so load it.
                        output = playlistStore.getPlaylist( this );
                        newStatus = PlaylistStatus.FRESH;
                        setStatus( newStatus );
                        // AudioService is told before onHandleIntent sets currentPlaylist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded( output );
                    }
                }
            }
            catch( FileNotFoundException e )
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to give NOT_FOUND rather than ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus( newStatus );
            }
            catch( IOException e )
            {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus( newStatus );
            }
        }

        return output;
    }

    /**
     * Shared by all instances of the service; set by a successful load or expand or by
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    @SuppressWarnings("WeakerAccess") 
    static PlaylistStatus readStatus( ContextWrapper context )
    {
        PlaylistStatus output = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE. With nothing stored yet the result is UNKNOWN; a stored
        // value must be an exact constant name or Enum.valueOf throws IllegalArgumentException,
        // and setStatus only stores name() values.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if( prefs != null && prefs.contains( "STATUS" ) )
        {
            String statusVal = prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
            //noinspection ConstantConditions
            output = PlaylistStatus.valueOf( statusVal );
        }
        return output;
    }

    @SuppressWarnings("WeakerAccess") 
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) 
    {
        Audio47332_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @SuppressWarnings("unused") 
    public Audio47332_PlaylistManager()
    {
        super( "Audio47332_PlaylistManager" );
    }

    private void savePlaylist( Playlist playlist, String filename )
    {


        // Stays false for a null playlist, a null or empty filename, or an IOException from save;
        // each of those ends in ERROR_SAVING and an error broadcast.
        boolean ok = false;

        if( playlist != null && filename != null && !"".equals( filename ) )
        {
            // Create the playlist instance for saving.
            setStatus( PlaylistStatus.SAVING );
            playlistStore = new Playlist.PlaylistLoader( playlist );
            if( playlistStore != null )
            {
                try
                {
                    //noinspection PointlessBooleanExpression
                    if( true )
                    {
                        // SAVED and the saved broadcast follow only if save returns without
                        // throwing.
                        playlistStore.save( this, filename );

                        ok = true;
                        setStatus( PlaylistStatus.SAVED );

                        Intent intent = new Intent();
                        intent.setAction( BROADCAST_SAVED );
                        intent.addCategory( Intent.CATEGORY_DEFAULT );
                        intent.putExtra( EXTRA_FILENAME, filename );

                        broadcastManager.sendBroadcast( intent );
                    }
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }

        if (!ok) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            // The filename, possibly null, is passed so receivers can tell which save failed;
            // broadcastError leaves null values out of the intent.
            broadcastError(filename, null);
        }
    } //end func.

    /**
     * Keeps the in-memory status and the stored copy in step. commit() writes synchronously, so a
     * static readStatus call made afterwards sees the new value.
     */
    private void setStatus( PlaylistStatus newStatus )
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

        if( prefs != null )
        {
            SharedPreferences.Editor prefEdit = prefs.edit();

            if( prefEdit != null )
            {
                prefEdit.putString( "STATUS", newStatus.name() );
                prefEdit.commit();
            }
        }
    }

    /**
     * These read the stored status rather than the instance field, so they work from any component
     * with a context, even when no service instance exists.
     */
    static boolean isExpanding( ContextWrapper context )
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        // EXPANDING counts as both loading and saving, so a caller checking either one sees an
        // expansion in progress.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    ///// Overrides /////////////////////////////////////////////////////////////////////////////

    @Override public void onCreate()
    {
        super.onCreate();

        // Every result path broadcasts through this, and onCreate runs before any intent reaches
        // onStartCommand or onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override public void onDestroy()
    {
        // While the status is SAVING the loader is left alone so the write can finish; otherwise a
        // loader still loading or saving is marked CANCELLED.
        if( status != PlaylistStatus.SAVING )
        {
            // Not saving, so can cancel the loading process if there is one.
            if( playlistStore != null )
            {
                if( playlistStore.isLoading() || playlistStore.isSaving() )
                {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if( playlistExpander != null )
        {
            // The expander is cancelled whatever the status, provided it has not finished.
            if( playlistExpander.isPending() || playlistExpander.isRunning() )
            {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override protected void onHandleIntent( Intent intent )
    {
        if( intent != null )
        {
            final String action = intent.getAction();
            if( ACTION_LOAD.equals( action ) )
            {
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Intents built by createLoadIntent carry 0 here; others without the extra get the
                // 24-hour default.
                long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );

                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if( filename == null || "".equals( filename ) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING ); broadcastError( filename, null );
                    return;
                }

                Playlist playlist = loadPlaylist( filename, maxAge );
                // Cancellation wins over any result: even when loadPlaylist returned a playlist,
                // the cancel flag or a cancelled loader or expander gives CANCELLED_LOADING and an
                // error broadcast instead.
                if( cancelled || ( playlistStore != null && playlistStore.isCancelled() ) || ( playlistExpander != null && playlistExpander.isCancelled() ) )
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING ); broadcastError( filename, null );
                }
                else if( playlist != null )
                {
                    if( playlist != null )
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction( BROADCAST_LOADED );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                        // currentPlaylist is replaced only on a successful, uncancelled load, so
                        // later expand and save jobs work on this playlist.
                        currentPlaylist = playlist; broadcast.putExtra( EXTRA_FILENAME, filename );
                        broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                        broadcastManager.sendBroadcast( broadcast );
                    }
                }
                else
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction( BROADCAST_NOT_LOADED );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader failed or was cancelled
                    // without throwing.
                    broadcast.putExtra( EXTRA_STATUS, status.name() );
                    broadcast.putExtra( EXTRA_FILENAME, filename );
                    broadcastManager.sendBroadcast( broadcast );
                }

            } //if; load action.
            else if( ACTION_EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                // Expand the currently loaded playlist using the given resources' ids.
                Playlist playlist = null;
                // This local shadows the static field of the same name, which is why the later
                // assignment qualifies the field with the class name.
                Playlist currentPlaylist = getCurrentPlaylist();
                if( currentPlaylist != null )
                {
                    String playlistId = currentPlaylist.id;

                    // Each resource id defaults to 0 when the extra is absent.
                    int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String saveFilename = intent.getStringExtra( EXTRA_FILENAME );

                    // Saving needs the flag and a filename other than ""; a null filename passes
                    // this test and is then refused by savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals( saveFilename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                    // Unlike loading, cancellation is checked before the work, so a cancelled
                    // expand builds nothing.
                    if( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, currentPlaylist.id );
                    }
                    else if( currentPlaylist != null )
                    {
                        Resources resources = getResources();
                        if( resources != null )
                        {
                            playlistExpander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.name );
                            if( playlistExpander != null )
                            {
                                String[] files = resources.getStringArray( filesResId );
                                String[] titles = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray( descriptionsResId );
                                String[] trackTypes = resources.getStringArray( trackTypesResId );
                                // Id and name come through the constructor; the remaining metadata
                                // is copied from the current playlist so the expanded playlist
                                // carries the same details.
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.link = currentPlaylist.link;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                playlist = playlistExpander.expand( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }

                    // playlistId was captured before expanding, so the error broadcast names the
                    // playlist that was being expanded.
                    if( playlistExpander != null && playlistExpander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING ); broadcastError( null, playlistId );
                    }
                    else if( playlist != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        // AudioService receives the playlist as it was before expansion; the
                        // expanded one becomes currentPlaylist just below.
                        AudioService.onPlaylistExpanded( currentPlaylist );
                        if( playlist != null )
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction( BROADCAST_EXPANDED );
                            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                            // Later save and expand jobs then work on the expanded playlist.
                            Audio47332_PlaylistManager.currentPlaylist = playlist; broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                            broadcastManager.sendBroadcast( broadcast );
                        }
                        if( saveAfterExpanding )
                        {
                            // Runs after the expanded broadcast on the same worker thread, so the
                            // status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist( playlist, saveFilename );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING ); broadcastError( null, playlistId );
                    }
                }
                else
                {
                    // Nothing can be expanded until a load or setCurrentPlaylist has set a current
                    // playlist.
                    setStatus( PlaylistStatus.ERROR_EXPANDING ); broadcastError( null, null );
                }
            } //if; expand action.
            else if( ACTION_SAVE.equals( action ) )
            {
                // Saves the static current playlist; when there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                final Playlist currentPlaylist = getCurrentPlaylist();
                savePlaylist( currentPlaylist, filename );
            } //if; save action.
            else if( ACTION_CANCEL.equals( action ) )
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * status.name() carries the status set just before each call, so receivers can tell a
     * cancellation from an error.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction( BROADCAST_ERROR );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( EXTRA_STATUS, status.name() );
        if (filename != null)
        {
            broadcast.putExtra( EXTRA_FILENAME, filename );
        }
        if (playlistId != null)
        {
            broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcastManager.sendBroadcast( broadcast );
    }

    @Override public int onStartCommand( Intent intent, int flags, int startId )
    {
        if( intent != null )
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as an intent arrives, while
            // onHandleIntent handles intents one at a time on the worker thread; acting here lets
            // a cancel reach a job already running instead of waiting behind it.
            if( ACTION_CANCEL.equals( action ) )
            {
                cancelled = true;
                if( playlistStore != null ) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if( playlistExpander != null )
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still handed to the superclass and queued, and onHandleIntent does
        // nothing for that action.
        return super.onStartCommand( intent, flags, startId );
    }

    ///// Getters/setters ///////////////////////////////////////////////////////////////////////

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
}
