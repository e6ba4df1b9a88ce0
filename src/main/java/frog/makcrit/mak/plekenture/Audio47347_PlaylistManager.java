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
 * This service is able to load and save playlists, and (optionally)
 * update/expand them with info off a given set of music.
 * <p/>
 * It implements a limited version of the Command pattern in that it understands
 * three commands and executes them in a background thread:
 * <ul>
 * <li>Load a playlist. If successful, make it the current one.</li>
 * <li>Save the current playlist.</li>
 * <li>Expand the current playlist.</li>
 * </ul>
 */
public class Audio47347_PlaylistManager extends IntentService {

	/**
	 * All action and broadcast names share getActionPrefix(), so changing the prefix renames every
	 * action and broadcast at once.
	 */
	final static String LOAD_ACTION_NAME = getActionPrefix() + "action.LOAD";
	final static String SAVE_ACTION_NAME = getActionPrefix() + "action.SAVE";
	final static String CANCEL_ACTION_NAME = getActionPrefix() + "action.CANCEL";
	final static String EXPAND_ACTION_NAME = getActionPrefix() + "action.EXPAND";
	final static String PLAYLIST_NOT_LOADED_BROADCAST_NAME = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	final static String PLAYLIST_LOADED_BROADCAST_NAME = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	final static String PLAYLIST_SAVED_BROADCAST_NAME = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	final static String PLAYLIST_EXPANDED_BROADCAST_NAME = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	final static String ERROR_BROADCAST_NAME = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Extra keys use their own fixed prefix and do not follow getActionPrefix().
	 */
	final static String FILENAME_EXTRA = "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME";
	final static String PLAYLIST_ID_EXTRA = "frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID";
	final static String MAX_AGE_MILLISECS_EXTRA = "frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String FILES_RES_ID_EXTRA = "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID";
	final static String TITLES_RES_ID_EXTRA = "frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID";
	final static String DESCRIPTIONS_RES_ID_EXTRA = "frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String TRACK_TYPES_RES_ID_EXTRA = "frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String STATUS_EXTRA = "frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS";
	final static String SAVE_AFTER_EXPANDING_EXTRA = "frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String PLAYLIST_PREFERENCE_NAME = "frog.makcrit.mak.plekenture.Audio47347.PlaylistManager";
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static so the current playlist outlives each service instance; IntentService stops itself
	 * after its queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Audio47347_PlaylistManager() {
		super(Audio47347_PlaylistManager.class.getSimpleName());
	}

	/*Package-local*/
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(LOAD_ACTION_NAME, null, context, Audio47347_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, fileName);
		// Suggest always loading the playlist
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns null when loading fails, is cancelled or the file is stale; the outcome is recorded
	 * through setStatus.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return result;

		try {
			// The time is taken before loading, so the age check ignores how long the load itself
			// took.
			long now = System.currentTimeMillis();

			loader.load(this, fileName);
			if (loader.isCancelled() || loader.hasFailed()) {
				// Loading error or cancelled. => leave default result
			} else {
				long age = now - loader.timestamp;
				// A maxAgeMillisecs of 0 or less disables the check. A timestamp in the future
				// (negative age) also counts as stale, e.g. maxAge 86400000 with age -5 gives
				// STALE.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Notifies AudioService before onHandleIntent sets currentPlaylist and
					// broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException fileNotFoundException) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioException) {
			ioException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Retrieves the status of the last playlist operation from shared preferences. This may either mean
	 * it loaded correctly and is ready for use, or that it has been loaded too long ago to be fresh, or that
	 * it failed to load for some other reason.
	 *
	 * @param context A Context.
	 * @return Enumeration describing the current state of the most recently loaded playlist.
	 */
	/*Package-local*/
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// valueOf throws if the stored name no longer matches a PlaylistStatus constant.
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * Convenience method to get the prefix of all actions this IntentService responds to.
	 *
	 * @return Action name prefix
	 */
	public static String getActionPrefix() {
		return "frog.makcrit.mak.plekenture.Audio47347.PlaylistManager.";
	}

	/**
	 * Replaces the internal currentPlaylist object by the one provided.
	 * Does not try to save the playlist or make the PlaylistManager aware of the change in currentPlaylist.
	 *
	 * @param playlist New current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Empty or null input is reported as ERROR_SAVING with a broadcast, not silently ignored.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		// fail fast if there is no playlist to save.
		if (playlistToSave == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader field, so a later CANCEL targets this save's loader.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null)
			return;

		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_SAVED_BROADCAST_NAME);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(FILENAME_EXTRA, fileName);
			broadcaster.sendBroadcast(broadcast);

		} catch (IOException ioException) {
			ioException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The status is persisted with a synchronous commit so the static readStatus readers in other
	 * components see it at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String attemptedFileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST_NAME);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS_EXTRA, status.name());
		if (attemptedFileName != null) {
			broadcast.putExtra(FILENAME_EXTRA, attemptedFileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/*Package-local*/
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Is the IntentService busy at the moment?
	 *
	 * @param context A Context.
	 * @return true if the IntentService is busy expanding a Playlist.
	 */
	/*Package-local*/
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so this reflects the last status written, which may be left
		// over from an earlier run.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is the IntentService busy at the moment?
	 *
	 * @param aContext A Context.
	 * @return true if the IntentService is busy loading a Playlist.
	 */
	/*Package-local*/
	static boolean isLoading(ContextWrapper aContext) {
		PlaylistStatus status = readStatus(aContext);
		// EXPANDING also counts as loading and saving, since an expand may save afterwards.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is the IntentService busy at the moment?
	 *
	 * @param aContext A Context.
	 * @return true if the IntentService is busy saving a Playlist.
	 */
	/*Package-local*/
	static boolean isSaving(ContextWrapper aContext) {
		PlaylistStatus status = readStatus(aContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any running operations...
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (LOAD_ACTION_NAME.equals(action)) {
			// Extract the playlist filename and the max number of milliseconds a playlist may
			// have existed to warrant reloading (one day by default).
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(FILENAME_EXTRA);
			// Defaults to 86400000 ms (one day) when the extra is absent; createLoadIntent passes
			// 0 to skip the age check.
			final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);

			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// Load playlist from file.
			Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

			// Early return: if loading was cancelled, don't post PLAYLIST_LOADED intent.
			if (cancelled || ((loader != null && loader.isCancelled())) || ((expander != null && expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// If playlist loaded, post a Broadcast
			if (playlist != null && playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_LOADED_BROADCAST_NAME);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set only on a successful load; a stale or failed load keeps
				// the previous one.
				currentPlaylist = playlist;
				broadcast.putExtra(FILENAME_EXTRA, fileName);
				broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
				broadcaster.sendBroadcast(broadcast);

				return;
			}

			// playlist not loaded (load error or outdated)
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_NAME);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// STATUS_EXTRA carries the reason, e.g. STALE, NOT_FOUND or ERROR_LOADING.
			broadcast.putExtra(STATUS_EXTRA, status.name());
			broadcast.putExtra(FILENAME_EXTRA, fileName);
			broadcaster.sendBroadcast(broadcast);
		} else if (EXPAND_ACTION_NAME.equals(action)) {
			// EXPANDING is persisted before validation, so isLoading and isSaving report busy
			// right away.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			boolean saveAfterExpanding = false;
			Playlist playlist = null;

			// 0 is the default when an extra is missing; getStringArray(0) will throw
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			String fileName = intent.getStringExtra(FILENAME_EXTRA);
			// A null fileName passes this test, so saving may be attempted and then fail in
			// savePlaylist with ERROR_SAVING.
			if (!"".equals(fileName)) {
				saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
			}

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);

			} else {
				// Fetch resources
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
					if (expander != null) {
						String[] streamUrls = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Copy data from current playlist to expander to work with
						expander.description = playlistToExpand.description;
						expander.author = playlistToExpand.author;
						expander.link = playlistToExpand.link;
						expander.imageUrl = playlistToExpand.imageUrl;

						playlist = expander.expand(streamUrls, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Early return: if expanding was cancelled, don't post PLAYLIST_EXPANDED intent.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			}

			// If playlist expanded, post a Broadcast
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the pre-expansion playlist object, not the result.
				AudioService.onPlaylistExpanded(playlistToExpand);

				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_NAME);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}

				if (saveAfterExpanding) {
					// Saving runs after EXPANDED is broadcast, so listeners may see EXPANDED
					// followed by SAVED or an error.
					savePlaylist(playlist, fileName);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistToExpand.id);
			}
		} else if (SAVE_ACTION_NAME.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(FILENAME_EXTRA);
			savePlaylist(currentPlaylist, fileName);
		} else if (CANCEL_ACTION_NAME.equals(action)) {
			// Handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, on the main thread, because onHandleIntent would only see it
		// after the running work finishes.
		if (intent != null && CANCEL_ACTION_NAME.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf triggers onDestroy, which also cancels any pending expander.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
