/*
 * Runs playlist work as queued intents on a single IntentService worker thread: LOAD reads a
 * playlist file and checks its age, EXPAND builds a larger playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Results go out as local
 * broadcasts named under getActionPrefix(). Each status change is kept in a field and also
 * committed to private SharedPreferences, so the static isLoading, isExpanding and isSaving checks
 * can read it from any context. The static currentPlaylist links the actions: a successful LOAD or
 * EXPAND replaces it, and EXPAND and SAVE use it as input. A CANCEL intent is handled in
 * onStartCommand before queuing, so it can reach work that is already running.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a worker thread and reports the results through local broadcasts.
 */
public class Podcast30461_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances and by callers of setCurrentPlaylist; a successful LOAD or EXPAND
	 * replaces it, and when it is null an EXPAND ends in ERROR_EXPANDING and a SAVE ends in
	 * ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Written on the worker thread but read from onStartCommand and onDestroy, hence volatile;
	 * savePlaylist reuses the loader field, so a save in progress is reachable from there too.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and not cleared again within this instance; once true, LOAD reports
	 * CANCELLED_LOADING and EXPAND skips expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Status of the latest step in this instance; broadcastError copies it into its STATUS extra,
	 * while the static readers see the copy that setStatus commits.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast30461_PlaylistManager()
	{
		// The name given to super becomes the name of the IntentService worker thread.
		super("Podcast30461_PlaylistManager");
	}

    /**
	 * Creates an intent that starts this service to perform action LOAD with
	 * the given parameters.
	 *
	 * @see IntentService
     * @param filename file to load the playlist from.
     */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Podcast30461_PlaylistManager.class);
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
		// accepted; an intent without this extra gets one day instead.
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}

    /**
     * Reads the last stored status, UNKNOWN if none was stored.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
	{
		// Stays UNKNOWN when no status was ever committed; a stored string that is not a
		// PlaylistStatus name makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
                "frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager", MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
		{
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}
		return result;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
	 * @return the loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filepath, long maxAgeInMillis)
	{
		Playlist result = null;
		// Kept in the field rather than a local, so a CANCEL or onDestroy on another thread can
		// force it into CANCELLED while load runs.
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				long loadStartMillis = System.currentTimeMillis();
				loader.load(this, filepath);
				// A cancelled or failed load returns null without setting a status, so
				// onHandleIntent reports cancellation, or PLAYLIST_NOT_LOADED with status still
				// LOADING.
				if(loader.isCancelled() || loader.hasFailed())
				{
					return result;
				}
				// Age of the stored playlist at the moment loading began. Example: a timestamp
				// 3,600,000 ms before the start gives 3,600,000, within the default 86,400,000, so
				// FRESH; a timestamp after the start gives a negative age, which counts as STALE
				// unless maxAgeInMillis is 0 or less.
				long loadTimeMillis = loadStartMillis - loader.timestamp;
				if(maxAgeInMillis <= 0 ||
                        loadTimeMillis >= 0 && loadTimeMillis <= maxAgeInMillis)
				{
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch(FileNotFoundException e)
			{
				// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
				// instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filePath)
	{
		// A null playlist or a null or empty path ends here with ERROR_SAVING and an ERROR
		// broadcast; this is where a SAVE before any load, or an EXPAND asking to save without a
		// filename, ends.
		if(playlist == null || filePath == null || "".equals(filePath))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
            // The loader wraps the given playlist only to write it; it goes into the shared field,
            // and onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					// Not really loading but saving to file.
					loader.save(this, filePath);
					// PLAYLIST_SAVED is sent only after save returns without an IOException, and
					// carries the target path in FILENAME.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filePath);
					localBroadcastManager.sendBroadcast(intent);
                }
				catch(IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filePath, null);
				}
            }
		}
	}

	public static String getActionPrefix()
	{
		return "frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager.";
	}

	/*
	* Can add textual description of status to error message, or other
	* suitable action specific extras.
	* */
	private void broadcastError(String filename, String playlistID)
	{
		// Can provide specific error related info as extras.
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS carries the field as it is now, so each caller sets the error status first;
		// FILENAME and PLAYLIST_ID are added only for non-null arguments.
		intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
		{
			intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistID != null)
		{
			intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// commit writes synchronously, so readStatus elsewhere in the process sees the new value
		// before any broadcast that follows.
		SharedPreferences sp = getSharedPreferences(
                "frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager", MODE_PRIVATE);
		if(sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		// onCreate runs before any onHandleIntent call, so the broadcast manager is set for every
		// action.
		super.onCreate();
		// Params that need context as param.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Reads the persisted status rather than a service field, so it answers without a running
	 * instance; EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy()
	{
		// Unless a save is in progress, a loader still loading or saving is forced to CANCELLED,
		// so the LOAD branch treats its work as cancelled; a pending or running expander is
		// cancelled as well.
		if(status != PlaylistStatus.SAVING &&
                loader != null && (loader.isLoading() || loader.isSaving()))
		{
			// Force the loader's state to cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(("frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager.action.LOAD").equals(action))
			{
				// LOADING is committed before the filename is checked, so isLoading is true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(
                        "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
				// A missing extra means a one-day limit; createLoadIntent always sets 0, which
				// removes the limit.
				final long max_age = intent.getLongExtra(
                        "frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
				if(fileName != null && !"".equals(fileName))
				{
					final Playlist result = loadPlaylist(fileName, max_age);
					// Cancellation is checked before the result, so a playlist loaded just as
					// CANCEL arrived is reported as CANCELLED_LOADING and never stored in
					// currentPlaylist.
					if(cancelled || loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if(result != null)
					{
						if (result != null) {
							Intent intent1 = new Intent();
							intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast, so a PLAYLIST_LOADED
							// receiver can read it through getCurrentPlaylist.
							Podcast30461_PlaylistManager.currentPlaylist = result;
							intent1.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", fileName);
							intent1.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", result.id);
							localBroadcastManager.sendBroadcast(intent1);
						}
					}
					else
					{
						Intent intent1 = new Intent();
						intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or LOADING
						// when the loader failed without an exception.
						intent1.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", status.name());
						intent1.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", fileName);
						localBroadcastManager.sendBroadcast(intent1);
					}
				}
				else
				{
					// A missing or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if(("frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager.action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot, so a later change to currentPlaylist does not affect this
				// expansion.
				final Playlist home = currentPlaylist;
				if(home != null)
				{
					final String homePlaylistId = home.id;
					// Ids of the four string-array resources handed to expand, in files, titles,
					// descriptions, track-types order; 0 when the extra is absent.
					final int filesResId = intent.getIntExtra(
	                        "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
	                        "frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
	                        "frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
	                        "frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFilename = intent.getStringExtra(
	                        "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving even when SAVE_AFTER_EXPANDING is true; a
					// null filename passes this test and then fails in savePlaylist with
					// ERROR_SAVING.
					final boolean save_after_expanding = !"".equals(playlistFilename) &&
							intent.getBooleanExtra(
	                                "frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					final Playlist result;
					if(!cancelled)
					{
						if(home != null)
						{
							Resources resources = getResources();
							if(resources != null)
							{
								expander = new Playlist.PlaylistExpander(home.id, home.name);
								if(expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expander receives the home id and name at construction,
									// and these five descriptive fields are copied from the home
									// playlist.
									expander.description = home.description;
									expander.ownerClassName = home.ownerClassName;
									expander.link = home.link;
									expander.author = home.author;
									expander.imageUrl = home.imageUrl;
									result = expander.expand(files, titles, descriptions,
											trackTypes).build();
	                            }
								else
									result = null;
							}
							else
								result = null;
						}
						else
							result = null;
					}
					else
					{
						// A CANCEL received before this request began skips expansion entirely.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, home.id);
						result = null;
					}
					// An expander cancelled during expand wins over its result, as in the LOAD
					// branch.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, homePlaylistId);
					}
					else if(result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the home playlist, before currentPlaylist is
						// switched to the expanded one.
						AudioService.onPlaylistExpanded(home);
						if(result != null)
						{
							Intent intent1 = new Intent();
							intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast30461_PlaylistManager.currentPlaylist =
									result;
							intent1.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", result.id);
							localBroadcastManager.sendBroadcast(intent1);
						}
						if(save_after_expanding)
						{
							// Saving runs on this same worker thread after the EXPANDED broadcast,
							// so status moves on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(result, playlistFilename);
						}
					}
					else
					{
						// Reached when expansion produced nothing without being cancelled.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, homePlaylistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, and the ERROR broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(("frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager.action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilname = intent.getStringExtra(
                        "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
				// SAVE writes whatever currentPlaylist holds at this moment, whether it came from
				// a load, an expansion or setCurrentPlaylist.
				final Playlist current = currentPlaylist;
				savePlaylist(current, playlistFilname);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, unlike onHandleIntent, so a CANCEL
		// reaches a LOAD or EXPAND that is already running instead of waiting behind it.
		if(intent != null && ("frog.makcrit.mak.plekenture.Podcast30461.PlaylistManager.action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)// Force the loader's state to cancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed to super and queued; onHandleIntent has no branch for
        // it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
	}
}
