/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job by intent action built from getActionPrefix. Each step records a PlaylistStatus
 * through setStatus, which also writes it to shared preferences so that readStatus, isLoading,
 * isExpanding and isSaving can report it elsewhere. Results go out as local broadcasts:
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, or ERROR carrying the
 * status name. A successful load or expand replaces the static currentPlaylist, and EXPAND and
 * SAVE work on that playlist, so a load or setCurrentPlaylist must come first. CANCEL intents are
 * caught in onStartCommand, before queueing, and flag the running loader and expander.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Podcast30466_PlaylistManager extends IntentService {
	// Current state of the service; also persisted to shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent in onStartCommand and never cleared, so after one cancel every
	 * later request this instance handles is treated as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Loader of the latest load or save; volatile because onStartCommand and onDestroy mark it
	 * cancelled from the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Expander of the latest EXPAND request, shared with the main thread for the same reason as
	 * playlistFile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set in onCreate; every broadcast goes through it, so results stay inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	// Keep one current playlist for the whole app.
	private static Playlist currentPlaylist;

	public Podcast30466_PlaylistManager() {
		super("Podcast30466_PlaylistManager");
	}

	// Utilities for launching this service.

	/**
	 * Get the action prefix for all actions and broadcasts related to playlist management.
	 */
	public static String getActionPrefix() {
		// Ends with a dot: actions append action.X, broadcasts append broadcast.X, and the
		// preferences file is named by this string with that final dot removed.
		return "frog.makcrit.mak.plekenture.Podcast30466.PlaylistManager.";
	}

	/**
	 * Builds an explicit LOAD intent that targets this service class.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast30466_PlaylistManager.class);
		intent.putExtra("frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the staleness check.
		intent.putExtra("frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		// Same preferences file as setStatus uses, so this sees whatever status the service last
		// committed.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			// Without a STATUS key the result stays UNKNOWN; a stored name matching no
			// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
			if (prefs.contains("STATUS"))
				returnStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Expanding also counts as loading.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expand request can end in savePlaylist when
		// SAVE_AFTER_EXPANDING is set.
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	/**
	 * Keeps the field used by broadcasts and writes the name with commit, which is synchronous, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus statusIn) {
		this.status = statusIn;
		// Also save it to preferences.
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", statusIn.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends ERROR with the current status name; filename and id are added only when non-null, so
	 * receivers must allow either extra to be absent.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcast.putExtra("frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			broadcast.putExtra("frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns the loaded playlist, or null when the loader was cancelled or failed, or the file is
	 * stale, missing or unreadable. Example: maxAge 86400000 and a file stamped 25 hours ago gives
	 * an age of 90000000, above the limit, so status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;

		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			try {
				// Time is taken before loading, so a slow load does not add to the file's age.
				long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
					return loadedPlaylist;
				}
				// A negative age means the timestamp lies in the future; when the check is on,
				// that also counts as stale.
				long age = now - this.playlistFile.timestamp;
				if (maxAge > 0 && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return loadedPlaylist;
				}
				loadedPlaylist = this.playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told only after the status has become FRESH.
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Runs on the worker thread one intent at a time, so load, expand and save never overlap
	 * within this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist loadedPlaylist = null;
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.FILENAME");
				// 86400000 milliseconds is 24 hours.
				final long maxAgeMilliseconds = intent.getLongExtra("frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result, so a load cancelled after it
					// finished is still reported as CANCELLED_LOADING and does not replace
					// currentPlaylist.
					if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) ||
							(this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast is sent, so
							// receivers calling getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra("frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING when the loader failed without throwing.
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.STATUS", this.status.name());
						broadcast.putExtra("frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// Expansion works on the current playlist; with none set it ends in
				// ERROR_EXPANDING and an ERROR broadcast with no id.
				Playlist owner = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (owner != null) {
					String ownerId = owner.id;
					// Each array resource id is 0 when its extra is absent.
					int filesResId = intent.getIntExtra("frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.FILENAME");
					// saveAfterExpanding is read only when the filename differs from the empty
					// string.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								"frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, owner.id);
					} else if (owner != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander gets the owner's id, name and metadata fields so the
							// expanded playlist keeps them.
							this.expander = new Playlist.PlaylistExpander(owner.id, owner.name);
							if (this.expander != null) {
								// The four arrays are passed to expand in this order: urls,
								// titles, descriptions, types.
								String[] trackfileurls = res.getStringArray(filesResId);
								String[] trackfiletitles = res.getStringArray(titlesResId);
								String[] trackdescs = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(typesResId);
								this.expander.description = owner.description;
								this.expander.ownerClassName = owner.ownerClassName;
								this.expander.link = owner.link;
								this.expander.author = owner.author;
								this.expander.imageUrl = owner.imageUrl;
								expandedPlaylist = this.expander.expand(trackfileurls, trackfiletitles, trackdescs, trackTypes).build();
							}
						}
					}
					// A cancel during expansion is reported even if expand produced a playlist.
					if ((this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, ownerId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the owner as it was before expansion, while
						// currentPlaylist becomes the expanded copy below.
						AudioService.onPlaylistExpanded(owner);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// savePlaylist moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, replacing EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, ownerId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException leaves savedok false, which
	 * sets ERROR_SAVING and sends ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in playlistFile so a CANCEL arriving in onStartCommand can mark this save's
			// loader cancelled.
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if (this.playlistFile != null) {
				try {
					this.playlistFile.save(this, filename);
					savedok = true;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!savedok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the job in progress
	 * instead of waiting behind it; the CANCEL intent is still queued and onHandleIntent does
	 * nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Stop unfinished loading or expanding; saving is left to complete.
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null &&
				(this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
			this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Running or pending expansions are cancelled regardless of status.
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
}
