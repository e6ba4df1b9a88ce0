/*
 * Runs playlist work on a background worker thread: a load, expand or save request arrives as an
 * Intent action, onHandleIntent dispatches it, and each outcome is reported through a local
 * broadcast carrying the file name, playlist id or status name. Progress is recorded by setStatus
 * both in the volatile status field and in a private SharedPreferences entry, which the static
 * readStatus, isLoading, isExpanding and isSaving helpers read without needing a service instance.
 * The static currentPlaylist is the hand-off between steps: a successful load or expand stores its
 * result there, and expand and save read it back, so they only have something to work on after a
 * load, expand or setCurrentPlaylist call in this process. Cancel intents are intercepted in
 * onStartCommand, which sets a flag and cancels the live loader and expander that the worker
 * checks after its blocking calls.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving {@link Playlist}s,
 * when given specific actions.
 */
public class Podcast30474_PlaylistManager extends IntentService {

    /**
     * Prefix shared by every action name and, through BROADCAST_PREFIX, every broadcast name; the
     * extra keys use their own literal prefix, so changing this does not rename them.
     */
    private static final String ACTION_PREFIX = "frog.makcrit.mak.plekenture.Podcast30474.PlaylistManager.";

    /* -- Playlist loading -- BEGIN */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Builds an explicit LOAD intent for this service. The max age is set to 0, which loadPlaylist
     * treats as no limit, so a stored file is accepted however old its timestamp; an intent built
     * without this extra gets the one-day default read in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Podcast30474_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /* -- Playlist loading -- END */

    /* -- Playlist saving -- BEGIN */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /* -- Playlist saving -- END */

    /* -- Playlist expanding -- BEGIN */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /* -- Playlist expanding -- END */

    /* -- Cancelling -- BEGIN */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /* -- Cancelling -- END */

    /* -- Intent extra keys -- BEGIN */
    /**
     * The file name to load or save.
     */
    private static final String EXTRA_FILENAME = "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME";
    /**
     * Long limit in milliseconds on the age of the stored playlist; 0 or below disables the
     * staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Sent on loaded and expanded broadcasts, and on error broadcasts when a playlist id is known.
     */
    private static final String EXTRA_PLAYLIST_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four string-array resource ids are read in onHandleIntent and passed together to
     * PlaylistExpander.expand; a missing extra is read as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the file name is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries PlaylistStatus.name() on error and not-loaded broadcasts so receivers can tell the
     * reason, for example STALE versus NOT_FOUND.
     */
    private static final String EXTRA_STATUS = "frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS";
    /* -- Intent extra keys -- END */

    /* -- Broadcasts -- BEGIN */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /* -- Broadcasts -- END */


    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, hence volatile; it holds whichever loader ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only when a CANCEL intent arrives and never cleared, so every later LOAD or EXPAND in
     * this service instance that gets past its input checks reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; it starts as UNKNOWN in each new
     * instance even when the stored preference holds something else.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast30474_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast30474_PlaylistManager");
    }

    /**
     * Returns what setStatus last committed, or UNKNOWN when nothing is stored. A stored string
     * that is not a PlaylistStatus constant name would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextMaybeNull) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextMaybeNull.getSharedPreferences(
                "frog.makcrit.mak.plekenture.Podcast30474.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null
                && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isExpanding(ContextWrapper contextMaybeNull) {
        return (readStatus(contextMaybeNull) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here too, so isLoading and isSaving are both true while an expand runs.
     */
    static boolean isLoading(ContextWrapper contextMaybeNull) {
        PlaylistStatus status = readStatus(contextMaybeNull);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper contextMaybeNull) {
        PlaylistStatus status = readStatus(contextMaybeNull);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static, so it is shared by every instance of this service and all callers in the process and
     * outlives a destroyed service; it is not persisted, so a new process starts with null.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Sets the current {@link Playlist}.
     * @param playlist the playlist to make current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return the current playlist, or null if none is set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks an active loader cancelled unless a save is under way, so destroying the service does
     * not flag a running save; a pending or running expander is cancelled regardless.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isSaving() || loader.isLoading())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so a
        // SAVE queued after a LOAD sees the playlist that load stored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0, meaning no limit; only an intent lacking
                // the extra gets the one-day default of 86400000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Checked after loading so a cancel that arrived while load() blocked wins over
                // its result.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null result without cancellation means loadPlaylist set STALE, NOT_FOUND or
                // ERROR_LOADING, or left LOADING when the loader reported failure; the status name
                // travels in the broadcast so receivers can tell these apart.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                // playlist is not null
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast goes out, so a receiver that calls
                // getCurrentPlaylist sees the new playlist.
                setCurrentPlaylist(playlist);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // A missing id reads as 0, which is never a valid resource id, so getStringArray
                // would throw Resources.NotFoundException; callers must supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string turns saving off here; a null file name with the flag set
                // still reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(fileName)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    final Resources r = getResources();
                    if (r != null) {
                        String[] srcFilenames;
                        String[] exoTitles;
                        String[] exoDescriptions;
                        String[] trackTypes;
                        // Stored in the field before expand() starts so onStartCommand and
                        // onDestroy can cancel it from the main thread while it runs; the local
                        // copy keeps this run on the same expander.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            srcFilenames = r.getStringArray(filesResId);
                            exoTitles = r.getStringArray(titlesResId);
                            exoDescriptions = r.getStringArray(descriptionsResId);
                            trackTypes = r.getStringArray(typesResId);
                            final Playlist.PlaylistExpander activeExpander = expander;
                            // Metadata is copied from the loaded playlist because the expander is
                            // constructed with only its id and name.
                            activeExpander.description = playlist.description;
                            activeExpander.author = playlist.author;
                            activeExpander.link = playlist.link;
                            activeExpander.imageUrl = playlist.imageUrl;
                            expanded =
                                    activeExpander
                                            .expand(srcFilenames, exoTitles, exoDescriptions, trackTypes)
                                            .build();
                        }
                    } // r is not null
                }
                // A cancel that arrives during expand() is detected here through the expander
                // itself.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // expanded is not null
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast and before currentPlaylist is
                // replaced, and receives the playlist that was expanded from, not the result.
                AudioService.onPlaylistExpanded(playlist);

                if (expanded != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later SAVE or EXPAND
                    // works on it.
                    setCurrentPlaylist(expanded);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Saving runs inline on this worker thread after the expanded broadcast and sends
                // its own saved or error broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, fileName);
                }
                return;

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When currentPlaylist is null or the name is missing or empty, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), fileName);
                return;

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do. Canceling is done in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the work it should stop; the CANCEL intent still goes to super and
     * later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when loading finished without cancellation or failure and passed
     * the age check; every other path returns null with the reason left in status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Sampled before load() so the time spent reading is not counted in the age.
                final long deviceMilliseconds = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // Example: with maxAgeMillis 86400000 and a timestamp 172800000 ms before now, the
                // age exceeds the limit and the result is STALE; a timestamp ahead of the device
                // clock gives a negative age and is also STALE.
                final long playlistAge = deviceMilliseconds - loader.timestamp;

                if (maxAgeMillis > 0
                        && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified only for fresh playlists, before the LOADED broadcast
                // goes out.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader and writes it, ending in SAVED plus a saved broadcast, or
     * ERROR_SAVING plus an error broadcast carrying the file name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel arriving during the save reaches this loader;
        // onDestroy leaves it alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) { return; }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The in-memory copy is updated first so broadcasts in this run use it. commit() writes
     * synchronously on the worker thread, so readStatus sees the value straight away.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Same file name and STATUS key as readStatus; changing one without the other makes
        // readStatus fall back to UNKNOWN.
        SharedPreferences prefs = getSharedPreferences(
                "frog.makcrit.mak.plekenture.Podcast30474.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Reports whatever status the caller set beforehand, so setStatus must run first; a null file
     * name or id is left out rather than sent as an extra.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
