/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through in-process local broadcasts. Every status change is stored in an instance field
 * and also written to SharedPreferences, so the static helpers readStatus, isLoading, isExpanding
 * and isSaving can query it from any context. The playlist produced by LOAD or EXPAND is kept in a
 * static field, and later EXPAND and SAVE requests work on it, so a load (or setCurrentPlaylist)
 * must come first. Cancel requests are caught in onStartCommand on the main thread, which sets
 * flags that the worker checks after its load or expansion step.
 */
package frog.makcrit.mak.plekenture;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import frog.makcrit.mak.plekenture.Playlist.PlaylistExpander;
import frog.makcrit.mak.plekenture.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio51674_PlaylistManager extends IntentService {

	/**
	 * getActionPrefix only returns a literal, so calling it during static initialisation is fine
	 * in any order.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * These actions are sent only through LocalBroadcastManager, so only receivers registered in
	 * the same process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	// extras use a prefix without "Audio51674"
	private static final String EXTRA_FILENAME = "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANSION = "frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with
	 * PlaylistStatus.valueOf.
	 */
	private static final String EXTRA_STATUS = "frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS";

	/**
	 * Static because an IntentService stops itself once its queue is empty; a later EXPAND or SAVE
	 * runs in a new instance and still needs the playlist from the earlier LOAD.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// CONSTRUCTOR
	
	public Audio51674_PlaylistManager() {
		super("Audio51674_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio51674_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches off the age check in loadPlaylist. A load intent built without
		// this extra gets the one-day default in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null if the loader was cancelled or failed, if the playlist is stale, or if an
	 * IOException occurs. Only a fresh playlist is handed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long t0 = System.currentTimeMillis();
				loader.load(this, filename);
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					// The age is measured from the moment just before loading. Example: with
					// maxAge 86400000 and a timestamp 7200000 ms before t0, the age is 7200000, so
					// the playlist is FRESH. A timestamp later than t0 gives a negative age, which
					// counts as STALE.
					long age = t0 - loader.timestamp;
					// Written as !(max > 0) so that zero or a negative max age accepts any
					// timestamp.
					if (! (maxAgeMillisecs > 0) || (age >= 0 && age <= maxAgeMillisecs)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored text is not the name of an enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match the ones in setStatus.
		SharedPreferences pref = context.getSharedPreferences("frog.makcrit.mak.plekenture.Audio51674.PlaylistManager", MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	public static String getActionPrefix() {
		return "frog.makcrit.mak.plekenture.Audio51674.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Audio51674_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save. A skipped save and an
	 * IOException both end with ERROR_SAVING and an error broadcast. The SAVED broadcast goes out
	 * only after status is set to SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (! saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes the change before it returns, so any readStatus call made after setStatus
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences("frog.makcrit.mak.plekenture.Audio51674.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends whatever status is current, so callers set the error status first and receivers can
	 * tell which step failed.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// INSTANCE METHODS

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before onHandleIntent runs, because every result path sends
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is only marked cancelled when the status is not SAVING.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies when the intent has no max-age extra;
				// createLoadIntent always sets it to 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loadPlaylist returns, so a cancel overrides
					// any playlist that was loaded.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist get the new one.
							setCurrentPlaylist(playlist);
							intent1.putExtra(EXTRA_FILENAME, filename);
							intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intent1);
						}
					} else {
						Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left behind, such as STALE or
						// NOT_FOUND.
						intent1.putExtra(EXTRA_STATUS, status.name());
						intent1.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intent1);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean expanded = false;
				Playlist playlist = loadedPlaylist;
				String playlistID = null;
				if (playlist != null) {
					playlistID = playlist.id;
					// The four string-array resource IDs default to 0 when the extra is missing;
					// all four are passed to getStringArray.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpansion = false;
					// A null filename passes this test, because "".equals(null) is false. In that
					// case savePlaylist later rejects the null filename with ERROR_SAVING.
					if (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false)) {
						saveAfterExpansion = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expander.imageUrl = playlist.imageUrl;
								// Only the local variable takes the expanded result here; the
								// static playlist is replaced further down, just before the
								// EXPANDED broadcast.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								expanded = playlist != null;
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expanded) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intent1);
						}
						// Saving sets SAVING and then SAVED or ERROR_SAVING, so the stored status
						// no longer reads EXPANDED.
						if (saveAfterExpansion) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null loadedPlaylist (nothing loaded yet) leads to ERROR_SAVING in
				// savePlaylist.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// intent received in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a job that is already
	 * running. The CANCEL intent is still passed to super and reaches onHandleIntent, which does
	 * nothing with it. stopSelf leads to onDestroy, which cancels the loader and expander again if
	 * they are still active.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
