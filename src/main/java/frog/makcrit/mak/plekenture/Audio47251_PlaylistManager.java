/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the job from an action string built on getActionPrefix(). Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so readStatus and the
 * isSaving, isExpanding and isLoading helpers can check progress from any Context. A successful
 * load or expand replaces the static currentPlaylist, which EXPAND and SAVE then read, so one of
 * them must run first for those two to have input. CANCEL is acted on as soon as it arrives in
 * onStartCommand rather than in queue order, and results reach callers only as local broadcasts.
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

/**
 * The Audio47251_PlaylistManager class can perform loading, saving and expanding jobs as "IntentService". Other classes can invoke these functions
 * by creating an Intent with an appropriate Action. Results from these operations are returned to callers by broadcasting localized Intents.
 * Callers must register BroadcastReceivers for the returned Intents, or the results will be lost. These return Intents may also include extra data.
 */
public class Audio47251_PlaylistManager extends IntentService {
	
	// 当前播放列表：LOAD和EXPAND成功后设置，EXPAND和SAVE从这里读取
	private static Playlist currentPlaylist;
	/**
	 * Recreated for every load and save, and kept in a field so onStartCommand and onDestroy,
	 * which run on the main thread, can mark it CANCELLED while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the NOT_LOADED broadcast
	 * read it, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; a LOAD or EXPAND that sees it true ends with a cancelled
	 * status.
	 */
	private volatile boolean cancelled;
	
	// 用于发送本地广播，返回操作结果
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Audio47251_PlaylistManager() {
		super("Audio47251_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "frog.makcrit.mak.plekenture.Audio47251.PlaylistManager.";
	}
	
	/**
	 * Reads the value that setStatus stored in the same preferences file, and returns UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = c.getSharedPreferences("frog.makcrit.mak.plekenture.Audio47251.PlaylistManager", MODE_PRIVATE);
		if ((sp != null) && (sp.contains("STATUS"))) {
			String s = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}
	// May return null from this method.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as saving here and as loading in isLoading, so both checks are true while
	 * an expand runs.
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus ps = readStatus(c);
		return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus ps = readStatus(c);
		return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
	}
	
	// 設置當前 playlist 實例
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A maximum age of 0 tells loadPlaylist to skip the staleness check, whereas a LOAD intent
	 * without this extra falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(getActionPrefix() + "action.LOAD", null, c, Audio47251_PlaylistManager.class);
		i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS",(long)0);// 0：不检查是否过期
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents wait in a queue, so handling CANCEL here lets it reach a job that is already
		// running; the intent still goes to super and later reaches onHandleIntent, where it does
		// nothing.
		if ((intent != null) && (getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (fileHandler != null) 
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
			if (expander != null) expander.cancel();
			// Stopping leads to onDestroy, which cancels the loader and expander again if they are
			// still busy.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * internally checks for cancelation
	 * 内部检查的取消 playlist 加载
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillsecs) {
		fileHandler = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (fileHandler != null) {
			PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
			try {
				final long now = System.currentTimeMillis();
				// A cancelled or failed load returns null without changing the status, so LOADING
				// remains for onHandleIntent to replace or report.
				fileHandler.load(this, filename);//where really load data
				// 加载被取消或失败时不返回播放列表
				if (fileHandler.isCancelled() || fileHandler.hasFailed())return playlist;
				
				// The time is read before loading, so age runs from the start of the load; with
				// the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms earlier is
				// STALE, and so is a timestamp in the future, because its age is negative.
				final long age = (now-fileHandler.timestamp);
				// maxAgeInMillsecs不大于0时不检查是否过期
				if (maxAgeInMillsecs > 0 &&
					(age < 0 || age > maxAgeInMillsecs)) {
					errorStatus = PlaylistStatus.STALE;
					setStatus(errorStatus);
					return null;

				}
				// FRESH is set only after the playlist is built, and AudioService is told before
				// onHandleIntent broadcasts PLAYLIST_LOADED.
				playlist = fileHandler.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				
				} catch (FileNotFoundException e) {
				// A missing file is kept apart from other I/O errors, so callers get NOT_FOUND
				// rather than ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// errorStatus stays UNKNOWN on success and on the early returns, so this write happens
			// only after a caught exception.
			if ((errorStatus != PlaylistStatus.UNKNOWN)) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}
	
	
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, as when SAVE comes before any load, or a null or empty filename fails
		// at once with ERROR_SAVING and an error broadcast.
		if ((p == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileHandler = new Playlist.PlaylistLoader(p);
		if (fileHandler == null) return;
			//get ready to save playlist

		try {
			// On success the return skips the shared failure path below, which only an IOException
			// reaches.
			fileHandler.save(this, filename);//save to playlist file
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(i);

			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * The status is kept both in memory and in preferences; commit writes to storage before
	 * returning, so readStatus in other components sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences sp = getSharedPreferences("frog.makcrit.mak.plekenture.Audio47251.PlaylistManager", MODE_PRIVATE);
		if (sp == null) return;
		SharedPreferences.Editor editor = sp.edit();
		if (editor == null) return;
		
		String s = newStatus.name();
		editor.putString("STATUS", s);
		editor.commit();
	}
	
	/**
	 * The ERROR broadcast always carries the status name, but filename and playlist id are added
	 * only when non-null, so receivers must cope with either being absent.
	 */
	private void broadcastError(String failedFilename, String failedId) {
		Intent i = new Intent();
		i.setAction(getActionPrefix()+"broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", status.name());
		
		if (failedFilename != null)
			i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", failedFilename);
		if (failedId != null)
			i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", failedId);
		broadcaster.sendBroadcast(i);
	}
	
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a loader that is still loading or saving
		// is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {// 正在保存时不取消文件操作
			if (fileHandler != null) {
				if (fileHandler.isLoading() || fileHandler.isSaving()) {
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		if (intent == null) return;
		final String action = intent.getAction();
		
		if ((getActionPrefix()+"action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);// 即将启动文件加载
			
			final String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
			final long oneDayInMillisecs = 1000*60*60*24;
			// A missing extra means one day (1000*60*60*24 = 86,400,000 ms), while an explicit 0,
			// as createLoadIntent sets, turns the check off.
			final long maxAge = intent.getLongExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", oneDayInMillisecs);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// A cancel from any source (the CANCEL flag, the loader, or an expander left from an
			// earlier EXPAND) turns the result into CANCELLED_LOADING plus an error broadcast,
			// even when a playlist was loaded.
			if ( ! cancelled &&
				 ((fileHandler == null) || (! fileHandler.isCancelled())) &&
				 ((expander == null) || (! expander.isCancelled()))
				) 
			{
				if (playlist != null) {
					if (playlist != null) {

						
						Intent i = new Intent();
						i.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced here and after a successful expand, and
						// nowhere else in this class apart from setCurrentPlaylist.
						currentPlaylist = playlist;
						i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(i);
					}
					return;
				} else {
					// This broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the loader reported the failure itself.
					Intent i = new Intent();
					i.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(i);

					return;
				}
				
			}
			setStatus(PlaylistStatus.CANCELLED_LOADING);// 表示手动或自动进行了取消
			broadcastError(filename, null);		
		
		} else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on the shared currentPlaylist, so it needs an earlier load, expand
			// or setCurrentPlaylist call.
			Playlist target_playlist = currentPlaylist;
			if (target_playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			boolean save = false;// 展开后是否保存
			String filename=null;
			
			String playlistId = target_playlist.id;
			int filesId = 0;
			int titlesId = 0;
			int descriptionsId = 0;
			int trackTypesId = 0;
			if (intent.hasExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID")) {
				filesId = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", 0);
			}
			if (intent.hasExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID")) {
				titlesId = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", 0);
			}
			if (intent.hasExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID")) {
				descriptionsId = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			}
			if (intent.hasExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID")) {
				trackTypesId = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			}
			if (intent.hasExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME")) {
				filename = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
			}
			// Only an empty filename turns saving off; when the FILENAME extra is missing,
			// filename is null, the flag still applies, and savePlaylist then reports
			// ERROR_SAVING.
			if (! "".equals(filename)) {
				boolean val = intent.getBooleanExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (val == true) save = true;
			}
			

			
			// 调用EXPANDER处理扩展操作
			
			Playlist expanded_playlist = null;

			// A cancel that arrived before this point means no expander is built for this request.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, target_playlist.id);
				expanded_playlist = null;
			}
			else if (target_playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander takes the id and name of the current playlist, copies its
					// author, description, source and image URL, and receives the four string
					// arrays read from the resource ids.
					expander = new Playlist.PlaylistExpander(target_playlist.id, target_playlist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesId);
						String[] titles = res.getStringArray(titlesId);
						String[] descriptions = res.getStringArray(descriptionsId);
						String[] trackTypes = res.getStringArray(trackTypesId);
						expander.author = target_playlist.author;
						expander.description = target_playlist.description;
						expander.source = target_playlist.source;
						expander.imageUrl = target_playlist.imageUrl;
		
						expanded_playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Checked before the result, so a cancel during expand() wins over any playlist it
			// returned.
			if ( (expander != null) && (expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expanded_playlist != null) {
				// When a save was requested, the status then moves on to SAVING and to SAVED or
				// ERROR_SAVING, so readers may see EXPANDED only briefly.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(target_playlist);
				
				if (expanded_playlist != null) {
					Intent i = new Intent();
					i.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded_playlist;
					i.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
					broadcaster.sendBroadcast(i);

					}
				
				if (save) {
					savePlaylist(expanded_playlist, filename);
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} else if ((getActionPrefix()+"action.SAVE").equals(action)) {
			// SAVE uses whatever currentPlaylist holds; savePlaylist sets SAVING again and rejects
			// a null playlist.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
			
		} else if ((getActionPrefix()+"action.CANCEL").equals(action)) {}

	}


}
