/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by LOAD, EXPAND
 * and SAVE actions built from getActionPrefix(). Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences under "STATUS", so readStatus and the
 * isLoading/isSaving/isExpanding helpers can query progress from any ContextWrapper. Results go
 * out as local broadcasts, and a successful LOAD or EXPAND stores the playlist in the static
 * currentPlaylist. EXPAND and SAVE act on that stored playlist. A CANCEL action is handled in
 * onStartCommand on the main thread and flags whichever loader or expander is in flight.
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

public class Audio47021_PlaylistManager extends IntentService
{

    /**
     * Static, so it outlives each service instance; set after a successful LOAD or EXPAND (or via
     * setCurrentPlaylist) and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to updateStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast report it, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by CANCEL on the main thread and read on the worker thread; nothing in this class
     * sets it back to false, so it stays true for the life of this instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Kept in fields rather than locals so CANCEL and onDestroy, on another thread, can mark the
     * running operation cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio47021_PlaylistManager() 
    {
        // IntentService uses this name for its worker thread.
        super("Audio47021_PlaylistManager");
    }

    // Creates an intent for loading a playlist.
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent;
        // The action must match the LOAD branch in onHandleIntent; the class argument targets this
        // service explicitly.
        intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio47021_PlaylistManager.class);
        intent.putExtra(
            "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", 
            filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only runs when the
        // value is above 0; the one-day default in onHandleIntent applies only when this extra is
        // absent.
        intent.putExtra(
            "frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            (long)0);
        return intent;
    }

    // Loads a playlist.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist;

        playlist = null;
        // Stored in the field before load so a CANCEL arriving mid-load can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load runs, so time spent loading does not count towards the
                // playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null without changing status, so on failure the status stays LOADING and
                // onHandleIntent sends it in PLAYLIST_NOT_LOADED.
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;
                long ageMillis = currentTimeMillis-loader.timestamp;
                // Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms old, the
                // playlist is rejected as STALE; a timestamp in the future gives a negative age
                // and is rejected as well.
                if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs))
                {
                    updateStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist and broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException, its superclass, so a missing file gets NOT_FOUND
                // rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status last committed by updateStatus, or UNKNOWN when nothing is stored;
     * valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status;
        SharedPreferences prefs;

        status = PlaylistStatus.UNKNOWN;

        // The preferences name is the action prefix without its trailing dot; it must match the
        // name used in updateStatus.
        prefs = context.getSharedPreferences(getActionPrefix().substring(0,
            getActionPrefix().length()-1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));

        return status;
    }

    // Gets prefix to be used in actions.
    public static String getActionPrefix()
    {
        // All action and broadcast names and the preferences name derive from this; the extra keys
        // are separate literals with a different prefix.
        return "frog.makcrit.mak.plekenture.Audio47021.PlaylistManager.";
    }   

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, since isSaving also accepts it.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Saves the given playlist to the given file.
    private void savePlaylist(Playlist playlist, String filename)
    {
        Intent intent;
        boolean errorSaving = false;

        // A null current playlist or a null or empty filename skips straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing; onDestroy leaves it running while status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                    errorSaving = false;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    errorSaving = true;
                }          
            }
            else
            {
                return;
            }
        }
        else
        {
            errorSaving = true;
        } //playlist == null || filename == null || "".equals(filename)
        // Reached after a failed save or invalid input; the ERROR broadcast carries ERROR_SAVING
        // because updateStatus runs first.
        if (errorSaving)
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field first, then commit() writes synchronously, so readStatus in another component
     * sees the value once this returns.
     */
    private void updateStatus(PlaylistStatus status)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        this.status = status;
        prefs = getSharedPreferences(getActionPrefix().substring(0,
            getActionPrefix().length()-1), MODE_PRIVATE);
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call updateStatus before this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here because IntentService runs onCreate before any onHandleIntent call, and every
        // broadcast in this class depends on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(
            this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress (status SAVING) is left to finish; otherwise an active load or save
        // is marked cancelled, and a pending or running expansion is cancelled.
        if (
            status != PlaylistStatus.SAVING && 
            loader != null && 
            (loader.isLoading() || loader.isSaving())
        )
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (
            expander != null && 
            (expander.isPending() || expander.isRunning())
        )
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action;

            action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                Playlist playlist;
                String filename = null;
                // Default of 24*60*60*1000 = 86,400,000 ms, used only when the intent has no
                // max-age extra.
                long maxAgeMillisecs = (long)(24 * 60 * 60 * 1000);
                updateStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
                maxAgeMillisecs = intent.getLongExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a CANCEL during loading
                    // reports CANCELLED_LOADING through an ERROR broadcast even if a playlist was
                    // returned.
                    if (cancelRequested || loader != null && loader.isCancelled() || expander != null &&
                            expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            intent = new Intent();
                            intent.setAction(
                                getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            // Stored before broadcasting so receivers can fetch it with
                            // getCurrentPlaylist.
                            Audio47021_PlaylistManager.setCurrentPlaylist(playlist);
                            intent.putExtra(
                                "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", 
                                filename);
                            intent.putExtra(
                                "frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", 
                                playlist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                    }
                    else
                    {
                        // The status extra is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING after a loader failure.
                        intent = new Intent();
                        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", status.name());
                        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } //action == LOAD
            else
            if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                String filename = null;
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                Playlist playlist;
                Playlist originalPlaylist;
                Resources res;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                String originalPlaylistId;

                // EXPANDING makes isLoading, isSaving and isExpanding all return true until a
                // later status replaces it.
                updateStatus(PlaylistStatus.EXPANDING);
                originalPlaylist = Audio47021_PlaylistManager.getCurrentPlaylist();
                if (originalPlaylist != null)
                {
                    originalPlaylistId = originalPlaylist.id;
                    filesResId = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", filesResId);
                    titlesResId = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
                    descriptionsResId = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
                    trackTypesResId = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
                    filename = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
                    // An empty filename forces no save; a null filename does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    saveAfterExpanding = (
                        "".equals(filename) ? 
                            false : 
                            intent.getBooleanExtra(
                                "frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                                saveAfterExpanding)
                    );

                    playlist = null;
                    if (cancelRequested)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);    
                    }
                    else
                    {
                        res = getResources();
                        if (res != null)
                        {
                            // The expander keeps the original's id, name, description, author,
                            // link and image URL, and builds tracks from the four string arrays
                            // named by the resource ids.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null)
                            {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = originalPlaylist.description;
                                expander.author = originalPlaylist.author;
                                expander.link = originalPlaylist.link;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a CANCEL that arrived while expand() was running.
                    if (expander != null && expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        if (playlist != null)
                        {
                            intent = new Intent();
                            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            // Replaces the current playlist, so a later SAVE writes the expanded
                            // version.
                            Audio47021_PlaylistManager.setCurrentPlaylist(playlist);
                            intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        // Runs after the EXPANDED broadcast and moves status on to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else
                {
                    // Without a current playlist there is nothing to expand.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } //action == EXPAND
            else
            if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                String filename;
                updateStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio47021_PlaylistManager.getCurrentPlaylist(), filename);
            } //action == SAVE
        } //intent != null
    }

    /**
     * Runs on the main thread while onHandleIntent may still be busy, so CANCEL reaches the active
     * loader or expander instead of waiting in the queue; stopSelf then leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super; onHandleIntent matches none of its branches
        // and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
