/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step writes a PlaylistStatus both to a
 * volatile field and to SharedPreferences, so the static isLoading, isSaving and isExpanding
 * helpers can answer from any context without a service instance. A loaded or expanded playlist is
 * kept in a static field that later EXPAND and SAVE requests read, so a LOAD or a
 * setCurrentPlaylist call must come before them. Cancel requests are caught in onStartCommand on
 * the calling thread and flag the loader and expander that the worker may still be running.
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

public class Audio47040_PlaylistManager extends IntentService {
	private static final String PKG = "frog.makcrit.mak.plekenture";
	public static final String PREF_FILE = PKG+".Audio47040.PlaylistManager";

	/**
	 * Shared across service instances: LOAD and EXPAND replace it, EXPAND and SAVE read it, and it
	 * stays null until one of them or setCurrentPlaylist sets it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private final static String PREF_STATUS = "STATUS";
	
	/**
	 * Holds the value last written by setStatus; the broadcasts send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;
	
	public final static String 
		ACTION_LOAD = PKG+".Audio47040.PlaylistManager.action.LOAD",
		ACTION_EXPAND = PKG+".Audio47040.PlaylistManager.action.EXPAND",
		ACTION_SAVE = PKG+".Audio47040.PlaylistManager.action.SAVE",
		ACTION_CANCEL = PKG+".Audio47040.PlaylistManager.action.CANCEL";
	
	public final static String
		EXTRA_FILENAME = PKG+".PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE = PKG+".PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = PKG+".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_STATUS = PKG+".PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID = PKG+".PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID = PKG+".PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = PKG+".PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = PKG+".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = PKG+".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public final static String
		BROADCAST_PLAYLIST_SAVED = PKG+".Audio47040.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED = PKG+".Audio47040.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_LOADED = PKG+".Audio47040.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = PKG+".Audio47040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_ERROR = PKG+".Audio47040.PlaylistManager.broadcast.ERROR";

	public Audio47040_PlaylistManager() {
		super("Audio47040_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored string goes back through
	 * valueOf, so it must be a PlaylistStatus name as written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs!=null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}
	
	public static String getActionPrefix() {
		return PKG+".Audio47040.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the playlist is accepted
	 * however old its timestamp is.
	 */
	static Intent createLoadIntent (Context ctx, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio47040_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE,  0l);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx)==PlaylistStatus.EXPANDING;
	}


	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
		// a save.
		return (s==PlaylistStatus.LOADING) || (s==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		boolean res = (status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING);
		return res;
	}


	@Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast in this class goes through this instance, so it has to be set before any
        // intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still loading or saving is marked cancelled, unless this instance's
		// status is SAVING, in which case the loader is left untouched.
		if (status!=PlaylistStatus.SAVING) {
			if (playlistLoader!=null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander!=null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}


		super.onDestroy();
	}
	

	private Playlist loadPlaylist(String fn, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age runs from the loader's timestamp to the moment
				// this load began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fn);
				
				// On cancel or failure null is returned without a new status, so the stored status
				// stays LOADING and onHandleIntent picks the broadcast.
				if (playlistLoader.isCancelled()) {
					return playlist;
				} else if (playlistLoader.hasFailed()) {
					return playlist;
				} else {
					long age = now - playlistLoader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
					// exceeds maxAge and the result is STALE; a timestamp later than now gives a
					// negative age and is also STALE; maxAge 0 skips this test.
					if (maxAge>0 && (age<0 || age>maxAge)) {
						// playlist is stale (expired)
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, apart from other I/O errors; the
				// playlist stays null in both cases.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * commit writes synchronously, so a readStatus from another component right after this call
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs!=null) {
        	SharedPreferences.Editor e = prefs.edit();
        	if (e!=null) {
        		e.putString(PREF_STATUS, newStatus.name());
        		e.commit();
        	}
		}
	}

	private void savePlaylist(Playlist p, String fn) {
		boolean ok = false;
		// A null playlist, or a null or empty filename, skips the save and falls through to the
		// ERROR_SAVING branch below.
		if (p!=null && fn!=null && !"".equals(fn)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader != null) {
				ok = false;
				try {
					playlistLoader.save(this, fn);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fn);
					broadcaster.sendBroadcast(intent);
					// Returning here leaves the error branch for failures only; an IOException
					// from save keeps ok false.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
		}
	}

	private void broadcastError(String fn, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which stage failed, for example
		// CANCELLED_LOADING or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fn!=null) {
			intent.putExtra(EXTRA_FILENAME, fn);
		}
		if (playlistId!=null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent!=null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fn = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, a playlist older than 86400000 ms (24 hours) is treated as
				// stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L); 
				if (fn!=null && !"".equals(fn)) {
					playlist = loadPlaylist(fn, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just before a cancel is not stored or broadcast as loaded.
					if (cancelled 
							|| (playlistLoader!=null&&playlistLoader.isCancelled())
							|| (playlistExpander!=null&&playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fn, null);
						return;
					} else if (playlist!=null) {
						if (playlist!=null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;	// static
							broadcastIntent.putExtra(EXTRA_FILENAME, fn);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Covers stale, missing, unreadable and failed loads; EXTRA_STATUS carries
						// whatever status loadPlaylist left.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fn);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING without trying to
					// load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fn, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = currentPlaylist; // read the static playlist once
				String playlistId = null;
				// Without a current playlist the request ends in ERROR_EXPANDING with no playlist
				// id.
				if (p!=null) {
					playlistId = p.id;
					int idFiles, idTitles, idDescriptions, idTrackTypes;
					// Each extra defaults to 0, which is not a resource ID, so callers must supply
					// all four string-array IDs or getStringArray below fails.
					idFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					idTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					idDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					idTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String fn= intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fn) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else if (p!=null) {
						Resources r = getResources();
						if (r != null) {
							playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
							if (playlistExpander != null) {
								String[] files = r.getStringArray(idFiles);
								String[] titles = r.getStringArray(idTitles);
								String[] descriptions = r.getStringArray(idDescriptions);
								String[] trackTypes = r.getStringArray(idTrackTypes);
								// carry the playlist's properties over to the expanded playlist
								playlistExpander.author = p.author;
								playlistExpander.source = p.source;
								playlistExpander.description = p.description;
								playlistExpander.imageUrl = p.imageUrl;
								playlist = playlistExpander
									.expand( files, 
										titles,
										descriptions, 
										trackTypes )
									.build();
							}
						}
					}

					// Checked after expanding, so a cancel that arrives during expansion discards
					// the result.
					if (playlistExpander!=null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p);
						if (playlist!=null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Saving runs after the EXPANDED broadcast, so listeners see EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fn);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and treats a null current playlist or filename as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = currentPlaylist;
				String fn = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, fn);
			} 
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}

	}

	
	/**
	 * Runs on the main thread as each intent arrives, before the superclass queues it, so a CANCEL
	 * reaches a load or expand the worker is still running; the CANCEL intent is still queued and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		boolean cancelling = false;
		if (intent!=null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelling = true;
				cancelled = true;
			}
		}
		if (cancelling) {
			if (playlistLoader!=null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander!=null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
