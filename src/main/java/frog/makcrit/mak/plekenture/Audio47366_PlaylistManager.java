/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. Each step
 * records a PlaylistStatus in the volatile status field and also in private shared preferences
 * named PREF_NAME, so readStatus and the isLoading, isExpanding and isSaving helpers can query
 * progress from any ContextWrapper. A successful load or expand sets the static currentPlaylist,
 * which later expand and save requests use as their source. A cancel intent is acted on in
 * onStartCommand on the main thread, so it can flag the loader and expander while an earlier
 * request is still running on the worker thread.
 */
package frog.makcrit.mak.plekenture;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio47366_PlaylistManager extends IntentService
{
	public static final String ACTION_PREFIX = "frog.makcrit.mak.plekenture.Audio47366.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST_MANAGER = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Drops the trailing dot of the prefix, so "...Audio47366.PlaylistManager." becomes
	 * "...Audio47366.PlaylistManager".
	 */
	public static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	public static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a load intent without a max-age extra gets
	 * this limit.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * These four fields are volatile because onStartCommand and onDestroy read and write them on
	 * the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every instance of the service and outlives a destroyed instance
	 * within the same process.
	 */
	private static Playlist currentPlaylist;

	public Audio47366_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audio47366_PlaylistManager.class.getSimpleName());
	}

	/** Builds a "load playlist" intent that loads the file regardless of its age. */
	static Intent createLoadIntent(Context context, String filename)
	{
		String action = ACTION_LOAD;
		Intent intent = new Intent(action, null, context, 
									Audio47366_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check, because loadPlaylist only compares ages when
		// maxAgeMillisecs > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed, and the
	 * status it sets tells which. The new loader is kept in a field so that a cancel or onDestroy
	 * can flag it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		try
		{
			if(loader != null)
			{
				// The time is taken before loading, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: a file saved two hours ago gives fresh = 7,200,000, which is within
					// the one-day default, so it loads; a negative value means the timestamp lies
					// in the future, and that is also treated as stale.
					long fresh = now - loader.timestamp;
					// a file older than the allowed age is not loaded
					if(maxAgeMillisecs > 0 && (fresh < 0 || fresh > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent sends
						// the PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		}
		catch(FileNotFoundException e)
		{
			// This catch must stay ahead of the IOException catch, because FileNotFoundException
			// is a subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. The stored text is written only by setStatus
	 * using name(), so valueOf can map it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PREF_NAME,
															Context.MODE_PRIVATE);
		if(settings != null)
		{
			if(settings.contains(PREF_KEY_STATUS))
				status = PlaylistStatus.valueOf(
								settings.getString(PREF_KEY_STATUS,
												PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise a loader wrapping the playlist writes it, and on success a PLAYLIST_SAVED
	 * broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
		if(playlist == null || filename == null || "".equals(filename))
			error = true;
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try
			{
				loader.save(this, filename);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				error = true;
			}
		}
		if(error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Only the filename goes into the error broadcast; the playlist id is left out.
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Updates the field and the preference together; commit blocks the worker thread until the
	 * value has been written.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/** Tells local listeners what went wrong. */
	private void broadcastError(String filename, String playlistId)
	{
		// EXTRA_STATUS carries whatever status was last set, so callers set the error status
		// before calling this.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, so broadcasts only work after onCreate has
		// run.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is only flagged as cancelled when the status is not SAVING, so a save that is
		// under way keeps running.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null)
			{
				if(loader.isLoading() || loader.isSaving())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so a bad request briefly shows
				// LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives the one-day default, while createLoadIntent passes 0 to
				// skip the age check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
															DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if(filename != null && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after loading returns, so a cancelled request reports
				// CANCELLED_LOADING even when a playlist came back.
				if(cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}				
				// The status extra carries the reason set in loadPlaylist, such as STALE,
				// NOT_FOUND or ERROR_LOADING.
				if(playlist == null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist becomes current before the broadcast, so receivers that call
					// getCurrentPlaylist see the new one.
					this.currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if(ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist sourcePlaylist = currentPlaylist;
				if(sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = sourcePlaylist.id;
				// Each id must name a string-array resource, because all four are passed to
				// getStringArray below.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test as well, so a save can be requested with it,
				// and savePlaylist then reports ERROR_SAVING.
				if(!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if(cancelled)
				{
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(sourcePlaylist != null)
				{
					Resources resources = getResources();
					if(resources != null)
					{
						// The expander takes the source's id and name, then copies its author,
						// description, link and image URL before the four arrays are expanded and
						// built.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if(expander != null)
						{
							String[] filenamesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							expander.author = sourcePlaylist.author;
							expander.description = sourcePlaylist.description;
							expander.link = sourcePlaylist.link;
							expander.imageUrl = sourcePlaylist.imageUrl;
							playlist = expander.expand(filenamesArray, titlesArray,
														descriptionsArray,
														trackTypesArray).build();
						}
					}
				}
				if(this.expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the source playlist, not the expanded one.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if(playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						this.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving comes after the EXPANDED broadcast, and the save's status then
					// replaces EXPANDED.
					if(saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist was last loaded or expanded.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL_PLAYLIST_MANAGER.equals(action))
			{
				// cancelling is done in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = null;
		if(intent != null)
		{
			action = intent.getAction();
			// Cancelling happens here because onHandleIntent only runs after the current job ends.
			// stopSelf then leads to onDestroy, which cancels any expander still pending or
			// running.
			if(ACTION_CANCEL_PLAYLIST_MANAGER.equals(action))
			{
				this.cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass and reaches onHandleIntent later,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
