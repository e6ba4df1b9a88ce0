/*
 * Background IntentService that loads, expands and saves playlists, keeps the result in a
 * process-wide static playlist and reports each outcome by local broadcast. Every request runs
 * through onHandleIntent, which records a PlaylistStatus both in a field and in SharedPreferences,
 * where readStatus and the is* helpers can poll it. LOAD reads a file through a PlaylistLoader and
 * checks its age. EXPAND builds a new playlist from the current one using four resource string
 * arrays and can then save it. SAVE writes the current playlist. CANCEL acts in onStartCommand, so
 * it reaches work that is already running.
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

public class Audio46995_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast below can use
     * it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared playlist: LOAD and EXPAND replace it, EXPAND and SAVE read it, and setCurrentPlaylist
     * and getCurrentPlaylist expose it inside the process.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set by a CANCEL intent in onStartCommand and checked on the worker thread by the LOAD and
     * EXPAND branches.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander in use are kept in fields so that onStartCommand and onDestroy can
     * cancel them from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Prefix for every action and broadcast name here; actions append "action.X" and broadcasts
     * append "broadcast.X".
     */
    public static String getActionPrefix()
    {
        return "frog.makcrit.mak.plekenture.Audio46995.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age. An intent that lacks
     * this extra defaults to one day (86400000 ms).
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        String prefix = Audio46995_PlaylistManager.getActionPrefix();
        Intent i = new Intent(prefix + "action.LOAD", null, ctx, Audio46995_PlaylistManager.class);
        i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Reads the status that setStatus saved; a missing key or null preferences give UNKNOWN.
     * valueOf throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
            ctx.getSharedPreferences(
                    "frog.makcrit.mak.plekenture.Audio46995.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            String s = sp.contains("STATUS") ?
                sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()) :
                PlaylistStatus.UNKNOWN.name();
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and also counts as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    public Audio46995_PlaylistManager()
    {
        super("Audio46995_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the service stops, either after stopSelf in onStartCommand or once the
     * IntentService has handled its last queued intent.
     */
    @Override
    public void onDestroy()
    {
        // stop long loading/expanding processes
        if ((status != PlaylistStatus.SAVING) && loader != null && (loader.isLoading() || loader.isSaving())) {
            // The loader is cancelled only when the status is not SAVING, so a save in progress is
            // allowed to finish; a pending or running expander is always cancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // "CANCEL" is handled here so that it takes effect while
        // other requests are still being worked on
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            // The flag covers the time before any loader or expander exists. stopSelf then ends
            // the service, and onDestroy repeats the cancellation.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on, so it is queued and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Each branch sets its
     * in-progress status first, so anyone polling sees the request before the work starts.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
                final long maxAge =
                    intent.getLongExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L);
                // A null or empty filename fails at once with ERROR_LOADING. The error broadcast
                // includes the filename only when it is non-null.
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // A cancel wins over the result. Even when a playlist came back, a cancel seen
                    // on the flag, the loader or the expander reports CANCELLED_LOADING instead of
                    // sending it.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            sendPlaylist(pl, filename);
                        } else {
                            // failures are broadcast here since
                            // loadPlaylist() simply returns a
                            // playlist.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist last set, for example NOT_FOUND,
                            // STALE or ERROR_LOADING, which tells receivers why nothing was
                            // loaded.
                            broadcast.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist src = currentPlaylist;
                if (src != null) {
                    final String srcID = src.id;
                    final int filesID =
                        intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesID =
                        intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsID =
                        intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesID =
                        intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =
                        intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
                    // Saving after the expand needs the flag and a filename other than "". A null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean save =
                        (!"".equals(filename) &&
                            intent.getBooleanExtra(
                                "frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist dst = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                    } else {
                        if (src != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander takes the source's id and name, and the metadata
                                // copied below, so the built playlist keeps them.
                                expander =
                                    new Playlist.PlaylistExpander(
                                            src.id, src.name);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesID);
                                    final String[] titles = res.getStringArray(titlesID);
                                    final String[] descs = res.getStringArray(descsID);
                                    final String[] types = res.getStringArray(typesID);
                                    expander.description = src.description;
                                    expander.link = src.link;
                                    expander.author = src.author;
                                    expander.imageUrl = src.imageUrl;
                                    dst =
                                        expander.expand(files, titles, descs, types).build();
                                }
                            }
                        }
                    }
                    // The expander's own cancel state, set by a CANCEL or by onDestroy during the
                    // expand, turns the outcome into CANCELLED_EXPANDING even when dst was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcID);
                    } else {
                        if (dst != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the source playlist first. Only after
                            // that is currentPlaylist replaced by the expanded one, whose id the
                            // broadcast carries.
                            AudioService.onPlaylistExpanded(src);
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = dst;
                            broadcast.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", dst.id);
                            this.broadcaster.sendBroadcast(broadcast);
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and ends as SAVED or ERROR_SAVING.
                            if (save)
                                savePlaylist(dst, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, srcID);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes the shared current playlist. A null playlist or an empty
                // filename ends in ERROR_SAVING inside savePlaylist.
                final Playlist pl = currentPlaylist;
                final String filename =
                    intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
                savePlaylist(pl, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Loads filename with a new loader kept in the field so a cancel can reach it. It returns the
     * playlist only when the load neither failed nor was cancelled and the file is fresh enough.
     * The age is now minus the loader's timestamp: a timestamp 2 hours old gives 7200000, which is
     * within 86400000, so FRESH. A negative age is STALE unless maxAge is 0 or less. A failed or
     * cancelled load returns null and leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist pl = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // whether a late cancel discards it.
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Writes pl to filename through a new PlaylistLoader kept in the loader field, then broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast. The early return after
     * the success broadcast keeps that error path from running as well.
     */
    private void savePlaylist(Playlist pl, String filename)
    {
        if (pl != null && filename != null && !"".equals(filename)) {
            // SAVING is set again because EXPAND calls this while the status is EXPANDED; with
            // SAVING set, onDestroy leaves this loader alone.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Makes pl the current playlist and broadcasts PLAYLIST_LOADED with the filename and id; a
     * null pl does nothing.
     */
    private void sendPlaylist(Playlist pl, String filename)
    {
        if (pl != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // the playlist itself stays in-process; only its id is broadcast.
            currentPlaylist = pl;
            broadcast.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", pl.id);
            this.broadcaster.sendBroadcast(broadcast);
        }
    }

    /**
     * Updates the field and stores the name under "STATUS" with commit, which writes
     * synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sp =
            getSharedPreferences(
                    "frog.makcrit.mak.plekenture.Audio46995.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so setStatus must be called first. Filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcast.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        this.broadcaster.sendBroadcast(broadcast);
    }
}
