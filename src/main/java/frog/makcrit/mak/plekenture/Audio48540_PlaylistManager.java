/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Each step records a PlaylistStatus in a volatile field and
 * in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read
 * it from any context. Results go out as local broadcasts. A loaded or expanded playlist is kept
 * in a static field that later EXPAND and SAVE requests read, so those need an earlier load or a
 * setCurrentPlaylist call. CANCEL is acted on at once in onStartCommand by flagging the running
 * loader and expander.
 */
package frog.makcrit.mak.plekenture;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio48540_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError and the NOT_LOADED broadcast send its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, in onStartCommand, so once a cancel arrives every later LOAD or
	 * EXPAND handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio48540_PlaylistManager() {
		super("Audio48540_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.action.LOAD", null, context,
				Audio48540_PlaylistManager.class);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the age check in loadPlaylist, so any saved playlist is accepted
		// however old it is.
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving because an expand request can end with a save when
		// SAVE_AFTER_EXPANDING is set.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, has no file or throws an
	 * IOException. It records the status but sends no broadcast, which is left to onHandleIntent.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is read before the load, so the time spent loading is not counted in
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!loader.isCancelled()) && !loader.hasFailed()) {
					final long age = (now - loader.timestamp);
					// Example: maxAgeMs 86,400,000 with a timestamp two days old gives an age of
					// 172,800,000, so the result is STALE. A timestamp in the future gives a
					// negative age, which is also STALE unless maxAgeMs is 0 or less.
					if ((maxAgeMs <= 0) || ((age >= 0) && (age <= maxAgeMs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		final PlaylistStatus noStatusReadDefault = PlaylistStatus.UNKNOWN;
		PlaylistStatus s = noStatusReadDefault;
		final SharedPreferences prefs = context.getSharedPreferences("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			final String name = prefs.getString("STATUS", noStatusReadDefault.name());
			// The stored text must be a PlaylistStatus constant name, because valueOf throws
			// IllegalArgumentException for any other value.
			s = PlaylistStatus.valueOf(name);
		}
		return s;
	}

	public static String getActionPrefix() {
		return "frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.";
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, which happens when nothing has been loaded yet, or a missing file name
		// fails at once without touching the loader.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			try {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent i = new Intent();
					i.setAction("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
				}
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this one already sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistId) {
		final Intent i = new Intent();
		i.setAction("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left to run while the status is SAVING, so only a load is marked cancelled
		// when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
				// If the extra is absent, saved playlists older than one day are treated as stale.
				final long maxAgeMs = intent.getLongExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMs);
					// Checked after the load returns, so a cancel that arrived during loadPlaylist
					// turns its result into CANCELLED_LOADING even if a playlist was read.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", fileName);
							i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader reported failure without
						// throwing.
						final Intent i = new Intent();
						i.setAction("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if ("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = getCurrentPlaylist();
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int fileNameResId = intent
							.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResId = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					final int typeResId = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty check, and savePlaylist then reports
					// ERROR_SAVING for it.
					final boolean saveAfterExpanding = (!"".equals(fileName))
							&& intent.getBooleanExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(fileNameResId);
								final String[] titles = res.getStringArray(titleResId);
								final String[] descs = res.getStringArray(descResId);
								final String[] types = res.getStringArray(typeResId);
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.author = oldPlaylist.author;
								expander.description = oldPlaylist.description;
								expander.link = oldPlaylist.link;
								// The four string arrays are passed in the order files, titles,
								// descriptions, types.
								newPlaylist = expander.expand(files, titles, descs, types).build();
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The old playlist is handed to AudioService before the static current
						// playlist is replaced with the new one.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null) {
							final Intent i = new Intent();
							i.setAction("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// The save runs after the EXPANDED broadcast, so listeners hear of the
						// expansion before PLAYLIST_SAVED or a save error.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist was loaded, expanded or set most recently; if there is
				// none, the result is ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, fileName);
			} else if ("frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.action.CANCEL".equals(action)) {
				// NOP; already handled by onStartCommand();
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
		// thread, so a cancel must be applied here to reach the work in progress.
		if ((intent != null) && "frog.makcrit.mak.plekenture.Audio48540.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed to super, which queues it; it later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
