/*
 * Runs playlist work one request at a time on the IntentService worker thread. LOAD reads a
 * playlist file and accepts it only if it is young enough. EXPAND rebuilds the current playlist
 * from string-array resources and may then save it. SAVE writes the current playlist to a file.
 * The current playlist lives in a static field reached through getCurrentPlaylist and
 * setCurrentPlaylist, so EXPAND and SAVE act on whatever was last stored there. Each step commits
 * its PlaylistStatus to SharedPreferences, where the static isLoading, isSaving and isExpanding
 * queries read it, and results go out as local broadcasts; CANCEL is caught on the main thread in
 * onStartCommand, flags the running loader or expander and stops the service.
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

/*
 * An IntentService subclass for managing playlists in the background:
 * loading, expanding (when necessary), and saving.
 */

public class Podcast30464_PlaylistManager extends IntentService {

	public static final String INTENT_ACTION_PREFIX = "frog.makcrit.mak.plekenture.Podcast30464.PlaylistManager";
	public static final String BROADCAST_ACTION_PREFIX = INTENT_ACTION_PREFIX + ".broadcast";

	public static final String EXTRA_FILENAME = "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_LOAD = INTENT_ACTION_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + ".action.EXPAND";
	public static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + ".action.CANCEL";
	public static final String ACTION_SAVE = INTENT_ACTION_PREFIX + ".action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";

	private static final String STATUS_PREF_NAME = INTENT_ACTION_PREFIX;

	/**
	 * Static so it outlives each service instance, which IntentService stops once its queue is
	 * empty; LOAD and EXPAND store into it, and EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read or change these fields on the main thread
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL request and never cleared, so once it is set, later load and expand
	 * requests handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Created in onCreate; every result and error goes out through it, so receivers must register
	 * with the local manager of this same process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public Podcast30464_PlaylistManager() {
		super("Podcast30464_PlaylistManager"); 
	}

	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX + ".";
	}
	
	/**
	 * A maxAgeMilliseconds of 0 makes loadPlaylist accept the file whatever its age, whereas a
	 * LOAD intent without this extra falls back to 24 hours in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent result = new Intent(ACTION_LOAD, null, 
				context, Podcast30464_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		final long maxAgeMilliseconds = 0;	
		result.putExtra(EXTRA_MAX_AGE_MILLISECS,
				maxAgeMilliseconds);
		return result;
	}

	/**
	 * Returns the playlist or null and records FRESH, STALE, NOT_FOUND or ERROR_LOADING; on
	 * cancellation or a loader failure it returns null and leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started
				// rather than after a slow read.
				final long timestampBeforeLoading = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					result = null;	
				} else {
					final long fileAge = timestampBeforeLoading - playlistLoader.timestamp;
					// Example: with a maxAge of 86,400,000 (24 h) and a file timestamp two hours
					// before loading, fileAge is 7,200,000, so the playlist is kept as FRESH; a
					// timestamp later than the start gives a negative age and is marked STALE; a
					// maxAge of zero or less skips the check.
					if (maxAgeMilliseconds <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliseconds)) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears about each fresh playlist before onHandleIntent
						// stores it as current and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is recorded as NOT_FOUND rather than ERROR_LOADING, and
				// onHandleIntent then passes that status on in the NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}			
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Reads the status last committed by setStatus and works from any component that has a
	 * ContextWrapper; it is UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(STATUS_PREF_NAME, 0);
		if (pref != null
				&& pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}	
		return status;
	}

	/*
	 * Expand the currently loaded playlist.  
	 * 
	 * If anything goes wrong, return null.
	 * 
	 * Otherwise, return the expanded playlist.
	 * 
	 * This method does NOT broadcast anything at all.  It's expected that
	 * the caller will take care of any notification (BROADCAST_ERROR, etc.)
	 * 
	 */
	private Playlist expandPlaylist(final int filesResId, final int titlesResId, 
			final int descriptionsResId, final int trackTypesResId, 
			final String filename, final Playlist originalPlaylist) {

		Playlist result = null;
		if (!cancelled && originalPlaylist != null) {
			Resources resources = getResources();
			if (resources != null) {
				playlistExpander = new Playlist.PlaylistExpander(
						originalPlaylist.id, 
						originalPlaylist.name);
				if (playlistExpander != null) {
					// All four arrays are read before expanding; a zero id, which onHandleIntent
					// passes when an extra is missing, makes getStringArray throw
					// Resources.NotFoundException.
					final String[] 	filenames = resources.getStringArray(filesResId),
							titles = resources.getStringArray(titlesResId),
							descriptions = resources.getStringArray(descriptionsResId),
							trackTypes = resources.getStringArray(trackTypesResId);

					playlistExpander.description = originalPlaylist.description;
					playlistExpander.ownerClassName = originalPlaylist.ownerClassName;
					playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
					playlistExpander.author = originalPlaylist.author;
					playlistExpander.repeatMode = originalPlaylist.repeatMode;

					result = playlistExpander.expand(filenames, titles, descriptions, trackTypes)
							.build();
				}
			}
		}	

		return result;
	}

	/**
	 * Announces success itself; a null playlist, a null or empty filename, or an IOException ends
	 * in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null 
				&& filename != null && !"".equals(filename)) {			
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent successIntent = new Intent();
				successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
				successIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(successIntent);
				// This return keeps a successful save from falling through to the error path
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory status and persists it; commit blocks until the write is done, so a
	 * readStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences pref = getSharedPreferences(STATUS_PREF_NAME, 0);
		if (pref != null) {
			final SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", newStatus.name());
				prefEditor.commit();
			}
		}
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
	 * during an expand.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * The current status goes into EXTRA_STATUS so receivers can tell which step failed; the
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errIntent = new Intent();
		errIntent.setAction(BROADCAST_ERROR);
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save in progress is not marked
		// cancelled on destroy; a pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/*
	 * Cancel requests are handled here rather than in onHandleIntent,
	 * so they take effect while a load or expand is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onHandleIntent checks this flag after loadPlaylist returns and before expanding.
				cancelled = true;
				if (playlistLoader != null) 	{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The service stops at once; super.onStartCommand still queues this intent, and
				// onHandleIntent does nothing with it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Handle incoming intents:
	 *  - Load
	 *  - Save
	 *  - Expand
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 86,400,000 ms (24 hour) default applies only when the extra is absent;
				// createLoadIntent sets the extra to 0.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (60 * 60 * 24 * 1000)); 

				if (filename != null && !"".equals(filename)) {
					// This local shadows the static field; the static field changes only through
					// setCurrentPlaylist below, when loading succeeds.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

					// Checked before the null test, so a cancelled load is reported as
					// CANCELLED_LOADING through BROADCAST_ERROR even when a playlist came back.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return; 
					}

					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent successIntent = new Intent();
							successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(loadedPlaylist);
							successIntent.putExtra(EXTRA_FILENAME, filename);
							successIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(successIntent);
						}
					} else {
						final Intent failureIntent = new Intent();
						failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed without throwing.
						failureIntent.putExtra(EXTRA_STATUS, status.name());
						failureIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(failureIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist != null) {
					final String originalPlaylistId = originalPlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
							titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING after the expansion itself has succeeded.
					boolean saveRequested = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						expandedPlaylist = null;
					} else {
						expandedPlaylist = expandPlaylist(filesResId, titlesResId, 
								descriptionsResId, trackTypesResId, filename, 
								originalPlaylist);
					}

					// Catches a cancel that arrived while expand was running; the status becomes
					// CANCELLED_EXPANDING and the current playlist is left unchanged.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return; 					
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(originalPlaylist);

						if (expandedPlaylist != null) {
							final Intent successIntent = new Intent();
							successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers that call getCurrentPlaylist see it.
							setCurrentPlaylist(expandedPlaylist);
							successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(successIntent);
						}					
						// The save comes after the EXPANDED broadcast, so receivers get the
						// expanded playlist first and a SAVED or error broadcast later.
						if (saveRequested) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is no current playlist to expand, so the error carries neither a
					// filename nor a playlist id.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Here loadedPlaylist is the static current playlist, because the local of the
				// same name exists only in the LOAD branch.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

}
