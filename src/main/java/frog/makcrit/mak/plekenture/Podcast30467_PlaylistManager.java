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
 * Runs one request at a time on a worker thread; status is mirrored into shared preferences so
 * other components can read it through the static getters.
 */
public class Podcast30467_PlaylistManager extends IntentService {

	private final static String PACKAGE_NAME = "frog.makcrit.mak.plekenture.Podcast30467";

	public static String getActionPrefix() {
		return PACKAGE_NAME + ".PlaylistManager.";
	}
	/**
	 * Action and broadcast names all share the prefix from getActionPrefix, so renaming
	 * PACKAGE_NAME changes every one of them.
	 */
	public final static String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	public final static String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	public final static String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	public final static String ACTION_CANCEL_LOADING = getActionPrefix() + "action.CANCEL";

	public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * Extra keys use a different prefix from the actions, without the Podcast30467 part; senders
	 * must use these constants rather than rebuilding the strings.
	 */
	public final static String EXTRA_STATUS = "frog.makcrit.mak.plekenture." + "PlaylistManager." + "extra.STATUS";
	public final static String EXTRA_FILENAME = "frog.makcrit.mak.plekenture." + "PlaylistManager." + "extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "frog.makcrit.mak.plekenture." + "PlaylistManager." + "extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = "frog.makcrit.mak.plekenture." + "PlaylistManager." + "extra.PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID = "frog.makcrit.mak.plekenture." + "PlaylistManager." + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "frog.makcrit.mak.plekenture." + "PlaylistManager." + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "frog.makcrit.mak.plekenture." + "PlaylistManager." + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "frog.makcrit.mak.plekenture." + "PlaylistManager." + "extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "frog.makcrit.mak.plekenture." + "PlaylistManager." + "extra.SAVE_AFTER_EXPANDING";

	private final static String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; used only when a load intent carries no max-age extra.
	 */
	private final static long DEF_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // ~= ONE DAY.

	// ================================================ INSTANCE MEMBERS ===============================================
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * changes these on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;

	//=========================================== STATIC MEMBERS =============================================
	private static Playlist lastPlaylist;

	//================================================== CONSTRUCTORS ==========================================
	public Podcast30467_PlaylistManager() {
		super("Podcast30467_PlaylistManager");
	}
	/** Creates an Intent for the action ACTION_LOAD_PLAYLIST */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast30467_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so a load built here accepts a file of any
		// age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	//================================================ PRIVATE METHODS =========================================
	/**
	 * Load playlist from the given file, unless the file is older than maxAge.
	 * @param filename Name of file containing the playlist
	 * @param maxAge Maximum age of the file in milliseconds; 0 or less accepts any age.
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader == null) return playlist;
		try {
			// The time is taken before loading, so a slow load does not make the file look older
			// than it was when the request started.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if(loader.isCancelled() || loader.hasFailed()) return playlist;
			final long age = now - loader.timestamp;
			// A negative age means the file's modification time lies in the future; that is
			// treated as stale too, as is anything older than maxAge.
			if(maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			//=== ON SUCCESS, SEND PLAYLIST INTO AUDIOSERVICE
			AudioService.onPlaylistLoaded(playlist);
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/** Save the playlist into the given file and broadcast the result. */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Fails before touching the loader, so a save with no playlist or no filename only sends
		// an error broadcast.
		if((playlist == null || filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcast = new Intent();
			broadcast.setAction(Podcast30467_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Podcast30467_PlaylistManager.EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(broadcast);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * Set and save current status into local shared preference.
	 * @param newStatus This will become the new current status.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// Committed synchronously so that a readStatus call made right after sees the new value.
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences == null) return;
		final SharedPreferences.Editor prefsEditor = preferences.edit();
		if(prefsEditor == null) return;
		prefsEditor.putString("STATUS", newStatus.name());
		prefsEditor.commit();
	}

	/**
	 * Broadcast current status and other given information.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if(id != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	//============================================ PACKAGE METHODS ===================================================

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences == null || !preferences.contains("STATUS"))
			return unknown;
		// valueOf throws if the stored string is no longer a PlaylistStatus constant, for example
		// after renaming one.
		return PlaylistStatus.valueOf(preferences.getString("STATUS", unknown.name()));
	}

	/**	Returns the last loaded or expanded playlist */
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		lastPlaylist = playlist;
	}

	/** Is the playlist manager busy loading a playlist? */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expansion
		// may end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/** Is the playlist manager busy expanding a playlist? */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/** Is the playlist manager busy saving a playlist? */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	//================================================== SUPERCLASS METHODS =============================================
	@Override
	public void onCreate() {
		super.onCreate();	// if we override onCreate we must call super.onCreate....
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/** Make sure we stop loading and expansion if ordered to die */
	@Override
	public void onDestroy() {
		// A loader that is saving is left running so that the file being written is not cut off.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isSaving() || loader.isLoading()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same Service, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you
	 * should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if(ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of one day applies only when the extra is absent; createLoadIntent
			// always passes 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_MAX_AGE_MILLISECS);
			if(filename == null || "".equals(filename)) { // ignore empty filename
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after loading so that an aborted load is reported as
			// cancelled rather than as not loaded.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;						
			}
			if(playlist == null) {	// playlist not loaded:
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status sent tells receivers why: STALE, NOT_FOUND or ERROR_LOADING as set
				// inside loadPlaylist.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
				return;
			}	// playlist loaded:
			if(playlist == null) return;
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			lastPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(broadcast);
			return;
		} else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
			Playlist playlist = null;
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion always starts from the last loaded or expanded playlist, so a load must
			// have succeeded first.
			final Playlist srcPlaylist = lastPlaylist;
			if(srcPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String id = srcPlaylist.id;
			// Each resource ID defaults to 0 when the extra is missing; getStringArray then throws
			// Resources.NotFoundException.
			final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check, so saveAfterExpanding can be true with no
			// filename; savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylist.id);
			} else if(srcPlaylist != null) {
				final Resources resources = getResources();
				if(resources != null) {
					expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
					if(expander != null) {
						final String fileNamesArray[] = resources.getStringArray(fileNamesResId);
						final String titleNamesArray[] = resources.getStringArray(titlesResId);
						final String descriptionsArray[] = resources.getStringArray(descriptionsResId);
						final String trackTypesArray[] = resources.getStringArray(trackTypesResId);
						expander.author = srcPlaylist.author;
						expander.imageUrl = srcPlaylist.imageUrl;
						expander.description = srcPlaylist.description;
						expander.ownerClassName = srcPlaylist.ownerClassName;
						expander.link = srcPlaylist.link;
						playlist = expander.expand(fileNamesArray, titleNamesArray, descriptionsArray, trackTypesArray).build();;
					}
				}
			}

			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			} else if(playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
				return;
			} else {	// playlist is non-null and thus ready!
				setStatus(PlaylistStatus.EXPANDED);
				//=== ON SUCCESS, HAND THE SOURCE PLAYLIST TO AUDIOSERVICE
				AudioService.onPlaylistExpanded(srcPlaylist);
				if(playlist != null) {	// playlist expanded:
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the source as current, so a later save or
					// expand works on the expanded one.
					lastPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}
				// Saving comes after the expanded broadcast, so receivers hear about the expansion
				// before any saved or error broadcast.
				if(saveAfterExpanding) savePlaylist(playlist, filename);
			}
			return;
		} else if(ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist was last loaded or expanded; if there is none, savePlaylist
			// reports ERROR_SAVING.
			final Playlist playlist = lastPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if(ACTION_CANCEL_LOADING.equals(action)) {

		}
	}
	/**
	 * Handles the cancel action right away on the main thread; every intent is then
	 * passed on to the IntentService queue.
	 *
	 * @param intent  The Intent supplied to {@link android.content.Context#startService}, as given.
	 * @param flags   Additional data about this start request.
	 * @param startId A unique integer representing this specific request to start.
	 * @return The value returned by the superclass.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if(ACTION_CANCEL_LOADING.equals(intent.getAction())) {
				// Cancel is handled here on the main thread because the worker thread is busy with
				// the request being cancelled and would reach a queued cancel only afterwards.
				cancelled = true;
				// The cancelled flag is never reset, so later requests handled by this same
				// instance are also treated as cancelled.
				if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
