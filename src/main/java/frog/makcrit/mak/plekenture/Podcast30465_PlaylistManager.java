/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with getActionPrefix. Each
 * step records a PlaylistStatus in a volatile field and also in private SharedPreferences, so
 * readStatus, isSaving, isExpanding and isLoading can answer from any component without a
 * reference to the service. The last loaded or expanded playlist is kept in a static field; EXPAND
 * and SAVE work on that playlist, so a LOAD or setCurrentPlaylist must come first. A CANCEL intent
 * is handled in onStartCommand on the main thread, which flags the running loader or expander
 * while the worker is still busy.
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

public class Podcast30465_PlaylistManager extends IntentService {
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile; other components read the preference copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load, save or expand, so that onStartCommand and onDestroy, which run on
     * the main thread, can flag the current one as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it also affects later
     * intents handled by the same service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    private static Playlist lastPlaylist;

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
	PlaylistStatus result = PlaylistStatus.UNKNOWN;
	final SharedPreferences sp =
	    context.getSharedPreferences("frog.makcrit.mak.plekenture.Podcast30465.PlaylistManager", Context.MODE_PRIVATE);
	if ((sp != null) && sp.contains("STATUS")) {
	    result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}
	return result;
    }

    /**
     * Uses commit, not apply, so the write is finished before the next step runs, and a readStatus
     * after a broadcast sees the new value.
     */
    private void setStatus(final PlaylistStatus inStatus) {
	status = inStatus;
	final SharedPreferences sp =
	    getSharedPreferences("frog.makcrit.mak.plekenture.Podcast30465.PlaylistManager", Context.MODE_PRIVATE);
	if (sp != null) {
	    final SharedPreferences.Editor ed = sp.edit();
	    if (ed != null) {
		ed.putString("STATUS", inStatus.name());
		ed.commit();
	    }
	}
    }

    public static String getActionPrefix() {
	return "frog.makcrit.mak.plekenture.Podcast30465.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
	return lastPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist value) {
	lastPlaylist = value;
    }

    /**
     * EXPANDING counts here and also in isLoading below, so during an expand both isSaving and
     * isLoading return true.
     */
    static boolean isSaving(final ContextWrapper context) {
	final PlaylistStatus s = readStatus(context);
	return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper context) {
	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(final ContextWrapper context) {
	final PlaylistStatus s = readStatus(context);
	return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    // BUILDER HELPERS

    static Intent createLoadIntent(final Context context, final String data) {
	// The action is the prefix plus action.LOAD, which onHandleIntent matches; the explicit
	// component targets this service.
	final Intent result = new Intent(getActionPrefix() + "action.LOAD", 
					 null, context, 
					 Podcast30465_PlaylistManager.class);
	result.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", data);
	// no age limit
	result.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	return result;
    }

    // LIFE-CYCLE

    public Podcast30465_PlaylistManager() {
	super("Podcast30465_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	// while onHandleIntent is still busy with it; the CANCEL intent still goes to super and is
	// later ignored in onHandleIntent.
	if ((intent != null) && 
	    (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
	    cancelled = true;
	    if (loader != null) {
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if (expander != null) {
		expander.cancel();
	    }
	    // Asks the service to stop; onDestroy then runs its own cancellation checks.
	    stopSelf();
	}
	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
	super.onCreate();
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	// A save in progress is left alone, so stopping the service during SAVING does not flag its
	// loader as cancelled.
	if ((status != PlaylistStatus.SAVING) && 
	    (loader != null) && 
	    (loader.isLoading() || loader.isSaving())) {
	    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	}
	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
	    expander.cancel();
	}
	super.onDestroy();
    }

    // LOAD

    private void broadcastError(final String nameOfFile, final String playlistId) {
	final Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	// Carries the current status name so receivers can tell failures apart, for example
	// ERROR_SAVING from CANCELLED_EXPANDING.
	broadcastIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", status.name());
	if (nameOfFile != null) {
	    broadcastIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", nameOfFile);
	}
	if (playlistId != null) {
	    broadcastIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID",
				     playlistId);
	}
	broadcastManager.sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(final String inFilename, final long maxAgeMillis) {
	Playlist result = null;
	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
	    try {
		// now is read before loading, so the age is measured from the start of the load.
		final long now = System.currentTimeMillis();
		loader.load(this, inFilename);
		// A cancelled or failed load leaves result null and the status at LOADING.
		if (!loader.isCancelled() && !loader.hasFailed()) {
		    // With the default limit of 86400000 ms, a timestamp 90000000 ms before now gives that
		    // delta, which is STALE; a timestamp in the future gives a negative delta and is also
		    // STALE, unless maxAgeMillis is 0 or less, which accepts any age.
		    final long delta = now - loader.timestamp;
		    // check if playlist is not too old
		    if ((maxAgeMillis <= 0) || ((delta >= 0) && (delta <= maxAgeMillis))) {
			result = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
		    } else {
			setStatus(PlaylistStatus.STALE);
		    }
		}
	    } catch (final FileNotFoundException x) {
		// A missing file is not logged, unlike other IO errors; either way null is returned, and
		// onHandleIntent then sends PLAYLIST_NOT_LOADED with this status.
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (final IOException x) {
		x.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return result;
    }

    // SAVE

    private void savePlaylist(final Playlist inPlaylist, final String nameOfFile) {
	// A null playlist or a null or empty name fails before any loader is made; a null name is
	// simply left out of the error broadcast.
	if ((inPlaylist == null) || (nameOfFile == null) || "".equals(nameOfFile)) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(nameOfFile, null);
	    return;
	}
	setStatus(PlaylistStatus.SAVING);
	// The loader is replaced before saving so that a CANCEL reaches this save.
	loader = new Playlist.PlaylistLoader(inPlaylist);
	if (loader == null) {
	    return;
	}
	try {
	    loader.save(this, nameOfFile);
	    // SAVED is set before the broadcast so a receiver calling readStatus sees it.
	    setStatus(PlaylistStatus.SAVED);
	    final Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", nameOfFile);
	    broadcastManager.sendBroadcast(broadcastIntent);
	} catch (final IOException x) {
	    x.printStackTrace();
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(nameOfFile, null);
	}
    }

    // BUSINESS LOGIC

    @Override
    protected void onHandleIntent(final Intent intent) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if ((getActionPrefix() + "action.LOAD").equals(action)) {
		// Load
		setStatus(PlaylistStatus.LOADING);
		final String nameOfFile = 
		    intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
		final long maxAgeMillis = 
		    intent.getLongExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L); // up to 24 hrs old
		if ((nameOfFile == null) || "".equals(nameOfFile)) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(nameOfFile, null);
		    return;
		}
		// Sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves it at LOADING.
		final Playlist result = loadPlaylist(nameOfFile, maxAgeMillis);
		// result ok unless "stop" (cancel) was clicked or user triggered something else
		final boolean ok = (!cancelled && 
				    ((loader == null) || !loader.isCancelled()) && 
				    ((expander == null) || !expander.isCancelled()));
		// if !ok result is not necessarily null, 
		// because "result" might have been assigned but not yet used
		if (ok && (result != null)) {
		    if (result != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before broadcasting so receivers can fetch it with getCurrentPlaylist; the
			// broadcast itself carries only the file name and playlist ID.
			lastPlaylist = result;
			broadcastIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", 
						 nameOfFile);
			broadcastIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", 
						 result.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		    }
		} else {
		    if (!ok) {
			// Replaces whatever status loadPlaylist set, even FRESH, so a cancelled load always
			// reports CANCELLED_LOADING.
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(nameOfFile, null);
		    } else {
			// not loaded
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Here status is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader reported
			// failure without throwing.
			broadcastIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", 
						 status.name());
			broadcastIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", 
						 nameOfFile);
			broadcastManager.sendBroadcast(broadcastIntent);
		    }
		}
	    } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
		// Expand
		setStatus(PlaylistStatus.EXPANDING);
		// EXPAND works on the playlist left by the last LOAD, expand or setCurrentPlaylist; with
		// none it ends in ERROR_EXPANDING with no ID.
		final Playlist pl = lastPlaylist;
		if (pl != null) {
		    final String playlistIdToExpand = pl.id;
		    // Each of the four IDs is passed to getStringArray below, so callers must supply a
		    // string-array resource for each; an absent extra yields 0.
		    final int filesResId = 
			intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", 0);
		    final int titlesResId = 
			intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", 0);
		    final int descsResId = 
			intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    final int typesResId = 
			intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    final String nameOfFile = 
			intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
		    // A null filename passes the empty-string test, so thenSave can be true; savePlaylist
		    // then reports ERROR_SAVING.
		    final boolean thenSave = 
			(!"".equals(nameOfFile) &&
			 intent.getBooleanExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		    Playlist expandedPlaylist = null;
		    // This branch does not return: expandedPlaylist stays null, so the code below sends a
		    // second error broadcast with ERROR_EXPANDING or CANCELLED_EXPANDING.
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, pl == null ? null : pl.id);
		    } else if (pl != null) {
			final Resources res = getResources();
			if (res != null) {
			    // A new expander for each request, kept in the field so a CANCEL can reach it
			    // during expand.
			    expander = new Playlist.PlaylistExpander(pl.id, pl.name);
			    if (expander != null) {
				final String[] files = res.getStringArray(filesResId);
				final String[] titles = res.getStringArray(titlesResId);
				final String[] descs = res.getStringArray(descsResId);
				final String[] types = res.getStringArray(typesResId);
				final Playlist.PlaylistExpander ex = expander;
				// pl.id and pl.name went in through the constructor; the other descriptive fields
				// are set here, before expand and build run.
				ex.description = pl.description;
				ex.ownerClassName = pl.ownerClassName;
				ex.author = pl.author;
				ex.imageUrl = pl.imageUrl;
				ex.link = pl.link;
				expandedPlaylist = 
				    ex.expand(files, titles, descs, 
						      types).build();
			    }
			}
		    }
		    // expandedPlaylist ok unless "stop" (cancel) was clicked
		    final boolean ok = (expander == null) || !expander.isCancelled();
		    // if !ok expandedPlaylist is not necessarily null, 
		    // because "expandedPlaylist" might 
		    // have been assigned but not yet used
		    if (ok && (expandedPlaylist != null)) {
			setStatus(PlaylistStatus.EXPANDED);
			// The listener gets the playlist before expansion, pl, while lastPlaylist and the
			// broadcast below use the expanded one.
			AudioService.onPlaylistExpanded(pl);
			if (expandedPlaylist != null) {
			    final Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    lastPlaylist = expandedPlaylist;
			    broadcastIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", 
						     expandedPlaylist.id);
			    broadcastManager.sendBroadcast(broadcastIntent);
			}
			// Saving runs after the EXPANDED broadcast and changes the status to SAVING, then to
			// SAVED or ERROR_SAVING.
			if (thenSave) {
			    savePlaylist(expandedPlaylist, nameOfFile);
			}
		    } else {
			if (ok) {
			    setStatus(PlaylistStatus.ERROR_EXPANDING);
			    broadcastError(null, playlistIdToExpand);
			} else {
			    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    broadcastError(null, playlistIdToExpand);
			}
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
		// Save
		setStatus(PlaylistStatus.SAVING);
		// Saves the playlist from the last load or expand; when there is none, savePlaylist
		// reports ERROR_SAVING.
		final Playlist pl = lastPlaylist;
		final String nameOfFile = 
		    intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
		savePlaylist(pl, nameOfFile);
	    } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
		// handled in onStartCommand
	    }
	}
    }
}
