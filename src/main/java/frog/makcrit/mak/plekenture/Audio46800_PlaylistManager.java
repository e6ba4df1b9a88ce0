/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread.
 * Each outcome is reported both as a PlaylistStatus kept in shared preferences and as a local
 * broadcast. LOAD reads a file through Playlist.PlaylistLoader and keeps the result in the static
 * _loadedPlaylist. EXPAND rebuilds that held playlist from four resource string arrays with
 * Playlist.PlaylistExpander, and can go on to a save. SAVE writes the held playlist. CANCEL is
 * handled in onStartCommand on the main thread, so it can flag work already running in
 * onHandleIntent; the volatile fields are shared between those two threads.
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

public class Audio46800_PlaylistManager extends IntentService {

    public Audio46800_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio46800_PlaylistManager");
	}

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness
     * check in loadPlaylist, unlike an intent without the extra, which onHandleIntent treats as
     * one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.action.LOAD", null, context, Audio46800_PlaylistManager.class);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

	/**
	 * These status checks read shared preferences, not _status, so any ContextWrapper can call
	 * them without a service instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true for EXPANDING as well as LOADING. isSaving counts EXPANDING too, so both checks
	 * are true during an expansion.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each action string this class builds starts with this prefix. For example, the LOAD action
	 * is this prefix plus "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.";
	}

	/**
	 * The static field outlives service instances, so the playlist kept by one request is the one
	 * that later EXPAND and SAVE requests use.
	 */
	static Playlist getCurrentPlaylist() {
		return _loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Audio46800_PlaylistManager._loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no STATUS key is stored. valueOf throws IllegalArgumentException for a
	 * string that is not a PlaylistStatus name, and setStatus only ever stores name() values.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				final String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}

    /**
     * Returns a playlist only on success, and then also sets FRESH and notifies AudioService.
     * Cancellation and loader failure return null without setting a status, which leaves the
     * LOADING set by onHandleIntent. Staleness and exceptions return null with their own status.
     */
    private Playlist loadPlaylist(final String filename, long fileMaxAge) {
        this._loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (this._loader != null) {
            try {
                // The time is taken before the load, so the age is measured from the start of the
                // request.
                long time = System.currentTimeMillis();
                this._loader.load(this, filename);
                if (this._loader.isCancelled() || this._loader.hasFailed()) {
                    return result;
                }

                final long age = time - this._loader.timestamp;
                // With a max age of 86400000 and a file stamped 90000000 ms before now, the result
                // is STALE. A timestamp in the future gives a negative age and is stale as well. A
                // max age of 0 or less skips this check.
                if (fileMaxAge > 0L && (age < 0L || age > fileMaxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return result;
                }

                result = this._loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(result);

            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this._loader = new Playlist.PlaylistLoader(playlist);
            if (this._loader != null) {
                try {
                    this._loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
                    this._localBroadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory _status, which the broadcasts read, in step with the STATUS preference
     * that the static readers see. commit() writes synchronously, so a read straight after it sees
     * the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this._status = status;
        final SharedPreferences prefs = this.getSharedPreferences("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager", 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current _status name, so callers must set the status before calling. The filename
     * and the playlist id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", this._status.name());
        if (filename != null) {
            intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this._localBroadcastManager.sendBroadcast(intent);
    }

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Every broadcast is sent from onHandleIntent or its helpers, and those run only after
		// onCreate, so the manager is always set by then.
		_localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// The loader is marked CANCELLED only when _status is not SAVING, so a save in progress
		// keeps its loader state.
		if (_status != PlaylistStatus.SAVING) {
			if (this._loader != null && (this._loader.isLoading() || this._loader.isSaving())) {
				this._loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this._expander != null && (this._expander.isPending() || this._expander.isRunning())) {
			this._expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is stored first, so isLoading reports true for the whole load.
			if ("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
				// If the intent has no age extra, the limit defaults to one day, which is 86400000
				// ms.
				final long fileMaxAge = intent.getLongExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, fileMaxAge);
                    // This is checked after loading because a CANCEL on the main thread can set
                    // _cancelled or mark the loader during the load. Cancellation then replaces
                    // any status that loadPlaylist stored.
                    if (_cancelled ||
                            ((_loader != null && _loader.isCancelled()) || ((this._expander != null && this._expander.isCancelled()) ))) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    // A null playlist leads to PLAYLIST_NOT_LOADED with _status. That lets
                    // receivers tell NOT_FOUND, STALE and ERROR_LOADING apart, while a loader
                    // failure leaves the status at LOADING.
                    if (playlist != null ) {
                        if (playlist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // _loadedPlaylist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist gets the new playlist.
                            _loadedPlaylist = playlist;
                            intent2.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
                            intent2.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this._localBroadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        final Intent intent2 = new Intent();
                        intent2.setAction("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        intent2.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", this._status.name());
                        intent2.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
                        this._localBroadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
            } else if ("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or an earlier EXPAND left in _loadedPlaylist. The
                // intent carries no playlist.
                final Playlist playlist = _loadedPlaylist;
                if (playlist != null) {
					final String playlistId = playlist.id;
					// The resource ids default to 0, so the caller has to supply all four arrays.
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist.
					int filesResId = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// The save flag is read unless FILENAME is empty. A missing (null) filename
					// still reads it, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist processedPlaylist = null;
                    if (_cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
					} else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
                            // The id and name go to the expander's constructor, and the other four
                            // metadata fields are assigned before expand. build() then produces
                            // the new Playlist.
                            this._expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this._expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this._expander.description = playlist.description;
                                this._expander.imageUrl = playlist.imageUrl;
                                this._expander.author = playlist.author;
                                this._expander.link = playlist.link;
                                processedPlaylist = this._expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
                    // Checked again after expand, because a CANCEL on the main thread calls
                    // _expander.cancel() while expand is running.
                    if (this._expander != null && this._expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
						return;
					}
					if (processedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the playlist as it was before expansion.
						// _loadedPlaylist is switched to the expanded one just after.
						AudioService.onPlaylistExpanded(playlist);
                        if (processedPlaylist != null) {
							final Intent intent2 = new Intent();
							intent2.setAction("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory("android.intent.category.DEFAULT");
							_loadedPlaylist = processedPlaylist;
							intent2.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", processedPlaylist.id);
							this._localBroadcastManager.sendBroadcast(intent2);
						}
						// The save runs within this same request, so the status goes from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
                            this.savePlaylist(processedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
			} else if ("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
                // Writes whatever _loadedPlaylist holds. If nothing is loaded, savePlaylist sets
                // ERROR_SAVING.
                this.savePlaylist(_loadedPlaylist, intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME"));
			} else if ("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL acts during a running
	 * onHandleIntent instead of waiting its turn. stopSelf() leads to onDestroy, and the intent
	 * still goes to super and is queued.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) 
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("frog.makcrit.mak.plekenture.Audio46800.PlaylistManager.action.CANCEL".equals(action)) {
				_cancelled = true;
				if (this._loader != null) {
					this._loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this._expander != null) {
                    this._expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * The in-memory copy of the STATUS preference, read by the broadcasts and by onDestroy.
     */
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader _loader;
    private volatile Playlist.PlaylistExpander _expander;
    /**
     * Set by CANCEL and never cleared, so it lasts for the rest of this service instance.
     */
    private volatile boolean _cancelled;
    private LocalBroadcastManager _localBroadcastManager;
    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist _loadedPlaylist;

}
