/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from any context without binding to the service. A loaded or
 * expanded playlist is kept in a static field, which receivers read after the matching broadcast.
 * Cancellation arrives through onStartCommand on the main thread, which flips flags on the current
 * loader and expander while onHandleIntent may still be using them.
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
 * An {@link IntentService} subclass for playlist loading, expanding and saving
 * tasks in a background thread.
 */
public class Podcast30472_PlaylistManager extends IntentService {
	/**
	 * Latest status of this instance; setStatus mirrors it to preferences, and error and
	 * not-loaded broadcasts copy its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Error broadcasts carry the status name, plus the file name or playlist id when one is known.
	 */
	public static final String BROADCAST_PLAYLIST_ERROR = "frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Prefs only
	public static final String STATUS_KEY = "STATUS";
	/**
	 * Used as the SharedPreferences file name under which setStatus and readStatus keep the status
	 * at STATUS_KEY.
	 */
	public static final String PACKAGE_PREFIX = "frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager";

	// Intent actions
	private static final String ACTION_LOAD = "frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.action.CANCEL";

	// Intent extras
	private static final String EXTRA_FILENAME = "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Loader and expander of the request in progress; volatile because onStartCommand and
	 * onDestroy cancel them from the main thread while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request, and checked by the load and expand branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by all instances and read by package code through getCurrentPlaylist; successful
	 * loads and expansions replace it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	public Podcast30472_PlaylistManager() {
		super("Podcast30472_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file
	 * regardless of its age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast30472_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp; without
		// this extra, onHandleIntent would apply its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file is new enough; it returns null when the loader was
	 * cancelled or failed, or when the file is too old, missing or unreadable.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With maxAgeMillis 86400000 and a timestamp two days old, age is 172800000,
					// ok is false and the status becomes STALE; a future timestamp gives a
					// negative age, which is rejected unless the maximum is non-positive.
					final long age = now - loader.timestamp;
					// A non-positive maximum age accepts any file
					final boolean ok = maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis);

					if (ok) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so the not-loaded broadcast lets listeners
				// tell it apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PACKAGE_PREFIX,
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the leading part shared by the broadcast action strings declared above.
	 */
	public static String getActionPrefix() {
		return "frog.makcrit.mak.plekenture.Podcast30472.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING with an error
	 * broadcast; otherwise the playlist is wrapped in a new loader and saved, and
	 * BROADCAST_PLAYLIST_SAVED carries the file name.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					if (false) {
						throw (IOException) null;
					}

					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bi = new Intent();
					bi.setAction(BROADCAST_PLAYLIST_SAVED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(bi);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit stores the value before returning, so a readStatus call right afterwards already sees
	 * it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status first, because the broadcast reports the status held at the moment of
	 * sending.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Send broadcast with Extras
		Intent bi = new Intent();
		bi.setAction(BROADCAST_PLAYLIST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			bi.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(bi);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status, not a running instance's field; isLoading and isSaving both
	 * count EXPANDING as busy.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a loader or expander that is still running
		// is cancelled when the service goes away.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService #onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loading returns, so a cancel that lands mid-load reports
					// CANCELLED_LOADING and drops any playlist that was loaded.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// The playlist is stored before sending, so receivers that call
								// getCurrentPlaylist get this one.
								Intent bi = new Intent();
								bi.setAction(BROADCAST_PLAYLIST_LOADED);
								bi.addCategory(Intent.CATEGORY_DEFAULT);
								// Set up for publishing
								setCurrentPlaylist(playlist);
								bi.putExtra(EXTRA_FILENAME, filename);
								bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(bi);
							}
						} else {
							// Send broadcast with Extras
							Intent bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
							// still LOADING when the loader reported failure without throwing.
							bi.putExtra(EXTRA_STATUS, status.name());
							bi.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(bi);
						}
					}
				} else {
					// A null or empty file name fails before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from the playlist already held in the static field; without
				// one, it fails at once with ERROR_EXPANDING and no id.
				Playlist basePlaylist = currentPlaylist;
				String originalId = null;

				if (basePlaylist != null) {
					originalId = basePlaylist.id;
					// Each extra names a string-array resource, and an absent extra gives id 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, so with the flag set savePlaylist
					// receives null and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist != null ? basePlaylist.id : null);
					} else if (basePlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id,
									basePlaylist.name);

							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Metadata is copied from the base playlist so the expanded one
								// keeps its link, description, owner class, image and author.
								expander.link = basePlaylist.link;
								expander.description = basePlaylist.description;
								expander.ownerClassName = basePlaylist.ownerClassName;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.author = basePlaylist.author;

								playlist = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// A cancel during expansion takes priority over a built playlist, and the
					// error names the base playlist's id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(basePlaylist);

						if (playlist != null) {
							Intent bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							// Set up for publishing
							setCurrentPlaylist(playlist);
							bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bi);
						}

						// Saving happens after the expanded broadcast, so listeners see EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when the
				// playlist or the name is missing.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here on the main thread before queueing, because onHandleIntent runs
			// requests one at a time and would reach this one only after the current task had
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to the superclass below, and onHandleIntent
				// ignores it when it arrives.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
