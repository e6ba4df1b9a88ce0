/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the latest playlist in a static field that load and expand replace and save writes
 * out. Each step records a PlaylistStatus both in a volatile field and in shared preferences, so
 * the static isLoading, isSaving and isExpanding checks can read it from any context without a
 * service instance. Results go out as local broadcasts carrying the filename, the playlist id or
 * the status name. A cancel request is caught in onStartCommand on the main thread, which flags
 * the running loader or expander while the worker is still busy.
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

// Loads, expands and saves playlists in the background and reports the outcome through local broadcasts.
public class Audio48313_PlaylistManager extends IntentService {

	// a and l are load intent constants.
	final static String a_LOAD = "frog.makcrit.mak.plekenture.Audio48313.PlaylistManager.action.LOAD";
	/**
	 * Filename extra read by the load action; a missing or empty value ends the load with
	 * ERROR_LOADING.
	 */
	final static String l_FILENAME = "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum age in milliseconds for a saved playlist; 0 or below turns the age check off, and a
	 * missing extra means one day.
	 */
	final static String l_MAX_AGE_MILLISECS = "frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// b and b_ are broadcast constants.
	final static String b_ = getActionPrefix() + "broadcast.";
	final static String b_PLAYLIST_LOADED = b_ + "PLAYLIST_LOADED";
	final static String b_PLAYLIST_EXPANDED = b_ + "PLAYLIST_EXPANDED";
	final static String b_PLAYLIST_SAVED = b_ + "PLAYLIST_SAVED";
	final static String b_PLAYLIST_NOT_LOADED = b_ + "PLAYLIST_NOT_LOADED";
	/**
	 * Error broadcasts carry the status name under lp_STATUS and, when known, the filename and
	 * playlist id.
	 */
	final static String b_ERROR = b_ + "ERROR";

	// lp_ are intent and broadcast extras.
	final static String lp_ = "frog.makcrit.mak.plekenture.PlaylistManager.extra.";
	final static String lp_FILENAME = lp_ + "FILENAME";
	final static String lp_STATUS = lp_ + "STATUS";
	final static String lp_PLAYLIST_ID = lp_ + "PLAYLIST_ID";
	// for expand intent:
	final static String a_EXPAND = "frog.makcrit.mak.plekenture.Audio48313.PlaylistManager.action.EXPAND";
	final static String lp_FILES_RES_ID = lp_ + "FILES_RES_ID";
	final static String lp_TITLES_RES_ID = lp_ + "TITLES_RES_ID";
	final static String lp_DESCRIPTIONS_RES_ID = lp_ + "DESCRIPTIONS_RES_ID";
	final static String lp_TRACK_TYPES_RES_ID = lp_ + "TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when the filename extra is not the empty string.
	 */
	final static String lp_SAVE_AFTER_EXPANDING = lp_ + "SAVE_AFTER_EXPANDING";
	// for save intent:
	final static String a_SAVE = "frog.makcrit.mak.plekenture.Audio48313.PlaylistManager.action.SAVE";
	// for cancel intent:
	final static String a_CANCEL = "frog.makcrit.mak.plekenture.Audio48313.PlaylistManager.action.CANCEL";

	/**
	 * Shared by every instance and by callers of the static getter and setter; load and expand
	 * replace it, and save writes it out.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
	 * cancelled while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the value setStatus writes to shared preferences; broadcastError and the not-loaded
	 * broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so any saved playlist is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(a_LOAD, null, context, Audio48313_PlaylistManager.class);
		intent.putExtra(l_FILENAME, filename);
		intent.putExtra(l_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled or fails, when the file is missing (NOT_FOUND), on
	 * other I/O errors (ERROR_LOADING) or when the saved copy is too old (STALE); only a fresh
	 * result sets FRESH and notifies AudioService. The loader is kept in a field so a cancel
	 * request can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if(loader == null) return null;
		try {
			// The clock is read before loading, so the time spent reading the file does not count
			// toward the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// No status is set here; the caller decides between the cancelled and the not-loaded
			// broadcast.
			if(loader.isCancelled() || loader.hasFailed()) return null;
			long age = now - loader.timestamp;
			// A timestamp in the future gives a negative age and is also stale; with
			// maxAgeMillisecs 86400000 and a file saved 90000000 ms ago, the age exceeds the limit
			// and the result is STALE.
			if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)){
				// the saved playlist is too old to remain valid.
				setStatus(PlaylistStatus.STALE);
				p = null;
			} else {
				p = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(p);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	/**
	 * Reads the status persisted by setStatus and gives UNKNOWN when nothing is stored yet; a
	 * stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preferences name and mode 0 as setStatus, so both sides see the same
		// STATUS key.
		SharedPreferences sp = ctx.getSharedPreferences("frog.makcrit.mak.plekenture.Audio48313.PlaylistManager", 0);
		if(sp != null)
			if(sp.contains("STATUS"))
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return "frog.makcrit.mak.plekenture.Audio48313.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * Saves only when both the playlist and a non-empty filename are given; success sends
	 * PLAYLIST_SAVED with the filename and returns early, while bad input or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if(p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if(loader == null) return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(b_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(lp_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING); // failed
		broadcastError(filename, null);
	}

	/**
	 * Persists the name synchronously with commit, so readStatus called right after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status  = status;
		SharedPreferences sp = this.getSharedPreferences("frog.makcrit.mak.plekenture.Audio48313.PlaylistManager", 0);
		if(sp == null) return;
		SharedPreferences.Editor spe = sp.edit();
		if(spe == null) return;
		spe.putString("STATUS", status.name());
		spe.commit();
	}
	
	/**
	 * Has to be called after setStatus, because the broadcast reports the current status field as
	 * the reason.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(b_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(lp_STATUS, status.name());
		if(filename != null) intent.putExtra(lp_FILENAME, filename);
		if(playlistId != null) intent.putExtra(lp_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so callers see an expand as
	 * both.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio48313_PlaylistManager() {
		super("Audio48313_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up before any intent is handled, because every broadcast path uses this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only the loader is spared during a save; a pending or running expander is cancelled
		// either way.
		if(status != PlaylistStatus.SAVING) // a running save is not cancelled.
		{
			if(loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel.
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (a_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(l_FILENAME);
				// DAY_IN_MILLIS applies only when the extra is missing, since createLoadIntent
				// always sets 0.
				final long maxAgeMillisecs = intent.getLongExtra(l_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING); // failed
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Any of the three cancel flags turns the result into CANCELLED_LOADING, even when
				// loadPlaylist returned a playlist.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null) {
					if(playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(b_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before its id is read into the
						// broadcast.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(lp_FILENAME, filename);
						broadcastIntent.putExtra(lp_PLAYLIST_ID, currentPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Reached for a stale, missing or unreadable file; the status name tells
					// receivers which of these happened.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(b_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(lp_STATUS, status.name());
					broadcastIntent.putExtra(lp_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (a_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Works on a local copy of the reference, so a later setCurrentPlaylist does not
				// change the source in the middle of the expand.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if(playlist == null) // a playlist that does not exist can't be expanded.
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING); // failed
					broadcastError(null, null);
					return;
				}
				// Each resource id defaults to 0 when its extra is absent.
				final int filesResId = intent.getIntExtra(lp_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(lp_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(lp_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(lp_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(lp_FILENAME);
				// A null filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(lp_SAVE_AFTER_EXPANDING, false);
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if(playlist != null)
				{
					Resources res = getResources();
					if(res != null)
					{
						// The id and name go in through the constructor and the rest of the
						// metadata is copied below, so the built playlist keeps the source
						// playlist's details.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if(expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(typesResId);
							expander.author = playlist.author;
							expander.link = playlist.link;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl; 
							expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				// Checked after expand, because a cancel from onStartCommand or onDestroy can
				// arrive while expand is running.
				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				if(expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if(expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(b_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// From here on the expanded playlist is the current one, and it is the one
						// saved below.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(lp_PLAYLIST_ID, currentPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save and its broadcast come after the expanded broadcast, so receivers
					// get PLAYLIST_EXPANDED first.
					if(saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING); // failed
					broadcastError(null, playlist.id);
				}				
			} else if (a_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself when its input is valid; invalid input
				// still ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(lp_FILENAME));
			} else if (a_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before IntentService queues the intent, so a cancel takes effect
		// while the worker is still busy with an earlier request.
		if(intent != null)
		{
			String action = intent.getAction();
			if(a_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel.
				if(expander != null)
					expander.cancel();
				// stopSelf leads to onDestroy, which also cancels any pending or running expander.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
